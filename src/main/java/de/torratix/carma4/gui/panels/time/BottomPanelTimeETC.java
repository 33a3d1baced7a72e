/*
 * Builds the filter controls that the energy time curve's bottom panel shows in place of the
 * channel delay text. The superclass init() calls the overridden initDelayInfo() while the
 * constructor runs, so the controls exist before the constructor body starts. A band-type combo
 * (none, full octave, one-third octave) fills a frequency combo with the matching centre
 * frequencies. Either combo's change reaches DataPanelTimeETC.setOctaveBand on a later Swing event
 * and then refreshes the data panel.
 */
package de.torratix.carma4.gui.panels.time;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class BottomPanelTimeETC extends BottomPanelTime{

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Assigned from initDelayInfo() during the superclass constructor; these fields have no
	 * initializers, so those values are not overwritten afterwards.
	 */
	JComboBox jcobx_octaveBandFreq;
    private DefaultComboBoxModel comboBoxModelOctaveBandRange;
	private JComboBox jcobx_octaveBandRange;

	private JLabel jl_hertz;

	public BottomPanelTimeETC(DataPanelTimeETC dataPanel){
		// Three grid columns: the time info, the filter controls and an empty filler label.
		super(dataPanel, 3);
	}
	
	/**
	 * ETC panel has an octave or 1/3 octave filter for the ETC display
	 */
	@Override
	protected final void initDelayInfo() {
		// build combo box
		JPanel jp = new JPanel(new GridBagLayout());
		JLabel jl = new JLabel(Localizer.translate("FILTER"));
		// OR-ing with the existing style keeps any italic flag while adding bold.
		Font font = jl.getFont().deriveFont(jl.getFont().getStyle() | Font.BOLD);
		jl.setFont(font);
		GridBagConstraints gbc_jl = new GridBagConstraints();
		gbc_jl.insets = new Insets(0, 0, 0, 5);
		gbc_jl.gridx = 0;
		jp.add(jl, gbc_jl);
		
		String[] octaveTypes = new String[]{Localizer.translate("NO_FILTER"), Localizer.translate("FULL_OCTAVE_BAND_RANGE"), Localizer.translate("ONE_THIRD_OCTAVE_BAND_RANGE")};
		jcobx_octaveBandRange = new JComboBox(octaveTypes);
		jcobx_octaveBandRange.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent e) {
				// Index 0 is "no filter", 1 is full octave and 2 is one-third octave, following
				// the order of octaveTypes.
				int octaveBandType = jcobx_octaveBandRange.getSelectedIndex();
				
				// With no filter the old frequency model stays; only the enabled state and the
				// type sent to the data panel change.
				if(octaveBandType>0){
					int[] bandType = octaveBandType==1?Analyser.octaveCenterFrequencies:Analyser.thirdOctaveFrequencies;
					
					String[] values = new String[bandType.length];
					for (int i=0; i<bandType.length;i++)
						values[i] = String.valueOf(bandType[i]);

					// replace the old model with the new
					comboBoxModelOctaveBandRange = new DefaultComboBoxModel(values);
					jcobx_octaveBandFreq.setModel(comboBoxModelOctaveBandRange);
				}

				// select the lowest frequency
				jcobx_octaveBandFreq.setSelectedIndex(0);				
				
				final boolean enabled = octaveBandType > 0; 
				// Maps the combo index to the data panel's band type: one-third octave (index 2)
				// becomes 1, every other index becomes 0.
				final int type = octaveBandType == 2 ? 1 : 0;
				
				jcobx_octaveBandFreq.setEnabled(enabled);
				jl_hertz.setEnabled(enabled);
				
				// Frequency items are built with String.valueOf of ints, so parsing them back
				// cannot fail.
				final int frequency = Integer.parseInt((String) jcobx_octaveBandFreq.getSelectedItem());
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public final void run() {
						((DataPanelTimeETC)dataPanel).setOctaveBand(enabled, frequency, type);
						dataPanel.refresh();
					}
				});
			}
		});
		GridBagConstraints gbc_octaveBandRange = new GridBagConstraints();
		gbc_octaveBandRange.insets = new Insets(0, 0, 0, 2);
		gbc_octaveBandRange.gridx = 1;
		jp.add(jcobx_octaveBandRange, gbc_octaveBandRange);
		
		
		    	
		// Starts with the full-octave list, matching what index 1 would load.
		int[] frequencies = Analyser.octaveCenterFrequencies;
       	String[] values = new String[frequencies .length];
       	for (int i=0; i<frequencies .length;i++)
       		values[i] = String.valueOf(frequencies [i]);
        
        comboBoxModelOctaveBandRange = new DefaultComboBoxModel(values);
        jcobx_octaveBandFreq = new JComboBox(comboBoxModelOctaveBandRange);
        ((JLabel)jcobx_octaveBandFreq.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        jcobx_octaveBandFreq.addItemListener( new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent e) {
				// Reacts only to SELECTED, so changing the selection acts once rather than also on
				// the DESELECTED event.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					final int frequency = Integer.parseInt((String) jcobx_octaveBandFreq
							.getSelectedItem());

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public final void run() {
							DataPanelTimeETC dataPanel = (DataPanelTimeETC)BottomPanelTimeETC.this.dataPanel;				
							// Keeps the band type already stored in the data panel and changes
							// only the frequency.
							dataPanel.setOctaveBand(true, frequency, dataPanel.octaveBandType);
							BottomPanelTimeETC.this.dataPanel.refresh();
						}
					});
				}
			}
        });
        // Disabled to match the initial "no filter" selection.
        jcobx_octaveBandFreq.setEnabled(false);
        GridBagConstraints gbc_cmb_freq = new GridBagConstraints();
        gbc_cmb_freq.insets = new Insets(0, 0, 0, 2);
        gbc_cmb_freq.gridx = 2;
        jp.add(jcobx_octaveBandFreq, gbc_cmb_freq);
        
        jl_hertz = new JLabel();
        jl_hertz.setFont(font);
        jl_hertz.setText(Localizer.translate("UNIT_HZ"));
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.gridx = 3;
		jp.add(jl_hertz, gbc_label);
		
        // The status row is laid out right to left, so the time info is in the right column, the
        // filters in the middle and the empty label on the left.
        jp_statusBottom.add(jp);
        jp_statusBottom.add(new JLabel());        
	}
	
}
