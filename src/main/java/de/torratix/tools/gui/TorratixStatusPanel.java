/*
 * Lays out a status bar: the progress bar with an optional cancel button on the west, a bold
 * centered status label in the middle, and on the east either three read-only number fields
 * (carmaMode) or a right-aligned info label. Messages are shown by a daemon java.util.Timer task;
 * clearStatus cancels that timer and creates a new one, because a cancelled Timer accepts no
 * further tasks. The counter the task uses is static, so all instances share it.
 */
package de.torratix.tools.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Displays status messages, a progress bar and the values at the mouse
 * position (or an info label).
 */
public class TorratixStatusPanel extends JPanel {

	private static final long serialVersionUID = -6724168970984100168L;

	private JButton jb_cancel = null;

	private JLabel jl_status;

	private JLabel jl_infoRight;

	private JPanel mouseValuePanel;

	private TorratixNumberTextField xValue;

	private TorratixNumberTextField yLeftValue;

	private TorratixNumberTextField yRightValue;

	private TorratixProgressBar rcpProgressBar;

	/**
	 * The default 22 is always replaced by the constructor argument.
	 */
	private int textFieldHeight = 22;

	private Timer statusTimer = new Timer(true);

	private JPanel progressBarPanel;

	/**
	 * Read only in the constructor, where it picks the eastern content.
	 */
	private boolean carmaMode = true;

	private Color statusTextColor = null;

	/**
	 * Even means the next timer run shows the message; odd means it clears it.
	 */
	private static int count = 0;

	public TorratixStatusPanel(int textFieldHeight, JButton jb_cancel, Color backColor, Color textColor) {
		this(textFieldHeight, jb_cancel, backColor, textColor, true);
	}

	public TorratixStatusPanel(int textFieldHeight, JButton jb_cancel, Color backColor, Color textColor, boolean carmaMode) {
		this.textFieldHeight  = textFieldHeight;
		this.jb_cancel = jb_cancel;
		// A null color keeps the look-and-feel background.
		if (backColor != null)
			this.setBackground(backColor);
		this.statusTextColor  = textColor;
		this.carmaMode  = carmaMode;

		this.setLayout(new java.awt.BorderLayout(0, 0));
        this.setBorder(new EmptyBorder(5, 5, 5, 0));

        this.progressBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        this.progressBarPanel.setOpaque(false);
		rcpProgressBar = new TorratixProgressBar(this.jb_cancel);
		if (this.jb_cancel != null)
			this.progressBarPanel.add(this.jb_cancel);
		this.progressBarPanel.add(rcpProgressBar);
		this.add(this.progressBarPanel, BorderLayout.WEST);

		jl_status = new JLabel();
		// Bold, and 2 points smaller than the default label font.
		jl_status.setFont(jl_status.getFont().deriveFont(jl_status.getFont().getStyle() | Font.BOLD, jl_status.getFont().getSize() - 2f));
		jl_status.setHorizontalAlignment(JLabel.CENTER);
		if (this.statusTextColor != null)
			jl_status.setForeground(statusTextColor);
		this.add(jl_status, BorderLayout.CENTER);


		this.mouseValuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		mouseValuePanel.setOpaque(false);

		// Measures width only: the preferred width of this sample text sizes the fields, and the
		// height is replaced by textFieldHeight.
		JTextField test = new JTextField("020000.0 Hz");
		Dimension preferredSize = test.getPreferredSize();
		preferredSize = new Dimension(preferredSize.width, textFieldHeight);
		// Overrides the 280-pixel width set by TorratixProgressBar with three sample widths.
		rcpProgressBar.setPreferredSize(new Dimension(3 * preferredSize.width, textFieldHeight));

		xValue = new TorratixNumberTextField();
		xValue.setEditable(false);
		xValue.setHorizontalAlignment(JTextField.RIGHT);
		// E.g. a sample width of 80 gives 140 pixels for the x field.
		xValue.setPreferredSize(new Dimension(Math.round(1.75f * preferredSize.width), preferredSize.height));

		yLeftValue = new TorratixNumberTextField();
		yLeftValue.setEditable(false);
		yLeftValue.setHorizontalAlignment(JTextField.RIGHT);
		yLeftValue.setPreferredSize(preferredSize);

		yRightValue = new TorratixNumberTextField();;
		yRightValue.setEditable(false);
		yRightValue.setHorizontalAlignment(JTextField.RIGHT);
		yRightValue.setPreferredSize(preferredSize);

		if (carmaMode) {
			mouseValuePanel.add(xValue);
			mouseValuePanel.add(yLeftValue);
			mouseValuePanel.add(yRightValue);
		}
		else {
			// Only created here, so jl_infoRight stays null in carmaMode.
			jl_infoRight = new JLabel();
			jl_infoRight.setFont(jl_infoRight.getFont().deriveFont(jl_infoRight.getFont().getStyle() | Font.BOLD, jl_infoRight.getFont().getSize() - 2f));
			jl_infoRight.setHorizontalAlignment(JLabel.RIGHT);
			if (this.statusTextColor != null)
				jl_infoRight.setForeground(statusTextColor);
			mouseValuePanel.add(jl_infoRight);
		}

		this.add(mouseValuePanel, BorderLayout.EAST);
	}


	/**
	 * sets values of the lower right text panels where frequency and Level Left/Right are displayed. 
	 * @param vals
	 */
	public final void setValues(String[] vals) {
		// vals needs at least two entries; with exactly two the third field shows "-", and entries
		// beyond the third are ignored.
		xValue.setText(vals[0]);
		yLeftValue.setText(vals[1]);
		yRightValue.setText((vals.length == 2) ? "-" :
			vals[2]);
	}

	/**
	 * 
	 * @return the progress bar
	 */
	public final TorratixProgressBar getProgressBar() {
		return this.rcpProgressBar;
	}

	/**
	 * shows a status message in the status area
	 * @param status
	 */
	public final void showStatus(String status) {
		// A delay of 0 shows the message at once.
		showStatusTimed(status, 0);
	}

	/**
	 * shows a status message in the status area after a defined delay
	 * and clears it again after 1.5 seconds
	 * @param status
	 */
	public final void showStatusTimed(final String status, int delay) {
		// Cancels any earlier message cycle, so only the newest message is scheduled.
		this.clearStatus();
		// With delay 0 the text appears at 0 ms; at 1500 ms the task clears it, and the
		// clearStatus call cancels the timer running this task, so each message shows once for 1.5
		// s.
		statusTimer.schedule(new TimerTask () {
			public final void run() {
				if (count % 2 == 0) {
					jl_status.setText(status);
					count++;
				}
				else {
					clearStatus();
					count = 0;
				}
			}
		}, delay, 1500);
	}


	/**
	 * Clears the status area
	 *
	 */
	public final void clearStatus() {
		count = 0;
		statusTimer.cancel();
		jl_status.setText(null);
		// Replaces the cancelled timer, which would reject any later schedule call.
		statusTimer = new Timer(true);
	}

}
