package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import javax.swing.JMenuBar;

/**
 * Extension of {@link TorratixDialog} base class to handle some common dialog
 * things more easily, especially related to the {@link MainPanel}.
 */
public abstract class CarmaMainPanelDialog extends TorratixDialog {

  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Direct reference to the main panel
   */
  protected MainPanel mainPanel;

  /**
   * Direct reference to the data panel
   */
  protected DataPanel dataPanel;

  /**
   * The preferences
   */
  protected TorratixPrefs prefs;

  /**
   * The menu bar.
   */
  protected JMenuBar menuBar;

  /**
   * The current dialog state
   */
  protected DialogState state = DialogState.IDLE;

  /**
   * Create a carma4 base dialog using the super contstructor
   * 
   * @param frame The parent frame.
   * @param title The dialog title
   * @param modal Use modal mode?
   */
  public CarmaMainPanelDialog(TorratixFrame frame, String title, boolean modal) {
    super(frame, title, modal);

  }

  /**
   * Sets the status and shows or hides the progress bar.
   * 
   * @param progressVisible visibility
   * @param status status text
   */
  public final void setStatus(boolean progressVisible, String status) {
    // Subclasses must assign mainPanel before any status call; the field starts out null.
    mainPanel.getTorratixProgressBar().updateStatus(progressVisible, status);
  }

  /**
   * Cleans the status.
   */
  public final void clearStatus() {
    // Hides the progress bar and replaces the status text with an empty one.
    mainPanel.getTorratixProgressBar().updateStatus(false, "");
  }

  /**
   * Activates the main panel.
   */
  public final void activateMainPanel() {
    // Only the data panel that is currently selected is activated, not every panel.
    mainPanel.getSelectedDataPanel().setActive(true);
  }

  /**
   * Accessor for the {@link #mainPanel}
   * 
   * @return The main panel attribute of the values
   */
  public final MainPanel getMainPanel() {
    return mainPanel;
  }

  /**
   * The current visible state of the dialog.
   */
  protected enum DialogState {
    /**
     * A new dialog starts in IDLE, as set on the state field.
     */
    IDLE, PLAYBACK
  }


}
