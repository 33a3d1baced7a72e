/*
 * Toggle-button action that enables the tab of a fixed channel id through GuiBridge when the
 * button becomes selected.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JToggleButton;

public class SelectChannelAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    private int channelId;
    
    public SelectChannelAction(String name, int channel) {
        super(Localizer.translate(name));
        channelId = channel;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be a JToggleButton, otherwise the cast throws. Deselecting does
        // nothing here, so setTabEnabled is only called with true.
        JToggleButton button = (JToggleButton) e.getSource();
        if (button.isSelected()) {
            GuiBridge.getInstance().setTabEnabled(channelId, button.isSelected());
        }
    }
}
