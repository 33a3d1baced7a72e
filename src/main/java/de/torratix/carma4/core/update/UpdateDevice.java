/*
 * Holds a named device's update files and picks one newer than a given version. findUpdate first
 * looks for a file matching the given mac and type. Failing that, it looks for an "osx" entry on
 * macOS or an "all" entry elsewhere, and returns the file only if its parsed version exceeds the
 * caller's.
 */
package de.torratix.carma4.core.update;

import de.torratix.rcp.core.remote.devices.TorratixDevice;
import de.torratix.tools.SystemTools;

import java.util.ArrayList;
import java.util.List;

public final class UpdateDevice {
	private String name;
	private List files = new ArrayList();

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void addFile(UpdateFile newFile) {
		files.add(newFile);
	}

	public final UpdateFile findUpdate(String type, String mac, int version) { 
		UpdateFile ret = findFile(mac, type);
		
		if (ret != null) {
			// An exact match that is not newer yields null, and the platform fallback is then not
			// tried.
			if( TorratixDevice.parseVersion(ret.getVersion())  > version) return ret; 
			else return null;
		} 
		else {
			UpdateFile file;
			if( SystemTools.detectOsType() == SystemTools.OS_LIST.MAC){
				file= findFile("osx", type); 
			} else {
				file = findFile("all", type);
				
			}
			
			if(file == null) return null;
			
				if( TorratixDevice.parseVersion(file.getVersion())  > version)
					 return file;
				else
					return null;			
		}
		
		
		
		
	}

	/**
	 * The first match in insertion order wins; mac is compared ignoring case, type exactly.
	 */
	private UpdateFile findFile(String mac, String type) {
		UpdateFile ret = null;
		for (int i = 0; i < files.size(); i++) {
			UpdateFile uf = (UpdateFile) files.get(i);
			if (uf.getMac().equalsIgnoreCase(mac)
					&& uf.getType().equals(type)) {
				ret = uf;
				break;
			}
		}
		return ret;
	}

}
