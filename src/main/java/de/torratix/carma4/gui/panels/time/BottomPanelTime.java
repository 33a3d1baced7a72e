package de.torratix.carma4.gui.panels.time;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Bottom panel of the time domain plots, showing time scale and cursor interval position 
 */
public class BottomPanelTime extends BottomPanel {
	
	private static final long serialVersionUID = 1L;

	protected DataPanel dataPanel;

	protected JLabel timeInfo;
	
	protected JPanel jp_statusTop;
	protected JPanel jp_statusBottom;
	
	private JLabel delayInfo;
	
	protected int columnCount = 2;

	/**
	 * Creates no components and does not call init(), so timeInfo, delayInfo and the status panels
	 * stay null until a subclass builds them.
	 */
	public BottomPanelTime() {
		
	}
	
	public BottomPanelTime(DataPanelTime dataPanel) {
		this(dataPanel, 2);
	}
	
	/**
	 * Create BottomPanel for the given DataPanel
	 * 
	 * @param dataPanel
	 * @param columnCount 2 for Impulse Response, 3 for Energy Time Curve (ETC, with filter)
	 */
	public BottomPanelTime(DataPanel dataPanel, int columnCount) {
		super();
		
		// Must be set before init(), because initDelayInfo() reads the measurement of this panel.
		this.dataPanel = dataPanel;
		this.columnCount = columnCount;
		
		// init() calls the overridable initDelayInfo() while a subclass constructor has not run
		// yet. Fields a subclass assigns there must have no initializers, or those would overwrite
		// the values afterwards.
		init();
		
		// add overplotpanel
		ovpPanel = new OverplotPanel(this, (byte) 0);
		add(ovpPanel, BorderLayout.SOUTH);
	}

	@Override
	public void refreshOverplot() {
		ovpPanel.refreshOverplotList();
	}

	@Override
	public DataPanel getDataPanel() {
		return dataPanel;
	}

	public void setTimeInfo(String text) {
		timeInfo.setText(" " + text);
	}
	
	public void setDelayInfo(String text){
		delayInfo.setText(text);
	}
	

	
	protected void init(){
		setLayout(new BorderLayout(0,2));

		// height of a combo box, used as height of the status line
		JComboBox combo = new JComboBox(new String[]{"test","temp"});
		Dimension d = combo.getMinimumSize();

	
	
		jp_statusBottom = new JPanel(new GridLayout(1,columnCount,0,0));
		// Right-to-left filling puts timeInfo, added first, in the rightmost column and later
		// components to its left.
		jp_statusBottom.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
	
		
	
		// create status line				
		timeInfo = new JLabel("");
		timeInfo.setHorizontalAlignment(SwingConstants.RIGHT);
		timeInfo.setFont(timeInfo.getFont().deriveFont((float)timeInfo.getFont().getSize()-1));
		timeInfo.setForeground(Carma4Defaults.gridColor);
		timeInfo.setPreferredSize(new Dimension(timeInfo.getPreferredSize().width, d.height));
		timeInfo.setBorder(new EmptyBorder(0, 0, 0, 10));
		jp_statusBottom.add(timeInfo);		
		
		delayInfo = new JLabel("");
		initDelayInfo();

		
		add(jp_statusBottom, BorderLayout.NORTH);		


		createSeparator();		
	}
	
	
	/**
	 * by default the second column of the status line shows the channel delay
	 */
	protected void initDelayInfo(){
		// A missing measurement counts like a single channel.
		if(dataPanel.getMeasurement()== null || dataPanel.getMeasurement().getChannelCount()<=1){
			delayInfo.setToolTipText(Localizer.translate("DELAY_REFERENCE_TOOLTIP"));
		} else {
			delayInfo.setToolTipText(Localizer.translate("DELAY_LEFT_TOOLTIP"));
		}
		
		delayInfo.setHorizontalAlignment(SwingConstants.LEFT);
		// Derives from timeInfo's font, so timeInfo must exist before this runs.
		delayInfo.setFont(timeInfo.getFont().deriveFont((float)timeInfo.getFont().getSize()-1));
		delayInfo.setForeground(Carma4Defaults.gridColor);
		delayInfo.setBorder(new EmptyBorder(0, 10, 0, 0));
		jp_statusBottom.add(delayInfo);
	}
}
