/*
 * A 0 to 100 progress bar with a painted status string, a font one point smaller and a height
 * fitted to one line of text, optionally tied to a cancel button. updateStatus switches
 * indeterminate mode and text; updateStatusLater queues the same call on the Swing event thread,
 * for callers on other threads.
 */
package de.torratix.tools.gui;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class TorratixProgressBar extends JProgressBar {

	private static final long serialVersionUID = 1823724499185091675L;
	private JButton jb_cancel;
    
    public TorratixProgressBar() {
        super(0, 100);
        setString("");
        setFont(getFont().deriveFont(getFont().getSize() - 1f));
        setStringPainted(true);
        int w = 280;
        // Width is fixed at 280; height is a label's font height plus 6 pixels.
        this.setPreferredSize(new Dimension(w, 
        		new JLabel("H").getFontMetrics(
        				new JLabel("H").getFont()).getHeight() + 6));
        this.validate();
	}
    
    public TorratixProgressBar(JButton jb_cancel) {
    	this();
    	this.jb_cancel  = jb_cancel;
    }
    
    public final void updateStatusLater(final boolean indeterminate, final String statusString) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
            	updateStatus(indeterminate, statusString);
            }
        });
    }
    
    public final void updateStatus(final boolean indeterminate, final String statusString) {
        setIndeterminate(indeterminate);
        setString(statusString);
        if (jb_cancel != null) {
        	// The cancel button is enabled exactly while the bar is indeterminate.
        	jb_cancel.setEnabled(indeterminate);
        }
        repaint();
    }
}
