/*
 * Drives the main window against measurement files written by the test helper. One room
 * measurement is opened once for the whole class, and every test then works the toolbar, menus,
 * panel selectors, keys, mouse and popups. Results are checked through the controller, the
 * Analyser singleton, panel view ranges and pixels painted into images. The frame, the controller,
 * the current tab and the Analyser settings are shared by all tests, which is why several tests
 * put back the zoom, settings and selection they change. Synthetic events are sent on the EDT
 * through small helpers, and each change is then awaited with waitUntil because its effect arrives
 * later.
 */
package de.torratix.carma4.gui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaTab;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqAcousticalParams;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqPhase;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqSummation;
import de.torratix.carma4.gui.panels.freq.MainPanelFrequency;
import de.torratix.carma4.gui.panels.time.DataPanelTimeETC;
import de.torratix.carma4.gui.util.CarmaTabViewManager;
import de.torratix.tools.gui.TorratixComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Switching views, every data panel drawing a measurement opened from a file
 * (a room measurement made by the program's own sweep and loader), and the analysis settings
 * reaching the analysis (popup menus, plot settings, mouse, the global keys).
 */
public class AnalysisViewsJobTest {

	private static JFrame frame;
	private static MainWindowController controller;
	/**
	 * Filled by the default uncaught-exception handler, so exceptions thrown on any thread,
	 * including painting on the EDT, surface in the tests that assert it is empty.
	 */
	private static final List<Throwable> errors = new ArrayList<Throwable>();

	@BeforeClass
	public static void openMeasurement() throws Exception {
		// Installed before the app starts so that exceptions during start and loading are
		// collected too.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		frame = CarmaTestApp.start(false);
		File file = CarmaTestApp.writeRoomMeasurement(new File(CarmaTestApp.home, "room.amf"));
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		controller = MainWindowController.getInstance();
		// Waits until the opened file has a tab, which every test reads through `controller`.
		CarmaTestApp.waitForTab(() -> controller.getCurrentTab() != null);
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void switchesViews() throws Exception {
		CarmaTab tab = controller.getCurrentTab();
		// toolbar: Time domain, CSD, Frequency
		String[] modes = { "Time domain", "CSD", "Frequency" };
		// Maps each toolbar mode to the main panel index it shows: Time domain 1, CSD 2, Frequency
		// 0.
		int[] index = { 1, 2, 0 };
		for (int i = 0; i < modes.length; i++) {
			CarmaTestApp.click(controller.getToolBar(), modes[i]);
			MainPanel mp = tab.getMainPanel(index[i]);
			CarmaTestApp.waitUntil(() -> controller.getDataPanel() == mp.getSelectedDataPanel());
		}
		// The loop ends in Frequency, and selecting entry 0 there makes its first data panel
		// current.
		selectInSelector(tab.getMainPanel(0), 0);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == tab.getMainPanel(0).getDataPanels()[0]);
		// channel toggle in the toolbar
		CarmaTestApp.click(controller.getToolBar(), "Right");
		CarmaTestApp.waitUntil(() -> controller.getDataPanel().getSelectedChannel() == 1);
		CarmaTestApp.click(controller.getToolBar(), "Left");
		CarmaTestApp.waitUntil(() -> controller.getDataPanel().getSelectedChannel() == 0);
		// the selector in the top bar of the time panel
		CarmaTestApp.click(controller.getToolBar(), "Time domain");
		MainPanel time = tab.getMainPanel(1);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == time.getSelectedDataPanel());
		selectInSelector(time, 3);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() instanceof DataPanelTimeETC);
		// Ctrl+T goes back to the previous view
		pressKey(KeyEvent.VK_T, 0);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == time.getDataPanels()[0]);

		// every item of the Analysis menu; the DNX page is off without a device
		JMenu analysis = frame.getJMenuBar().getMenu(1);
		// Each enabled item without the "(Table)" suffix is clicked. The tab's current option
		// name, translated, must then begin the item's text.
		for (Component c : analysis.getMenuComponents()) {
			if (!(c instanceof JMenuItem) || !((JMenuItem) c).isEnabled()
					|| ((JMenuItem) c).getText().endsWith("(Table)")) {
				continue;
			}
			JMenuItem item = (JMenuItem) c;
			CarmaTestApp.onEdt(item::doClick);
			CarmaTestApp.waitUntil(() -> item.getText().startsWith(
					Localizer.translate(tab.getCurrentOptionName())));
		}
		// Item 1 of the Analysis menu stays disabled while no device is present.
		assertFalse(((JMenuItem) analysis.getMenuComponent(1)).isEnabled());

		// View menu: split mode, kept in prefs
		JMenu view = frame.getJMenuBar().getMenu(4);
		// The View menu items are in the order of TabViewMode, so the ordinal picks the split
		// item. In split mode, main panels 0 and 1 show at once.
		JMenuItem split = view.getItem(CarmaTabViewManager.TabViewMode.SPLIT_FT.ordinal());
		CarmaTestApp.onEdt(split::doClick);
		CarmaTestApp.waitUntil(() -> tab.getMainPanel(0).isShowing() && tab.getMainPanel(1).isShowing());
		Carma4Settings.getInstance().saveSettings();
		// The default of -1 makes the check fail if saveSettings stored no tabview_mode.
		assertEquals(CarmaTabViewManager.TabViewMode.SPLIT_FT.ordinal(),
				Carma4Settings.getInstance().getApplicationPrefs().getInt("tabview_mode", -1));
		// Item 0 leaves split mode; the wait needs the two panels no longer both showing.
		CarmaTestApp.onEdt(view.getItem(0)::doClick);
		CarmaTestApp.waitUntil(() -> !(tab.getMainPanel(0).isShowing() && tab.getMainPanel(1).isShowing()));

	}

	@Test(timeout = 120000)
	public void everyDataPanelDrawsTheMeasurement() throws Exception {
		CarmaTab tab = controller.getCurrentTab();
		// Unlike `switchesViews`, this order matches the main panel index, so `m` indexes the tab
		// directly.
		String[] modes = { "Frequency", "Time domain", "CSD" };
		for (int m = 0; m < modes.length; m++) {
			CarmaTestApp.click(controller.getToolBar(), modes[m]);
			MainPanel mp = tab.getMainPanel(m);
			CarmaTestApp.waitUntil(() -> controller.getDataPanel() == mp.getSelectedDataPanel());
			for (int i = 0; i < mp.getDataPanels().length; i++) {
				DataPanel panel = mp.getDataPanels()[i];
				selectInSelector(mp, i);
				// Frequency entry 1 cannot be chosen here, so the selector falls back to index 0
				// and there is nothing to draw.
				if (i == 1 && m == 0) {
					// DNX: disabled in the selector without a device, so the selection stays
					CarmaTestApp.waitUntil(() -> mp.getSelectedPanelIndex() == 0);
					continue;
				}
				// Waiting for a nonzero size matters: `curvePixels` builds a BufferedImage of the
				// panel's size, and that constructor rejects a width or height of 0.
				CarmaTestApp.waitUntil(() -> controller.getDataPanel() == panel && panel.getWidth() > 0 && panel.getHeight() > 0);
				if (panel instanceof DataPanelFreqSummation) {
					// the sum shows the channels toggled on in its bottom panel
					CarmaTestApp.click(panel.getBottomPanel(), "Left");
					CarmaTestApp.click(panel.getBottomPanel(), "Right");
				}
				// More than 300 coloured pixels count as a drawn curve; the class name in the
				// message names the failing panel.
				assertTrue(panel.getClass().getSimpleName(), curvePixels(panel) > 300);
			}
		}
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test(timeout = 120000)
	public void analysisSettingsReachTheAnalysis() throws Exception {
		CarmaTestApp.click(controller.getToolBar(), "Frequency");
		MainPanel freq = controller.getCurrentTab().getMainPanel(0);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == freq.getSelectedDataPanel());
		selectInSelector(freq, 0);
		DataPanel panel = freq.getDataPanels()[0];
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == panel);
		Analyser analyser = Analyser.getInstance();

		// global keys: Ctrl+1..9 smoothing, Ctrl+Alt+1..9 FFT size
		pressKey(KeyEvent.VK_3, 0);
		CarmaTestApp.waitUntil(() -> analyser.getSmoothing() == 3);
		pressKey(KeyEvent.VK_9, 0);
		CarmaTestApp.waitUntil(() -> analyser.getSmoothing() == 0);
		pressKey(KeyEvent.VK_2, InputEvent.ALT_DOWN_MASK);
		CarmaTestApp.waitUntil(() -> analyser.getFftSize() == 4096);
		// Ctrl+plus / minus zoom x, with Shift y; Ctrl+0 resets
		float[] full = panel.getViewRange();
		pressKey(KeyEvent.VK_PLUS, 0);
		CarmaTestApp.waitUntil(() -> panel.getViewRange()[1] / panel.getViewRange()[0] < full[1] / full[0]);
		pressKey(KeyEvent.VK_MINUS, InputEvent.SHIFT_DOWN_MASK);
		CarmaTestApp.waitUntil(() -> panel.getViewRange()[3] - panel.getViewRange()[2] > full[3] - full[2]);
		pressKey(KeyEvent.VK_0, 0);
		// Ctrl+0 must give back exactly the starting range, so Arrays.equals is used without
		// tolerance.
		CarmaTestApp.waitUntil(() -> java.util.Arrays.equals(panel.getViewRange(), full));
		// Ctrl+E: EQ curves on and off
		boolean eq = MainPanelFrequency.isEqEnabled();
		pressKey(KeyEvent.VK_E, 0);
		CarmaTestApp.waitUntil(() -> MainPanelFrequency.isEqEnabled() != eq);
		pressKey(KeyEvent.VK_E, 0);
		CarmaTestApp.waitUntil(() -> MainPanelFrequency.isEqEnabled() == eq);

		// mouse: the wheel zooms x, with Ctrl y
		CarmaTestApp.onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, panel.getWidth() / 2, panel.getHeight() / 2, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		// The wheel event at the panel centre with rotation -1 must narrow x by the same ratio
		// test, and Ctrl+0 then resets it.
		CarmaTestApp.waitUntil(() -> panel.getViewRange()[1] / panel.getViewRange()[0] < full[1] / full[0]);
		pressKey(KeyEvent.VK_0, 0);
		CarmaTestApp.waitUntil(() -> java.util.Arrays.equals(panel.getViewRange(), full));

		// popup menu: smoothing 1/6
		CarmaTestApp.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 300, 200, 1, true, MouseEvent.BUTTON3)));
		// The right click with the popup-trigger flag opens the panel menu. `findMenuItem` also
		// searches its submenus for the "1/6" item, which sets smoothing 6.
		JMenuItem sixth = (JMenuItem) findMenuItem(CarmaTestApp.showingPopup(), "1/6");
		CarmaTestApp.onEdt(sixth::doClick);
		CarmaTestApp.waitUntil(() -> analyser.getSmoothing() == 6);

		// Ctrl+D: plot settings dialog of the frequency panel
		java.awt.EventQueue.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(new KeyEvent(panel,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_D,
				KeyEvent.CHAR_UNDEFINED)));
		// The Ctrl+D event is posted without waiting, so the test thread can wait for a dialog
		// owned by the main frame.
		Window settings = CarmaTestApp.waitFor(w -> w instanceof JDialog && w.getOwner() == frame);
		CarmaTestApp.onEdt(settings::dispose);
	}

	@Test(timeout = 120000)
	public void mouseAndPopupSettingsReachTheAnalysis() throws Exception {
		CarmaTab tab = controller.getCurrentTab();
		CarmaTestApp.click(controller.getToolBar(), "Frequency");
		MainPanel freq = tab.getMainPanel(0);
		selectInSelector(freq, 0);
		DataPanel panel = freq.getDataPanels()[0];
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == panel);
		Analyser analyser = Analyser.getInstance();
		// `initial` is put back at the end of the zoom checks, while `full` is the range after
		// ZOOM_RESET that the zoom steps are compared to.
		float[] initial = panel.getViewRange();
		popupItem(panel, Localizer.translate("ZOOM_RESET"));
		float[] full = panel.getViewRange();

		// rectangle zoom: the zoom toggle, then a drag over the plot
		CarmaTestApp.onEdt(freq.jtb_zoomMode::doClick);
		// With the zoom toggle on, a left drag from (200,100) to (400,250) marks the rectangle.
		// The panel is painted before the release, and the toggle is then clicked again to leave
		// zoom mode. Both the x ratio and the y span must shrink.
		mouse(panel, MouseEvent.MOUSE_PRESSED, 200, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(panel, MouseEvent.MOUSE_DRAGGED, 400, 250, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		CarmaTestApp.onEdt(() -> panel.paintImmediately(panel.getBounds()));
		mouse(panel, MouseEvent.MOUSE_RELEASED, 400, 250, 0, MouseEvent.BUTTON1);
		CarmaTestApp.onEdt(freq.jtb_zoomMode::doClick);
		float[] zoomed = panel.getViewRange();
		assertTrue(zoomed[1] / zoomed[0] < full[1] / full[0] && zoomed[3] - zoomed[2] < full[3] - full[2]);
		// hand scroll: a drag with the middle button moves the zoomed view
		mouse(panel, MouseEvent.MOUSE_PRESSED, 300, 150, InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2);
		mouse(panel, MouseEvent.MOUSE_DRAGGED, 250, 150, InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2);
		mouse(panel, MouseEvent.MOUSE_DRAGGED, 200, 150, InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2);
		mouse(panel, MouseEvent.MOUSE_RELEASED, 200, 150, 0, MouseEvent.BUTTON2);
		assertTrue(panel.getViewRange()[0] > zoomed[0]);
		// popup: zoom previous, zoom reset
		CarmaTestApp.onEdt(() -> panel.setViewRange(zoomed[0], zoomed[1], zoomed[2], zoomed[3]));
		CarmaTestApp.onEdt(() -> panel.setViewRange(full[0], full[1], full[2], full[3]));
		popupItem(panel, Localizer.translate("ZOOM_PREVIOUS"));
		CarmaTestApp.waitUntil(() -> near(panel.getViewRange(), zoomed));
		popupItem(panel, Localizer.translate("ZOOM_RESET"));
		CarmaTestApp.waitUntil(() -> near(panel.getViewRange(), full));
		// the scroll bars' + and - buttons zoom x (horizontal bar) and y (vertical bar)
		Container h = (Container) panel.getAxisPanel(javax.swing.SwingConstants.HORIZONTAL).getComponent(1);
		CarmaTestApp.onEdt(((AbstractButton) h.getComponent(2))::doClick);
		CarmaTestApp.waitUntil(() -> panel.getViewRange()[1] / panel.getViewRange()[0] < full[1] / full[0]);
		CarmaTestApp.onEdt(((AbstractButton) h.getComponent(0))::doClick);
		CarmaTestApp.waitUntil(() -> near(panel.getViewRange(), full));
		Container v = (Container) panel.getAxisPanel(javax.swing.SwingConstants.VERTICAL).getComponent(1);
		CarmaTestApp.onEdt(((AbstractButton) v.getComponent(0))::doClick);
		CarmaTestApp.waitUntil(() -> panel.getViewRange()[3] - panel.getViewRange()[2] < full[3] - full[2]);
		// Leaves the frequency panel at the range it had when the test began.
		CarmaTestApp.onEdt(() -> {
			panel.resetZoom();
			panel.setViewRange(initial[0], initial[1], initial[2], initial[3]);
		});

		// time panel popup: window, FFT size, time markers
		CarmaTestApp.click(controller.getToolBar(), "Time domain");
		DataPanel time = tab.getMainPanel(1).getDataPanels()[0];
		selectInSelector(tab.getMainPanel(1), 0);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == time);
		// Takes the second window type in enum order; its popup item is labelled with its
		// toString.
		de.torratix.carma4.core.math.WindowFunction.WindowType window =
				de.torratix.carma4.core.math.WindowFunction.WindowType.values()[1];
		popupItem(time, window.toString());
		CarmaTestApp.waitUntil(() -> analyser.getWindowType() == window);
		popupItem(time, "16384");
		CarmaTestApp.waitUntil(() -> analyser.getFftSize() == 16384);
		popupItem(time, Localizer.translate("TIME_MARKERS_RIGHT_TO_MOUSE"));
		// Markers right of the mouse move the range end strictly between 0 and 16384. Reset
		// restores 0 to 16384, the full FFT length set just before.
		CarmaTestApp.waitUntil(() -> analyser.getRange()[1] < 16384 && analyser.getRange()[1] > 0);
		popupItem(time, Localizer.translate("TIME_MARKERS_RESET"));
		CarmaTestApp.waitUntil(() -> analyser.getRange()[0] == 0 && analyser.getRange()[1] == 16384);

		// acoustical parameters popup: octave-band range
		CarmaTestApp.click(controller.getToolBar(), "Frequency");
		// Walks the frequency panels to the acoustical-parameters one; the index is then used for
		// both the selector and the panel.
		int params = 0;
		while (!(freq.getDataPanels()[params] instanceof DataPanelFreqAcousticalParams)) {
			params++;
		}
		selectInSelector(freq, params);
		DataPanel acoustic = freq.getDataPanels()[params];
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == acoustic);
		int range = analyser.getOctaveBandRange();
		// Picks the item opposite the current range: from 0 the one-third item, expecting 1, and
		// from 1 the full one, expecting 0.
		popupItem(acoustic, Localizer.translate(range == 0 ? "ONE_THIRD_OCTAVE_BAND_RANGE" : "FULL_OCTAVE_BAND_RANGE"));
		CarmaTestApp.waitUntil(() -> analyser.getOctaveBandRange() == 1 - range);

		// CSD popup: a quick setting sets the short-time FFT
		CarmaTestApp.click(controller.getToolBar(), "CSD");
		DataPanel csd = tab.getMainPanel(2).getSelectedDataPanel();
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == csd);
		de.torratix.carma4.gui.util.QuickSettingsCSD[] quick = de.torratix.carma4.gui.util.QuickSettingsCSD.values();
		// Picks a preset other than the stored one: stored 0 gives 1, anything else gives 0, so
		// the popup click always changes the preference.
		int preset = Carma4Settings.getInstance().getApplicationPrefs().getInt("csd_quick_settings_preset", 1) == 0 ? 1 : 0;
		popupItem(csd, Localizer.translate(quick[preset].toString()));
		CarmaTestApp.waitUntil(() -> analyser.getSfftSize() == quick[preset].createSettings().getSfftSize()
				&& Carma4Settings.getInstance().getApplicationPrefs().getInt("csd_quick_settings_preset", -1) == preset);

		// Ctrl+Tab: the next measurement's tab, and round again
		File second = CarmaTestApp.writeRoomMeasurement(new File(CarmaTestApp.home, "room2.amf"));
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { second }));
		CarmaTestApp.waitUntil(() -> controller.getCurrentTab() != tab);
		pressKey(KeyEvent.VK_TAB, 0);
		CarmaTestApp.waitUntil(() -> controller.getCurrentTab() == tab);
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test(timeout = 120000)
	public void csdLevelAxisZoomsOutAndIn() throws Exception {
		CarmaTestApp.click(controller.getToolBar(), "CSD");
		MainPanel csd = controller.getCurrentTab().getMainPanel(2);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == csd.getSelectedDataPanel());
		DataPanel panel = csd.getSelectedDataPanel();
		CarmaTestApp.onEdt(panel::resetZoom);
		float[] full = panel.getViewRange();
		// Ctrl+Shift+minus widens the dB range by one 5 dB step, Ctrl+Shift+plus narrows it again;
		// the keys act in the next event, hence the empty one
		pressKey(KeyEvent.VK_MINUS, InputEvent.SHIFT_DOWN_MASK);
		// The empty task runs after the event the key posts, so the view range can be read right
		// after it.
		CarmaTestApp.onEdt(() -> { });
		assertEquals(full[2] - 5f, panel.getViewRange()[2], 0f);
		pressKey(KeyEvent.VK_PLUS, InputEvent.SHIFT_DOWN_MASK);
		pressKey(KeyEvent.VK_PLUS, InputEvent.SHIFT_DOWN_MASK);
		CarmaTestApp.onEdt(() -> { });
		// One minus then two plus steps leave the lower bound 5 dB above `full`: -5 +5 +5.
		assertEquals(full[2] + 5f, panel.getViewRange()[2], 0f);
		CarmaTestApp.onEdt(panel::resetZoom);
	}

	/** Equal but for the scroll bars' rounding of the log x axis (1/1000 of a natural log step). */
	private static boolean near(float[] a, float[] b) {
		for (int i = 0; i < a.length; i++) {
			if (Math.abs(a[i] - b[i]) > 0.003f * Math.max(1f, Math.abs(b[i]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends a single-click, non-popup mouse event of the given type straight to the component on
	 * the EDT.
	 */
	private static void mouse(Component c, int id, int x, int y, int mods, int button) throws Exception {
		CarmaTestApp.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1,
				false, button)));
	}

	/** Right-clicks the panel and clicks the item of its popup menu. */
	private static void popupItem(DataPanel panel, String text) throws Exception {
		CarmaTestApp.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 300, 200, 1, true, MouseEvent.BUTTON3)));
		JMenuItem item = (JMenuItem) findMenuItem(CarmaTestApp.showingPopup(), text);
		// The item text is the failure message when the popup lacks the item.
		assertNotNull(text, item);
		CarmaTestApp.onEdt(item::doClick);
		// Clearing the selected path closes the popup, so the next right click opens a new one.
		CarmaTestApp.onEdt(() -> javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath());
	}

	@Test(timeout = 120000)
	public void panelsKeepTheirScalesAndCurvesStandOut() throws Exception {
		CarmaTestApp.click(controller.getToolBar(), "Frequency");
		MainPanel freq = controller.getCurrentTab().getMainPanel(0);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == freq.getSelectedDataPanel());
		selectInSelector(freq, 0);
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == freq.getDataPanels()[0]);
		// the measured curve is drawn brighter than the grid behind it
		DataPanel magnitude = freq.getDataPanels()[0];
		// Brightness is the HSB value on a 0 to 1 scale, and the curve must beat the grid by more
		// than 0.2.
		assertTrue(brightness(magnitude.primaryPlotColor) > brightness(magnitude.gridColor) + 0.2f);

		// from magnitude (dB) to phase: the phase page keeps its own +-180 degree scale
		selectInSelector(freq, 2);
		DataPanel phase = freq.getDataPanels()[2];
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == phase);
		// The phase page must show exactly -180 to 180, whatever dB range the magnitude page had.
		assertEquals(-180f, phase.getViewRange()[2], 0f);
		assertEquals(180f, phase.getViewRange()[3], 0f);

		// ETC: the Schroeder integral is drawn in dB, from 0 dB down
		DataPanelTimeETC etc = (DataPanelTimeETC) controller.getCurrentTab().getMainPanel(1).getDataPanels()[3];
		de.torratix.carma4.gui.util.PlotTrace schroeder = null;
		for (Object trace : etc.getChannelData()) {
			if (((de.torratix.carma4.gui.util.PlotTrace) trace).getLabel().equals(Localizer.translate("SCHROEDER_INTEGRAL"))) {
				schroeder = (de.torratix.carma4.gui.util.PlotTrace) trace;
			}
		}
		assertNotNull(schroeder);
		double[] db = schroeder.getData();
		// Sample 4800 is 0.1 s at 48000 samples per second; 60 dB per 0.45 s gives about 13.3 dB
		// there. The check accepts -17 to -9.
		assertEquals(0.0, db[0], 0.01);
		// about 60 dB per 0.45 s: some 13 dB after 0.1 s
		assertEquals(-13.0, db[4800], 4.0);
	}

	@Test(timeout = 120000)
	public void etcDrawsScrolledPastTheRegressionLine() throws Exception {
		// ETC with a T30 line, scrolled right past where the line ends (below the axis)
		CarmaTestApp.click(controller.getToolBar(), "Time domain");
		MainPanel time = controller.getCurrentTab().getMainPanel(1);
		selectInSelector(time, 3);
		DataPanelTimeETC etc = (DataPanelTimeETC) time.getDataPanels()[3];
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == etc);
		DataPanelTimeETC.LinearRegressionType type = DataPanelTimeETC.getRegressionType();
		int fft = Analyser.getInstance().getFftSize();
		float[] view = etc.getViewRange();
		try {
			DataPanelTimeETC.setRegressionType(DataPanelTimeETC.LinearRegressionType.T30);
			Analyser.getInstance().setFftSize(65536);
			int end = 0;
			for (Object trace : etc.getChannelData()) {
				if (((de.torratix.carma4.gui.util.PlotTrace) trace).getLabel().startsWith(Localizer.translate("REGRESSION_LINE"))) {
					end = ((de.torratix.carma4.gui.util.PlotTrace) trace).getData().length;
				}
			}
			// The regression trace must exist and end before 60000 samples of the 65536 FFT, so
			// the view can be moved past it.
			assertTrue(end > 0 && end < 60000);
			// Converts the sample just past the line's end to milliseconds: an end of 20000 gives
			// 21000 * 1000 / 48000 = 437.5, followed by a 200-wide view. Painting that view into
			// an image is the check.
			float from = (end + 1000) * 1000f / 48000;
			CarmaTestApp.onEdt(() -> etc.setViewRange(from, from + 200, view[2], view[3]));
			BufferedImage image = new BufferedImage(etc.getWidth(), etc.getHeight(), BufferedImage.TYPE_INT_RGB);
			CarmaTestApp.onEdt(() -> etc.paint(image.getGraphics()));
		} finally {
			// Regression type, FFT size, view and panel selection are restored even when the check
			// fails, since later tests share them.
			DataPanelTimeETC.setRegressionType(type);
			Analyser.getInstance().setFftSize(fft);
			CarmaTestApp.onEdt(() -> etc.setViewRange(view[0], view[1], view[2], view[3]));
			selectInSelector(time, 0);
			CarmaTestApp.waitUntil(() -> controller.getDataPanel() == time.getDataPanels()[0]);
		}
	}

	private static float brightness(Color c) {
		return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[2];
	}

	/**
	 * Uses the first TorratixComboBox inside the main panel. The index is set on the EDT without
	 * waiting for the panel switch, so callers wait for the controller themselves.
	 */
	private static void selectInSelector(MainPanel mp, int index) throws Exception {
		TorratixComboBox selector = (TorratixComboBox) CarmaTestApp.find(mp, x -> x instanceof TorratixComboBox);
		CarmaTestApp.onEdt(() -> selector.setSelectedIndex(index));
	}

	/** Paints the panel as the screen does and counts the coloured (curve) pixels. */
	private static int curvePixels(DataPanel panel) throws Exception {
		// Paints twice, half a second apart, into the same image, so only what the last pass draws
		// is counted.
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int pass = 0; pass < 2; pass++) {
			Thread.sleep(500);
			CarmaTestApp.onEdt(() -> panel.paint(image.getGraphics()));
		}
		int count = 0;
		float[] hsb = new float[3];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);
				// Grey pixels fail the saturation test and dark ones fail the brightness test, so
				// only coloured, fairly bright pixels count as curve.
				if (hsb[1] > 0.25f && hsb[2] > 0.35f) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Depth-first search through menus and submenus. It returns the first JMenuItem whose text
	 * matches exactly, or null if there is none.
	 */
	private static MenuElement findMenuItem(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
				return e;
			}
			MenuElement found = findMenuItem(e, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses Ctrl (plus the extra modifiers) and the key through the focus manager, as typing does. */
	private static void pressKey(int keyCode, int modifiers) throws Exception {
		// Sends only KEY_PRESSED with the frame as source through the focus manager. Ctrl is
		// always set, so callers pass just the extra modifiers.
		CarmaTestApp.onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(new KeyEvent(frame,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | modifiers, keyCode,
				KeyEvent.CHAR_UNDEFINED)));
	}
}
