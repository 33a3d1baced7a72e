package de.torratix.carma4.core.update;

import de.torratix.rcp.core.remote.devices.TorratixDeviceBase;
import de.torratix.tools.SystemTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Geraet mit seinen Update-Dateien
 * 
 */
public final class DeviceUpdate {

    /**
     * Name des Geraetes
     */
    private String name;

    /**
     * Liste der Items
     */
    private List files;

    /**
     * Konstruktor
     */
    public DeviceUpdate() {
        this.files = new ArrayList();
    }

    /**
     * Liefert den Namen des Geraetes
     * 
     * @return Name des Geraetes
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Legt den Geraetenamen fest
     * 
     * @param name Name des Geraetes
     */
    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Fuegt eine neue Datei hinzu
     * 
     * @param fi neue Datei
     */
    public final void addFile(final FileUpdate fi) {
        this.files.add(fi);
    }

    /**
     * Findet das passende File zum Update
     * 
     * @param typ Typ der Ziels
     * @param platform Plattform-Kennung des Ziels
     * @param version aktuelle Version
     * @return passendes File
     */
    public final FileUpdate findUpdate(final String typ, final String platform, final int version) {
        FileUpdate neu = findFile(platform, typ);
        int vn;
        if (neu != null) {
            vn = TorratixDeviceBase.parseVersion(neu.getVersion());
            if (vn > version) {
                return neu;
            }
        } else {
            String mac = null;
            if (SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC) {
                mac = "osx";
            } else {
                mac = "all";
            }
            neu = findFile(mac, typ);
            if (neu == null) {
                return null;
            }

            vn = TorratixDeviceBase.parseVersion(neu.getVersion());
            if (vn > version) {
                return neu;
            }
        }
        return null;
    }

    /**
     * Findet das passende File
     * 
     * @param mac Plattform-Kennung, ohne Beachtung der Gross-/Kleinschreibung mit dem mac-Attribut verglichen
     * @param type Typ des Files
     * @return passendes File
     */
    private FileUpdate findFile(final String mac, final String type) {
        FileUpdate theItem = null;
        for (Object entry : this.files) {
            FileUpdate item = (FileUpdate) entry;
            if (item.getMac().equalsIgnoreCase(mac) && item.getType().equals(type)) {
                theItem = item;
                break;
            }
        }
        return theItem;
    }

}
