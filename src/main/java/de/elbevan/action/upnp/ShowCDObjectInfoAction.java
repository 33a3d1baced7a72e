/*
 * A Swing action that shows information about one media object, either in the main window's track
 * info view or by opening a web search for the item's performer. The object comes from the
 * constructor or, when none was given, from the selected renderer's now-playing item at the moment
 * the action runs. The info type string picks which of these targets is used.
 */
package de.elbevan.action.upnp;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.MediaObject;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.AppConfig;
import de.torratix.tools.SystemTools;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.AbstractAction;

public class ShowCDObjectInfoAction
  extends AbstractAction
{
  private static final long serialVersionUID = 1L;
  private String infoType;
  private MediaObject CDObject = null;
  
  /**
   * The info type is both the Localizer key for the action's display name and the selector that
   * showInfo matches against.
   */
  private ShowCDObjectInfoAction(String infoType)
  {
    super(Localizer.translate(infoType));
    this.infoType = infoType;
  }
  
  public ShowCDObjectInfoAction(MediaObject cdObject, String infoType)
  {
    this(infoType);
    this.CDObject = cdObject;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    showInfo();
  }
  
  public final void showInfo()
  {
    // CDObject is looked up only when empty, and after a renderer lookup it is kept for later
    // calls; with no renderer selected nothing happens.
    if (this.CDObject == null)
    {
      MediaRenderer mediaRenderer = RendererManager.getInstance().getSelectedRenderer();
      if (mediaRenderer == null) {
        return;
      }
      this.CDObject = mediaRenderer.getNowPlaying();
    }
    // SHOW_META_DATA and INFO open the track info view for any media object; the web searches need
    // a CDItem, and other objects or unmatched info types do nothing.
    if ((this.infoType.equals("SHOW_META_DATA")) || (this.infoType.equals("INFO")))
    {
      MainWindowController.getInstance().showTrackInfo(this.CDObject);
    }
    else if ((this.CDObject instanceof CDItem))
    {
      String urlTerm = ((CDItem)this.CDObject).getPerformer();
      try
      {
        // Spaces and reserved characters are escaped for the query string; if UTF-8 is rejected
        // the performer name is used unencoded.
        urlTerm = URLEncoder.encode(urlTerm, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      if (this.infoType.equals("WIKIPEDIA"))
      {
        // The Wikipedia subdomain comes from AppConfig.language, so the search follows the
        // configured language.
        SystemTools.openUrl("http://" + AppConfig.language + ".wikipedia.org/wiki/Special:Search?search=" + urlTerm);
      }
      else if (this.infoType.equals("DISCOGS"))
      {
        SystemTools.openUrl("http://www.discogs.com/search/?q=" + urlTerm + "&type=artist");
      }
      else if (this.infoType.equals("ALLMUSIC"))
      {
        SystemTools.openUrl("http://www.allmusic.com/search/artist/" + urlTerm);
      }
    }
  }
}
