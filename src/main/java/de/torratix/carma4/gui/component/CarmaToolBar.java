/*
 * Builds the main tool bar: a left-hand row of record/open/save, export/print, three view-mode
 * toggles and per-measurement channel toggles, plus a right-hand volume panel that is only
 * attached on request. The constructor builds every control, disables the mode toggles and the
 * volume controls, and leaves the channel row empty. updateChannels fills the channel row and
 * enables the file and mode controls once a measurement exists, and updateViewState keeps the mode
 * toggles and channel row in step with the shown view. setVolumePanelShown attaches the volume
 * panel and subscribes to renderer callbacks, which write into the volume text field and mute
 * toggle. The static volumePanelVisible flag is shared by all instances and flipped from a
 * right-click popup.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.action.ExportDataPanelImageAction;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.action.RecordAction;
import de.torratix.carma4.core.action.SaveAction;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.action.PrintAction;
import de.torratix.carma4.gui.action.SelectChannelAction;
import de.torratix.carma4.gui.action.SelectMainPanelAction;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.util.CarmaTabViewManager;
import de.torratix.rcp.core.upnp.RendererListener;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.VolumeController;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.action.shared.ToggleMuteAction;
import de.torratix.rcp.java.gui.component.RcpRoomVolumeButton;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

public class CarmaToolBar extends JPanel implements RendererListener
{

    private static final long serialVersionUID = 7835745934901115184L;

    /**
     * Has the volume panel to be shown at all?
     */
    public static boolean volumePanelVisible = true;

    /**
     * Actions and buttons
     */
    private JButton jb_save, jb_export;

	/**
	 * jp_channels is emptied and refilled by updateChannels; jp_mode holds the three view-mode
	 * toggles, which are enabled or disabled together through setPanelEnabled.
	 */
	private JPanel    jp_channels, jp_mode;

	/**
	 * Forced preferred height for every button; it is the shared base button height plus 4, so a
	 * base of 24 gives 28.
	 */
	private int buttonHeight;

    /**
     * Mode toggles in the order of their panel indices 0, 1, 2, so updateViewState can pair entry
     * i with flag i. This is a plain list, not a ButtonGroup, so nothing here forces only one
     * toggle to be selected.
     */
    private ArrayList bg_mode = new ArrayList();

    private JButton jb_print;

    /**
     * Drives press-and-hold repeating for the volume buttons: startRepeating on mouse press,
     * resetState on mouse release.
     */
    private VolumeController buttonTimerVolume;

    /**
     * Filled at the end of the constructor in the order room, mute, down, up, text field;
     * setVolumeControlsEnabled walks this array, so it must be built before that method is first
     * called.
     */
    private Component[] volumeComponents;

    /** UPnP */
    private JButton     jb_volumeUp;

    private JButton     jb_volumeDown;

    private JToggleButton     jtb_mute;

    /**
     * Starts hidden, and no code in this class makes it visible again.
     */
    private RcpRoomVolumeButton jtb_room;

    /**
     * Read-only display that renderer callbacks fill with a message, the volume text or "mute".
     */
    private JTextField  volumeTextField;

    /**
     * Created in the constructor but attached to the tool bar only by setVolumePanelShown.
     */
    private JPanel      jp_volume;

    public CarmaToolBar()
	{
		super();
		CarmaToolBar toolBar = this;
		SubstanceLookAndFeel.setDecorationType(this, DecorationAreaType.HEADER);

		setFont(Carma4Defaults.boldFont);

		// The extra 4 pixels make the buttons slightly taller than the 4-pixel-wide separators,
		// which use the base height.
		buttonHeight = TorratixBaseWindow.buttonHeight + 4;

        this.setLayout(new BorderLayout(0, 5));
        this.setBorder(new EmptyBorder(5, 0, 5, 0));
        JPanel jp_buttons = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));

        Dimension separatorSize = new Dimension(4, TorratixBaseWindow.buttonHeight);
        
		ImageLoader imageLoader = new ImageLoader();

        // Button bar 1:
        JPanel jp_buttons1 = new JPanel();
        jp_buttons1.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        ImageIcon recordingIcon = imageLoader.loadIcon("media-record-3.png");
        JButton jb_record = new JButton(new RecordAction(recordingIcon));
        jb_record.setFont(toolBar.getFont());
        // Keeps the button's natural width but forces the common height; every button below
        // repeats this step.
        jb_record.setPreferredSize(new Dimension(jb_record.getPreferredSize().width, buttonHeight));
		jp_buttons1.add(jb_record);

        ImageIcon openIcon = imageLoader.loadIcon("document-open-2.png");
        JButton jb_open = new JButton(new OpenAction(openIcon));
        jb_open.setFont(toolBar.getFont());
        jb_open.setPreferredSize(new Dimension(jb_open.getPreferredSize().width, buttonHeight));
		jp_buttons1.add(jb_open);

		ImageIcon saveIcon = imageLoader.loadIcon("document-save-5.png");
    	jb_save = new JButton(new SaveAction(false, saveIcon));
        jb_save.setFont(toolBar.getFont());
        jb_save.setPreferredSize(new Dimension(jb_save.getPreferredSize().width, buttonHeight));
		jp_buttons1.add(jb_save);

        jp_buttons.add(jp_buttons1);

        // separator
        JSeparator js3 = new JSeparator(SwingConstants.VERTICAL);
		js3.setPreferredSize(separatorSize);
		jp_buttons.add(js3);

        // Button bar 2:
        JPanel jp_buttons2 = new JPanel();
        jp_buttons2.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        ImageIcon cameraIcon = imageLoader.loadIcon("camera.png");
		// The tooltip is translated through the carma4 Localizer, while the volume button labels
		// use the rcp Localizer imported above.
		String exportImageTooltip = de.torratix.carma4.core.util.localization.Localizer.translate("EXPORT_VISIBLE_GRAPH_AS_JPG_OR_PNG_TOOLTIP");
        jb_export = new JButton(new ExportDataPanelImageAction(null, cameraIcon, exportImageTooltip));
        jb_export.setFont(toolBar.getFont());
        jb_export.setPreferredSize(new Dimension(jb_export.getPreferredSize().width, buttonHeight));
		jp_buttons2.add(jb_export);

        ImageIcon printIcon = imageLoader.loadIcon("printer-8.png");
		jb_print = new JButton(new PrintAction(null, printIcon));
        jb_print.setFont(toolBar.getFont());
        jb_print.setPreferredSize(new Dimension(jb_print.getPreferredSize().width, buttonHeight));
		jp_buttons2.add(jb_print);

        jp_buttons.add(jp_buttons2);

		// separator
        JSeparator js2 = new JSeparator(SwingConstants.VERTICAL);
		js2.setPreferredSize(separatorSize);
		jp_buttons.add(js2);

        // Button bar 3:
		jp_mode = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)); // this contains the view mode buttons
		// The last argument is the panel index; indices 0, 1 and 2 must match the order in which
		// the toggles go into bg_mode.
		JToggleButton jtb_mode1 = new JToggleButton(new SelectMainPanelAction("FREQUENCY", "FREQUENCY_TEXT",
				0));
		jtb_mode1.setFont(toolBar.getFont());
		jtb_mode1.setPreferredSize(new Dimension(jtb_mode1.getPreferredSize().width, buttonHeight));
		// The frequency view starts selected, although the toggle stays disabled until a
		// measurement is loaded.
		jtb_mode1.setSelected(true);
		jp_mode.add(jtb_mode1);
		bg_mode.add(jtb_mode1);

		JToggleButton jtb_mode2 = new JToggleButton(new SelectMainPanelAction("TIME_DOMAIN", "TIME_DOMAIN_TEXT",
				1));
		jtb_mode2.setFont(toolBar.getFont());
		jtb_mode2.setPreferredSize(new Dimension(jtb_mode2.getPreferredSize().width, buttonHeight));
		jp_mode.add(jtb_mode2);
		bg_mode.add(jtb_mode2);

		JToggleButton jtb_mode3 = new JToggleButton(new SelectMainPanelAction("CSD", "CUMULATIVE_SPECTRAL_DECAY",
				2));
		jtb_mode3.setFont(toolBar.getFont());
		jtb_mode3.setPreferredSize(new Dimension(jtb_mode3.getPreferredSize().width, buttonHeight));
		jp_mode.add(jtb_mode3);
		bg_mode.add(jtb_mode3);

        jp_buttons.add(jp_mode);

		// separator
        JSeparator js1 = new JSeparator(SwingConstants.VERTICAL);
		js1.setPreferredSize(separatorSize);
		jp_buttons.add(js1);

        // Button bar 4:
        jp_channels = new JPanel();
		jp_channels.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        jp_buttons.add(jp_channels);
		
		// separator
        JSeparator js0 = new JSeparator(SwingConstants.VERTICAL);
		js0.setPreferredSize(separatorSize);

		// Only the left-hand row is attached here; the volume panel goes to EAST later, through
		// setVolumePanelShown.
		this.add(jp_buttons, BorderLayout.WEST);

		// Mode switching makes no sense without data; updateChannels enables these toggles when it
		// receives a non-null measurement.
		setPanelEnabled(jp_mode, false);
		
		// A right-click on the bare tool bar opens the show/hide popup for the volume panel, but
		// only in extended mode.
		this.addMouseListener(new MouseListener() {
			public final void mouseClicked(MouseEvent e) {
			}

			public final void mouseEntered(MouseEvent e) {
			}

			public final void mouseExited(MouseEvent e) {
			}

			public final void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (Carma4Settings.enableExtendedMode) {
						JPopupMenu jpm = new JPopupMenu();
						// The label key reflects the current flag, so the menu offers "hide" while
						// the panel is visible and "show" while it is hidden.
						jpm.add(new HideVolumePanelAction(volumePanelVisible ? "HIDE_DNX_VOLUME_PANEL" : "SHOW_DNX_VOLUME_PANEL"));
						jpm.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}

			public final void mousePressed(MouseEvent e) {
			}
		});

        /** UPnP */
        this.buttonTimerVolume = new VolumeController();
		// Collects the volume controls in display order so they can be turned into the
		// volumeComponents array at the end.
		java.util.List volumeComponentsList = new Vector();

		// volume buttons
        jp_volume = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        jp_volume.setOpaque(false);

        // room volume button
        jtb_room = new RcpRoomVolumeButton();
        jtb_room.setSelected(false);
        jtb_room.setPreferredSize(new Dimension(jtb_room.getPreferredSize().width, buttonHeight));
        jtb_room.setFont(toolBar.getFont());
        // The room toggle handles its own selection update whenever it fires an action.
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
        jtb_mute.setPreferredSize(new Dimension(jtb_mute.getPreferredSize().width, buttonHeight));
        jtb_mute.setFont(toolBar.getFont());
        jp_volume.add(jtb_mute);
        volumeComponentsList.add(jtb_mute);

        jb_volumeDown = new JButton(Localizer.translate("BTN_VOLUME_DOWN"));
        jb_volumeDown.setFont(toolBar.getFont());
        jb_volumeDown.setPreferredSize(new Dimension(jb_volumeDown.getPreferredSize().width, buttonHeight));
        jb_volumeDown.setToolTipText(Localizer.translate("BTN_VOLUME_DOWN_TEXT"));
        // A left click sends one step down, and holding the button repeats through
        // buttonTimerVolume. A right click never steps; its release opens the popup and returns
        // before resetState, which is fine because a right press never started repeating.
        jb_volumeDown.addMouseListener(new MouseListener() {
        	public final void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					VolumeController.sendStepDown();
				}
        	}
        	public final void mouseEntered(MouseEvent e) {
        	}
        	public final void mouseExited(MouseEvent e) {
        	}
        	public final void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					// 0 = volume down
					buttonTimerVolume.startRepeating(0);
				}
        	}
        	public final void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (Carma4Settings.enableExtendedMode) {
						JPopupMenu jpm = new JPopupMenu();
						jpm.add(new HideVolumePanelAction(volumePanelVisible ? "HIDE_DNX_VOLUME_PANEL" : "SHOW_DNX_VOLUME_PANEL"));
						jpm.show(e.getComponent(), e.getX(), e.getY());
					}
					return;
				}
        		buttonTimerVolume.resetState();
        	}
        });
        jp_volume.add(jb_volumeDown);
        volumeComponentsList.add(jb_volumeDown);

        jb_volumeUp = new JButton(Localizer.translate("BTN_VOLUME_UP"));
        jb_volumeUp.setFont(toolBar.getFont());
        jb_volumeUp.setPreferredSize(new Dimension(jb_volumeUp.getPreferredSize().width, buttonHeight));
        jb_volumeUp.setToolTipText(Localizer.translate("BTN_VOLUME_UP_TEXT"));
        // Mirrors the volume-down handling with step up and repeat code 1.
        jb_volumeUp.addMouseListener(new MouseListener() {
        	public final void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					VolumeController.sendStepUp();
				}
        	}
        	public final void mouseEntered(MouseEvent e) {
        	}
        	public final void mouseExited(MouseEvent e) {
        	}
        	public final void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					// 1 = volume up
					buttonTimerVolume.startRepeating(1);
				}
        	}
        	public final void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (Carma4Settings.enableExtendedMode) {
						JPopupMenu jpm = new JPopupMenu();
						jpm.add(new HideVolumePanelAction(volumePanelVisible ? "HIDE_DNX_VOLUME_PANEL" : "SHOW_DNX_VOLUME_PANEL"));
						jpm.show(e.getComponent(), e.getX(), e.getY());
					}
					return;
				}
        		buttonTimerVolume.resetState();
        	}
        });
        jp_volume.add(jb_volumeUp);
        volumeComponentsList.add(jb_volumeUp);

        volumeTextField = new JTextField();
        // Derives a bold font at the same size; the added 0f only turns the size into the float
        // that deriveFont expects.
        volumeTextField.setFont(volumeTextField.getFont().deriveFont(volumeTextField.getFont().getStyle() | java.awt.Font.BOLD, volumeTextField.getFont().getSize() + 0.f));
        jp_volume.add(volumeTextField);
        volumeTextField.setHorizontalAlignment(JTextField.RIGHT);
        volumeTextField.setText("");
        volumeTextField.setEditable(false);
        // Five columns set the field's width, because it holds no text until a callback arrives.
        volumeTextField.setColumns(5);
        volumeTextField.addMouseListener(new MouseListener() {
			public final void mouseClicked(MouseEvent e) {
			}

			public final void mouseEntered(MouseEvent e) {
			}

			public final void mouseExited(MouseEvent e) {
			}

			public final void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (Carma4Settings.enableExtendedMode) {
						JPopupMenu jpm = new JPopupMenu();
						jpm.add(new HideVolumePanelAction(volumePanelVisible ? "HIDE_DNX_VOLUME_PANEL" : "SHOW_DNX_VOLUME_PANEL"));
						jpm.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}

			public final void mousePressed(MouseEvent e) {
			}
		});
        volumeComponentsList.add(volumeTextField);

        volumeComponents = (Component[])volumeComponentsList.toArray(new Component[]{});
        // The volume controls start disabled; enabling them is left to callers of
        // setVolumeControlsEnabled.
        setVolumeControlsEnabled(false);
	}

    /**
     * Attaches the panel and subscribes to renderer events only when both the argument and the
     * shared volumePanelVisible flag are true; any other combination detaches the panel and
     * unsubscribes. After the popup clears the flag, a later call with true therefore still keeps
     * the panel hidden. validate re-lays out the tool bar after the child change.
     */
    public final void setVolumePanelShown(boolean visible) {
		if (visible && volumePanelVisible) {
			this.add(jp_volume, BorderLayout.EAST);
			RendererManager.getInstance().addListener(this);
		} else {
			this.remove(jp_volume);
			RendererManager.getInstance().removeListener(this);
		}
		this.validate();
    }

    public final void setVolumeControlsEnabled(boolean enabled) {
    	for (int i = 0; i < volumeComponents.length; i++) {
    		volumeComponents[i].setEnabled(enabled);
    	}
    }

	/**
	 * Enables / disables all children of the given panel.
	 */
    private static void setPanelEnabled(JPanel panel, boolean b) {
    	// Touches only direct children; nested containers are not walked.
    	Component[] c = panel.getComponents();
    	for (int i = 0; i < c.length; i++) {
    		c[i].setEnabled(b);
		}
    }

    /**
     * Always empties the channel row first, so repeated calls never pile up buttons. A null
     * measurement leaves the row empty and disables the mode, save, print and export controls;
     * otherwise the row holds one toggle per channel and those controls are enabled.
     */
    public final void updateChannels(CarmaMeasurement meas, int activeChannel) {
    	jp_channels.removeAll();

		/*
		 *  channel buttons
		 */
		if (meas != null) {
			java.util.List channels = meas.getChannelList();

			ButtonGroup bg = new ButtonGroup();

			// This toggle is never added to the panel; it serves only to measure a uniform size.
			// With fewer than 5 channels each button keeps its natural width; with 6 channels all
			// six share the "SUB" minimum size at buttonHeight.
			JToggleButton jcb_dummy = new JToggleButton("SUB");
			jcb_dummy.setFont(getFont());
			jcb_dummy.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
			Dimension buttonNominSize = channels.size() < 5 ? null : jcb_dummy.getMinimumSize();

			for (int i = 0; i < channels.size(); i++) {
				SelectChannelAction sca = new SelectChannelAction(
						((CarmaChannel)channels.get(i)).getName(), i);
				JToggleButton jcb = new JToggleButton(sca);
				if (buttonNominSize != null) {
					// The same Dimension object is shared by every button in the loop, so setting
					// its height on each pass repeats the same value.
					buttonNominSize.height = buttonHeight;
					jcb.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
					jcb.setMinimumSize(buttonNominSize);
					jcb.setPreferredSize(buttonNominSize);
				} else {
					jcb.setPreferredSize(new Dimension(jcb.getPreferredSize().width, buttonHeight));
				}
				// An activeChannel outside 0..size-1 leaves no channel selected.
				if (i == activeChannel) jcb.setSelected(true);
				jcb.setFont(getFont());
				jp_channels.add(jcb);
				// A fresh ButtonGroup on each call makes the new channel toggles mutually
				// exclusive.
				bg.add(jcb);
			}
			jp_channels.repaint();
		}

    	boolean enabled = meas != null;
    	setPanelEnabled(jp_mode, enabled);
    	jb_save.setEnabled(enabled);
    	jb_print.setEnabled(enabled);
    	jb_export.setEnabled(enabled);
    	this.validate();
	}

    /**
     * getVisiblePanels must return at least three flags, one per mode toggle in bg_mode order.
     * Type 0 with subtype 6 disables the channel row; every other combination enables it, even
     * when the row is empty.
     */
    public final void updateViewState(int activeType, int activeSubtype) {
		// update state of mode buttons
		boolean[] a = CarmaTabViewManager.getVisiblePanels(activeType);
		for (int i = 0; i < bg_mode.size(); i++) {
			((JToggleButton) bg_mode.get(i)).setSelected(a[i]);
		}

        if (activeType == 0 &&
            activeSubtype == 6)
        {
            setPanelEnabled(jp_channels, false);
        }
        else
        {
            setPanelEnabled(jp_channels, true);
        }
	}

    @Override
    public final void onMessage(String message) {
    	// Renderer text messages replace whatever the volume field currently shows.
    	volumeTextField.setText(message);
    }

    @Override
    public final void onStateChange(String mute, int volume, String volumeText) {
    	// A mute value of "1" means muted, and mute must not be null. For example, ("0", 35, "35")
    	// shows "35" and clears the mute toggle, while ("1", …) shows "mute" and selects it.
    	boolean _mute = mute.equals("1");
    	if (_mute) {
    		volumeTextField.setText("mute");
    	} else {
    		volumeTextField.setText(volumeText);
    	}
    	jtb_mute.setSelected(_mute);
    }

	/**
	 * Flips the shared volumePanelVisible flag and asks the controller to refresh; the panel
	 * itself is attached or removed only when setVolumePanelShown is called afterwards.
	 */
	class HideVolumePanelAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public HideVolumePanelAction(String text) {
            super(de.torratix.carma4.core.util.localization.Localizer.translate(text));
        }

        public void actionPerformed(ActionEvent e) {
            volumePanelVisible = !volumePanelVisible;
            CarmaController.getInstance().refreshOnlineMode();
        }
	}
}
