package de.torratix.carma4.core.update;

/**
 * Zuordnung der Datei zum Geraet
 * 
 */
public class FileUpdate {

    /**
     * Type des zu aktualisierenden Ziels
     */
    private String type;

    /**
     * Version des Updates
     */
    private String version;

    /**
     * Plattform-Kennung (mac-Attribut)
     */
    private String mac;

    /**
     * Filename des Updates
     */
    private String fileName;

    /**
     * Releasedatum des Updates
     */
    private String date;

    /**
     * Kommentar zum Update
     */
    private String comment;

    /**
     * Leerer Konstruktor
     */
    public FileUpdate() {

    }

    /**
     * Liefert den Typ
     * 
     * @return Typ
     */
    public final String getType() {
        return this.type;
    }

    /**
     * Setzt den Typ
     * 
     * @param type Typ
     */
    public final void setType(final String type) {
        this.type = type;
    }

    /**
     * Liefert die Version
     * 
     * @return Version
     */
    public final String getVersion() {
        return this.version;
    }

    /**
     * Setzt die Version
     * 
     * @param version Version
     */
    public final void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Liefert die Plattform-Kennung
     * 
     * @return Plattform-Kennung
     */
    public final String getMac() {
        return this.mac;
    }

    /**
     * Setzt die Plattform-Kennung
     * 
     * @param mac Plattform-Kennung
     */
    public final void setMac(final String mac) {
        this.mac = mac;
    }

    /**
     * Liefert den Dateinamen
     * 
     * @return Dateiname
     */
    public final String getFileName() {
        return this.fileName;
    }

    /**
     * Setzt den Dateinamen
     * 
     * @param fileName Dateiname
     */
    public final void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Setzt das Datum
     * 
     * @param date Datum
     */
    public final void setDate(final String date) {
        this.date = date;
    }

    /**
     * Setzt den Kommentar des Files
     * 
     * @param comment Kommentar
     */
    public final void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * Erzeugt einen String des Objektes
     * 
     * @return String des FileUpdates
     */
    @Override
    public String toString() {
        return "Item " + "[type=" + this.type + ", version=" + this.version + ", mac=" + this.mac + ", filename="
                + this.fileName + ", date=" + this.date + ", comment=" + this.comment + "]";
    }

}
