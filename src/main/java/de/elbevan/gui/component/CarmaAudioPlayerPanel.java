/*
 * A Swing panel for the audio player that reacts to renderer playback events by scrolling the
 * playlist to the playing row, toggling the line-in control and keeping a progress slider in step
 * with the reported position. The slider is shared with CarmaSliderUI's track listener, which sets
 * trackingTouch while the user drags and calls seekToSliderPosition on release. Seeks run on a
 * worker thread, and pendingSeeks counts those still in flight so metadata updates neither move
 * the slider under the user nor before the renderer has caught up.
 */
package de.elbevan.gui.component;

import de.torratix.rcp.core.upnp.PlaybackListener;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.Playlist;
import de.torratix.rcp.core.util.NumericLists;
import de.elbevan.gui.upnp.TableRefreshListener;
import de.elbevan.gui.upnp.UpnpPlayerScreen;

import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class CarmaAudioPlayerPanel
  extends JPanel
  implements PlaybackListener
{
  private static final long serialVersionUID = -8688859330438792551L;
  private JButton jb_renderName;
  private ButtonGroup viewButtonGroup;
  private JPanel jp_playlist;
  private JPanel playholderPanel;
  private JLabel jL_playlistName;
  private JScrollPane jsp_playlist;
  private RcpRepeatButton jb_repeat;
  private JToggleButton jtb_shufflePlaylist;
  private RcpPlaylistInfoPanel playlistInfoPanel;
  private RcpPlayerControls rcpPlayerControls;
  private UpnpPlayerScreen upnpPlayerScreen;
  private TableRefreshListener cdItemTablePlaylist;
  private JPanel jp_toolbarHolder;
  private JSlider songProgressBar;
  /**
   * Set on mouse press by the slider's track listener and cleared when a seek starts; volatile so
   * a write on one thread is visible to the threads that read it.
   */
  volatile boolean trackingTouch;
  /**
   * Number of seeks started but not yet returned; while it is above zero, metadata updates leave
   * the slider where the user put it.
   */
  private final AtomicInteger pendingSeeks = new AtomicInteger();
  private CarmaAudioPlayerConfig carmaAudioPlayerConfig;
  
  @Override
  public final void onStateChanged(final MediaRenderer.PlayState playState, final CDItem cdItem)
  {
    // All table and config panel changes run on the Swing event thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public final void run()
      {
        Playlist playlist = RendererManager.getInstance().getSelectedPlaylist();
        // PLAYING and UPNP_CONNECTING scroll the table so the playlist's selected row is visible;
        // UPNP_PLAYING instead clears the selection with index -1.
        if ((playState == MediaRenderer.PlayState.PLAYING) || (playState == MediaRenderer.PlayState.UPNP_CONNECTING))
        {
          int selIndex = playlist.getSelectedIndex();
          Rectangle rectangle = CarmaAudioPlayerPanel.this.cdItemTablePlaylist.getTable().getCellRect(selIndex, 0, true);
          CarmaAudioPlayerPanel.this.cdItemTablePlaylist.getTable().scrollRectToVisible(rectangle);
          CarmaAudioPlayerPanel.this.cdItemTablePlaylist.getTable().repaint();
        }
        else if (playState == MediaRenderer.PlayState.UPNP_PLAYING)
        {
          playlist.selectIndex(-1);
          CarmaAudioPlayerPanel.this.cdItemTablePlaylist.getTable().repaint();
        }
        // Line-in is disabled in either playing state and re-enabled in either stopped state; any
        // other state leaves it as it is.
        if ((playState == MediaRenderer.PlayState.PLAYING) || (playState == MediaRenderer.PlayState.UPNP_PLAYING)) {
          CarmaAudioPlayerPanel.this.carmaAudioPlayerConfig.setLineInEnabled(false);
        }
        if ((playState == MediaRenderer.PlayState.STOPPED) || (playState == MediaRenderer.PlayState.UPNP_STOPPED)) {
          CarmaAudioPlayerPanel.this.carmaAudioPlayerConfig.setLineInEnabled(true);
        }
      }
    });
  }
  
  @Override
  public final void onTitleChanged(String title) {}
  
  @Override
  public final void onMetadataChanged(String position, String duration)
  {
    // The slider follows the renderer only when the user is not dragging and no seek is pending.
    if (!this.trackingTouch && (this.pendingSeeks.get() == 0))
    {
      this.durationInt = NumericLists.parseTime(duration);
      // The position is parsed and mapped onto the slider range only when the parsed duration
      // differs from 362439.
      if (this.durationInt != 362439)
      {
        int posInt = NumericLists.parseTime(position);
        int progress = NumericLists.toProgress(posInt, this.durationInt);
        this.songProgressBar.setValue(progress);
      }
      else
      {
        // no usable duration: reset the progress bar
        this.songProgressBar.setValue(0);
      }
    }
    else
    {
      // While dragging or seeking, the screen shows the position under the slider, converted back
      // with the last stored duration, instead of the renderer's reported position; the duration
      // string passes through unchanged.
      int posInt = NumericLists.toPosition(this.songProgressBar.getValue(), this.durationInt);
      String formattedPosition = NumericLists.formatTime(posInt, 1, true);
      this.upnpPlayerScreen.onMetadataChanged(formattedPosition, duration);
    }
  }
  
  /**
   * Duration from the latest metadata update in which the slider followed the renderer; used to
   * turn slider values into seek positions.
   */
  int durationInt;
  
  public final void seekToSliderPosition()
  {
    int position = this.songProgressBar.getValue();
    final int seekPosition = NumericLists.toPosition(position, this.durationInt);
    // The count goes up before trackingTouch is cleared, so there is no moment when both guards
    // are off and an incoming metadata update could snap the slider back before the seek is sent.
    this.pendingSeeks.incrementAndGet();
    this.trackingTouch = false;
    // The seek runs on its own thread so the event thread is not held while the renderer responds.
    new Thread(new Runnable()
    {
      public final void run()
      {
        MediaRenderer mediaRenderer = RendererManager.getInstance().getSelectedRenderer();
        if (mediaRenderer != null) {
          mediaRenderer.seekTo(seekPosition);
        }
        // The pending seek count drops only after the seek returns, or when no renderer is selected.
        // Metadata arriving meanwhile therefore cannot snap the slider back.
        CarmaAudioPlayerPanel.this.pendingSeeks.decrementAndGet();
      }
    }).start();
  }
}
