package de.torratix.tools.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
  * Basisklasse für Torratix-Fenster
  */
 public abstract class TorratixBaseWindow {
    // ----------------------------------------------------------------------
    // Private instance variables
    // ----------------------------------------------------------------------

    protected TorratixFrame frame;

    protected TorratixStatusPanel statusPanel;

    private TorratixProgressBar progressBar;

    protected TorratixDebugFrame debugFrame;

    /**
     * Static, so shared by all windows; applyFontSizeDelta overwrites it for every one of them.
     */
    public static int buttonHeight = 22;

    // ----------------------------------------------------------------------
    // Public instance methods
    // ----------------------------------------------------------------------

    public final TorratixFrame getFrame() { return frame; }

    /**
      * Erzeugt das Statuspanel inkl. Progressbar
      *
      * @param panelHeight int
      * @param cancelButton JButton
      * @param backColor Color
      * @param textColor Color
      * @param active boolean, wird nicht ausgewertet; das Panel wird immer aktiv erzeugt
      */

    public final void createStatusPanel(int panelHeight, JButton cancelButton, Color backColor, Color textColor, boolean active) {
        // The status and progress methods dereference statusPanel and progressBar, so this must
        // run before any of them.
        statusPanel = new TorratixStatusPanel(panelHeight, cancelButton, backColor, textColor, true);

        progressBar = statusPanel.getProgressBar();
    }

    /**
      * Vergrößert alle Schriften der UI-Defaults um delta und misst die
      * Buttonhöhe neu.
      */

    public void applyFontSizeDelta (int delta) {
        Enumeration enumeration = UIManager.getDefaults().keys ();
        Object k, v;

        while (enumeration.hasMoreElements ())
            if ((v = UIManager.get (k = enumeration.nextElement ()))
                    instanceof FontUIResource) {
                FontUIResource f = (FontUIResource) v;

                // Every font default becomes SansSerif with its old style; a size of 12 with delta
                // 2 becomes 14, and a negative delta shrinks it.
                UIManager.put (k, new FontUIResource ("SansSerif", f.getStyle(), f.getSize () + delta));
            }

        // Components already built keep their old fonts until their tree is updated; only this
        // frame is refreshed.
        if (frame != null)
            SwingUtilities.updateComponentTreeUI (frame);

        // Measured on a fresh button after the defaults change, so the height follows the new font
        // size.
        buttonHeight = (new JToggleButton ("Aq")).getMinimumSize().height;
    }

    /**
      * Graue das Fenster ein bzw. aus
      *
      * @param b zeige GlassPane
      */

    public final void setGlassPaneVisible(boolean b) { frame.getGlassPane().setVisible(b); }

    /**
      * Packt den Dialog, zentriert ihn auf Wunsch über dem Fenster und zeigt ihn an.
      *
      * @param jd JDialog
      * @param center boolean
      */

    public final void showDialog(JDialog jd, boolean center) {
        // Packing before positioning lets the centering use the final size; for a modal dialog
        // setVisible blocks until it is closed.
        jd.pack();
        if (center)
            jd.setLocationRelativeTo(frame);
        jd.setVisible(true);

    }

    public final int showConfirm(String msg, String title) { return showHtmlConfirm(frame, msg, title); }

    public static int showHtmlConfirm(Window parent, String msg, String title) {
        // The html wrapper makes Swing render msg as HTML, so tags such as "<b>" take effect and a
        // literal '<' in msg is read as markup.
        return JOptionPane.showConfirmDialog(parent, "<html>" + msg + "</html>", title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }

    public final int showQuestion(String msg, String title, int options, int buttons) {
        return JOptionPane.showConfirmDialog(frame, "<html>" + msg + "</html>", title, options, buttons);
    }

    public final void showMessage(String msg, String title, int options) {
        showMessageOnEdt(frame, msg, title, options);
    }

    /**
      * Zeigt die Meldung asynchron im Event-Dispatch-Thread an.
      *
      * @param msg String
      */
    public final void showMessageOnEdt(final Window window,
                                       final String msg,
                                       final String title,
                                       final int options) {
        // Queued on the event dispatch thread, so any thread may call this, and it returns before
        // the dialog is shown.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                JOptionPane.showMessageDialog(window, "<html>" + msg + "</html>", title, options);
            }
        });
    }

    public final TorratixConfirmDialog.Result askConfirm(String msg, String title, String question, boolean checked, int msgType) {
        return TorratixConfirmDialog.show(frame, msg, title, question, checked, msgType);
    }

    public final TorratixConfirmDialog.Result askConfirmWithOptions(String msg, String title, String question, boolean checked, int buttonSetup, int msgType) {
        return TorratixConfirmDialog.showWithOptions(frame, msg, title, question, checked, buttonSetup, msgType);
    }

    public final void showInfo(String msg, String title) { showMessage(msg, title, JOptionPane.ERROR_MESSAGE); }

    public final TorratixStatusPanel getStatusPanel() { return statusPanel; }

    /**
      * Zeigt eine Mitteilung im StatusPanel nach der Verzögerung delay an.
      *
      * @param message mitzuteilender Text
      * @param delay Verzögerung in Millisekunden
      */

    public final void showStatusDelayed(String message, int delay) { statusPanel.showStatusTimed(message, delay); }

    /**
      * Zeigt eine direkte Mitteilung im StatusPanel an
      *
      * @param message mitzuteilender Text
      */

    public final void showStatus(String message) { statusPanel.showStatus(message); }

    /**
      *
      * @param forceModal wird nicht ausgewertet
      * @param message String
      */

    public final void startProgress(boolean forceModal, String message) { progressBar.updateStatus(true, message); }

    /**
      *
      * @param cancelled boolean
      * @param message String
      */

    public final void setProgress(boolean cancelled, String message) { progressBar.updateStatusLater(cancelled, message); }

    /**
      * Graut das Fenster ein und zeigt die Mitteilung in der Progressbar an.
      *
      * @param forceModal wird nicht ausgewertet
      * @param message String
      * @param showCancel wird nicht ausgewertet
      */

    public final void showBusy(boolean forceModal, String message, boolean showCancel) {
        // The glass pane goes up first so the window is greyed while the message shows.
        setGlassPaneVisible(true);
        setProgress(true, message);
    }

    public final void clearProgress() { progressBar.updateStatusLater(false, ""); }

    /**
     * Setzt die Progressbar zurück und blendet die GlassPane aus.
     *
     * @param cancelled wird nicht ausgewertet
     */

     public final void endBusy(boolean cancelled) {
        clearProgress();
        setGlassPaneVisible(false);
     }

    /**
     * Returns true whether or not a debug frame was open.
     */
    public boolean closeDebugFrame() {
        if (debugFrame != null)
            debugFrame.dispose ();

        return true;
    }

   }
