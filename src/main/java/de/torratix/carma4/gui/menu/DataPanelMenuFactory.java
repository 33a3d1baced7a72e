/*
 * Builds the right-click menu entries for a data panel. Each add method creates a submenu or plain
 * items, wraps actions that act on the DataPanel and Analyser held in the fields, and appends them
 * to the JPopupMenu the caller passes in. Radio-button submenus mark the entry that matches the
 * current value: the analyser's setting, the saved quick-setting preference, or the selected EQ
 * band. No method clears the popup, so items appear in the order the caller invokes the add
 * methods, and separators exist only where addEqMenus inserts them.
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
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.tools.TorratixPrefs;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public final class DataPanelMenuFactory {

	/**
	 * Shared by every instance method and passed unchanged into each action, so all entries built
	 * by one factory act on the same panel and analyser.
	 */
	private DataPanel dataPanel;
	private Analyser analyser;

	public DataPanelMenuFactory(DataPanel dataPanel, Analyser analyser) {
		this.dataPanel = dataPanel;
		this.analyser = analyser;
	}

	public final void addQuickSettingsMenu(JPopupMenu popupMenu) {
		// Stays -1 when quick settings are disabled, which matches no loop index, so no item is
		// shown as selected.
		int activeIndex = -1;
		JMenu qsMenu = new JMenu(Localizer.translate("QUICK_SETTINGS")); // LANGUAGE:translate
		JRadioButtonMenuItem quickSettingsCmd;

		QuickSettingsCSD[] quickSettings = QuickSettingsCSD.values();

		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();

		// A missing key counts as "enable". Only the exact string "enable" reads the preset; any
		// other stored value leaves activeIndex at -1.
		String csdEnable = prefs.getString("csd_quick_settings", "enable");

		if (csdEnable.equals("enable")) {
			// The stored preset is compared with the position of each QuickSettingsCSD constant.
			// When the key is absent it defaults to 1, which marks the second constant.
			activeIndex = prefs.getInt("csd_quick_settings_preset", 1);
		}

		for (int quickSetting = 0; quickSetting < quickSettings.length; quickSetting++) {
			// The loop index is passed to the action as well, so the number stored as the preset
			// and the number compared here refer to the same constant.
			quickSettingsCmd = new JRadioButtonMenuItem(
			new LoadQuickSettingAction(QuickSettingsCSD.values()[quickSetting],dataPanel,quickSetting));

			// Indicate current quick setting
			if (activeIndex == quickSetting) {
				quickSettingsCmd.setSelected(true);
			}
			qsMenu.add(quickSettingsCmd);
		}
		popupMenu.add(qsMenu);
	}



	public final void addFftSizeMenu(JPopupMenu popupMenu) {
		JMenu fftMenu = new JMenu(Localizer.translate("FFT_SIZE")); // LANGUAGE:translate
		JRadioButtonMenuItem fftCommand;

		String[] fftSizes = Carma4Defaults.fftSizes;
		// Compared as text because the default sizes are strings; for example, an analyser size of
		// 4096 selects the entry whose text is exactly "4096".
		String currentFftSize = Integer.toString(analyser.getFftSize());

		for (int s = 0; s < fftSizes.length; s++) {
			fftCommand = new JRadioButtonMenuItem(new DataPanelSetFftSizeAction(dataPanel, fftSizes[s], analyser));
			// Indicate current fft size
			if (currentFftSize.equals(fftSizes[s])) {
				fftCommand.setSelected(true);
			}
			fftMenu.add(fftCommand);
		}
		popupMenu.add(fftMenu);
	}



	/**
	 * Add window func menu
	 */
	public final void addWindowFunctionMenu(JPopupMenu popupMenu) {
		JMenu wMenu = new JMenu(Localizer.translate("WINDOW_FUNCTION")); // LANGUAGE:translate
		JRadioButtonMenuItem wfCommand;

		// Create the radio buttons
		WindowFunction.WindowType currentWindowType = analyser.getWindowType();
		// One item for every WindowType constant, in declaration order; the current type is found
		// by identity, which holds for enum constants.
		WindowFunction.WindowType wc[] = WindowFunction.WindowType.values();
		for (int i = 0; i < wc.length; i++) {
			wfCommand = new JRadioButtonMenuItem(new DataPanelSetWindowTypeAction(dataPanel, wc[i], analyser));
			// Indicate current window func
			if (currentWindowType == wc[i]) {
				wfCommand.setSelected(true);
			}
			wMenu.add(wfCommand);
		}
		popupMenu.add(wMenu);
	}

	public final void addSmoothingMenu(JPopupMenu popupMenu) {
		JMenu sMenu = new JMenu(Localizer.translate("SMOOTHING")); // LANGUAGE:translate
		JRadioButtonMenuItem smoothingCmd;
		int currentSmoothing = analyser.getSmoothing();

		String[] commandStrings = Carma4Defaults.smoothingFractions;

		for (int i = 0; i < commandStrings.length; i++) {

			// Each label such as a smoothing fraction string is turned into the integer the
			// analyser reports, so the current smoothing is matched by number, not by label text.
			int f = FractionUtil.stringToFraction(commandStrings[i]);
			smoothingCmd = new JRadioButtonMenuItem(new DataPanelSetSmoothingAction(dataPanel, commandStrings[i],
			f, analyser));
			// Indicate current smoothing
			if (currentSmoothing == f) {
				smoothingCmd.setSelected(true);
			}
			sMenu.add(smoothingCmd);
		}

		popupMenu.add(sMenu);
	}



	/**
	 * Static because the record action needs neither the panel nor the analyser.
	 */
	public static void addRecordItem(JPopupMenu popupMenu) {
		popupMenu.add(new JMenuItem(new RecordAction()));
	}

	public static void addEqVisibilityItem(JPopupMenu popupMenu, boolean visibility) {
		popupMenu.add(new JMenuItem(new SetEqVisibilityAction(visibility)));
	}

	public final void addOctaveBandRangeMenu(JPopupMenu popupMenu) {
		JMenu obrMenu = new JMenu(Localizer.translate("OCTAVE_BAND_RANGE")); // LANGUAGE:translate
		JRadioButtonMenuItem obrCommand;

		// Create the radio buttons
		String[] actionCommands = {
				Localizer.translate("FULL_OCTAVE_BAND_RANGE"), 			// LANGUAGE:translate
				Localizer.translate("ONE_THIRD_OCTAVE_BAND_RANGE") }; 	// LANGUAGE:translate
		// Read as an index into actionCommands: 0 means full octave bands and 1 means one-third
		// bands. The same index i is passed to the action when the item is chosen.
		int currentOctaveBandRange = analyser.getOctaveBandRange();

		for (int i = 0; i < actionCommands.length; i++) {
			obrCommand = new JRadioButtonMenuItem(new DataPanelSetOctavebandRangeAction(dataPanel, actionCommands[i],
					i, analyser));
			// The boolean form marks only the item whose index equals the current range; a value
			// outside 0..1 leaves both items unmarked.
			obrCommand.setSelected((i == currentOctaveBandRange));
			obrMenu.add(obrCommand);
		}
		popupMenu.add(obrMenu);
	}



	public final void addEqMenus(JPopupMenu popupMenu, CarmaChannel channel, boolean showPresets) {

		JRadioButtonMenuItem rb;

		popupMenu.add(new JMenuItem(new ShowEqInfoDialogAction()));
		if (showPresets) {
			popupMenu.add(new JMenuItem(new ShowEqPresetsDialogAction()));
		}

		popupMenu.addSeparator();

		// EQband type
		JMenu eqBandMenu = new JMenu(Localizer.translate("EQ_BAND_TYPE")); // LANGUAGE:translate
		final CarmaEqBand.EqType[] types = CarmaEqBand.EqType.values();
		CarmaEqBand selectedEqBand = channel.getEq().getSelectedEqBand();
		// The ordinal of the selected band's type, or -1 when no band is selected, so then no type
		// is marked.
		int type = (selectedEqBand == null) ? -1 : selectedEqBand.getType().ordinal();
		
		
		// in KSD mode only the first band type is offered
		int countEqTypes= Carma4Settings.KSD_MODE ? 1 : 7;
		// A band's own KSD flag can cut the list to one entry even when the global mode is off,
		// but it never widens the list when the global mode is on.
		if(selectedEqBand != null) 
			countEqTypes= selectedEqBand.isKSD_MODE() ? 1 : countEqTypes;
	
		// Outside KSD mode the first seven EqType constants are offered, so the enum must declare
		// at least seven of them, or the array access fails.
		for (int i = 0; i < countEqTypes; i++) {
			// The enum constant's toString text is the command the action receives, so it tells
			// the action which band type to apply.
			rb = new JRadioButtonMenuItem(new DataPanelEditEqAction(dataPanel, types[i].toString(), channel));
			if (i == type) {
				rb.setSelected(true);
			}
			eqBandMenu.add(rb);
		}

		popupMenu.add(eqBandMenu);

		popupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "RESET_SELECTED_EQ_BAND", channel))); 	// LANGUAGE:translate
		popupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "COPY_EQ_BAND", channel))); 				// LANGUAGE:translate

		JMenuItem pasteBandItem = new JMenuItem(new DataPanelEditEqAction(dataPanel, "PASTE_EQ_BAND", channel)); 	// LANGUAGE:translate
		// Enabled only while the EQ clipboard holds a band. The state is read when the menu is
		// built, so a later copy is reflected only in the next menu.
		pasteBandItem.setEnabled(DataPanelEditEqAction.getEqClipboard().getEqBand() != null);
		popupMenu.add(pasteBandItem);

		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "RESET_ALL_EQ_BANDS", channel))); 	// LANGUAGE:translate
		popupMenu.add(new JMenuItem(new DataPanelEditEqAction(dataPanel, "COPY_EQ_CHANNEL", channel))); 			// LANGUAGE:translate

		JMenuItem pasteChannelItem = new JMenuItem(new DataPanelEditEqAction(dataPanel, "PASTE_EQ_CHANNEL", channel)); // LANGUAGE:translate
		// Same rule as band paste: enabled only when a whole channel has been copied.
		pasteChannelItem.setEnabled(DataPanelEditEqAction.getEqClipboard().getEqChannel() != null);
		popupMenu.add(pasteChannelItem);

	}

	/**
	 * Add Zoom actions to popup menu:
	 * 
	 *   Zoom Previous
	 *   Zoom Reset
	 */
	public final void addZoomItems(JPopupMenu popupMenu) {
		// Both items act only on the panel's zoom state, so they need no analyser or channel.
		popupMenu.add(new JMenuItem(new DataPanelSetZoomAction("ZOOM_PREVIOUS", dataPanel,
		DataPanelSetZoomAction.ZoomMode.PreviousZoom)));
		popupMenu.add(new JMenuItem(new DataPanelSetZoomAction("ZOOM_RESET", dataPanel,
				DataPanelSetZoomAction.ZoomMode.ResetZoom)));
	}

	/**
	 * Add time range markers actions to popup menu:
	 * 
	 *   Reset markers
	 *   Left marker to IR max
	 *   Left marker to cursor
	 *   Right marker to IR end
	 *   Right marker to cursor
	 */
	public final void addTimeRangeItems(JPopupMenu popupMenu, int mousePosX,
	final int irMaxPosX, final int irEndPosX) {

		// Reset both
		popupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(
				dataPanel, "TIME_MARKERS_RESET",
				analyser))); 
		        

		// Set Left to IR max
		DataPanelSetTimeRangeAction.SetTimeMode mode = DataPanelSetTimeRangeAction.SetTimeMode.SetLeftToIrMax;

		// The x position is fixed in the action when the menu is built, not read again when the
		// item is clicked.
		popupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(
				dataPanel, "TIME_MARKERS_LEFT_TO_IR_MAX", // LANGUAGE:translate
				analyser, mode, irMaxPosX)));



		// Set left to mouse
		mode = DataPanelSetTimeRangeAction.SetTimeMode.SetLeftToMouse;
		// The mouse x position given to the method is shared by this item and the right-to-mouse
		// item below, so both markers move to the same click point.
		popupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(
				dataPanel, "TIME_MARKERS_LEFT_TO_MOUSE", // LANGUAGE:translate
				analyser, mode, mousePosX)));

		// Set Right to IR end
		mode = DataPanelSetTimeRangeAction.SetTimeMode.SetRightToIrEnd;
		popupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(
				dataPanel, "TIME_MARKERS_RIGHT_TO_IR_END", // LANGUAGE:translate
				analyser, mode, irEndPosX)));
		
		// Set right to mouse
		mode = DataPanelSetTimeRangeAction.SetTimeMode.SetRightToMouse;
		popupMenu.add(new JMenuItem(new DataPanelSetTimeRangeAction(
				dataPanel, "TIME_MARKERS_RIGHT_TO_MOUSE", // LANGUAGE:translate
				analyser, mode, mousePosX)));
				
	}

}
