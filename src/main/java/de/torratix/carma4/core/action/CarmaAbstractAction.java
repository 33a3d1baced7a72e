package de.torratix.carma4.core.action;

import de.torratix.tools.SystemTools;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Base for the application's Swing actions; it adds a helper that builds platform-aware
 * accelerator keys.
 */
public abstract class CarmaAbstractAction extends AbstractAction {

    private static final long serialVersionUID = 2483856565398031800L;

    public CarmaAbstractAction(String aName, Icon anIcon) {
        super(aName, anIcon);
    }

    public CarmaAbstractAction(String aName) {
        super(aName);
    }

    /**
     * Creates a key stroke for the given key, combining the platform's menu
     * shortcut modifier (command on a Mac, control otherwise) with the given
     * additional modifiers.
     */
    public static KeyStroke createAcceleratorKey(int defaultAcellerator,
            int secondAcceleratorModifier) {
        // The extra modifiers are OR-ed onto the menu modifier. For example, VK_V with
        // SHIFT_DOWN_MASK gives Ctrl+Shift+V, or Command+Shift+V on a Mac. Passing 0 gives the
        // menu modifier alone.
        return KeyStroke.getKeyStroke(defaultAcellerator,
                ((SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC) ? KeyEvent.META_MASK
                        : KeyEvent.CTRL_MASK) | secondAcceleratorModifier);
    }

}
