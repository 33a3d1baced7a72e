/*
 * A play/pause button whose icon and tooltip offer the opposite of the current state: pause while
 * playing, play otherwise.
 */
package de.elbevan.gui.component;

import de.torratix.rcp.core.util.localization.Localizer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class RcpPausePlayButton
  extends JButton
{
  private static final long serialVersionUID = 1L;
  private Icon pauseIcon;
  private Icon playIcon;
  private boolean isPlaying;
  
  public final void setPlaying(boolean isPlaying)
  {
    this.isPlaying = isPlaying;
    // The flag is set at once on the calling thread, while the icon change is posted to the event
    // thread and reads the flag only when it runs, so quick successive calls end showing the last
    // state.
    SwingUtilities.invokeLater(new Runnable()
    {
      public final void run()
      {
        if (RcpPausePlayButton.this.isPlaying)
        {
          RcpPausePlayButton.this.setIcon(RcpPausePlayButton.this.pauseIcon);
          RcpPausePlayButton.this.setToolTipText(Localizer.translate("PAUSE"));
        }
        else
        {
          RcpPausePlayButton.this.setIcon(RcpPausePlayButton.this.playIcon);
          RcpPausePlayButton.this.setToolTipText(Localizer.translate("PLAY"));
        }
      }
    });
  }
}
