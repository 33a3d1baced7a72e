/*
 * Intercepts key events and runs application shortcuts. The constructor fills a map from KeyStroke
 * to Action once. For every KEY_PRESSED event handed to dispatchKeyEvent, the map is looked up; a
 * match is run later on the Swing event thread and the event is consumed. Unmatched events are
 * passed on. The shortcut modifier is Meta on Mac and Ctrl on other systems.
 */
package de.torratix.carma4.gui.util;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.DataPanelKeyStrokeAction;
import de.torratix.carma4.gui.action.SetEqVisibilityAction;
import de.torratix.carma4.gui.action.ToggleAnalyserViewAction;
import de.torratix.tools.SystemTools;

import java.awt.KeyEventDispatcher;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Dispatcht die KeyStrokes
 */
public final class KeyStrokeDispatcher implements KeyEventDispatcher {

	/**
	 * Keyed by KeyStroke, which compares key code and modifiers exactly. A Shift variant is
	 * therefore a separate entry and never triggers the unshifted action.
	 */
	private HashMap keyActionMap;

	/**
	 * Used only by the Ctrl+Tab action below.
	 */
	private MainWindowController carmaGui;
	
	/**
	 * @param carmaGui die {@link MainWindowController}
	 */
	public KeyStrokeDispatcher(final MainWindowController carmaGui) {
		super();
		keyActionMap = new HashMap();
		this.carmaGui = carmaGui;

		// Every binding except Tab uses this modifier, so one table serves both Mac and other
		// systems.
		final int modifiers = SystemTools.detectOsType() == SystemTools.OS_LIST.MAC ? KeyEvent.META_MASK : KeyEvent.CTRL_MASK;

		// Strg/Cmd + Taste
		KeyStroke ks;
		// The numpad 0 and the main-row 0 both pass 0, so either key works.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 0));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_0, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 0));
		// Three keys share argument 1: plus, numpad add and close bracket.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 1));
		/* oder auch: */ks = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 1));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 1));
		// Numpad subtract, minus and slash likewise share argument 2.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 2));
		/* oder auch: */ks = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 2));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 2));
		
		// Strg/Cmd + Shift + Taste
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, modifiers | KeyEvent.SHIFT_MASK);
		// With Shift added, the same key groups pass 4 and 8 instead of 1 and 2. Exact modifier
		// matching keeps these separate from the unshifted entries.
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 4));
		/* oder auch: */ks = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, modifiers | KeyEvent.SHIFT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 4));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, modifiers | KeyEvent.SHIFT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 4));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, modifiers | KeyEvent.SHIFT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 8));
		/* oder auch: */ks = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, modifiers | KeyEvent.SHIFT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 8));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, modifiers | KeyEvent.SHIFT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 8));

		// Strg/Cmd + Ziffer
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, modifiers);
		// Digits 1 to 9 pass 33 together with a second value taken from the list given here.
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 1));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 2));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 3));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 6));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_5, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 12));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_6, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 24));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_7, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 48));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_8, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 483));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_9, modifiers);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 33, 0));

		// Strg/Cmd + Alt + Ziffer
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, modifiers | KeyEvent.ALT_MASK);
		// With Alt added, digits 1 to 9 pass 32 and a value that doubles with each key: 2048 for
		// 1, 4096 for 2, up to 524288 for 9.
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 2048));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 4096));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 8192));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 16384));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_5, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 32768));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_6, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 65536));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_7, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 131072));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_8, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 262144));
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_9, modifiers | KeyEvent.ALT_MASK);
		keyActionMap.put(ks, new DataPanelKeyStrokeAction(carmaGui, 32, 524288));

		// These two actions are built without the controller, unlike the data panel actions.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_E, modifiers);
		keyActionMap.put(ks, new SetEqVisibilityAction());

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_T, modifiers);
		keyActionMap.put(ks, new ToggleAnalyserViewAction());

		// Strg + Tab
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK);
		// This binding uses CTRL_MASK directly instead of the modifier above, so it is Ctrl+Tab on
		// Mac as well.
		keyActionMap.put(ks, new AbstractAction(null){

			private static final long serialVersionUID = 1L;

			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				// The qualified this reaches the dispatcher's field from inside the anonymous
				// class.
				KeyStrokeDispatcher.this.carmaGui.selectNextTab();
			}
			
		});
		
	}

	/**
	 * 
	 * @see java.awt.KeyEventDispatcher#dispatchKeyEvent(java.awt.event.KeyEvent)
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// For a KEY_PRESSED event this gives a stroke with onKeyRelease false, which matches the
		// entries made by getKeyStroke(code, modifiers).
		KeyStroke ks = KeyStroke.getKeyStrokeForEvent(keyEvent);
		// Only presses are handled. Typed and released events of bound keys return false and reach
		// the components.
		if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
			if (keyActionMap.containsKey(ks)) {
				final Action action = (Action) keyActionMap.get(ks);
				// The action ID is the key event's ID and the command is null.
				final ActionEvent e = new ActionEvent(keyEvent.getSource(), keyEvent.getID(), null);
				// The action is deferred with invokeLater, so it runs after dispatchKeyEvent has
				// returned and the event has been consumed, not inside the dispatch.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public final void run() {
						action.actionPerformed(e);
					}
				});
				// Returning true stops the KeyboardFocusManager from dispatching the event any
				// further, so the focused component does not also receive the shortcut.
				return true;
			}
		}
		// Returning false lets normal dispatch continue.
		return false;
	}

}
