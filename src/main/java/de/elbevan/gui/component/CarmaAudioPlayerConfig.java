/*
 * A Swing panel that holds the audio player's settings controls together with the FilePlayer and
 * TorratixPrefs they relate to. Only the line-in toggle is acted on in this code: the playback
 * panel calls setLineInEnabled to lock it while audio plays and to free it again when playback
 * stops.
 */
package de.elbevan.gui.component;

import de.torratix.carma4.gui.component.CarmaVuMeter;
import de.torratix.tools.TorratixPrefs;
import de.elbevan.upnp.FilePlayer;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

public class CarmaAudioPlayerConfig
  extends JPanel
{
  private static final long serialVersionUID = 1L;
  private JToggleButton jtb_eq;
  private TorratixPrefs prefs;
  private FilePlayer carmaAudioPlayer;
  private JComboBox jcobx_filterMode;
  private JComboBox jcobx_firFilterLength;
  private JComboBox jcobx_audioMode;
  private int audioMode;
  private JToggleButton jtb_channelLeft;
  private JToggleButton jtb_channelRight;
  private JSpinner jsp_balance;
  private JSpinner jsp_gain;
  private int gain;
  private ButtonGroup channelButtonGroup;
  protected boolean enableFilter;
  protected boolean bLineInEnabled;
  private int filterMode;
  private JToggleButton jtb_lineIn;
  private JPanel jp_playlistPanel;
  private JToggleButton jtb_invertLeft;
  private JToggleButton jtb_invertRight;
  protected CarmaVuMeter carmaVuMeter;
  
  /**
   * Changes only whether the line-in toggle can be clicked; its selected state is left untouched.
   * Called on the event thread from the playback panel's state listener.
   */
  public final void setLineInEnabled(boolean enable)
  {
    this.jtb_lineIn.setEnabled(enable);
  }
}
