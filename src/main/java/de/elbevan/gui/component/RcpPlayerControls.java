/*
 * Keeps the transport buttons in step with renderer play state. Each state change sets the
 * play/pause button and clears the seek toggles that no longer apply. Only state changes are
 * handled; the title and metadata callbacks do nothing.
 */
package de.elbevan.gui.component;

import de.torratix.rcp.core.upnp.PlaybackListener;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class RcpPlayerControls
  extends JPanel
  implements PlaybackListener
{
  private static final long serialVersionUID = 1L;
  private JToggleButton jtb_rewind;
  private RcpPausePlayButton pausePlayButton;
  private JToggleButton jtb_fastForward;
  
  /**
   * A state matched by no branch, such as UPNP_CONNECTING, leaves every button unchanged.
   */
  @Override
  public final void onStateChanged(MediaRenderer.PlayState playState, CDItem cdItem)
  {
    // Stop, pause and play clear both seek toggles. Fast-forward and rewind clear only the
    // opposite toggle, leaving their own selection as it is.
    if ((playState == MediaRenderer.PlayState.STOPPED) || (playState == MediaRenderer.PlayState.UPNP_STOPPED) || (playState == MediaRenderer.PlayState.PAUSED))
    {
      // PAUSED shares this branch, so pausing shows the button as not playing, the same as a stop.
      this.pausePlayButton.setPlaying(false);
      this.jtb_rewind.setSelected(false);
      this.jtb_fastForward.setSelected(false);
    }
    else if ((playState == MediaRenderer.PlayState.PLAYING) || (playState == MediaRenderer.PlayState.UPNP_PLAYING))
    {
      this.pausePlayButton.setPlaying(true);
      this.jtb_rewind.setSelected(false);
      this.jtb_fastForward.setSelected(false);
    }
    else if (playState == MediaRenderer.PlayState.FASTFORWARD)
    {
      // The fast-forward toggle keeps its selection here, and the play button shows not playing
      // while seeking.
      this.pausePlayButton.setPlaying(false);
      this.jtb_rewind.setSelected(false);
    }
    else if (playState == MediaRenderer.PlayState.REWIND)
    {
      this.pausePlayButton.setPlaying(false);
      this.jtb_fastForward.setSelected(false);
    }
  }
  
  @Override
  public final void onMetadataChanged(String position, String duration) {}
  
  @Override
  public final void onTitleChanged(String title) {}
}
