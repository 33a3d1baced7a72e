/*
 * Splits a fixed-width device info string into version, MAC and mode fields and offers trimmed or
 * stripped views of them. parseDeviceString must run before the getters return parsed values;
 * until then the parsed text fields are empty and operationMode stays SyncError. toString joins
 * all fields with whitespace removed, and main prints that summary for a fresh instance.
 */
package de.torratix.rcp.core.remote.devices;

import de.torratix.rcp.core.upnp.devices.TorratixRenderer;

/**
 * 
 * Wrapper class for the device information string.
 * 
 */
public class TorratixDeviceInfo
{
	/**
	 * Field widths consumed in order by parseDeviceString: 10 + 10 + 10 + 17 = 47 characters
	 * before the ignored remainder.
	 */
	private int firmwareLength = 10;
	private int bootloaderLength = 10;
	private int netmoduleLength = 10;
	private int macLength = 17;
	private int unusedLengthA = 8;
	private int unusedLengthB = 1;
	
	private String rawInfo = "";
	private String firmwareVersion = "";
	private String bootloaderVersion = "";
	private String netmoduleVersion = "";
	private String voltage = "";
	private String macAddress = "";
	private String extraInfo = "";
	
	private String modeLabel = " ";
	private TorratixRenderer.OperationMode operationMode = TorratixRenderer.OperationMode.SyncError;

	private boolean valid = true;
	private int retryCount = 0;
	
	public static void main(String[] args)
	{
		TorratixDeviceInfo adi = new TorratixDeviceInfo();
		System.out.println(adi.toString());
	}
	
	public final void parseDeviceString(String sDeviceString)
	{
		rawInfo = sDeviceString;
		int iterator = 0;
		// The assignment inside the call advances iterator, so the ranges are 0-10, 10-20, 20-30
		// and 30-47; a string shorter than 47 characters makes substring throw
		// StringIndexOutOfBoundsException.
		firmwareVersion = sDeviceString.substring(iterator, iterator = iterator + firmwareLength);
		bootloaderVersion = sDeviceString.substring(iterator, iterator = iterator + bootloaderLength);
		netmoduleVersion = sDeviceString.substring(iterator, iterator = iterator + netmoduleLength);
		macAddress = sDeviceString.substring(iterator, iterator = iterator + macLength);
		
		// just ignore the rest and only get the mode
		String mode = sDeviceString.substring(sDeviceString.length() - 1);
		
		// Any other final letter leaves operationMode at its previous value.
		if (mode.equals("D"))
		{
			operationMode = TorratixRenderer.OperationMode.Default;
		}
		else if (mode.equals("M"))
		{
			operationMode = TorratixRenderer.OperationMode.FirmwareUpdate;
		}
		else if (mode.equals("B"))
		{
			operationMode = TorratixRenderer.OperationMode.BootloaderUpdate;
		}
	}
	
	public final boolean isRetrying()
	{
		return (retryCount > 0 && false);
	}
	
	public final boolean isValid()
	{
		return valid;
	}

	/**
	 * A Torratix device is no standard renderer: it gets the DIDL that TorratixRenderer builds.
	 */
	public final boolean isStandardRenderer()
	{
		return false;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Each field has all whitespace removed, not just trimmed, so padding inside a field also
		// disappears.
		sb.append("Firmware: " + firmwareVersion.replaceAll("\\s+", "") + " | Bootloader: ");
		sb.append(bootloaderVersion.replaceAll("\\s+", "") + " | Netmodule: ");
		sb.append(netmoduleVersion.replaceAll("\\s+", "") + " | Voltage: ");
		sb.append(voltage.replaceAll("\\s+", "") + " | MAC: ");
		sb.append(macAddress.replaceAll("\\s+", "") + " | Mode: ");
		sb.append(modeLabel.replaceAll("\\s+", "") + " | OperationMode: " + this.operationMode);
		
		return sb.toString();
	}
	
	public final String getFirmwareVersion()
	{
		// trim() only strips the ends; use getFirmwareVersionNumeric for a digits-only form.
		return firmwareVersion.trim();
	}
	
	public final String getRawInfo()
	{
		return rawInfo;
	}
	
	public final String getFirmwareVersionNumeric()
	{
		// Removes all whitespace and dots, so a padded "1.2.3" field becomes "123".
		return firmwareVersion.replaceAll("\\s+", "").replaceAll("\\.", "");
	}
	
	public final String getBootloaderVersion()
	{
		return bootloaderVersion.trim();
	}
	
	public final String getNetmoduleVersion()
	{
		return netmoduleVersion.trim();
	}
	
	public final String getMacAddress()
	{
		// Returned as parsed, without trimming, unlike the version getters.
		return macAddress;
	}
	
	public final String getMacAddressRaw()
	{
		// Drops every colon; other separators are kept.
		return macAddress.replaceAll("\\:", "");
	}

	public final TorratixRenderer.OperationMode getOperationMode()
	{
		return operationMode;
	}

	public final void setOperationMode(TorratixRenderer.OperationMode value)
	{
		operationMode = value;
	}
	
	public final void setExtraInfo(String extraInfo)
	{
		this.extraInfo  = extraInfo;
	}
	
	public final String getExtraInfo()
	{
		return extraInfo;
	}
}
