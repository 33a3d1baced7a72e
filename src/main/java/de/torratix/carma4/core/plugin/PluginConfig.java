package de.torratix.carma4.core.plugin;

import java.util.Hashtable;

/**
 * Konfiguration fuer das Ausfuehren eines Plugins: das Plugin und seine Einstellungen.
 */
public class PluginConfig {

    /**
     * Das Plugin, welches verwendet werden soll.
     */
    private Plugin carmaPlugin;

    /**
     * Plugin-spezifische Einstellungen.
     */
    private Hashtable properties;

    /**
     * Konstruktor mit dem Plugin und seinen Einstellungen.
     * 
     * @param carmaPlugin das Plugin
     * @param properties Einstellungen fuer die Ausfuehrung des Plugins
     */
    public PluginConfig(final Plugin carmaPlugin, final Hashtable properties) {
        this.carmaPlugin = carmaPlugin;
        this.properties = properties;
    }

    /**
     * Liefert die Einstellungen zum Konfigurieren.
     * 
     * @return Einstellungs-Objekt
     */
    public final Hashtable getProperties() {
        return this.properties;
    }

}
