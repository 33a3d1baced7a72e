package de.torratix.tools.gui;

import de.torratix.tools.TorratixPrefs;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;

import javax.swing.JFrame;

public abstract class TorratixFrame extends JFrame {


	private static final long serialVersionUID = 1L;

	public abstract void init(); 
	
    public abstract void updateUI();

	/**
	 * Constructor setting title of frame
	 * @see JFrame#JFrame(java.lang.String)
	 * @see #init()
	 * @param title
	 */	
    public TorratixFrame(String title) {
		super(title);
        // With DO_NOTHING_ON_CLOSE, closing must be handled by a window listener.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLayout(new GridBagLayout());

        this.getGlassPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }
	
    /**
     * Save size and position of frame and hide it
     * @param prefs
     */
    public final void savePreferences(TorratixPrefs prefs) {
		// These app_* keys are the ones restorePreferences reads back.
		Dimension dim = this.getSize();
		Point pos = this.getLocation();
		prefs.putInt("app_width", dim.width);
		prefs.putInt("app_height", dim.height);
		prefs.putInt("app_pos_x", pos.x);
		prefs.putInt("app_pos_y", pos.y);
		prefs.putInt("app_extendedState", this.getExtendedState());
		setVisible(false);
	}
	
    /**
     * restore size and position of MainFrame, if possible
     * @param prefs
     */
    public final void restorePreferences(TorratixPrefs prefs, int width, int height) {
    	Dimension screendim = this.getToolkit().getScreenSize();
    	
		// The default position centers a frame of the given width and height, using half of each
		// in integer terms.
		Point pos = new Point(screendim.width / 2 - width / 2, 
				screendim.height / 2 - height / 2); //Centered
		// A stored size below the given width and height is raised to that minimum, so the frame
		// never restores smaller.
		int w = Math.max(prefs.getInt("app_width", width), width);
		int h = Math.max(prefs.getInt("app_height", height), height);
		pos = new Point(prefs.getInt("app_pos_x", pos.x),
				prefs.getInt("app_pos_y", pos.y));
		Dimension dim = new Dimension(w, h);
		this.setExtendedState(prefs.getInt("app_extendedState", 
				JFrame.NORMAL));
		this.setLocation(pos);
		this.setSize(dim);
	}
}
