/*
 * Builds a Swing form for the selected renderer's global settings (display brightness, power-off
 * mode, auto start, left and right speaker distance) and moves values between the form and that
 * renderer's DeviceSettings. refreshDeviceInfo copies stored values into the controls, and
 * applySettings copies the controls back. refreshContent, run by the sync button, applies the
 * controls and then sends the global settings array to the device. Each method looks up the
 * selected renderer again through RendererManager and casts it to TorratixRenderer, so a renderer
 * of that type must be selected whenever they run.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.DeviceSettings;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Global setup panel for the device settings.
 **/
public class GlobalSetupPanelDNC extends GlobalSetupPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Both spinners step through the same list of distance labels, and their text fields are
	 * read-only, so a value can only be one of those labels.
	 */
	private JSpinner jsp_distanceLeft;
	private JSpinner jsp_distanceRight;

	/**
	 * The selected index, not the text, is stored as the display mode, so index 0 means "100%" and
	 * reordering the array changes what each stored mode means.
	 */
	private JComboBox jcobx_displayBrightness;
	private JCheckBox jcbx_autoStartOn;

	/**
	 * Index 0 is the normal mode and index 1 the quick mode; applySettings and refreshDeviceInfo
	 * both rely on this order.
	 */
	private JComboBox jcobx_powerOffMode;

	public GlobalSetupPanelDNC() {
		super();
	}

	/**
	 * Lays out a two-column grid of labels and controls in the center, a status label beside it
	 * and a sync/close button bar at the bottom; the controls keep their defaults until
	 * refreshDeviceInfo fills them.
	 */
	public GlobalSetupPanelDNC(final DeviceSetupDialog dialog) {
		super(dialog);
		// Kept so the anonymous listeners below can reach this panel, because inside them "this"
		// is the listener.
		final GlobalSetupPanelDNC panel = this;
		setLayout(new BorderLayout(0, 0));

		//
		// Content Section
		final JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(centerPanel, BorderLayout.CENTER);

		final JPanel contentPanel = new JPanel(new GridBagLayout());

		// DISPLAY BRIGHTNESS
		final JLabel jl_displayHeader = new JLabel(Localizer.translate("GLOBAL_SETUP_VARIOUS"));
		// Section header: the current font is made bold and one point larger, and the header spans
		// both grid columns.
		jl_displayHeader.setFont(jl_displayHeader.getFont().deriveFont(jl_displayHeader.getFont().getStyle() | Font.BOLD,
				(float) (jl_displayHeader.getFont().getSize() + 1)));
		contentPanel.add(jl_displayHeader, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 2, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		final JLabel jl_displayBrightness = new JLabel(Localizer.translate("GLOBAL_SETUP_DISPLAY_BRIGHTNESS"));
		contentPanel.add(jl_displayBrightness, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		// Combo Box for display Brightness setting
		final String[] brightnessValues = new String[] { "100%", "75%", "50%", "25%", "0%" };
		jcobx_displayBrightness = new JComboBox(brightnessValues);
		jcobx_displayBrightness.setRenderer(new ComboBoxRenderer(jcobx_displayBrightness));
		contentPanel.add(jcobx_displayBrightness, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0));

		// POWER OFF MODE: normal or quick
		final JLabel jl_powerOffMode = new JLabel(Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE"));
		contentPanel.add(jl_powerOffMode, new GridBagConstraints(GridBagConstraints.RELATIVE, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		final String[] powerOffModes = new String[] { Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_NORMAL"),
				Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_QUICK") };
		jcobx_powerOffMode = new JComboBox(powerOffModes);
		// Controls sit in the second column with a 10-pixel left inset, so they line up to the
		// right of their labels.
		contentPanel.add(jcobx_powerOffMode, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 10, 5, 0), 0, 0));

		// AUTO START
		final JLabel jl_autoStart = new JLabel(Localizer.translate("GLOBAL_SETUP_AUTOSTART"));
		contentPanel.add(jl_autoStart, new GridBagConstraints(GridBagConstraints.RELATIVE, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 15, 0), 0, 0));

		jcbx_autoStartOn = new JCheckBox();
		contentPanel.add(jcbx_autoStartOn, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
				10, 15, 0), 0, 0));

		// SPEAKER TIMING: distance of the left and right speakers
		final JLabel jl_speakersTiming = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE"));
		jl_speakersTiming.setFont(jl_speakersTiming.getFont().deriveFont(jl_speakersTiming.getFont().getStyle() | Font.BOLD,
				(float) (jl_speakersTiming.getFont().getSize() + 1)));
		contentPanel.add(jl_speakersTiming, new GridBagConstraints(GridBagConstraints.RELATIVE, 4, 2, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		final JLabel jl_speakersLeftTiming = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_LEFT"));
		jl_speakersLeftTiming.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(jl_speakersLeftTiming, new GridBagConstraints(GridBagConstraints.RELATIVE, 5, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		// Builds the distance labels for both spinners from a 0 to 700 range in steps of 5 with a
		// " cm" suffix; the same list backs both spinner models.
		final ArrayList comboValues = FormatUtils.buildLabels(0, 700, 5, " cm", false, "%.0f");

		jsp_distanceLeft = new JSpinner();
		jsp_distanceLeft.setMinimumSize(new Dimension(120, 20));
		jsp_distanceLeft.setPreferredSize(new Dimension(120, 20));
		// SpinnerListModel accepts only values contained in its list, so any text later set on
		// this spinner must equal one of the generated labels.
		jsp_distanceLeft.setModel(new SpinnerListModel(comboValues));
		((JSpinner.DefaultEditor) jsp_distanceLeft.getEditor()).getTextField().setEditable(false);
		contentPanel.add(jsp_distanceLeft, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 10, 5, 0), 0, 0));

		final JLabel jl_speakersRightTiming = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_RIGHT"));
		jl_speakersRightTiming.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(jl_speakersRightTiming, new GridBagConstraints(GridBagConstraints.RELATIVE, 6, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		jsp_distanceRight = new JSpinner();
		jsp_distanceRight.setModel(new SpinnerListModel(comboValues));
		((JSpinner.DefaultEditor) jsp_distanceRight.getEditor()).getTextField().setEditable(false);
		contentPanel.add(jsp_distanceRight, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 10, 5, 0), 0, 0));

		// The whole form is anchored top-left with 40 pixels of space on its right, before the
		// status label.
		centerPanel.add(contentPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 40), 0, 0));

		//
		// Status Section
		jl_status = new JLabel();
		jl_status.setFont(jl_status.getFont().deriveFont(jl_status.getFont().getStyle() | Font.BOLD,
				(float) (jl_status.getFont().getSize() - 2)));
		// The status label starts empty and sits right-aligned in row 1 of the outer grid, beside
		// the form.
		centerPanel.add(jl_status, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 2, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

		//
		// Buttons Section
		final JPanel southPanel = new JPanel();
		// The button bar takes its background from the owning dialog's toolbar color.
		southPanel.setBackground(deviceSetupDialog.getToolbarColor());
		southPanel.setBorder(new EmptyBorder(5, 0, 5, 0));

		final JButton jb_sync = new JButton(Localizer.translate("SYNC"));
		// Sync pushes the current control values to the device through refreshContent.
		jb_sync.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// SYNC Button
				panel.refreshContent();
			}
		});
		jb_sync.setFont(jb_sync.getFont().deriveFont(jb_sync.getFont().getStyle() | Font.BOLD));
		southPanel.add(jb_sync);

		final JButton jb_close = new JButton(Localizer.translate("CLOSE"));
		jb_sync.setFont(jb_sync.getFont());
		// Close only hides the dialog; control values that were not synced are neither stored nor
		// sent.
		jb_close.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				panel.deviceSetupDialog.setVisible(false);
			}
		});
		southPanel.add(jb_close);
		add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Shows the dialog's glass pane, then queues the sync on the Swing event thread. applySettings
	 * writes the controls into DeviceSettings, getGlobalsSettings turns them into an int array,
	 * and sendCommandArgs(17, -1, ...) sends it. Only a true result shows the "sync complete"
	 * message for 1000 ms, and the glass pane is hidden afterwards in both cases.
	 */
	@Override
	protected final void refreshContent() {

		deviceSetupDialog.setGlassPaneVisible(true);

		// The call returns right away, and the glass pane is already set visible before the queued
		// sync work starts.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// First apply changed settings
				applySettings();

				// Get access to renderer
				final RendererManager rendererManager = RendererManager.getInstance();
				// Throws ClassCastException if the selected renderer is not a TorratixRenderer.
				final TorratixRenderer currentRenderer = (TorratixRenderer) rendererManager.getSelectedRenderer();

				// Send the current settings to the device
				final DeviceSettings deviceSettings = currentRenderer.getDeviceSettings();
				// applySettings has to run before this, so the array reflects the controls rather
				// than older stored values.
				final int[] status = deviceSettings.getGlobalsSettings();

				if (currentRenderer.sendCommandArgs(17, -1, status)) {
					showBlinkingStatus(Localizer.translate("SYNC_COMPLETE"), 1000);
				}

				deviceSetupDialog.setGlassPaneVisible(false);
			}
		});
	}

	/**
	 * This writes the control values into the selected renderer's DeviceSettings but does not send
	 * them. It expects a selected renderer that is an TorratixRenderer and always returns true.
	 */
	public final boolean applySettings() {
		// Get access to renderer
		final RendererManager rendererManager = RendererManager.getInstance();
		final TorratixRenderer currentRenderer = (TorratixRenderer) rendererManager.getSelectedRenderer();

		final DeviceSettings deviceSettings = currentRenderer.getDeviceSettings();

		// Stores the combo index (0 = "100%" through 4 = "0%"), not the percentage text.
		deviceSettings.setDisplayMode(jcobx_displayBrightness.getSelectedIndex());
		deviceSettings.setAutoStart(jcbx_autoStartOn.isSelected());
		// Index 0 is the left speaker and 1 the right, matching getDistanceText(0) and
		// getDistanceText(1) in refreshDeviceInfo; each spinner label passes through
		// dropLastThree(..., 3) before it is stored.
		deviceSettings.setDistance(dropLastThree(jsp_distanceLeft.getValue(), 3), 0);
		deviceSettings.setDistance(dropLastThree(jsp_distanceRight.getValue(), 3), 1);

		// Index 0 (normal) stores false and index 1 (quick) stores true.
		deviceSettings.setPowerOffQuick(jcobx_powerOffMode.getSelectedIndex() == 0 ? false : true);
		return true;
	}

	/**
	 * Fills the controls from the selected renderer's DeviceSettings on the Swing event thread,
	 * the reverse of applySettings.
	 */
	@Override
	public final void refreshDeviceInfo() {

		// Show the current device values in the controls
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final RendererManager rendererManager = RendererManager.getInstance();
				final TorratixRenderer currentRenderer = (TorratixRenderer) rendererManager.getSelectedRenderer();
				final DeviceSettings deviceSettings = currentRenderer.getDeviceSettings();

				// JComboBox.setSelectedIndex throws IllegalArgumentException for indexes outside
				// -1 to size-1, so the stored display mode must be 0 to 4 here.
				jcobx_displayBrightness.setSelectedIndex(deviceSettings.getDisplayMode());
				jcbx_autoStartOn.setSelected(deviceSettings.isAutoStart());
				// SpinnerListModel rejects values not in its list with IllegalArgumentException,
				// so getDistanceText must return exactly one of the labels built in the
				// constructor.
				jsp_distanceLeft.setValue(deviceSettings.getDistanceText(0));
				jsp_distanceRight.setValue(deviceSettings.getDistanceText(1));
				// Quick mode maps to index 1 and normal to index 0, the reverse of the mapping in
				// applySettings.
				jcobx_powerOffMode.setSelectedIndex(deviceSettings.isPowerOffQuick() ? 1 : 0);
			}

		});
	}

}
