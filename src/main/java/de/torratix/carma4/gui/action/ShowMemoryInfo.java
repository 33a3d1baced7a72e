package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Reads the JVM's free, maximum and total memory from Runtime and shows them in one information
 * message through MainWindowController.
 */
public class ShowMemoryInfo extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowMemoryInfo() {
        // The English text itself is passed as the localization key.
        super(Localizer.translate("Show Memory Info"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        final long free = java.lang.Runtime.getRuntime().freeMemory();
        final long max = java.lang.Runtime.getRuntime().maxMemory();
        final long total = java.lang.Runtime.getRuntime().totalMemory();
        
        // Dividing by 1024 twice gives whole mebibytes, truncated: 1,572,864,000 bytes shows as
        // 1500M. The <br/> strings separate the three lines.
        String message = "Free memory: " + (free / 1024 / 1024) + "M<br/>";
        message += "Max memory: " + (max / 1024 / 1024) + "M<br/>";
        message += "Total memory: " + (total / 1024 / 1024) + "M<br/>";
       
        MainWindowController.getInstance().showMessage(message, "Info", JOptionPane.INFORMATION_MESSAGE);
    }
}
