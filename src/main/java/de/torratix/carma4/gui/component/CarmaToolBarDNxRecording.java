/*
 * Builds a standalone volume strip, right-aligned in the EAST slot, with a room toggle, a mute
 * toggle, volume down and up buttons and a read-only text field. Unlike the main tool bar, it does
 * not subscribe to renderer events: callers push text and mute state through setVolumeText and
 * setVolumeStatus and control visibility and enablement through the other setters. Press-and-hold
 * repeating uses the strip's own VolumeController. The panel is attached in the constructor, so it
 * is visible until setVisibleForDevice or a caller hides it.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.rcp.core.util.VolumeController;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.action.shared.ToggleMuteAction;
import de.torratix.rcp.java.gui.component.RcpRoomVolumeButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

public class CarmaToolBarDNxRecording extends JPanel {

	private static final long serialVersionUID = -3771809640015132174L;

	/**
	 * Owned by this strip and separate from the main tool bar's controller; it is started on mouse
	 * press and reset on mouse release.
	 */
	private VolumeController  buttonTimerVolume = new VolumeController();

	private JButton jb_volumeUp;

	private JButton           jb_volumeDown;

	private JToggleButton jtb_mute;

	private RcpRoomVolumeButton jtb_room;

	private JTextField volumeTextField;

	private JPanel jp_volume;

	public CarmaToolBarDNxRecording() {
		final CarmaToolBarDNxRecording toolBar = this;

		this.setLayout(new BorderLayout(0, 0));
		this.setBorder(new EmptyBorder(5, 5, 5, 5));
		setFont(Carma4Defaults.boldFont);

		List<Component> volumeComponentsList = new Vector<Component>();

		jp_volume = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		jp_volume.setOpaque(false);

		jtb_room = new RcpRoomVolumeButton();
		jtb_room.setSelected(false);
		jtb_room.setFont(toolBar.getFont());
		jtb_room.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jtb_room.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				jtb_room.updateRoomSelection();
			}
		});
		jtb_room.setVisible(false);
		jp_volume.add(jtb_room);
		volumeComponentsList.add(jtb_room);

		jtb_mute = new JToggleButton(new ToggleMuteAction());
		jtb_mute.setSelected(false);
		jtb_mute.setFont(toolBar.getFont());
		jtb_mute.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jp_volume.add(jtb_mute);
		volumeComponentsList.add(jtb_mute);

		jb_volumeDown = new JButton(Localizer.translate("BTN_VOLUME_DOWN"));
		jb_volumeDown.setFont(toolBar.getFont());
		jb_volumeDown.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jb_volumeDown.setToolTipText(Localizer.translate("BTN_VOLUME_DOWN_TEXT"));
		// Unlike the main tool bar, this handler does not filter mouse buttons, so any click sends
		// a step and any press starts repeating until release.
		jb_volumeDown.addMouseListener(new MouseListener() {
			public final void mouseClicked(MouseEvent e) {
				VolumeController.sendStepDown();
			}
			public final void mouseEntered(MouseEvent e) {
			}
			public final void mouseExited(MouseEvent e) {
			}
			public final void mousePressed(MouseEvent e) {
				// 0 = volume down
				buttonTimerVolume.startRepeating(0);
			}
			public final void mouseReleased(MouseEvent e) {
				buttonTimerVolume.resetState();
			}
		});
		jp_volume.add(jb_volumeDown);
		volumeComponentsList.add(jb_volumeDown);

		jb_volumeUp = new JButton(Localizer.translate("BTN_VOLUME_UP"));
		jb_volumeUp.setFont(toolBar.getFont());
		jb_volumeUp.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jb_volumeUp.setToolTipText(Localizer.translate("BTN_VOLUME_UP_TEXT"));
		jb_volumeUp.addMouseListener(new MouseListener() {
			public final void mouseClicked(MouseEvent e) {
				VolumeController.sendStepUp();
			}
			public final void mouseEntered(MouseEvent e) {
			}
			public final void mouseExited(MouseEvent e) {
			}
			public final void mousePressed(MouseEvent e) {
				// 1 = volume up
				buttonTimerVolume.startRepeating(1);
			}
			public final void mouseReleased(MouseEvent e) {
				buttonTimerVolume.resetState();
			}
		});
		jp_volume.add(jb_volumeUp);
		volumeComponentsList.add(jb_volumeUp);

		volumeTextField = new JTextField();
		volumeTextField.setFont(toolBar.getFont());

		volumeTextField.setHorizontalAlignment(JTextField.RIGHT);
		volumeTextField.setText("");
		volumeTextField.setEditable(false);
		volumeTextField.setColumns(5);
		jp_volume.add(volumeTextField);
		volumeComponentsList.add(volumeTextField);

		// Attached immediately, unlike the main tool bar's volume panel, which waits for
		// setVolumePanelShown.
		this.add(jp_volume, BorderLayout.EAST);

		SubstanceLookAndFeel.setDecorationType(this, DecorationAreaType.HEADER);
	}

	public final void setVolumeText(String text) {
		volumeTextField.setText(text);
	}

	/**
	 * Follows the same rule as the main tool bar's state callback: "1" shows "mute" and selects
	 * the mute toggle, and any other value shows volumeText. A null mute throws.
	 */
	public final void setVolumeStatus(String mute, String volumeText) {
		boolean b = mute.equals("1");
		if (b)
			volumeTextField.setText("mute");
		else
			volumeTextField.setText(volumeText);
		jtb_mute.setSelected(b);
	}

	public final void setRoomVolumeVisible(boolean visible) {
		jtb_room.setVisible(visible);
	}

	/**
	 * Hides the whole volume panel for device names starting with "DNC", such as "DNC-1", and
	 * shows it for every other name; a null name throws.
	 */
	public final void setVisibleForDevice(String deviceName) {
		boolean visible = true;
		if (deviceName.startsWith("DNC"))
			visible = false;
		jp_volume.setVisible(visible);
	}

	public final void setVolumePanelEnabled(boolean b) {
		setChildrenEnabled(jp_volume, b);
	}

	/**
	 * Recurses because every Swing component is a Container, so nested children such as those of
	 * the room button are enabled or disabled as well.
	 */
	private void setChildrenEnabled(Container container, boolean b) {
		// recurse into nested containers
		for (Component c : container.getComponents()) {
			c.setEnabled(b);
			if (c instanceof Container) {
				setChildrenEnabled((Container) c, b);
			}
		}
	}
}
