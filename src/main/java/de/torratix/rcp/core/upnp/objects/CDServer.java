/*
 * Wraps a discovered UPnP media server device as a library container, or stands in as a
 * placeholder when no server exists. The device constructor takes the id and UDN from the device,
 * enables UPnP search for some model names, and chooses an icon URL on the device's host and port.
 * The no-argument constructor marks the placeholder with "NO_SERVER_FOUND" and the "noCover" icon.
 * getMetadataMap lists the device fields, or a translated error when there is no device.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.airable.objects.AirableId;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.localization.Localizer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;

public class CDServer extends CDContainer {
	private static final long serialVersionUID = 1L;
	private Device device = null;
	protected String serverUDN;
	private boolean upnpSearchEnabled = false;

	public CDServer(AirableId id) {
		super(id);
	}

	public CDServer() {
		super.setUpnpClass("de.torratix.upnpServer");
		this.serverUDN = "NO_SERVER_FOUND";
		this.setLabelIconUrl("noCover");
	}

	public CDServer(Device serverDevice) {
		super.setUpnpClass("de.torratix.upnpServer");
		super.setId(serverDevice.getUDN());
		this.device = serverDevice;
		this.serverUDN = serverDevice.getUDN();
		String modelName = serverDevice.getModelName().toLowerCase();
		// Case-insensitive substring match on the model name; any other model keeps search
		// disabled.
		if (modelName.contains("asset") || modelName.contains("twonky") || modelName.contains("windows")) {
			this.upnpSearchEnabled = true;
		}

		this.setTitle(serverDevice.getFriendlyName());
		IconList iconList = serverDevice.getIconList();
		String serverURL = serverDevice.getLocation();
		String serverHost = HTTP.getHost(serverURL);
		int serverPort = HTTP.getPort(serverURL);
		String defaultIcon = "noCover";
		if (iconList.size() > 0) {
			Icon maxIcon = null;
			int maxHeight = -1;
			int maxHeightIndex = 0;

			int tmpHeight;
			// Takes the first icon taller than AppSettings.iconHeightThreshold; otherwise the tallest, the
			// earliest among equal heights. With no icons, "noCover" is kept.
			for (int i = 0; i < iconList.size(); ++i) {
				// Heights are parsed as ints, so a non-numeric height throws NumberFormatException
				// and stops construction. Example: heights 48, 48, both under the threshold,
				// select index 0.
				tmpHeight = Integer.parseInt(((Icon) iconList.get(i)).getHeight());
				if (tmpHeight > maxHeight) {
					maxHeight = tmpHeight;
					maxHeightIndex = i;
				}

				if (maxHeight > AppSettings.iconHeightThreshold) {
					maxIcon = (Icon) iconList.get(i);
					break;
				}
			}

			if (maxIcon == null) {
				maxIcon = (Icon) iconList.get(maxHeightIndex);
			}

			String iconURL = maxIcon.getURL();
			// Icon paths without a leading slash get one, so that joining them to the host and
			// port base gives a valid URL path.
			if (!iconURL.startsWith("/")) {
				iconURL = "/" + iconURL;
			}

			defaultIcon = FormatUtils.buildHttpUrl(serverHost, serverPort) + iconURL;
		}

		this.setLabelIconUrl(defaultIcon);
		this.setIconVisible(true);
	}

	@Override
	public String toString() {
		String returnString;
		// Grid view centres the bold title; list view leaves it left-aligned.
		if (AppSettings.libraryGridView) {
			returnString = "<html><p align=\"center\"><b>" + this.getTitle() + "</b></p></html>";
		} else {
			returnString = "<html><p><b>" + this.getTitle() + "</b></p></html>";
		}

		return returnString;
	}

	@Override
	public final void updateIcon() {
	}

	@Override
	public Map getMetadataMap() {
		LinkedHashMap metadataMap = new LinkedHashMap();
		if (this.device == null) {
			// With no device, the map holds only the translated error under an empty key.
			this.putIfNotEmpty(metadataMap, "", Localizer.translate("ERROR_NO_MEDIA_SERVER"));
		} else {
			this.putIfNotEmpty(metadataMap, "MODEL_NAME", this.device.getModelName());
			this.putIfNotEmpty(metadataMap, "MODEL_DESCRIPTION", this.device.getModelDescription());
			this.putIfNotEmpty(metadataMap, "MODEL_NUMBER", this.device.getModelNumber());
			this.putIfNotEmpty(metadataMap, "MODEL_URL", this.device.getModelURL());
			this.putIfNotEmpty(metadataMap, "MANUFACTURE", this.device.getManufacture());
			this.putIfNotEmpty(metadataMap, "MANUFACTURE_URL", this.device.getManufactureURL());
			this.putIfNotEmpty(metadataMap, "FRIENDLY_NAME", this.device.getFriendlyName());
			this.putIfNotEmpty(metadataMap, "DESCRIPTION_URL", this.device.getLocation());
			this.putIfNotEmpty(metadataMap, "UDN", this.device.getUDN());
		}

		return metadataMap;
	}
}
