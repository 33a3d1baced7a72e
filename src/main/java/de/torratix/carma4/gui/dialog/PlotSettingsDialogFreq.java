/*
 * Settings dialog for frequency-domain plots. buildPanels lays out controls chosen by the runtime
 * type of the data panel. updateControls copies the current values from the Analyser singleton and
 * from static fields of the panel classes into those controls. onSelectionChanged writes the
 * control state back and refreshes the panel. Acoustical-parameter panels get octave band
 * resolution, reverberation tolerance and room dimension controls; every other frequency panel
 * gets smoothing, FFT size and window controls plus curve options for equalizer, phase, group
 * delay, distortion or summation panels. Room dimension fields are edited through
 * EditFieldListener, which calls back into onSelectionChanged when Enter is pressed.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.math.DistortionInfo;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.util.RoomDimensions;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqAcousticalParams;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqDistortion;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEqDnx;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEqualizer;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqGroupDelay;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqPhase;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqSummation;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.TorratixNumberTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * @see PlotSettingsDialog
 */
public class PlotSettingsDialogFreq extends PlotSettingsDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The analyser combos are built only for non-acoustical panels, the octave band and tolerance
	 * combos only for acoustical-parameter panels, and the distortion scale combo only for
	 * distortion panels; a control not built for the current panel type stays null.
	 */
	private JComboBox jcobx_Smoothing;
	private JComboBox jcobx_window;
	private JComboBox jcobx_fftSize;
	private JComboBox jcobx_octaveBandRange;
	private JComboBox jcobx_toleranceLimits;
	private JComboBox jcobx_distortionScale;

	/**
	 * jcbx_original stands for the measured curve on equalizer panels and for the magnitude curve
	 * on phase and group delay panels; jcbx_corrected and jcbx_bassManager exist only on equalizer
	 * panels, jcbx_sumOnly only on summation panels.
	 */
	private JCheckBox jcbx_original;
	private JCheckBox jcbx_corrected;
	private JCheckBox jcbx_bassManager;
	private JCheckBox jcbx_sumOnly;
	
	/**
	 * Room dimension inputs and their derived read-outs, built only for acoustical-parameter
	 * panels; the three fields start read-only and EditFieldListener toggles them.
	 */
	private TorratixNumberTextField jtf_width;
	private TorratixNumberTextField jtf_length;
	private TorratixNumberTextField jtf_height;
	private JLabel jl_volume;
	private JLabel jl_surface;
	private JLabel jl_schroederFreq;

	/**
	 * Harmonic checkboxes mapped to distortionOrderMask bits: k2 = 1, k3 = 4, k4 = 8, k5 = 16, THD
	 * = 64.
	 */
	private JCheckBox jcbx_k2;
	private JCheckBox jcbx_k3;
	private JCheckBox jcbx_k4;
	private JCheckBox jcbx_k5;
	private JCheckBox jcbx_thd;
	
	/**
	 * Unit suffixes for the volume and surface labels; both constructors replace these defaults
	 * with the localized UNIT_METER3 and UNIT_METER2 strings before any label text is set.
	 */
	private String cubicMeterString  = "m\u00b3";	// cubic meter
	private String squareMeterString = "m\u00b2";	// square meter

	/**
	 * jl_tsoll_label has no fixed text: its wording switches between the DIN and EBU strings and
	 * its enabled state follows the tolerance index.
	 */
	private JLabel jl_tsoll_label;
	private JLabel jl_tsoll;
	
	/**
	 * Eine neue Freq PlotSettingsDialog (Dialog Box) anzeigen.
	 *  
	 * @param frame Parent frame for dialog.
	 * @param parentPanel Panel to display.
	 */
	public PlotSettingsDialogFreq(TorratixFrame frame, DataPanel parentPanel) {
		super(frame, "FREQUENCY_SETTINGS", parentPanel);
		cubicMeterString  = Localizer.translate("UNIT_METER3");
		squareMeterString = Localizer.translate("UNIT_METER2");
		
		// Order matters: updateControls dereferences the controls that buildPanels creates, and
		// its setSelected calls fire item events to this dialog while init is still set; init is
		// cleared only after every control holds its current value.
		buildPanels();
		updateControls();
		init = false;	// done with dialog initialization
	}

	/**
	 * Eine neue Freq PlotSettingsDialog (Dialog Box) anzeigen.
	 *  
	 * @param dialog Parent dialog for dialog.
	 * @param parentPanel Panel to display.
	 */
	public PlotSettingsDialogFreq(JDialog dialog, DataPanel parentPanel) {
		// Same sequence as the frame constructor, with a dialog as owner.
		super(dialog, "FREQUENCY_SETTINGS", parentPanel);
		cubicMeterString  = Localizer.translate("UNIT_METER3");
		squareMeterString = Localizer.translate("UNIT_METER2");
		
		buildPanels();
		updateControls();
		init = false;	// done with dialog initialization
	}

	/**
	 * Builds the settings panels matching the type of the data panel.
	 */
	private void buildPanels() {
		
		// Acoustical-parameter panels get only resolution and reverberation controls; every other
		// type takes the else branch, gets the analyser panel first and then at most one extra
		// panel chosen by subtype.
		if(dataPanel instanceof DataPanelFreqAcousticalParams) {
	
			{ // Erstelle "Resolution" Panel
				JPanel octaveBandResolution = new JPanel(new GridBagLayout());
				octaveBandResolution.setBorder(createTitledBorder(Localizer.translate("RESOLUTION"), Carma4Defaults.smallFont));
			 
				JLabel label = new JLabel(Localizer.translate("OCTAVE_BAND_RANGE"));
				// This constraints object is mutated and reused for later adds; GridBagLayout
				// stores a clone on each add, so components already added keep their settings.
				GridBagConstraints c = new GridBagConstraints();
				c.insets = new Insets(0, 0, 0, 15);
				c.anchor = GridBagConstraints.WEST;				
				octaveBandResolution.add(label, c);
				
				String[] octaveBandRange = { Localizer.translate("FULL_OCTAVE_BAND_RANGE"),
											 Localizer.translate("ONE_THIRD_OCTAVE_BAND_RANGE") };
				// Index 0 is the full octave band and index 1 one-third octave; the index goes
				// straight to and from Analyser.setOctaveBandRange and getOctaveBandRange.
				jcobx_octaveBandRange = new JComboBox(octaveBandRange);
				jcobx_octaveBandRange.setMaximumRowCount(2);
				jcobx_octaveBandRange.addItemListener(this);

				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = 1;
				c.gridy = 0;
				c.fill  = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				octaveBandResolution.add(jcobx_octaveBandRange, c);
				jp_top.add(octaveBandResolution);
			}
			

			{ // Erstelle "Reverberation Time" Panel

				// Grid rows: 0 tolerance, 1 dimensions, 2 volume, 3 surface, 4 target time, 5
				// Schroeder frequency, each with its label on the left and its value beside it.
				JPanel rt = new JPanel(new GridBagLayout());
				rt.setBorder(createTitledBorder(Localizer.translate("REV_TIME"), Carma4Defaults.smallFont));

				{ 
					// ----------------------- Toleranz ----------------------- //
					
					JLabel l = new JLabel(Localizer.translate("REV_TIME_TOLERANCE"));
					GridBagConstraints c = new GridBagConstraints();
					c.anchor = GridBagConstraints.WEST;
					c.insets = new Insets(0, 0, 0, 15);
					c.weightx = 1.0;
					c.gridy = 0;
					rt.add(l, c);

					// Entries follow enum declaration order, so a combo index equals the
					// RevTimeToleraceRange ordinal; that index is what setRevTimeToleranceIndex
					// receives and what the target time label logic tests.
					String[] revTimeToleranceRangeNames = new String[AnalyserMath.RevTimeToleraceRange.values().length];
					for(int i = 0; i < AnalyserMath.RevTimeToleraceRange.values().length; i++) {
						revTimeToleranceRangeNames[i] = Localizer.translate(AnalyserMath.RevTimeToleraceRange.values()[i].toString());
					}
					
					jcobx_toleranceLimits = new JComboBox(revTimeToleranceRangeNames);
					jcobx_toleranceLimits.setMaximumRowCount(4);
					jcobx_toleranceLimits.addItemListener(this);
					
					c.gridx = 1;
					c.gridy = 0;
					c.insets = new Insets(0, 0, 0, 0);
					c.fill = GridBagConstraints.HORIZONTAL;
					rt.add(jcobx_toleranceLimits, c);
				}
				{
					// ----------------------- Randbedingungen ----------------------- //
					
					JLabel l = new JLabel(Localizer.translate("ROOM_DIMENSIONS"));
					GridBagConstraints c = new GridBagConstraints();
					c.gridy = 1;
					c.anchor = GridBagConstraints.WEST;
					c.insets = new Insets(10, 0, 0, 10);

					rt.add(l, c);
					
					// One listener instance serves all three dimension fields and remembers which
					// one was used last.
					EditFieldListener listener = new EditFieldListener(this);

					// Used only to measure: the preferred width of a field holding this sample
					// text sets the width of the dimension fields, and their height is the button
					// height minus 2.
					JTextField max = new JTextField("  20,25  ");
					int h = max.getPreferredSize().width;
					int w = TorratixBaseWindow.buttonHeight-2;
					Dimension size = new Dimension(h, w);

					{
						JPanel editFields = new JPanel(new GridBagLayout());
						GridBagConstraints c2 = new GridBagConstraints();
						c2.anchor = GridBagConstraints.WEST;
						c2.insets = new Insets(0, 0, 0, 5);
						
						// Fields start read-only; EditFieldListener makes one editable on click,
						// and Enter applies all three dimensions at once.
						jtf_width = new TorratixNumberTextField(1.0, 20.0);
						jtf_width.setHorizontalAlignment(JTextField.CENTER);
						jtf_width.setEditable(false);
						jtf_width.setPreferredSize(size);
						jtf_width.setToolTipText(Localizer.translate("CLICK_TO_ENTER_VALUE"));
						jtf_width.addKeyListener(listener);
						jtf_width.addMouseListener(listener);
						editFields.add(jtf_width, c2);
						
						editFields.add(new JLabel("x"), c2);

						jtf_length = new TorratixNumberTextField(1.0, 20.0);
						jtf_length.setHorizontalAlignment(JTextField.CENTER);
						jtf_length.setEditable(false);
						jtf_length.setPreferredSize(size);
						jtf_length.setToolTipText(Localizer.translate("CLICK_TO_ENTER_VALUE"));
						jtf_length.addKeyListener(listener);
						jtf_length.addMouseListener(listener);
						editFields.add(jtf_length, c2);

						editFields.add(new JLabel("x"), c2);
						
						jtf_height = new TorratixNumberTextField(1.0, 20.0);
						jtf_height.setHorizontalAlignment(JTextField.CENTER);
						jtf_height.setEditable(false);
						jtf_height.setPreferredSize(size);
						jtf_height.setToolTipText(Localizer.translate("CLICK_TO_ENTER_VALUE"));
						jtf_height.addKeyListener(listener);
						jtf_height.addMouseListener(listener);
						editFields.add(jtf_height, c2);

						c = new GridBagConstraints();
						c.insets = new Insets(10, 0, 0, 0);
						c.gridx   = 1;
						c.gridy   = 1;
						c.fill    = GridBagConstraints.HORIZONTAL;
						rt.add(editFields, c);
					}

					// ----------------------- Volumen ----------------------- //
					
					{
						JLabel volLabel = new JLabel(Localizer.translate("ROOM_DIMENSIONS_VOLUME"));
						GridBagConstraints c2 = new GridBagConstraints();
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 2;
						c2.insets = new Insets(10, 0, 0, 0);
						c2.insets = labelInsets;
						rt.add(volLabel, c2);

						// Volume and surface are plain labels whose text comes from
						// RoomDimensions.formatValue(3) and formatValue(4).
						jl_volume = new JLabel();
						c2.insets = new Insets(5, 2, 0, 0);
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 2;
						rt.add(jl_volume, c2);
					}
					{
						JLabel surfLabel = new JLabel(Localizer.translate("ROOM_DIMENSIONS_SURFACE"));
						GridBagConstraints c2 = new GridBagConstraints();
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 3;
						c2.insets = new Insets(10, 0, 0, 0);
						c2.insets = labelInsets;
						rt.add(surfLabel, c2);

						jl_surface = new JLabel();
						c2.insets = new Insets(5, 2, 0, 0);
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 3;
						rt.add(jl_surface, c2);
					}

					// ----------------------- Tsoll ----------------------- //
					
					{
						// Left empty here; the text is set in updateControls and
						// onSelectionChanged because it depends on the chosen tolerance.
						jl_tsoll_label = new JLabel();
						GridBagConstraints c2 = new GridBagConstraints();
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 4;
						c2.insets = new Insets(5, 0, 0, 0);
						c2.insets = labelInsets;
						rt.add(jl_tsoll_label, c2);

						jl_tsoll = new JLabel();
						c2.insets = new Insets(5, 2, 0, 0);
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 4;
						rt.add(jl_tsoll, c2);
					}
					{ // Schröderfrequenz
						JLabel sfLabel = new JLabel(Localizer.translate("SCHROEDER_FREQUENCY"));
						GridBagConstraints c2 = new GridBagConstraints();
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 5;
						c2.insets = new Insets(10, 0, 0, 0);
						c2.insets = labelInsets;
						rt.add(sfLabel, c2);

						// Filled with 2000 * sqrt(T / V) from the reverb time and the room volume.
						jl_schroederFreq = new JLabel();
						c2.insets = new Insets(5, 2, 0, 0);
						c2.anchor = GridBagConstraints.WEST;
						c2.gridy   = 5;
						rt.add(jl_schroederFreq, c2);
					}
				}
				jp_top.add(Box.createRigidArea(new Dimension(5, 5)));
				jp_top.add(rt);
			}
		} else {
			
			{ // Erstelle "Analyser" Panel
				JPanel analyser = new JPanel(new GridBagLayout());
				analyser.setBorder(createTitledBorder(Localizer.translate("FFT_SETTINGS"), Carma4Defaults.smallFont));
				
				{
					// ----------------------- Smoothing ----------------------- //
					
					JLabel l = new JLabel(Localizer.translate("SMOOTHING"));
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.HORIZONTAL;
					c.insets = new Insets(0, 0, 0, 15);
					analyser.add(l, c);
					
					// The fraction strings are translated for display, and setSelectedItem in
					// updateControls compares against these translated entries.
					String[] k = Carma4Defaults.smoothingFractions;
					
					jcobx_Smoothing = new JComboBox(Localizer.translateAll(k));
					jcobx_Smoothing.addItemListener(this);
					c.insets = new Insets(0, 0, 0, 0);
					c.gridx = 1;
					c.gridy = 0;
					analyser.add(jcobx_Smoothing, c);
				}
				{
					// ----------------------- FFT Length ----------------------- //
					
					JLabel l = new JLabel(Localizer.translate("FFT_SIZE"));
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.HORIZONTAL;
					c.insets = labelInsets;
					c.gridx = 0;
					c.gridy = 1;
					analyser.add(l, c);
					
					// Entries are selected via Integer.toString and read back with
					// Integer.parseInt of the selected item's text, so each entry's text must be a
					// plain decimal size.
					jcobx_fftSize = new JComboBox(Carma4Defaults.fftSizes);
					jcobx_fftSize.addItemListener(this);
					c.insets = fieldInsets;
					c.gridx = 1;
					c.gridy = 1;
					analyser.add(jcobx_fftSize, c);
				}
				{
					// ----------------------- Window Function ----------------------- //
	
					JLabel l = new JLabel(Localizer.translate("WINDOW_FUNCTION"));
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.HORIZONTAL;
					c.insets = labelInsets;
					c.gridx = 0;
					c.gridy = 2;
					analyser.add(l, c);

					// Items are the enum constants in declaration order, so an ordinal equals the
					// combo index and the selected item can be cast straight back to WindowType.
					jcobx_window = new JComboBox(WindowFunction.WindowType.values());
					jcobx_window.addItemListener(this);
					c.insets = fieldInsets;
					c.gridx = 1;
					c.gridy = 2;
					analyser.add(jcobx_window, c);
				}
				
				jp_top.add(analyser);
			}
	
			
			if (dataPanel instanceof DataPanelFreqEqualizer) {
				
				{ // Erstelle "Visible Curves" Panel
				
					JPanel visibleCurves = new JPanel(new GridBagLayout());
					visibleCurves.setBorder(createTitledBorder(Localizer.translate("VISIBLE_CURVES"), Carma4Defaults.smallFont));

					
					JLabel l = new JLabel(Localizer.translate("MEASURED"));
					l.setOpaque(true);
					GridBagConstraints c = new GridBagConstraints();
					c.anchor = GridBagConstraints.WEST;
					c.insets = new Insets(0, 0, 0, 15);
					c.weightx = 1.0;
					visibleCurves.add(l, c);
					
					jcbx_original = new JCheckBox();
					jcbx_original.addItemListener(this);
					c.insets = new Insets(0, 0, 0, 0);
					c.gridx = 1;
					c.weightx = 1.0;
					c.gridy = 0;
					visibleCurves.add(jcbx_original, c);
					
					l = new JLabel(Localizer.translate("MEASURED_AND_EQ"));
					c.insets = labelInsets;
					c.gridx = 0;
					c.gridy = 1;
					visibleCurves.add(l, c);
					
					jcbx_corrected = new JCheckBox();
					jcbx_corrected.addItemListener(this);
					c.insets = fieldInsets;
					c.gridx = 1;
					c.gridy = 1;
					visibleCurves.add(jcbx_corrected, c);
					
					// Created for every equalizer panel but only placed and listened to for
					// DataPanelFreqEqDnx; the equalizer branches of updateControls and
					// onSelectionChanged read it unconditionally.
					jcbx_bassManager = new JCheckBox();
					if (dataPanel instanceof DataPanelFreqEqDnx) {
						l = new JLabel(Localizer.translate("BASS_MANAGER"));
						c.insets = labelInsets;
						c.gridx = 0;
						c.gridy = 2;
						visibleCurves.add(l, c);
					

						jcbx_bassManager.addItemListener(this);
						c.insets = fieldInsets;
						c.gridx = 1;
						c.gridy = 2;
						visibleCurves.add(jcbx_bassManager, c);
					}
					
					// The rigid area separates each extra panel from the analyser panel above it
					// in jp_top.
					jp_top.add(Box.createRigidArea(new Dimension(5, 5)));
					jp_top.add(visibleCurves);
				}
				
			} else if(dataPanel instanceof DataPanelFreqPhase || dataPanel instanceof DataPanelFreqGroupDelay) {
				  
				{ // Erstelle "Visible Curves" Panel
					JPanel visibleCurves = new JPanel(new GridBagLayout());
					visibleCurves.setBorder(createTitledBorder(Localizer.translate("VISIBLE_CURVES"), Carma4Defaults.smallFont));

					
					JLabel l = new JLabel(Localizer.translate("MAGNITUDE"));
					l.setOpaque(true);
					GridBagConstraints c = new GridBagConstraints();
					c.anchor = GridBagConstraints.WEST;
					c.insets = new Insets(0, 0, 0, 15);
					c.weightx = 1.0;
					visibleCurves.add(l, c);
					
					jcbx_original = new JCheckBox();
					jcbx_original.addItemListener(this);
					c.insets = new Insets(0, 0, 0, 0);
					c.gridx = 1;
					c.weightx = 1.0;
					c.gridy = 0;
					visibleCurves.add(jcbx_original, c);
					
					jp_top.add(Box.createRigidArea(new Dimension(5, 5)));
					jp_top.add(visibleCurves);
				}
			} else if(dataPanel instanceof DataPanelFreqDistortion) {
				// Row 0 holds the representation chooser and row 1 the harmonic checkboxes; the
				// compound border adds padding inside the title frame.
				JPanel distortionOptions = new JPanel(new GridBagLayout());
				TitledBorder distortionBorder = new TitledBorder(Localizer.translate("DISTORTION"));
				distortionBorder.setTitleFont(Carma4Defaults.smallFont);
				distortionOptions.setBorder(new CompoundBorder(distortionBorder, new EmptyBorder(5, 0, 5, 5))); 
				
				JPanel units = new JPanel(new GridLayout(0, 2));
				JLabel l = new JLabel(Localizer.translate("REPRESENTATION"));
				units.add(l);
				
				String[] scales = new String[DistortionInfo.DistortionFormat.values().length];
				for(int i = 0; i < DistortionInfo.DistortionFormat.values().length; i++)
					scales[i] = Localizer.translate(DistortionInfo.DistortionFormat.values()[i].name());
							
				jcobx_distortionScale = new JComboBox(scales);
				// Index 1 means percentage display; the selection is set before the listener is
				// attached, so this initial selection triggers no refresh.
				jcobx_distortionScale.setSelectedIndex(DataPanelFreqDistortion.showPercentage ? 1 : 0);
				// This combo has its own listener instead of the dialog: it writes the static
				// showPercentage and refreshes the panel directly, bypassing onSelectionChanged.
				jcobx_distortionScale.addItemListener(new ItemListener() {
					@Override
					public final void itemStateChanged(ItemEvent ev) {
						// A change fires DESELECTED for the old item and SELECTED for the new one;
						// acting only on SELECTED refreshes once per change.
						if(ev.getStateChange() == ItemEvent.SELECTED) {
							int selection = jcobx_distortionScale.getSelectedIndex();
							DataPanelFreqDistortion.showPercentage = selection == 1;
							dataPanel.refresh();
						}
					}
				});
				units.add(jcobx_distortionScale);
				
				// add distortion options panel
				GridBagConstraints c = new GridBagConstraints();
				c.insets = new Insets(0, 5, 10, 0);
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;

				distortionOptions.add(units, c);
				
				// Four columns, so the fifth checkbox (THD) wraps onto a second row.
				JPanel visibleHarmonics = new JPanel(new GridLayout(0, 4));
				jcbx_k2  = new JCheckBox( Localizer.translate("k2") );
				jcbx_k2.addItemListener(this);
				visibleHarmonics.add(jcbx_k2);
				jcbx_k3  = new JCheckBox( Localizer.translate("k3") );
				jcbx_k3.addItemListener(this);
				visibleHarmonics.add(jcbx_k3);
				jcbx_k4  = new JCheckBox( Localizer.translate("k4") );
				jcbx_k4.addItemListener(this);
				visibleHarmonics.add(jcbx_k4);
				jcbx_k5  = new JCheckBox( Localizer.translate("k5") );	
				jcbx_k5.addItemListener(this);
				visibleHarmonics.add(jcbx_k5);
				jcbx_thd = new JCheckBox( Localizer.translate("THD") );
				jcbx_thd.addItemListener(this);
				visibleHarmonics.add(jcbx_thd);
				
				c.insets = new Insets(0, 0, 0, 0);
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				c.gridy = 1;
				
				distortionOptions.add(visibleHarmonics, c);				
				
				jp_top.add(Box.createRigidArea(new Dimension(5, 5)));
				jp_top.add(distortionOptions);
				
			} else if(dataPanel instanceof DataPanelFreqSummation) { // Summation Panel

				{ // Erstelle "Visible Curves" Panel
					JPanel visibleCurves = new JPanel(new GridBagLayout());
					visibleCurves.setBorder(createTitledBorder(Localizer.translate("VISIBLE_CURVES"), Carma4Defaults.smallFont));
					
					JLabel l = new JLabel(Localizer.translate("SHOW_ONLY_SUM"));
					l.setOpaque(true);
					GridBagConstraints c = new GridBagConstraints();
					c.anchor = GridBagConstraints.WEST;
					c.insets = new Insets(0, 0, 0, 15);
					c.weightx = 1.0;
					visibleCurves.add(l, c);
					
					jcbx_sumOnly = new JCheckBox();
					jcbx_sumOnly.addItemListener(this);
					c.insets = new Insets(0, 0, 0, 0);
					c.gridx = 1;
					c.weightx = 1.0;
					c.gridy = 0;
					visibleCurves.add(jcbx_sumOnly, c);
					
					jp_top.add(Box.createRigidArea(new Dimension(5, 5)));
					jp_top.add(visibleCurves);
				}
			}
		}
	}


	public final void updateControls() {
		Analyser a = Analyser.getInstance();

		if(dataPanel instanceof DataPanelFreqAcousticalParams) {
			jcobx_octaveBandRange.setSelectedIndex(a.getOctaveBandRange());
			
			int tol = a.getRevTimeToleranceIndex();
			jcobx_toleranceLimits.setSelectedIndex(tol);

			RoomDimensions room = a.getRoomDimensions();
			// Indices 0, 1 and 2 give length, width and height, matching the argument order of
			// setDimensions in onSelectionChanged; 3 and 4 give volume and surface.
			jtf_length.setText(room.formatValue(0));
			jtf_width.setText(room.formatValue(1));
			jtf_height.setText(room.formatValue(2));
			jl_volume.setText(room.formatValue(3) + " " + cubicMeterString);
			jl_surface.setText(room.formatValue(4) + " " + squareMeterString);
			
			// Tolerance indices 0 to 2 show the DIN target time label, 3 and above the EBU label;
			// index 0 greys the label out.
			String tsollLabel = (tol < 3) ? Localizer.translate("REV_TIME_DIN_TSOLL") : Localizer.translate("REV_TIME_EBU_TM");
			jl_tsoll_label.setText(tsollLabel);
			jl_tsoll_label.setEnabled((tol > 0));
			
			double reverbTime = a.getReverbTime();
			// A reverb time of -1 blanks both the target time and the Schroeder frequency.
			String tsoll = (reverbTime == -1) ? "" : (String.format("%1$,.2f", reverbTime) + " " + Localizer.translate("UNIT_SECONDS"));
			jl_tsoll.setText(tsoll);
			
			// Example: T = 0.5 s and V = 50 m³ give sqrt(0.01) = 0.1, so 200 Hz. With T = -1 the
			// square root is NaN, but that case is replaced by an empty string before formatting.
			double schroederFreq = 2000.0 * Math.sqrt(reverbTime/room.getVolume());
			String schroederFreqString = (reverbTime == -1) ? "" : (String.format("%1$,.0f", schroederFreq) + " " + Localizer.translate("UNIT_HZ"));
			jl_schroederFreq.setText(schroederFreqString);
			
		} else {
			
			
			// If no combo entry equals this string, setSelectedItem leaves the current selection
			// unchanged.
			String fftSize = Integer.toString(a.getFftSize());
			jcobx_fftSize.setSelectedItem(fftSize);

			jcobx_window.setSelectedIndex(a.getWindowType().ordinal());

			String smoothing = FractionUtil.fractionToString(a.getSmoothing());
			jcobx_Smoothing.setSelectedItem(smoothing);
	
	
			if(dataPanel instanceof DataPanelFreqEq || dataPanel instanceof DataPanelFreqEqDnx) { // Equalizer-Panel
	
				// traceFlags bits for the equalizer panel: 1 = measured, 2 = measured with EQ, 4
				// = bass manager.
				boolean tmp = (DataPanelFreq.traceFlags & 1) != 0;
				jcbx_original.setSelected(tmp);
				tmp = (DataPanelFreq.traceFlags & 2) != 0;
				jcbx_corrected.setSelected(tmp);
				
				// Bit 4 only reaches a visible checkbox on DataPanelFreqEqDnx panels, but it is
				// read and written for every equalizer panel.
				tmp = (DataPanelFreq.traceFlags & 4) != 0;
				jcbx_bassManager.setSelected(tmp);
			} else if(dataPanel instanceof DataPanelFreqPhase || dataPanel instanceof DataPanelFreqGroupDelay) {
	
				// Phase and group delay panels use bit 16 of the same traceFlags field. The
				// equalizer branch in onSelectionChanged keeps this bit.
				boolean tmp = (DataPanelFreq.traceFlags & 16) != 0;
				jcbx_original.setSelected(tmp);
	
			} else if(dataPanel instanceof DataPanelFreqDistortion) {
				
				// Uses the same bit values as onSelectionChanged; for example a mask of 65 ticks
				// only k2 and THD.
				jcbx_k2.setSelected((DataPanelFreqDistortion.distortionOrderMask & 1) != 0);
				jcbx_k3.setSelected((DataPanelFreqDistortion.distortionOrderMask & 4) != 0);
				jcbx_k4.setSelected((DataPanelFreqDistortion.distortionOrderMask & 8) != 0);
				jcbx_k5.setSelected((DataPanelFreqDistortion.distortionOrderMask & 16) != 0);
				jcbx_thd.setSelected((DataPanelFreqDistortion.distortionOrderMask & 64) != 0);

			} else if(dataPanel instanceof DataPanelFreqSummation) {
				
				jcbx_sumOnly.setSelected(DataPanelFreqSummation.hideChannelCurves);
				
			}
		}
	}



	@Override
	public final void onSelectionChanged() {
		
		Analyser a = Analyser.getInstance();
		RoomDimensions room;
		if(dataPanel instanceof DataPanelFreqAcousticalParams) {
	        
			// revTime Spotting Tolerance
			int newTolerance = jcobx_toleranceLimits.getSelectedIndex();
			// Tolerance and room dimensions are written to the Analyser before getReverbTime is
			// called below.
			a.setRevTimeToleranceIndex(newTolerance);
			
	        // revTime room dimensions
			room = a.getRoomDimensions();
			// Argument order is length, width, height, matching formatValue indices 0 to 2 in
			// updateControls.
			room.setDimensions(jtf_length.getValue(), jtf_width.getValue(), jtf_height.getValue());
			jl_volume.setText(room.formatValue(3) + " " + cubicMeterString);
			jl_surface.setText(room.formatValue(4) + " " + squareMeterString);

			// revTime Reference Time
			{
				String tsollLabel = (newTolerance < 3) ? Localizer.translate("REV_TIME_DIN_TSOLL") : Localizer.translate("REV_TIME_EBU_TM");
				jl_tsoll_label.setText(tsollLabel);
				jl_tsoll_label.setEnabled((newTolerance > 0));
				
				double reverbTime = a.getReverbTime();
				String tsoll = (reverbTime == -1) ? "" : (String.format("%1$,.2f", reverbTime) + " " + Localizer.translate("UNIT_SECONDS"));
				jl_tsoll.setText(tsoll);
				
				double schroederFreq = 2000.0 * Math.sqrt(reverbTime/room.getVolume());
				String schroederFreqString = (reverbTime == -1) ? "" : (String.format("%1$,.0f", schroederFreq) + " " + Localizer.translate("UNIT_HZ"));
				jl_schroederFreq.setText(schroederFreqString);
			}
			
			// The label texts may have changed length, so the dialog is resized to their preferred
			// sizes.
			pack();

			int oldBandRes = a.getOctaveBandRange();
			int newBandRes = jcobx_octaveBandRange.getSelectedIndex();
			a.setOctaveBandRange(newBandRes);
	        // An unchanged band resolution only repaints and returns, skipping refresh; for
	        // example switching from full to one-third octave (0 to 1) falls through to
	        // dataPanel.refresh at the end.
	        if(oldBandRes == newBandRes) {
				dataPanel.repaint();
	        	return;
			}
			
		} else {

			// Window, FFT size and smoothing are written on every change for all non-acoustical
			// panels, before the subtype-specific flags.
			WindowFunction.WindowType newWindowType = (WindowFunction.WindowType)jcobx_window.getSelectedItem();
			a.setWindowType(newWindowType);
	 
	        int newFftSize = Integer.parseInt(jcobx_fftSize.getSelectedItem().toString());
	        a.setFftSize(newFftSize);
			
			a.setSmoothing(FractionUtil.stringToFraction(jcobx_Smoothing.getSelectedItem().toString()));
	
	
	
			// Equalizer example: traceFlags = 17 (measured plus bit 16) with only the corrected
			// box ticked gives 2 + 16 = 18.
			int flag = 0;
			if(dataPanel instanceof DataPanelFreqEq || dataPanel instanceof DataPanelFreqEqDnx) { // Equalizer-Panel
	
				if(jcbx_original.isSelected()) 	flag += 1;
				if(jcbx_corrected.isSelected()) flag += 2;
				if(jcbx_bassManager.isSelected()) flag += 4;
				
				// keep bits 3 (= 8) and 4 (= 16) as they are
				boolean leftAbsolute  = (DataPanelFreq.traceFlags & 8) != 0;
				boolean leftLogarithm = (DataPanelFreq.traceFlags & 16) != 0;
				if(leftAbsolute)  flag += 8;
				if(leftLogarithm) flag += 16;
	
				DataPanelFreq.traceFlags = flag;
	
			} else if(dataPanel instanceof DataPanelFreqPhase || dataPanel instanceof DataPanelFreqGroupDelay) {
	
				// replace bit 4 (= 16), keep all other bits
				flag = DataPanelFreq.traceFlags;
				// Example: traceFlags = 19 with the magnitude box unticked becomes 3; ticked again
				// it returns to 19.
				if((flag & 16) != 0) flag -= 16;
	
				if(jcbx_original.isSelected()) flag += 16;
	            
				DataPanelFreq.traceFlags = flag;
	
			} else if(dataPanel instanceof DataPanelFreqDistortion) {

				// Built from zero, so bits 2 and 32 are always cleared; k3 and k5 ticked give 4 +
				// 16 = 20.
				int mask = 0;

				if(jcbx_k2.isSelected())  mask += 1;
				if(jcbx_k3.isSelected())  mask += 4;
				if(jcbx_k4.isSelected())  mask += 8;
				if(jcbx_k5.isSelected())  mask += 16;
				if(jcbx_thd.isSelected()) mask += 64;
				
				DataPanelFreqDistortion.distortionOrderMask = mask;

			} else if(dataPanel instanceof DataPanelFreqSummation) {

				DataPanelFreqSummation.hideChannelCurves = jcbx_sumOnly.isSelected();

			}
		}
		// Reached on every path except the unchanged-resolution return above.
		dataPanel.refresh();
	}

	/**
	 * Makes the room dimension fields editable on click and applies the value on Enter.
	 */
	static final class EditFieldListener extends MouseAdapter implements KeyListener {
		
		/**
		 * Typed as PlotSettingsDialog, so the Enter handler dispatches to this subclass's
		 * onSelectionChanged.
		 */
		private PlotSettingsDialog dialog;
		
		/**
		 * Reassigned from the event source on every click or Enter rather than carried over
		 * between events.
		 */
		private TorratixNumberTextField activeTextfield;
		
		EditFieldListener(PlotSettingsDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public final void mouseReleased(MouseEvent me) {
			// The cast relies on the listener being attached only to TorratixNumberTextField
			// components, as buildPanels does; disabled fields are ignored.
			activeTextfield = (TorratixNumberTextField) me.getSource();
			if(activeTextfield == null || !activeTextfield.isEnabled()) {
				return;
			}

			// Each click toggles editability, and a field that becomes editable gets its text
			// selected so typing replaces it; clicking an editable field makes it read-only again
			// without applying the value.
			boolean editable = activeTextfield.isEditable();
			if(!editable) {
				activeTextfield.setEditable(!editable);
				activeTextfield.selectAll();
				
			} else {
				activeTextfield.setEditable(!editable);
			}
		}

		@Override
		public final void keyPressed(KeyEvent ke) {
			// Only Enter applies: the field becomes read-only and onSelectionChanged reads all
			// three dimension fields, not just this one.
			if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
				activeTextfield = (TorratixNumberTextField) ke.getSource();
				activeTextfield.setEditable(false);
				dialog.onSelectionChanged();
			}
		}

		/**
		 * Empty but required by KeyListener; the mouse side extends MouseAdapter, so only
		 * mouseReleased needs an override.
		 */
		@Override
		public final void keyReleased(KeyEvent ke) {
		}

		@Override
		public final void keyTyped(KeyEvent ke) {
		}
	}
}
