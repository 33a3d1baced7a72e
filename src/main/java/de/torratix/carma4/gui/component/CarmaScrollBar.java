/*
 * Zoom-and-scroll control that pairs a JScrollBar with plus, minus and drag-to-zoom buttons and
 * keeps it in step with one DataPanel. Direction 0 builds a horizontal bar with the buttons on the
 * east; any other value builds a vertical bar with the buttons on the south. Button clicks and
 * drags zoom the data panel and then call syncScrollBar, which copies the panel's range back into
 * the bar. When the bar is adjustable, moving it writes the new range into the panel.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/*
 *  Class for a scrollbar with buttons for zooming in and out and a button for fast zooming by dragging.
 */

public class CarmaScrollBar  extends JPanel implements MouseMotionListener{
 
	private static final long	serialVersionUID		= 2584818833125184325L;
	/**
	 * Only 0 is treated as horizontal; the constructor makes every other value vertical, while
	 * mouseMoved checks for 1 explicitly.
	 */
	private int 				scrollDirection			= 0; //Default: horizontal
																	
	private int 				unitIncrement 			= 1;
	/**
	 * Block increment for vertical bars; horizontal bars use blockIncrementLarge.
	 */
	private static int 			blockIncrementSmall		= 30;
	private static int 			blockIncrementLarge		= 50;
	
    private JScrollBar 			jScrollBar;
    private JButton 			jb_plus;
    private JButton 			jb_minus;
    private JButton 			jb_fastZoom;
    private JPanel				jp_buttons;
    
    /**
     * Both sizes are static and reassigned by every constructor from
     * TorratixBaseWindow.buttonHeight, so all instances share the last computed values.
     */
    private static int 			buttonSize				= 18; //Size (height) of the buttons
    private static int 			buttonGap 				= 5;  //Gap between buttons

    /**
     * Last drag position, compared with each new drag event to pick the zoom direction; it starts
     * at the origin, so the first drag compares against (0, 0).
     */
    private Point 				dragPoint				= new Point(0,0);
    
    /**
     * Decides at construction whether the adjustment listener is registered, and is read by
     * syncScrollBar on every sync.
     */
    private boolean				ajustalbe;
    private DataPanel 			dataPanel;
    /**
     * @param scrollDirection (int) 0: horizontal, 1: vertikal
     * 
     */
    public CarmaScrollBar(int scrollDirection, DataPanel dataPanel, boolean ajustalbe){
    	super();
    	this.scrollDirection = scrollDirection;
    	this.dataPanel = dataPanel;
    	this.ajustalbe = ajustalbe;
    	
    	float size = TorratixBaseWindow.buttonHeight;
    	buttonSize = (int) size;
    	// Example: a button height of 18 gives a buttonSize of 18 and a buttonGap of 6.
    	buttonGap = Math.round(size / 3);
    	final CarmaScrollBar bar = this;
    	ImageLoader imageLoader = new ImageLoader();
    	
    	ImageIcon icon = imageLoader.loadIcon("list-add-2.png");
    	jb_plus = new JButton(icon);
    	jb_plus.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
    	jb_plus.setPreferredSize(new Dimension(buttonSize,buttonSize));
    	jb_plus.setMaximumSize(new Dimension(buttonSize,buttonSize));
    	jb_plus.addMouseMotionListener(bar);
    	
    	jb_fastZoom = new JButton("");
    	jb_fastZoom.setFont(Carma4Defaults.smallFont);
    	jb_fastZoom.setFocusPainted(false);
    	jb_fastZoom.setIconTextGap(0);
		jb_fastZoom.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jb_fastZoom.setMargin(new Insets(0,0,0,0));
		jb_fastZoom.addMouseMotionListener(bar);
		
    	icon = imageLoader.loadIcon("list-remove-2.png");
    	jb_minus = new JButton(icon);
    	jb_minus.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
    	jb_minus.setPreferredSize(new Dimension(buttonSize,buttonSize));
    	jb_minus.setMaximumSize(new Dimension(buttonSize,buttonSize));
    	jb_minus.addMouseMotionListener(bar);
    	
		if(scrollDirection == 0){	//Horizontal
			this.jScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
			this.jScrollBar.setPreferredSize(new Dimension(this.jScrollBar.getPreferredSize().width, buttonSize));
			this.jScrollBar.setBlockIncrement(blockIncrementLarge);
			this.jScrollBar.setUnitIncrement(unitIncrement);
			// Value 0, extent 100, minimum 0, maximum 100: the thumb fills the whole track until
			// syncScrollBar loads the panel's range.
			this.jScrollBar.setValues(0, 100 , 0, 100);
			jb_fastZoom.setPreferredSize(new Dimension(buttonGap,buttonSize));
			jb_fastZoom.setMaximumSize(new Dimension(buttonGap,buttonSize));
		}
		else{	//vertikal
			this.jScrollBar = new JScrollBar(JScrollBar.VERTICAL);
			this.jScrollBar.setPreferredSize(new Dimension(buttonSize, this.jScrollBar.getPreferredSize().height));
			this.jScrollBar.setBlockIncrement(blockIncrementSmall);
			this.jScrollBar.setValues(0, 100 , 0, 100);
			jb_fastZoom.setPreferredSize(new Dimension(buttonSize,buttonGap));
			jb_fastZoom.setMaximumSize(new Dimension(buttonSize,buttonGap));
		}
		
		// The listener is added only here, so a later setAdjustable call cannot attach or detach
		// it; that call only affects syncScrollBar.
		if(ajustalbe) {
			this.jScrollBar.addAdjustmentListener(new AdjustmentListener() {
									
					public final void adjustmentValueChanged(AdjustmentEvent e) { 
						if(scrollDirection == 0){
							// Passes the thumb position and its visible amount as the new
							// horizontal range.
							dataPanel.setXRangeFromInts(new int[]{jScrollBar.getValue(), jScrollBar.getVisibleAmount()});
						}
						else{
	
							float[] freq = dataPanel.getViewRange();
							float[] magn = dataPanel.getDefaultViewRange();
							float pos = jScrollBar.getValue();
							//Scroll vertically only while the visible range is smaller than the maximum range
							if(Math.abs(freq[3] - freq[2]) < Math.abs(magn[3] - magn[2])){
								// The bar value grows downward, so both ends are negated. Example:
								// value 20 and visible amount 30 give the range {-50, -20}.
								dataPanel.setYRangeFromInts(
										new int[]{
												-Math.round(jScrollBar.getVisibleAmount() + pos), 
												-Math.round(pos)
												});
							}
						}
					}
				});
		}
				
		this.setLayout(new BorderLayout());			//The scroll bar is the main component so it will be placed at the center
		this.add(this.jScrollBar, BorderLayout.CENTER);
		
				jp_buttons = new JPanel();
		
		if(scrollDirection == 0){	//Horizontal
			jp_buttons.setLayout(new BoxLayout(this.jp_buttons, BoxLayout.X_AXIS));
			// Three square buttons plus the fast-zoom button, which is only buttonGap wide.
			// Example: 3 * 18 + 6 = 60 pixels.
			jp_buttons.setPreferredSize(new Dimension(3 * buttonSize + buttonGap , buttonSize));
				jb_plus.addActionListener(new ActionListener(){
				
					public final void actionPerformed(ActionEvent e){
				
						dataPanel.zoomInX();
						// Zooming changes the panel's range, so the bar is resynced to match it.
						syncScrollBar();
					}
				});
				
				jb_minus.addActionListener(new ActionListener(){
					
					public final void actionPerformed(ActionEvent e){
				
						dataPanel.zoomOutX();
						syncScrollBar();
					}
				});			
	
			JButton jb_updateList = new JButton();		//A blank button with the same dimensions as the zoom buttons
			jb_updateList.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
			jb_updateList.setPreferredSize(new Dimension(buttonSize,buttonSize));
			jb_updateList.setMaximumSize(new Dimension(buttonSize,buttonSize));
			jb_updateList.setEnabled(false);	
			
			this.jp_buttons.add(jb_minus);
			this.jp_buttons.add(jb_fastZoom);
			this.jp_buttons.add(jb_plus);
			this.jp_buttons.add(jb_updateList);
			this.add(this.jp_buttons, BorderLayout.EAST);
		}
		else{	//vertikal
			jp_buttons.setLayout(new BoxLayout(this.jp_buttons, BoxLayout.Y_AXIS));
			// Two square buttons plus the thin fast-zoom strip. Example: 2 * 18 + 6 = 42 pixels.
			jp_buttons.setPreferredSize(new Dimension(buttonSize, 2 * buttonSize + buttonGap));
				jb_plus.addActionListener(new ActionListener(){
					
					public final void actionPerformed(ActionEvent e){
				
						dataPanel.zoomInY();
						syncScrollBar();
					}
				});
				
				jb_minus.addActionListener(new ActionListener(){
					
					public final void actionPerformed(ActionEvent e){
				
						dataPanel.zoomOutY();
						syncScrollBar();
					}
				});
				this.jp_buttons.add(jb_plus);
				this.jp_buttons.add(jb_fastZoom);
				this.jp_buttons.add(jb_minus);
								
				this.add(this.jp_buttons, BorderLayout.SOUTH);
		}
    }

	public final void setAdjustable(boolean ajust){
		this.ajustalbe = ajust;
	}
    
    /**
     * special scrollabar constructor for data panels with frequency domain
     */
    public CarmaScrollBar(int scrollDirection, DataPanelFreq dataPanel, boolean ajustalbe, int unitIncrement, int blockIncrement)
    {
    	// Delegates to the main constructor, then replaces the increments that constructor set.
    	this(scrollDirection, dataPanel, true);
    	
		this.jScrollBar.setUnitIncrement(unitIncrement);
		this.jScrollBar.setBlockIncrement(blockIncrement);		
    }
    
    public final void setIncrements(int unitIncrement, int blockIncrement){
    	this.jScrollBar.setUnitIncrement(unitIncrement);
		this.jScrollBar.setBlockIncrement(blockIncrement);		
    }
    
    public final JScrollBar getJScrollBar(){
    	return this.jScrollBar;
    }
    
    /**
     * synchronizes the scrollbar with the current dataPanel view
     */
    public final void syncScrollBar(){
    	
    	// When the bar is not adjustable, it is left as it is.
    	if(this.ajustalbe) {
    		int[] params;
			if(this.scrollDirection == 0) {
				// The array is read as value, extent, minimum and maximum, which is the order
				// setValues takes.
				params = this.dataPanel.getXRangeAsInts();
				// A horizontal position below the minimum leaves the bar untouched.
				if (params[0] < params[2]) {
					return;
				}
			} else {
				params = this.dataPanel.getYRangeAsInts();
			}		
			// When the model changes, JScrollBar notifies its adjustment listeners, so with the
			// listener registered the same range is written back to the data panel.
			this.jScrollBar.setValues(params[0], params[1], params[2], params[3]);
    	}
    }
	
	public void mouseDragged(MouseEvent e) {
		// Each drag event over the fast-zoom button zooms by one step, so a longer drag zooms
		// further.
		if (e.getSource() == jb_fastZoom){
			if (this.scrollDirection == 0){
				this.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
				// Moving left zooms out; moving right or not at all zooms in. Coordinates are
				// relative to the button, which is the event source.
				if(dragPoint.getX() > e.getX())
				dataPanel.zoomOutX();
				else dataPanel.zoomInX();
			}
			else{
				this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				// Moving down zooms out; moving up or staying level zooms in.
				if(dragPoint.getY() < e.getY())
					dataPanel.zoomOutY();
				else dataPanel.zoomInY();
			}
			syncScrollBar();
			// Stores the position so the next event compares against this one rather than the
			// start of the drag.
			dragPoint = e.getPoint();
		}
	}

	public void mouseMoved(MouseEvent e) {
		// The cursor is set on this panel, not on the button; for the fast-zoom button it shows
		// the drag axis.
		if (e.getSource() == jb_plus) 
			 this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		else if (e.getSource() == jb_fastZoom && this.scrollDirection == 0) 
			this.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
		else if (e.getSource() == jb_fastZoom && this.scrollDirection == 1) 
			this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		else if (e.getSource() == jb_minus) 
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
}
