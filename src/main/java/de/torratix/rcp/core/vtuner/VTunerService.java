/*
 * Represents the internet-radio service as a content-directory server entry in the library. The
 * constructor that takes a MAC builds on the default constructor, which sets the UPnP class and
 * server UDN. It then adds the browse id, a translated title, an icon and a three-letter language
 * code. toString renders the title as HTML for the browser, and getMetadataMap returns two fixed
 * descriptive entries.
 */
package de.torratix.rcp.core.vtuner;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.upnp.objects.CDServer;
import de.torratix.rcp.core.util.localization.Localizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Der Internet-Radio-Dienst vTuner als Content-Directory-Server.
 */
public class VTunerService extends CDServer 
{
    private static final long serialVersionUID = 1L;
    private String mac;
    private String loginToken = null;
    private String lang = null;

    /** 
     * Standard-Konstruktor
     */
    public VTunerService() {
    	super();
    	super.setUpnpClass("de.torratix.vtuner");
    	this.serverUDN="vudn";
    }
	/**
	 * Konstruktor
	 * @param mac
	 */
	public VTunerService(String mac) {
		 // this() runs first, so the UPnP class and server UDN are set before the id, title and
		 // icon; the title comes from Localizer and follows whatever locale was set before
		 // construction.
		 this();
        this.mac = mac;
        super.setId("http://torratix.vtuner.com/setupapp/torratix/asp/BrowseXML/loginXML.asp?"); 
        this.setTitle(Localizer.translate("LIBRARY_INTERNET_RADIO"));
        this.setLabelIconUrl("vtunerIcon");
        this.setIconVisible(true);
        // Only the application language "de" maps to "ger"; any other value, e.g. "fr", gives
        // "eng".
        this.lang = AppSettings.getLanguage().equals("de") ? "ger" : "eng";
	}
	
	/** 
	 * Darstellung im Browser
	 */
    @Override
    public String toString(){
     	// libraryGridView, which AppConfig fills from the "library_grid_view" preference, selects the
     	// centred title.
     	if(AppSettings.libraryGridView){
    		return "<html><p align=\"center\"><b>" + this.getTitle() + "</b></p></html>";
     	} else {
    		return "<html><p><b>" + this.getTitle() + "</b></p></html>";
     	}
    }

 
    public final String getLang() {
        return this.lang;
    }

  
    /**
     * Liefert die Metadaten des Dienstes.
     */
    @Override
    public final Map getMetadataMap()
    {
       // LinkedHashMap keeps insertion order, so the description entry is listed before the URL
       // entry.
       Map map = new LinkedHashMap();

      	putIfNotEmpty(map, "MODEL_DESCRIPTION", "vTuner Internet Radio Service");
       	putIfNotEmpty(map, "URL", "http://torratix.vtuner.com");
       
 
        return map;
    }
    

}
