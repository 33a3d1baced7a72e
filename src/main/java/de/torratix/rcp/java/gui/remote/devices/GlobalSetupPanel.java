/*
 * Base class for setup panels of the device setup dialog, adding a status line that flashes a
 * message once and a right-aligned combo box renderer. Subclasses supply refreshContent and must
 * assign jl_status before showBlinkingStatus or clearStatus runs. Status timing runs on a daemon
 * java.util.Timer that clearStatus replaces on every call, and the blink phase is static, so all
 * panels share it.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;

import java.awt.Component;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultComboBoxRenderer;

public abstract class GlobalSetupPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected abstract void refreshContent();
	
	protected DeviceSetupDialog deviceSetupDialog;
	
	protected JLabel jl_status;
	
	/**
	 * A cancelled Timer rejects new tasks, which is why clearStatus swaps in a new one; daemon
	 * mode keeps a pending blink from holding the JVM open.
	 */
	private Timer statusTimer = new Timer(true);
	private static int blinkPhase = 0;
	
	public GlobalSetupPanel() {
	}
	
	public GlobalSetupPanel(DeviceSetupDialog deviceSetupDialog) {
		this.deviceSetupDialog = deviceSetupDialog;
	}	
	
	public void refreshDeviceInfo() {}
	
	/**
	 * Casts obj to String and cuts off its last three characters, e.g. "1500 ms" becomes "1500"; a
	 * non-String throws ClassCastException and a string shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	protected static String dropLastThree(Object obj, int index)
	{
		String result = (String) obj;
		int stringEnd = result.length() - 3;
		result = result.substring(0, stringEnd);
		return result;
	}
	
	/**
	 * Shows the text after one second and clears it again 1.5 seconds later.
	 */
	public final void showBlinkingStatus(final String text, int sleep)
	{
		// Must come first: it resets the phase to 0 and supplies a fresh timer, since scheduling
		// on a cancelled one throws IllegalStateException.
		this.clearStatus();

		statusTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// The tick at 1000 ms shows the text (phase 0 to 1); the tick at 2500 ms calls
				// clearStatus, which cancels the timer running this task, so the text appears
				// once.
				if (blinkPhase % 2 == 0) {
					jl_status.setText(text);
					blinkPhase++;
				} else {
					clearStatus();
					blinkPhase = 0;
				}
			}
		}, 1000, 1500);
	}
	
	public final void clearStatus()
	{
		blinkPhase = 0;
		statusTimer.cancel();
		this.jl_status.setText(" ");
		statusTimer = new Timer(true);
	}	
	
	/**
	 * Combo box renderer that right-aligns its entries.
	 */
	protected class ComboBoxRenderer extends SubstanceDefaultComboBoxRenderer {

		private static final long serialVersionUID = 1L;


		public ComboBoxRenderer(JComboBox combo) {
			super(combo);
			this.setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Returns the parent's component unchanged, so only the right alignment set in the
			// constructor differs from the default renderer.
			final Component sub = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			return sub;
		}
	};
}
