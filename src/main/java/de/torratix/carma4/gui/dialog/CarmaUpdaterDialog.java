/*
 * Offers an update download and steps the dialog through states kept in GUI_STATE. States 0 and 1
 * ask for confirmation, 2 shows a progress bar with Cancel, 3 shows an abort or error text where
 * Yes retries, and 4 shows completion where Yes restarts the application. Yes creates a
 * CarmaUpdater, registers the dialog as an observer of the shared static downloader and starts the
 * download. Downloader notifications arrive in update(), which installs the finished file, reports
 * an error or moves the progress bar. setGuiState swaps the visible panels on the Swing event
 * thread. Cancel, an error and closing during a download cancel the downloader and remove this
 * observer.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.update.CarmaUpdater;
import de.torratix.carma4.core.update.Downloader;
import de.torratix.carma4.core.update.FileUpdate;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.TorratixProgressBar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for displaying and allowing the update of offered files.
 */
public class CarmaUpdaterDialog extends TorratixDialog implements Observer {

  /**
   * UID
   */
  private static final long serialVersionUID = 2246300887697919891L;

  /**
   * Info about the offered update.
   */
  private FileUpdate updateDeviceItem;

  /**
   * Container for the content.
   */
  private JPanel contentPanel;

  /**
   * Info text and icon.
   */
  private JPanel jp_infoState;

  /**
   * The Yes and No button panel
   */
  private JPanel jp_btnYesBtnNo;

  /**
   * Download progress
   */
  private JPanel jp_downloadState;

  /**
   * The cancel button
   */
  private JPanel jp_btnCancel;

  /**
   * The progress bar for download progress
   */
  private TorratixProgressBar rcpProgressBar;

  /**
   * The updater used to download the file
   */
  private CarmaUpdater updater;

  /**
   * Text label.
   */
  private JLabel jl_infoState;

  /**
   * The message to display.
   */
  private String stringStartUpdate;

  /**
   * Message shown after an abort or a download error.
   */
  private String stringAbortRetry;

  /**
   * Text displayed on completed installation.
   */
  private String stringComplete;

  /**
   * Current state of the gui.
   */
  private int GUI_STATE = 0;

  /**
   * Default constructor.
   */
  public CarmaUpdaterDialog() {
    // Builds no components and leaves all panel fields null, so only the owner constructor gives a
    // working dialog.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  /**
   * Constructs the update dialog.
   * 
   * @param ownerframe owning frame
   * @param modal modal or non-modal
   * @param updateItem info about the update
   */
  public CarmaUpdaterDialog(TorratixFrame ownerframe, boolean modal, FileUpdate updateItem) {
    // Modality follows the modal argument.
    super(ownerframe, Localizer.translate("INFO"), modal);

    updateDeviceItem = updateItem;

    // Close goes through the listener so a running download can be stopped before the dialog is
    // disposed.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Only in state 2 is a download running. The downloader is shared through CarmaUpdater, so
        // the dialog must be removed as an observer, or its notifications would keep reaching a
        // disposed dialog.
        Downloader downloader = CarmaUpdater.getDownloader();
        if (GUI_STATE == 2 && downloader != null) {
          downloader.cancel();
          downloader.deleteObserver(CarmaUpdaterDialog.this);
          updater = null;
        }
        setVisible(false);
        dispose();
      }
    });

    // Lets the anonymous listeners pass the dialog itself, for example as the observer.
    final CarmaUpdaterDialog dialog = this;

    contentPanel = new JPanel(new BorderLayout(0, 0));
    contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
    getContentPane().setLayout(new BorderLayout(0, 0));
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    // **********************************************************
    // INFO STATE
    // **********************************************************
    jp_infoState = new JPanel(new GridLayout(0, 1, 0, 0));

    StringBuilder sb = new StringBuilder();
    sb.append("<html>");
    sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT"));
    sb.append(" (");
    sb.append(updateDeviceItem.getVersion());
    sb.append(") ");
    sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT2"));
    sb.append("</html>");
    stringStartUpdate = sb.toString();

    // The completion text is fixed and built now; the abort text is built later because cancel and
    // error use different messages.
    sb = new StringBuilder();
    sb.append("<html>");
    sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_COMPLETE"));
    sb.append("</html>");
    stringComplete = sb.toString();

    jl_infoState = new JLabel();
    jl_infoState.setIcon(UIManager.getIcon("OptionPane.infoIcon"));
    jp_infoState.add(jl_infoState);

    jp_btnYesBtnNo = new JPanel();
    jp_btnYesBtnNo.setBorder(new EmptyBorder(10, 0, 10, 0));
    jp_btnYesBtnNo.setLayout(new FlowLayout(FlowLayout.CENTER));

    JButton jbtn_yes = new JButton(Localizer.translate("YES"));
    jbtn_yes.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Yes means restart only in state 4; in the initial state and in state 3 after an abort or
        // error it starts a fresh download, which is the retry path.
        if (GUI_STATE == 4) {
          CarmaController.getInstance().restart();
          return;
        } else {
          // The updater is stored so update() can install the file later. The observer is attached
          // before startDownload so notifications from the start of the download are not missed.
          updater = new CarmaUpdater(updateDeviceItem);
          CarmaUpdater.getDownloader().addObserver(dialog);
          CarmaUpdater.startDownload();
          setGuiState(2);
        }
      }
    });
    jp_btnYesBtnNo.add(jbtn_yes);

    // No only closes the dialog. It needs no cancel, since the Yes/No panel is never shown while a
    // download runs.
    JButton jbtn_no = new JButton(Localizer.translate("NO"));
    jbtn_no.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
      }
    });
    jp_btnYesBtnNo.add(jbtn_no);
    // **********************************************************



    // **********************************************************
    // DOWNLOAD STATE
    // **********************************************************
    // Info Field
    jp_downloadState = new JPanel(new GridLayout(0, 1, 0, 0));
    // Filled in by update() while the downloader reports state 0.
    rcpProgressBar = new TorratixProgressBar();
    jp_downloadState.add(rcpProgressBar);

    jp_btnCancel = new JPanel();
    jp_btnCancel.setBorder(new EmptyBorder(10, 0, 10, 0));
    jp_btnCancel.setLayout(new FlowLayout(FlowLayout.CENTER));

    JButton jbtn_cancel = new JButton(Localizer.translate("CANCEL"));
    jbtn_cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelUpdate();
      }
    });
    jp_btnCancel.add(jbtn_cancel);

    // The initial layout matches what setGuiState(1) builds, while GUI_STATE is still 0.
    jl_infoState.setText(stringStartUpdate);
    // **********************************************************


    contentPanel.add(jp_infoState, BorderLayout.NORTH);
    contentPanel.add(jp_btnYesBtnNo, BorderLayout.SOUTH);

    pack();
    setResizable(false);
    setLocationRelativeTo(ownerframe);
    // When modal, this blocks until it is closed; download notifications arrive while
    // it is shown.
    this.setVisible(true);
  }

  /**
   * Stops the current update or installation and sets a message.
   */
  protected final void cancelUpdate() {
    // Clearing updater means a finish notification that still arrives finds null in update() and
    // installs nothing. State 3 then shows the abort text with Yes to retry.
    CarmaUpdater.getDownloader().cancel();
    CarmaUpdater.getDownloader().deleteObserver(this);
    updater = null;
    StringBuilder sb = new StringBuilder();
    sb.append("<html>");
    sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_ABORTED"));
    sb.append("</html>");
    stringAbortRetry = sb.toString();
    setGuiState(3);
  }

  /**
   * Sets the GUI state (handler) for the main switch panel.
   * 
   * @param guiState The new state
   */
  private void setGuiState(final int guiState) {
    // GUI_STATE changes at once on the calling thread, so the Yes and close handlers see the new
    // state before the panels are swapped. invokeLater runs the swap on the event thread even when
    // this is called from a downloader notification.
    GUI_STATE = guiState;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Passed to setGlassPaneVisible; it is true only in the downloading state.
        boolean n = false;

        // All children are removed and the two panels for the new state are added back; validate
        // and repaint at the end make the change appear.
        contentPanel.removeAll();

        if (guiState == 1) {
          jl_infoState.setText(stringStartUpdate);

          contentPanel.add(jp_infoState, BorderLayout.NORTH);
          contentPanel.add(jp_btnYesBtnNo, BorderLayout.SOUTH);
          // Only state 1 repacks; the other states keep the current window size.
          pack();
          setResizable(false);
        } else if (guiState == 2) {
          contentPanel.add(jp_downloadState, BorderLayout.NORTH);
          contentPanel.add(jp_btnCancel, BorderLayout.SOUTH);
          n = true;
        } else if (guiState == 3) {
          // Shows whichever abort text was set last, by cancelUpdate or by update().
          jl_infoState.setText(stringAbortRetry);

          contentPanel.add(jp_infoState, BorderLayout.NORTH);
          contentPanel.add(jp_btnYesBtnNo, BorderLayout.SOUTH);
        } else if (guiState == 4) {
          jl_infoState.setText(stringComplete);

          contentPanel.add(jp_infoState, BorderLayout.NORTH);
          contentPanel.add(jp_btnYesBtnNo, BorderLayout.SOUTH);
        }

        setGlassPaneVisible(n);

        contentPanel.validate();
        contentPanel.repaint();
      }
    });
  }

  /**
   * Runs for every downloader notification; downloader states other than 0, 2 and 4 change nothing
   * here.
   */
  @Override
  public void update(Observable downloader, Object obj) {
    // Downloader state 2 counts as finished: the update is installed first, then the completion
    // text is shown, and Yes then restarts. An archive that does not install shows the download
    // error, with Yes to retry.
    if (((Downloader) downloader).getState() == 2) {
      // Reading the field once means a cancel that nulls it between the check and installUpdate
      // cannot cause a NullPointerException. A null updater means the download was cancelled, so
      // nothing is installed.
      CarmaUpdater currentUpdater = updater;
      if (currentUpdater != null) {
        if (currentUpdater.installUpdate()) {
          setGuiState(4);
        } else {
          stringAbortRetry = "<html>" + de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_DOWNLOAD_ERROR") + "</html>";
          setGuiState(3);
        }
      }
    } else if (((Downloader) downloader).getState() == 4) {
      // Same cleanup as cancelUpdate, but with the download error text, so Yes retries from
      // scratch.
      CarmaUpdater.getDownloader().cancel();
      CarmaUpdater.getDownloader().deleteObserver(this);
      updater = null;
      StringBuilder sb = new StringBuilder();
      sb.append("<html>");
      sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_DOWNLOAD_ERROR"));
      sb.append("</html>");
      stringAbortRetry = sb.toString();
      setGuiState(3);
    } else if (((Downloader) downloader).getState() == 0) {
      // Captured as a final local for the event-thread task; a fractional progress such as 42.7 is
      // cut to 42 and shown as "…(42 %)".
      final int progress = (int) ((Downloader) downloader).getProgress();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          rcpProgressBar.setValue(progress);
          rcpProgressBar.setString(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_DOWNLOADING") + "(" +
              progress + " %)");
        }
      });
    }
  }
}
