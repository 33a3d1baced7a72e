package de.torratix.tools.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Base class for an application window, offering dialog, status and progress
 * helpers around its frame.
 */
public abstract class TorratixWindowBase {

	protected TorratixFrame frame;
	protected TorratixStatusPanel statusPanel;
	private TorratixProgressBar progressBar;
	protected TorratixDebugFrame debugFrame;

	public static int toggleButtonHeight = 22;

	public final TorratixFrame getFrame() {
		return frame;
	}

	/**
	 * Initializes the unique status panel, always with a progress bar
	 */
	public final void initStatusPanel(int statusPanelHeight, JButton button, Color backColor, Color textColor,
	        boolean activateProgressBar) {
		// The panel always gets a progress bar, whatever activateProgressBar says; its reference
		// is kept for the progress methods below.
		statusPanel = new TorratixStatusPanel(statusPanelHeight, button, backColor, textColor,
		        true);
		progressBar = statusPanel.getProgressBar();
	}

	/**
	 * Apply the specified font size to the standard Swing fonts.
	 * 
	 * @param scaleInPoints
	 *            the modification to the default font size
	 */
	public void applyFontScale(int scaleInPoints) {
		
	    // Iterate over the UI defaults looking for instances of FontUIResource.
		// For these, modify font the according to the scaleInPoints value.
		// Then apply this modified font
		for (final Enumeration<Object> it = UIManager.getDefaults().keys(); it.hasMoreElements();) {
			final Object key = it.nextElement();
			final Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				final FontUIResource originalFont = (FontUIResource) value;
				// Every font default becomes SansSerif with its own style and a shifted size, e.g.
				// 12 with a scale of 2 becomes 14. The current defaults are read each time, so
				// repeated calls add up.
				UIManager.put(key, new FontUIResource("SansSerif", originalFont.getStyle(), originalFont.getSize()
				        + scaleInPoints));
			}
		}
		
		// Without a frame, only components created after this call pick up the new fonts.
		if(frame != null) {
		 // Refresh all UI with fresh font values
         SwingUtilities.updateComponentTreeUI(frame);
		}
        // A sample toggle button measures the new minimum height, which is stored in the shared
        // static field.
        JToggleButton toggleButton = new JToggleButton("Aq");
        toggleButtonHeight = toggleButton.getMinimumSize().height;
	}

	/**
	 * Requires frame to be set.
	 */
	public final void setGlassPaneVisible(boolean visible) {
		frame.getGlassPane().setVisible(visible);
	}

	public final void showDialog(JDialog dialog) {
		// Pack first so the dialog's size is known when it is centred over the frame.
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}

	public final int confirm(String message, String title) {
		return confirmWithParent(frame, message, title);
	}

	public static int confirmWithParent(Component parent, String message, String title) {
		// The html wrapping makes JOptionPane render the message as HTML, so it may contain tags
		// such as line breaks.
		final StringBuilder sb = new StringBuilder("<html>");
		sb.append(message).append("</html>");
		return JOptionPane.showConfirmDialog(parent, sb.toString(), title, JOptionPane.YES_NO_OPTION,
		        JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows a confirm dialog with the given option and message type.
	 * 
	 * @see JOptionPane#showConfirmDialog(java.awt.Component,
	 *      java.lang.Object, java.lang.String, int, int)
	 */
	public final int confirmWithType(String message, String title, int optionType, int messageType) {
		final StringBuilder sb = new StringBuilder("<html>");
		sb.append(message).append("</html>");
		return JOptionPane.showConfirmDialog(frame, sb.toString(), title, optionType, messageType);
	}

	/**
	 * @see JOptionPane#showMessageDialog(Component, Object, String, int)
	 */
	public final void showMessage(String message, String title, int messageType) {
		showMessageOnEdt(frame, message, title, messageType);
	}

	/**
	 * Shows a message dialog on the event dispatch thread.
	 * 
	 * @see JOptionPane#showMessageDialog(Component, Object, String, int)
	 */
	public final void showMessageOnEdt(final Component parentComponent, final String message, final String title,
	        final int messageType) {
		// The dialog is queued on the event dispatch thread, so this returns before it appears and
		// may be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				final StringBuilder sb = new StringBuilder("<html>");
				sb.append(message).append("</html>");
				JOptionPane.showMessageDialog(parentComponent, sb.toString(), title, messageType);
			}
		});
	}

	/**
	 * Shows a confirm dialog; checked is the initial state of its checkbox.
	 */
	public final TorratixConfirmDialog.Result showConfirmDialog(String message, String title,
	        String checkBoxText,
			boolean checked, int messageType) {
		return TorratixConfirmDialog.show(frame, message, title, checkBoxText, checked,
		        messageType);
	}

	/**
	 * Shows a confirm dialog with the given option type and message type.
	 */
	public final TorratixConfirmDialog.Result showConfirmDialogWithOptions(String message, String title, String checkBoxText,
	        boolean checked, int optionType, int messageType) {
		return TorratixConfirmDialog.showWithOptions(frame, message, title, checkBoxText, checked, optionType, messageType);
	}

	public final void showInfo(String message, String title) {
		showMessage(message, title, JOptionPane.ERROR_MESSAGE);
	}

	public final TorratixStatusPanel getStatusPanel() {
		return statusPanel;
	}

	public final void showStatus(String progressText, int delayMsecs) {
		statusPanel.showStatusTimed(progressText, delayMsecs);
	}

	public final void setStatusText(String progressText) {
		statusPanel.showStatus(progressText);
	}

	/**
	 * Updates the progress bar with the given text; the indeterminate argument
	 * is ignored.
	 * 
	 * @param progressText
	 *            the text being shown during progress
	 */
	public final void updateProgress(boolean indeterminate, String progressText) {
		progressBar.updateStatus(true, progressText);
	}

	public final void setProgressText(boolean indeterminate, String progressText) {
		progressBar.updateStatusLater(indeterminate, progressText);
	}

	public final void showBusy(boolean indeterminate, String progressText, boolean showProgressDialog) {
		// The glass pane is shown first and blocks input until finishBusy hides it; the text is
		// always set as indeterminate.
		setGlassPaneVisible(true);
		setProgressText(true, progressText);
	}

	public final void hideProgress() {
		progressBar.updateStatusLater(false, "");
	}

	public final void finishBusy(boolean cancelled) {
		// Reverses showBusy: the progress text is cleared, then the glass pane is hidden.
		hideProgress();
		setGlassPaneVisible(false);
	}

	public boolean closeDebugFrame() {
		// Always returns true, even when there is no debug frame.
		if (debugFrame != null)
			debugFrame.dispose();
		return true;
	}
}
