/*
 * Builds the submenus and items of a data panel's right-click popup menu, each entry wrapping an
 * action object that does the actual work when chosen. The instance methods hand the DataPanel and
 * Analyser given at construction to every action they create, and read the analyser's current
 * state to preselect the matching radio item. The static methods need neither. Each method appends
 * to the JPopupMenu passed in, so the order in which a caller invokes them fixes the layout of the
 * menu.
 */
package de.torratix.carma4.gui.menu;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.action.DataPanelEditEqAction;
import de.torratix.carma4.core.action.DataPanelSetFftSizeAction;
import de.torratix.carma4.core.action.DataPanelSetOctavebandRangeAction;
import de.torratix.carma4.core.action.DataPanelSetSmoothingAction;
import de.torratix.carma4.core.action.DataPanelSetTimeRangeAction;
import de.torratix.carma4.core.action.DataPanelSetWindowTypeAction;
import de.torratix.carma4.core.action.DataPanelSetZoomAction;
import de.torratix.carma4.core.action.RecordAction;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.LoadQuickSettingAction;
import de.torratix.carma4.gui.action.SetEqVisibilityAction;
import de.torratix.carma4.gui.action.ShowEqInfoDialogAction;
import de.torratix.carma4.gui.action.ShowEqPresetsDialogAction;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.tools.TorratixPrefs;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public final class DataPanelPopupMenus {

	private Analyser analyser;
	private DataPanel dataPanel;

	/**
	 * Both references are kept for the object's lifetime and shared by every action built later,
	 * so all menus act on this one panel and analyser.
	 */
	public DataPanelPopupMenus(DataPanel dataPanel, Analyser analyser) {
		this.dataPanel = dataPanel;
		this.analyser = analyser;
	}

	public final void addQuickSettingsMenu(JPopupMenu windowPopupMenu) {
		JMenu menu = new JMenu(Localizer.getValue("QUICK_SETTINGS"));
		JRadioButtonMenuItem menuItem;
		QuickSettingsCSD[] quickSets = QuickSettingsCSD.values();
		String enableStr;
		// -1 matches no loop index, so when the preference is not "enable" no preset shows as
		// selected; otherwise the stored preset index is used, falling back to 1 when nothing is
		// stored.
		int enabledIndex = -1;
		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
		enableStr = prefs.getString("csd_quick_settings", "enable");
		if (enableStr.equals("enable")) {
			enabledIndex = prefs.getInt("csd_quick_settings_preset", 1);
		}
		for (int i = 0; i < quickSets.length; i++) {
			// The action gets both the constant at position i and i itself, the same index
			// compared with the stored preset below.
			menuItem = new JRadioButtonMenuItem(new LoadQuickSettingAction(QuickSettingsCSD.values()[i], dataPanel, i));
			if (enabledIndex == i) {
				menuItem.setSelected(true);
			}
			menu.add(menuItem);
		}
		windowPopupMenu.add(menu);
	}

	public final void addFftSizeMenu(JPopupMenu windowPopupMenu) {
		JMenu menu = new JMenu(Localizer.getValue("FFT_SIZE"));
		JRadioButtonMenuItem menuItem;
		String[] menuChoices = Carma4Defaults.fftSizes;
		// Matching is by string, so an entry is selected only if fftSizes holds the size in plain
		// Integer.toString form, e.g. "4096"; otherwise nothing is selected.
		final String currentFftString = Integer.toString(analyser.getFftSize());

		for (int i = 0; i < menuChoices.length; i++) {
			// Each size string goes to the action exactly as it appears in fftSizes.
			menuItem = new JRadioButtonMenuItem(new DataPanelSetFftSizeAction(dataPanel, menuChoices[i], analyser));
			if (currentFftString.equals(menuChoices[i])) {
				menuItem.setSelected(true);
			}
			menu.add(menuItem);
		}
		windowPopupMenu.add(menu);
	}

	public final void addWindowFunctionMenu(JPopupMenu windowPopupMenu) {
		JMenu menu = new JMenu(Localizer.getValue("WINDOW_FUNCTION"));
		JRadioButtonMenuItem menuItem;
		WindowFunction.WindowType currentWindowType = analyser.getWindowType();

		WindowFunction.WindowType[] menuChoices = WindowFunction.WindowType.values();

		// One item per WindowType constant in declaration order; the current type is matched by
		// enum identity.
		for (int i = 0; i < menuChoices.length; i++) {
			menuItem = new JRadioButtonMenuItem(new DataPanelSetWindowTypeAction(dataPanel, menuChoices[i], analyser));

			if (currentWindowType == menuChoices[i]) {
				menuItem.setSelected(true);
			}
			menu.add(menuItem);
		}
		windowPopupMenu.add(menu);
	}

	public final void addSmoothingMenu(JPopupMenu windowPopupMenu) {
		JMenu menu = new JMenu(Localizer.getValue("SMOOTHING"));
		JRadioButtonMenuItem menuItem;
		int smoothing = analyser.getSmoothing();
		String[] menuChoices = Carma4Defaults.smoothingFractions;
		for (int i = 0; i < menuChoices.length; i++) {
			// The label is converted once and the converted int is used both for the action and
			// for comparing with the analyser's current smoothing, so the selected item is the one
			// whose converted value equals getSmoothing().
			int choice = FractionUtil.stringToFraction(menuChoices[i]);
			menuItem = new JRadioButtonMenuItem(new DataPanelSetSmoothingAction(dataPanel, menuChoices[i], choice, analyser));
			if (smoothing == choice) {
				menuItem.setSelected(true);
			}
			menu.add(menuItem);
		}
		windowPopupMenu.add(menu);
	}

	/**
	 * Static because the record action is built without the panel or analyser.
	 */
	public static void addRecordItem(JPopupMenu windowPopupMenu) {
		windowPopupMenu.add(new JMenuItem(new RecordAction()));
	}

	public static void addEqVisibilityItem(JPopupMenu windowPopupMenu,
			boolean isVisible) {
		// The flag given by the caller is passed straight to the action.
		windowPopupMenu.add(new JMenuItem(new SetEqVisibilityAction(isVisible)));
	}

	public final void addOctaveBandRangeMenu(JPopupMenu windowPopupMenu) {
		JMenu menu = new JMenu(Localizer.getValue("OCTAVE_BAND_RANGE"));
		JRadioButtonMenuItem menuItem;
		final String[] menuChoices = { Localizer.getValue("FULL_OCTAVE_BAND_RANGE"),
				Localizer.getValue("ONE_THIRD_OCTAVE_BAND_RANGE") };
		final int currentMenuChoice = analyser.getOctaveBandRange();

		// The loop index is the range code handed to the action: 0 for the full-octave label and 1
		// for the one-third label, so a current value outside 0..1 leaves neither item selected.
		for (int i = 0; i < menuChoices.length; i++) {
			menuItem = new JRadioButtonMenuItem(new DataPanelSetOctavebandRangeAction(dataPanel, menuChoices[i], i, analyser));
			menuItem.setSelected(i == currentMenuChoice);
			menu.add(menuItem);
		}
		windowPopupMenu.add(menu);
	}

	public final void addEqMenu(JPopupMenu windowPopupMenu, CarmaChannel channel, boolean isCura) {
		windowPopupMenu.add(new JMenuItem(new ShowEqInfoDialogAction()));
		// The presets entry appears only when isCura is true; the info entry is always added.
		if (isCura) {
			windowPopupMenu.add(new JMenuItem(new ShowEqPresetsDialogAction()));
		}
		windowPopupMenu.addSeparator();
		JMenu itemShape = new JMenu(Localizer.getValue("EQ_BAND_TYPE"));

		JRadioButtonMenuItem menuItem;
		CarmaEqBand.EqType[] menuChoices = CarmaEqBand.EqType.values();
		CarmaEqBand eq = channel.getEq().getSelectedEqBand();
		// With no band selected the choice is -1, so no shape item is checked.
		int currentMenuChoice = (eq == null) ? -1 : eq.getType().ordinal();

		// Entries are made for the first seven EqType constants in ordinal order, so i lines up
		// with the ordinal() used for currentMenuChoice.
		for (int i = 0; i < 7; i++) {
			// The constant's toString() is the action's command string, the same channel as the
			// literal commands such as "COPY_EQ_BAND" below.
			menuItem = new JRadioButtonMenuItem(new DataPanelEditEqAction(dataPanel, menuChoices[i].toString(), channel));
			if (i == currentMenuChoice) {
				menuItem.setSelected(true);
			}
			itemShape.add(menuItem);
		}


		windowPopupMenu.add(itemShape);
		windowPopupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "RESET_SELECTED_EQ_BAND", channel)));
		windowPopupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "COPY_EQ_BAND", channel)));
		JMenuItem pastePopupItem = new JMenuItem(new DataPanelEditEqAction(dataPanel, "PASTE_EQ_BAND", channel));
		// Paste is enabled only while the clipboard, read through a static accessor of
		// DataPanelEditEqAction rather than from this panel, holds a band.
		pastePopupItem.setEnabled(DataPanelEditEqAction.getEqClipboard().getEqBand() != null);
		windowPopupMenu.add(pastePopupItem);
		windowPopupMenu.addSeparator();

		windowPopupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "RESET_ALL_EQ_BANDS", channel)));

		windowPopupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "COPY_EQ_CHANNEL", channel)));
		JMenuItem pasteChPopupItem = new JMenuItem(new DataPanelEditEqAction(dataPanel, "PASTE_EQ_CHANNEL", channel));
		// Same rule as band paste, but checks the clipboard's channel entry.
		pasteChPopupItem.setEnabled(DataPanelEditEqAction.getEqClipboard().getEqChannel() != null);
		windowPopupMenu.add(pasteChPopupItem);
	}

	public final void addZoomMenu(JPopupMenu windowPopupMenu) {
		DataPanelSetZoomAction.ZoomMode zoomMode = DataPanelSetZoomAction.ZoomMode.ToogleZoom;
		zoomMode = DataPanelSetZoomAction.ZoomMode.PreviousZoom;
		// The previous-zoom item is added first and the reset item second, each with its own mode.
		windowPopupMenu.add(new JMenuItem(new DataPanelSetZoomAction("ZOOM_PREVIOUS", dataPanel, zoomMode)));
		zoomMode = DataPanelSetZoomAction.ZoomMode.ResetZoom;
		windowPopupMenu.add(new JMenuItem(new DataPanelSetZoomAction("ZOOM_RESET", dataPanel, zoomMode)));
	}

	/**
	 * The positions are captured when the menu is built, so the mouse items use the x where the
	 * menu was opened, not where the pointer is when an item is clicked.
	 */
	public final void addTimeMarkerItems(JPopupMenu windowPopupMenu, int mouseX, int irMaxIndex, int irEndIndex) {
		// Reset uses the shorter constructor, which takes no mode and no position.
		windowPopupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(dataPanel, "TIME_MARKERS_RESET", analyser)));
		DataPanelSetTimeRangeAction.SetTimeMode setTimeMode;
		setTimeMode = DataPanelSetTimeRangeAction.SetTimeMode.SetLeftToIrMax;
		// Each later item pairs a mode with its position: irMaxIndex for the left-to-peak item,
		// mouseX for both mouse items and irEndIndex for the right-to-end item.
		windowPopupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(dataPanel, "TIME_MARKERS_LEFT_TO_IR_MAX", analyser, setTimeMode, irMaxIndex)));
		setTimeMode = DataPanelSetTimeRangeAction.SetTimeMode.SetLeftToMouse;
		windowPopupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(dataPanel, "TIME_MARKERS_LEFT_TO_MOUSE", analyser, setTimeMode, mouseX)));
		setTimeMode = DataPanelSetTimeRangeAction.SetTimeMode.SetRightToIrEnd;
		windowPopupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(dataPanel, "TIME_MARKERS_RIGHT_TO_IR_END", analyser, setTimeMode, irEndIndex)));
		setTimeMode = DataPanelSetTimeRangeAction.SetTimeMode.SetRightToMouse;
		windowPopupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(dataPanel, "TIME_MARKERS_RIGHT_TO_MOUSE", analyser, setTimeMode, mouseX)));
	}
}
