/*
 * Holds a media item's DIDL metadata and its list of AudioInfo resources, and derives display
 * values from them. setUpnpClass maps the UPnP class string to the itemClass code, and most
 * getters branch on that code and on whether an airable id is present. getDuration works out a
 * shortened duration string once and caches it, and getFormattedDuration and the metadata maps
 * reuse it. getMetadataMap picks one of three key sets, for broadcast, airable or other items.
 * toDidlXml serializes the item through MediaXmlParser into a DIDL-Lite string.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.airable.AirableService;
import de.torratix.rcp.core.util.MediaXmlParser;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CDItem extends MediaObject implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String genre;
	protected String date;
	protected String album;
	protected String originalTrackNumber;
	protected String conductor;
	protected String composer;
	protected String performer;
	protected String albumArtist;
	/**
	 * Cache for getDuration: null means not yet computed. Once set, later resource changes do not
	 * alter it unless setDuration is called.
	 */
	protected String durationString = null;
	protected CDResourceList cdResources;
	/**
	 * Set by setUpnpClass: 0 audio or airable, 1 image, 2 video, 3 audio broadcast; -1 until a
	 * recognised class is set.
	 */
	protected int itemClass = -1;
	private String airableAudioFormat;
	private String location;
	private String showDesc;
	private String vTunerBookmark;

	public CDItem() {
		this.setItemClass(true);
		this.cdResources = new CDResourceList();
	}

	public final void addResource(AudioInfo audioInfo) {
		this.cdResources.add(audioInfo);
	}

	public final ArrayList getResources() {
		return this.cdResources;
	}

	public final String getUri() {
		return this.hasAirableId() ? "airable://" + this.airableId.toKey() : this.getResourceUrlAt(0);
	}

	private String getResourceUrlAt(int index) {
		String url = "";
		if (this.cdResources.get(0) != null) {
			// For images, takes the last resource whose size parses to a positive int, else index
			// 0. Sizes "", "24", "8" pick index 2; non-numeric values are skipped.
			if (this.itemClass == 1) {
				int sizedIndex = 0;

				for (int i = 0; i < this.cdResources.size(); ++i) {
					String size = ((AudioInfo) this.cdResources.get(i)).getSize();

					try {
						int tmpSize = Integer.valueOf(size).intValue();
						if (tmpSize > 0) {
							sizedIndex = i;
						}
					} catch (NumberFormatException e) {
					}
				}

				url = ((AudioInfo) this.cdResources.get(sizedIndex)).getResourceUri();
			} else {
				url = ((AudioInfo) this.cdResources.get(0)).getResourceUri();
			}

			if (url == null) {
				url = "";
			}
		}

		return url;
	}

	public final String getResourceValue() {
		// Returns the raw bitrate of the first resource, unlike getBitrate, which returns
		// formatted text and only for music and broadcast items.
		return this.cdResources.get(0) != null ? ((AudioInfo) this.cdResources.get(0)).getBitrate() : "";
	}

	public final void setResourceValue(String bitrateString) {
		if (this.cdResources.get(0) != null) {
			((AudioInfo) this.cdResources.get(0)).setBitrate(bitrateString);
		}

	}

	public final String getBitrate() {
		// Only music (0) and broadcast (3) items report a bitrate; images, videos and unset items
		// give "".
		return this.cdResources.get(0) != null && (this.itemClass == 0 || this.itemClass == 3)
		        ? ((AudioInfo) this.cdResources.get(0)).getBitrateText() : "";
	}

	public final String getFormattedDuration() {
		String useDuration = this.getDuration();
		// "99:99:99" is the marker getDuration stores for broadcasts, so streams show an empty
		// duration.
		if (useDuration.equals("99:99:99")) {
			useDuration = "";
		}

		return useDuration;
	}

	public final void setDuration(String newDuration) {
		// Both branches cache the value; airable items also copy it into the first resource so
		// that it carries the same duration.
		if (this.hasAirableId()) {
			this.durationString = newDuration;
			AudioInfo audioInfo = (AudioInfo) this.cdResources.get(0);
			if (audioInfo != null) {
				audioInfo.setDuration(newDuration);
			}
		} else {
			this.durationString = newDuration;
		}
	}

	public final String getDuration() {
		// A duration set earlier, or already computed, wins. Otherwise the value comes from the
		// itemClass: a fixed text for images, the broadcast marker for streams, or the first
		// resource's h:m:s text.
		if (this.durationString != null) {
			return this.durationString;
		} else {
			String tmpDurationString = "";
			if (this.cdResources.get(0) != null) {
				if (this.itemClass == 1) {
					tmpDurationString = AppSettings.durationText;
				} else if (this.itemClass == 3) {
					tmpDurationString = "99:99:99";
				} else {
					tmpDurationString = ((AudioInfo) this.cdResources.get(0)).getDurationHms();
				}
			}

			// strip leading zeros and colons, but keep at least the last four characters
			if (!tmpDurationString.equals("99:99:99") && tmpDurationString.length() > 4) {
				// Example: "01:02:03" has length 8, so at most 4 characters may go; the scan stops
				// at '1', giving "1:02:03". For "00:03:25" every checked character is '0' or ':',
				// so all 4 go and "3:25" is left.
				int maxStrip = tmpDurationString.length() - 4;
				int stripLength = maxStrip;
				for (int i = 0; i < maxStrip; i++) {
					if (tmpDurationString.charAt(i) != '0' && tmpDurationString.charAt(i) != ':') {
						stripLength = i;
						break;
					}
				}

				if (stripLength > 0) {
					tmpDurationString = tmpDurationString.substring(stripLength);
				}
			}

			// An empty resource list caches "", and that value stays for later calls.
			this.durationString = tmpDurationString;
			return this.durationString;
		}
	}

	public final String getSamplingFrequency() {
		return this.cdResources.get(0) != null ? (this.itemClass == 0 ? ((AudioInfo) this.cdResources.get(0)).getSampleRateText() : "") : "";
	}

	public final String getResourceFormat() {
		return this.cdResources.get(0) != null ? ((AudioInfo) this.cdResources.get(0)).getFormat() : "";
	}

	public final String getAirableAudioFormat() {
		return this.airableAudioFormat;
	}

	public final void setAirableAudioFormat(String audioFormat) {
		this.airableAudioFormat = audioFormat;
	}

	public final void setAlbum(String album) {
		this.album = album;
	}

	public final String getAlbum() {
		return this.album;
	}

	public final void setGenre(String newGenre) {
		this.genre = newGenre;
	}

	public final String getGenre() {
		return this.genre;
	}

	public final void setOriginalTrackNumber(String trackNumber) {
		this.originalTrackNumber = trackNumber;
	}

	public final String getOriginalTrackNumber() {
		return this.originalTrackNumber;
	}

	public final void setDate(String newDate) {
		this.date = newDate;
	}

	public final String getDate() {
		// Airable items take the release date instead of the stored date field.
		return this.hasAirableId() ? this.getReleaseDateString() : this.date;
	}

	public final String getYear() {
		String release = this.getDate();
		// Only 10-character dates are cut to their first four characters, e.g. "1999-05-01" gives
		// "1999"; other lengths, and null, are returned unchanged.
		if (release != null && release.length() == 10) {
			release = release.substring(0, 4);
		}

		return release;
	}

	public final void addComposer(String newComposer) {
		if (this.composer != null) {
			// Repeated calls build a joined list, e.g. "A" then "B" gives "A | B"; addPerformer
			// follows the same rule.
			this.composer = this.composer + " | " + newComposer;
		} else {
			this.composer = newComposer;
		}

	}

	public final String getComposer() {
		return this.composer;
	}

	public final void setConductor(String newConductor) {
		this.conductor = newConductor;
	}

	public final String getConductor() {
		return this.conductor;
	}

	public final String getAlbumArtistOrPerformer() {
		return this.albumArtist != null ? this.albumArtist : this.performer;
	}

	public final String getAlbumArtist() {
		return this.albumArtist;
	}

	public final void setAlbumArtist(String newAlbumArtist) {
		this.albumArtist = newAlbumArtist;
		// For airable items, the album artist fills an empty performer, so the ARTIST entry in the
		// metadata map is not left blank.
		if (this.hasAirableId() && this.performer == null) {
			this.performer = newAlbumArtist;
		}

	}

	public final String getPerformer() {
		return this.performer;
	}

	public final void addPerformer(String newPerformer) {
		if (this.performer != null) {
			this.performer = this.performer + " | " + newPerformer;
		} else {
			this.performer = newPerformer;
		}

	}

	@Override
	public final void setUpnpClass(String value) {
		this.upnpClass = value;
		// The broadcast check must come first because its prefix also starts with
		// "object.item.audioItem". Any airable item that is not a broadcast counts as music, even
		// with an image or video class. A class that matches nothing leaves itemClass unchanged.
		if (value.startsWith("object.item.audioItem.audioBroadcast")) {
			this.itemClass = 3;
		} else if (value.startsWith("object.item.audioItem") || this.hasAirableId()) {
			this.itemClass = 0;
		} else if (value.startsWith("object.item.imageItem")) {
			this.itemClass = 1;
		} else if (value.startsWith("object.item.videoItem")) {
			this.itemClass = 2;
		}

	}

	public final boolean isMusicItem() {
		return this.itemClass == 0;
	}

	public final boolean isImageItem() {
		return this.itemClass == 1;
	}

	public final boolean isBroadcast() {
		return this.itemClass == 3;
	}

	public final boolean isStreamable() {
		// && binds tighter than ||: true for broadcasts, or for airable items whose id is marked
		// as radio.
		return this.itemClass == 3 || this.hasAirableId() && this.getAirableId().isRadio();
	}

	@Override
	public String toString() {
		return this.getTitle();
	}

	public final void updateLabelIconUrl() {
		// Only images without album art get a thumbnail: first a resource whose mime type contains
		// "JPEG_SM", then one whose resource URI does, else "".
		if (this.itemClass == 1 && this.albumArtUri == null) {
			String returnThumbnail = "";
			Iterator iterator = this.cdResources.iterator();

			AudioInfo candidate;
			String url;
			while (iterator.hasNext()) {
				candidate = (AudioInfo) iterator.next();
				url = candidate.getMimeType();
				if (url.contains("JPEG_SM")) {
					returnThumbnail = candidate.getResourceUri();
					break;
				}
			}

			if (returnThumbnail.equals("")) {
				iterator = this.cdResources.iterator();

				while (iterator.hasNext()) {
					candidate = (AudioInfo) iterator.next();
					url = candidate.getResourceUri();
					if (url.contains("JPEG_SM")) {
						returnThumbnail = candidate.getResourceUri();
						break;
					}
				}
			}

			this.labelIconURL = returnThumbnail;
		}

	}

	public final String getDidlXml() {
		String didlXml = this.toDidlXml(false);
		return didlXml != null ? didlXml : "";
	}

	/**
	 * Builds a DIDL-Lite root with the default, dc, upnp and dlna namespace declarations and
	 * appends one item element built by MediaXmlParser at index 0. The result is written as UTF-8
	 * without an XML declaration. Any exception is printed and "" is returned.
	 */
	public final String toDidlXml(boolean isSimpleXml) {
		String returnXml = "";

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("DIDL-Lite");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
			doc.appendChild(root);
			Element itemElement = MediaXmlParser.buildDidlItem(doc, this, 0, isSimpleXml);
			root.appendChild(itemElement);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");
			transformer.setOutputProperty("omit-xml-declaration", "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			returnXml = result.getWriter().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnXml;
	}

	public final String getShowDesc() {
		return this.showDesc;
	}

	public final void setShowDesc(String desc) {
		this.showDesc = desc;
	}

	public final String getLocation() {
		return this.location;
	}

	public final void setLocation(String loc) {
		this.location = loc;
	}

	public final String getVTunerBookmark() {
		return this.vTunerBookmark != null ? this.vTunerBookmark : "";
	}

	public final void setVTunerBookmark(String markthis) {
		this.vTunerBookmark = markthis;
	}

	@Override
	public final Map getMetadataMap() {
		LinkedHashMap metadataMap = new LinkedHashMap();
		// Broadcast is checked before airable, so an airable broadcast gets the short broadcast
		// key set. The LinkedHashMap keeps keys in insertion order, which fixes the display order.
		if (this.itemClass == 3) {
			this.putIfNotEmpty(metadataMap, "TITLE", this.getTitle());
			this.putIfNotEmpty(metadataMap, "GENRE", this.genre);
			this.putIfNotEmpty(metadataMap, "LOCATION", this.location);
			this.putIfNotEmpty(metadataMap, "BITRATE", this.getBitrate());
			this.putIfNotEmpty(metadataMap, "FORMAT", this.getResourceFormat());
			this.putIfNotEmpty(metadataMap, "DESCRIPTION", this.showDesc);
		} else if (this.hasAirableId()) {
			LinkedHashMap airableMap = new LinkedHashMap();
			// The service name is looked up in AirableService.serviceNames by the service of the
			// airable id.
			this.putIfNotEmpty(airableMap, "STREAMING_SERVICE", (String) AirableService.serviceNames.get(this.airableId.getService()));
			this.putIfNotEmpty(airableMap, "TITLE", this.getTitle());
			this.putIfNotEmpty(airableMap, "ARTIST", this.performer);
			this.putIfNotEmpty(airableMap, "DURATION", this.getFormattedDuration());
			this.putIfNotEmpty(airableMap, "ALBUM", this.album);
			this.putIfNotEmpty(airableMap, "GENRE", this.genre);
			// Airable items list the full release date, where other items list only YEAR.
			this.putIfNotEmpty(airableMap, "RELEASE", this.getReleaseDateString());
			this.putIfNotEmpty(airableMap, "CONDUCTOR", this.conductor);
			this.putIfNotEmpty(airableMap, "COMPOSER", this.composer);
			this.putIfNotEmpty(airableMap, "ALBUM_ARTIST", this.getAlbumArtistOrPerformer());
			this.putIfNotEmpty(airableMap, "ORIGINAL_TRACK_NUMBER", this.originalTrackNumber);
			this.putIfNotEmpty(airableMap, "DESCRIPTION", this.getDescription());
			this.putIfNotEmpty(airableMap, "SOLGAN", this.getSlogan());
			this.putIfNotEmpty(airableMap, "ARTIST_INFO", this.getAirableArtistDescription());
			this.putIfNotEmpty(airableMap, "ALBUM_INFO", this.getAirableAlbumDescription());
			metadataMap = airableMap;
		} else {
			this.putIfNotEmpty(metadataMap, "TITLE", this.getTitle());
			this.putIfNotEmpty(metadataMap, "ARTIST", this.performer);
			this.putIfNotEmpty(metadataMap, "DURATION", this.getFormattedDuration());
			this.putIfNotEmpty(metadataMap, "ALBUM", this.album);
			this.putIfNotEmpty(metadataMap, "GENRE", this.genre);
			this.putIfNotEmpty(metadataMap, "YEAR", this.getYear());
			this.putIfNotEmpty(metadataMap, "CONDUCTOR", this.conductor);
			this.putIfNotEmpty(metadataMap, "COMPOSER", this.composer);
			this.putIfNotEmpty(metadataMap, "ALBUM_ARTIST", this.getAlbumArtistOrPerformer());
			this.putIfNotEmpty(metadataMap, "ORIGINAL_TRACK_NUMBER", this.originalTrackNumber);
			this.putIfNotEmpty(metadataMap, "BITRATE", this.getBitrate());
			this.putIfNotEmpty(metadataMap, "FORMAT", this.getResourceFormat());
			this.putIfNotEmpty(metadataMap, "SAMPLING_FREQUENCY", this.getSamplingFrequency());
			this.putIfNotEmpty(metadataMap, "URL", this.getUri());
		}

		return metadataMap;
	}

	@Override
	public final boolean isPlayable() {
		String uri = this.getUri();
		if (uri.startsWith("airable://deezer")) {
			if (uri.endsWith(":flow")) {
				return true;
			}

			if (uri.contains("/track/")) {
				if (uri.contains(":program:")) {
					return true;
				}

				if (uri.contains(":artist:")) {
					return true;
				}
			}
		}

		return false;
	}

	// returns null instead of throwing when the list is empty
	public class CDResourceList extends ArrayList {
		private static final long serialVersionUID = 1L;

		@Override
		public Object get(int id) {
			// A non-empty list still throws for an index out of range; only the empty case is
			// softened, which is why callers test get(0) against null.
			return this.isEmpty() ? null : super.get(id);
		}
	}
}
