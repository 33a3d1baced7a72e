package de.torratix.carma4.core.update;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.remote.devices.TorratixDeviceBase;

import java.util.TreeMap;

/**
 * Diese Klasse ueberprueft, ob ein Update vorliegt und zeigt dieses ggf. an.
 * 
 */
public class CarmaUpdateChecker implements Runnable {

    /**
     * Instanz der Klasse
     */
    private static CarmaUpdateChecker instance;

    /**
     * Enthaelt alle vorhandenen Geraete im Updateverzeichnis
     */
    private TreeMap devices;

    /**
     * Updatethread
     */
    private static Thread updateThread;

    /**
     * True wenn die Versionen gecheckt wurden.
     */
    private boolean checked;

    /**
     * True wenn die Meldung, dass kein Update gefunden wurde, unterdrueckt werden soll
     */
    private boolean quiet;

    /**
     * Konstruktor
     */
    public CarmaUpdateChecker() {
        this.devices = new TreeMap();
        instance = this;
        this.checked = false;
    }

    /**
     * Main-Methode, startet die Update-Pruefung
     * 
     * @param args NotBenutzterParameter
     */
    public static void main(final String[] args) {
        (new CarmaUpdateChecker()).start3(false);
    }

    /**
     * Nur den Updatethread starten. Es wurde noch nicht geprueft, ob ein Update verfuegbar ist
     * 
     * @param otherLanguage wird nicht ausgewertet
     */
    public final void start3(final boolean otherLanguage) {
        this.quiet = false;
        updateThread = new Thread(this, "UpdateThread");
        updateThread.start();
    }

    /**
     * Liefert eine Instanz von CarmaUpdateChecker
     * 
     * @return Eine Instanz von CarmaUpdateChecker
     */
    public static CarmaUpdateChecker getInstance() {
        if (instance == null) {
            instance = new CarmaUpdateChecker();
        }
        return instance;
    }

    /**
     * Prueft, ob ein neueres Update als die aktuell verwendete Version vorliegt.
     */
    @Override
    public void run() {
        final String url = "http://updates.example/updates/updates.xml";

        // Zunaechst die XML-Datei einlesen
        new UpdateXmlParser();
        this.devices = UpdateXmlParser.fetchDevices(url);

        DeviceUpdate du = null; // Das Device aus der Update-xml
        FileUpdate fu = null; // Das FileUpdate mit der passenden Version

        /* Zuerst wird das device gesucht */
        if (this.devices.containsKey("CARMA 4")) {
            du = (DeviceUpdate) this.devices.get("CARMA 4");
        }

        /* Dann wird nach dem passenden Update fuer die Plattform gesucht */
        if (du != null) {
            fu = du.findUpdate("java", "noMAC", TorratixDeviceBase.parseVersion("4.7.5"));
        }

        if (fu != null) {
            final MainWindowController mwc = MainWindowController.getInstance();
            mwc.showUpdateDialog(fu);
        } else if (fu == null && !this.quiet) {
            final MainWindowController mwc = MainWindowController.getInstance();
            mwc.showUpdateDialog(fu);
        }
    }
}
