/*
 * Represents a browsable container (an album or a folder) and turns its fields into a metadata
 * map, an HTML label for list or grid views, and a label icon. resolveArtist feeds both
 * getMetadataMap and toString, so the artist text is the same in both. toString and updateIcon
 * read AppSettings.libraryGridView and viewMode each time they run. The icon set by updateIcon is
 * stored, so it only follows a settings change after updateIcon is called again.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.airable.objects.AirableId;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CDContainer extends MediaObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String genre;
	private String artist;

	public CDContainer() {
	}

	public CDContainer(AirableId airableId) {
		super(airableId);
	}

	/**
	 * Falls back to the creator, then to "", so the result is never null.
	 */
	private String resolveArtist() {
		String useArtist = artist;
		if (useArtist == null) {
			useArtist = getCreator() != null ? getCreator() : "";
		}
		return useArtist;
	}

	public final void setArtist(String artist) {
		this.artist = artist;
	}

	public final void setGenre(String genre) {
		this.genre = genre;
	}

	@Override
	public Map getMetadataMap() {
		// LinkedHashMap keeps insertion order, so the keys come out in the order they are put
		// here.
		LinkedHashMap metadataMap = new LinkedHashMap();
		// Airable containers get the three shared keys followed by description, slogan, release
		// and the airable album and artist texts.
		if (hasAirableId()) {
			this.putIfNotEmpty(metadataMap, "TITLE", this.getTitle());
			// resolveArtist returns "" at worst, so this call never passes null.
			this.putIfNotEmpty(metadataMap, "ARTIST", this.resolveArtist());
			this.putIfNotEmpty(metadataMap, "GENRE", this.genre);
			this.putIfNotEmpty(metadataMap, "DESCRIPTION", this.getDescription());
			this.putIfNotEmpty(metadataMap, "SOLGAN", this.getSlogan());
			this.putIfNotEmpty(metadataMap, "RELEASE", this.getReleaseDateString());
			this.putIfNotEmpty(metadataMap, "ALBUM_INFO", this.getAirableAlbumDescription());
			this.putIfNotEmpty(metadataMap, "ARTIST_INFO", this.getAirableArtistDescription());
		} else {
			this.putIfNotEmpty(metadataMap, "TITLE", this.getTitle());
			this.putIfNotEmpty(metadataMap, "ARTIST", this.resolveArtist());
			this.putIfNotEmpty(metadataMap, "GENRE", this.genre);
		}

		return metadataMap;
	}

	@Override
	public String toString() {
		// libraryGridView wins over viewMode. Artist is shown only for albums: after a dash in
		// viewMode 0, on its own line otherwise.
		String useArtist = this.resolveArtist();
		String returnString;
		if (AppSettings.libraryGridView) {
			if (this.isAlbum()) {
				returnString = "<html><p align=\"center\"><b>" + this.getTitle() + "</b></p><p align=\"center\">" + useArtist + "</p></html>";
			} else {
				returnString = "<html><p align=\"center\"><b>" + this.getTitle() + "</b></p></html>";
			}
		} else if (this.isAlbum()) {
			// The dash is written even when the artist is empty: title "X" with no artist or
			// creator gives "<html><b>X</b> - </html>".
			if (AppSettings.viewMode == 0) {
				returnString = "<html><b>" + this.getTitle() + "</b> - " + useArtist + "</html>";
			} else {
				returnString = "<html><p><b>" + this.getTitle() + "</b></p>" + useArtist + "</html>";
			}
		} else {
			// In list view, non-albums still use the centred paragraph that grid view uses.
			returnString = "<html><p align=\"center\"><b>" + this.getTitle() + "</b></p></html>";
		}

		return returnString;
	}

	/**
	 * viewMode 3 or libraryGridView always shows an icon: album art, else "noCover" for albums or
	 * "folderIcon" for others. viewMode 2 shows albums always and non-albums only with art.
	 * viewMode 1 shows albums only. Other cases clear the icon, except viewMode values outside 0
	 * to 3, which return leaving it untouched.
	 */
	public void updateIcon() {
		// This branch returns early, so grid view ignores viewMode entirely.
		if (AppSettings.viewMode == 3 || AppSettings.libraryGridView) {
			if (this.isAlbum()) {
				if (this.getAlbumArtUri() != null) {
					this.setLabelIconUrl(this.getAlbumArtUri());
				} else {
					this.setLabelIconUrl("noCover");
				}
			} else if (this.getAlbumArtUri() != null) {
				this.setLabelIconUrl(this.getAlbumArtUri());
			} else {
				this.setLabelIconUrl("folderIcon");
			}

			this.setIconVisible(true);
			return;
		}

		if (AppSettings.viewMode != 0 && AppSettings.viewMode != 1) {
			if (AppSettings.viewMode == 2) {
				if (this.isAlbum()) {
					if (this.getAlbumArtUri() != null) {
						this.setLabelIconUrl(this.getAlbumArtUri());
					} else {
						this.setLabelIconUrl("folderIcon");
					}

					this.setIconVisible(true);
					return;
				}

				// In viewMode 2, a non-album without art falls through to the clearing steps at
				// the end.
				if (this.getAlbumArtUri() != null) {
					this.setLabelIconUrl(this.getAlbumArtUri());
					this.setIconVisible(true);
					return;
				}
			} else {
				return;
			}
		} else if (AppSettings.viewMode == 1 && this.isAlbum()) {
			if (this.getAlbumArtUri() != null) {
				this.setLabelIconUrl(this.getAlbumArtUri());
			} else {
				this.setLabelIconUrl("folderIcon");
			}

			this.setIconVisible(true);
			return;
		}

		// A null URL together with a hidden icon marks "no icon".
		this.setLabelIconUrl(null);
		this.setIconVisible(false);
	}
}
