/*
 * Runs a modal dialog for tuning a loudspeaker reached through a COM port, using a loudspeaker
 * manager and a loudspeaker held in static fields that every instance shares. Picking a port in
 * the combo box, pressing Retry or calling showDialog routes the chosen loudspeaker through
 * connectLoudspeaker. That method registers this dialog as its listener, and each state change
 * arrives through updateConnectionState. In that method, CONNECTED swaps in the loudspeaker's
 * table model, loads the spinners and shows the editing card, while other states show the error
 * card. Spinner edits are sent to the device as text commands, EQ resets and loads run on
 * SwingWorkers, and closeDialog undoes the listener registrations.
 */
package de.torratix.carma4.gui.dialog.ksd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.action.GenerateIrAction;
import de.torratix.carma4.core.action.ksd.KsdPresetAction;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker.KsdConnectionState;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker.KsdListener;
import de.torratix.carma4.core.data.ksd.KsdTableModelEq;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.LoudspeakerManager;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CenterTableCellRenderer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqKsdEq;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * Implements KsdListener to receive connection state changes, and DataPanelFreqKsdEq.Refreshable
 * so that refresh() repaints the EQ table on request.
 */
public class KsdFinalFrDialog extends TorratixDialog implements KsdListener, DataPanelFreqKsdEq.Refreshable {
	private static final long serialVersionUID = 1L;
	
	private CarmaMeasurement meas;
	/**
	 * Starts as a model over default band edges and weights with a null first argument, and is
	 * replaced by the loudspeaker's own model once a connection reaches CONNECTED.
	 */
	KsdTableModelEq carmaTableModelEq;
	private JTable jtable;
	private CardLayout cardlayout;
	private JPanel cardPanel;
	/**
	 * Static, so it is shared by every instance and outlives the dialog; getLoudspeaker returns
	 * it, and the workers read it when they run, not when they are created.
	 */
	static KsdLoudspeaker loudspeaker = null;
	private JSpinner jsp_gain ;
	private JSpinner jsp_dcaVolume ;
	private JSpinner jsp_delayMs;
	private JSpinner jsp_delayMeter ;
	private JSpinner jsp_lowShelf;
	private JSpinner jsp_highShelf;
	
	
	private JLabel jl_error;
	
	/**
	 * Fetched once from LoudspeakerManager.getInstance() by the first constructor call and reused
	 * by every later dialog.
	 */
	private static LoudspeakerManager comPortManager;
	/**
	 * While true, the spinner listeners update only the UI and send nothing to the device. It
	 * starts true so the default values set in the constructor stay local, and it is cleared only
	 * at the end of a CONNECTED update.
	 */
	private boolean init = true;
	
	private JComboBox jcobx_comPort;
	private JButton jb_sendCarmaEq;
	
	DataPanelFreqKsdEq dataPanelFreqKsdEq;
	/**
	 * Static, so the last chosen port index carries over to the next dialog; refreshComPorts
	 * reselects it only if the new list is long enough.
	 */
	private static int selectedComPortIndex = 0;
	/**
	 * Set to false here and in the constructor, so the three-column button grid and the bottom
	 * Close button are always built.
	 */
	private boolean standalone = false;
	
	public KsdFinalFrDialog(TorratixFrame parent, CarmaMeasurement measurement, boolean isBm) {
		super(parent, Localizer.translate("KSD_BM_TOOLS"), true);
		
		if (comPortManager == null)
			comPortManager = LoudspeakerManager.getInstance();
		
		comPortManager.syncAll();
		
		meas = measurement;
		standalone = false;
		
		double[] bandEdges = Carma4Defaults.bandEdges;
		double[] bandWeights = Carma4Defaults.bandWeights;
		CarmaEqChannel eqChannel = new CarmaEqChannel(1, bandEdges, bandWeights);
		
		carmaTableModelEq = new KsdTableModelEq(null, eqChannel.getEqBands(), true);
		
		// Must be paired with the unregisterRefreshable call in closeDialog, or the panel keeps a
		// reference to a disposed dialog.
		DataPanelFreqKsdEq.registerRefreshable(this);
		
		/* panels */
		cardlayout = new CardLayout();
		// Card order matters: the error panel is added first and the editing panel last, and
		// showConnectionStatus switches between them with first() and last().
		cardPanel = new JPanel(cardlayout);
		
/* panel with error message */
		{
		JPanel panel = new JPanel(new BorderLayout(0, 0));
		panel.setBorder(new EmptyBorder(10, 0, 10, 0));
/* error message */
		jl_error = new JLabel();
		Font font = jl_error.getFont().deriveFont(jl_error.getFont().getStyle() | Font.BOLD);
	    // Placeholder text; showConnectionStatus overwrites it with a localized status message.
	    jl_error.setText(Localizer.translate("CHANNEL"));
	    jl_error.setHorizontalAlignment(JLabel.CENTER);
	    jl_error.setFont(font);
	    panel.add(jl_error,  BorderLayout.CENTER);

/* buttons */
	    JPanel panelButton = new JPanel();
	    panelButton.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
	    panelButton.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
	    
	    JButton button  = new JButton(Localizer.translate("RETRY"));
	    button.addActionListener(new ActionListener(){
	    	@Override
	    	public void actionPerformed(ActionEvent arg0) {
	    		// Rescans the ports, then sleeps for half a second on the calling thread before
	    		// reading the state; an interrupt is restored rather than swallowed.
	    		comPortManager.scanPorts();
	    		try { Thread.sleep(500); } catch (InterruptedException e) {Thread.currentThread().interrupt();}
	    		// Compares enum ordinals, so it relies on every state declared before CONNECTED
	    		// meaning not yet connected; only then is the port list rebuilt.
	    		if (loudspeaker != null && loudspeaker.getConnectionState().ordinal() < KsdConnectionState.CONNECTED.ordinal())
	    			refreshComPorts();
	    		// This local variable shadows the static field; connectLoudspeaker replaces the
	    		// field with the loudspeaker found for the currently selected port.
	    		KsdLoudspeaker loudspeaker = comPortManager.getLoudspeaker(jcobx_comPort.getSelectedItem());
	    		connectLoudspeaker(loudspeaker);
	    	}});
	    panelButton.add(button);
	    button = new JButton(Localizer.translate("CLOSE"));
	    button.addActionListener(new ActionListener(){
	    	@Override
			public void actionPerformed(ActionEvent arg0) {
	    		closeDialog();
	    	}});

	    panelButton.add(button);
	    panel.add(panelButton,  BorderLayout.SOUTH);
	    cardPanel.add(panel);
		}
/* panel with eq settings */		
/* overall panel */
		{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
/* button panels  -- top */
		{		
		JPanel panelButton = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints();		
		
/* Button to set default equalisation for the loudspeaker */
		{
		JButton button = new JButton(Localizer.translate("RESET_LOUDSPEAKER_EQ"));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (loudspeaker != null) {
					// The reset runs in a background worker so device communication stays off the
					// event thread; the worker's done() refreshes the table and plot.
					new KsdEqResetWorker().execute();
				}
			}});
		gbc.insets = new Insets(0, 5, 5, 0);

		panelButton.add(button, gbc);
		}

/* add Carma equalisation button */
		{
		jb_sendCarmaEq = new JButton(Localizer.translate("APPLY_CARMA_EQ"));
		jb_sendCarmaEq.addActionListener(new ActionListener() {
		// Reset to 0 on every click; it stays 0 for a measurement with one channel, and a negative
		// result from chooseChannel skips the EQ load.
		private int selectedChannel;
			/* set equalisation for each band in tableModel 
			 * tableModel will fire TableDataChanged
			 */
			@Override
			public void actionPerformed(ActionEvent arg0) {
				selectedChannel = 0;
				// Only informs the user when the selected EQ band is not in KSD mode; the EQ is
				// still applied afterwards.
				if (meas != null && !meas.getChannel(0).getEq().getSelectedEqBand().isKSD_MODE()) {
					MainWindowController.getInstance().showMessageOnEdt(KsdFinalFrDialog.this,
							Localizer.translate("NORMAL_CARMA_MEASUREMENT_INFO"),
							Localizer.translate("INFO"), 
							JOptionPane.INFORMATION_MESSAGE);
				}
				if (meas != null) { 
					if (meas.getChannelCount() > 1)
						selectedChannel = KsdDialog.chooseChannel(KsdFinalFrDialog.this, 
							Localizer.translate("KSD_BM_TOOLS"), meas);}
				
				// The end of the constructor disables this button when meas is null, so meas is
				// set whenever this code runs.
				if (selectedChannel >= 0) {
					reloadEqSettings(meas.getChannel(selectedChannel).getEq().getEqBands(), true);
				}
			}});
		gbc.insets = new Insets(0, 5, 0, 0);
		}
		
/* Buttons to load / save EQ presets */
		JPanel panelButtonXmlContainer = new JPanel(new BorderLayout(0, 0));
		JPanel panelButtonXml;
		
		// In the three-column grid the apply button takes the first cell, followed by the load and
		// save buttons.
		if (!standalone) { 
		panelButtonXml = new JPanel(new GridLayout(0, 3, 5, 5));
		panelButtonXml.add(jb_sendCarmaEq);
		} else
			panelButtonXml = new JPanel(new GridLayout(0, 2, 5, 5));
		panelButtonXml.setBorder(new EmptyBorder(5,5,5,5));
		
		// Both preset actions receive this dialog, and differ only in their localization key.
		panelButtonXml.add(new JButton(new KsdPresetAction("KSD_BTN_LOAD_SETTING", KsdFinalFrDialog.this)));
		panelButtonXml.add(new JButton(new KsdPresetAction("KSD_BTN_SAVE_SETTING", KsdFinalFrDialog.this)));
		
		// The reset button panel sits on the left and the apply, load and save grid fills the rest
		// of the row.
		panelButtonXmlContainer.add(panelButton, BorderLayout.WEST);
		panelButtonXmlContainer.add(panelButtonXml, BorderLayout.CENTER);
		
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(10, 0, 0, 10);
		gbc.gridwidth = 2; 
		panel.add(panelButtonXmlContainer, gbc);
		}
		
/* spinner panels  -- middle */
		{
		JPanel panelSpinner = new JPanel(new GridBagLayout());
		panelSpinner.setBorder(createTitledBorder(Localizer.translate("LOUDSPEAKER_SETTINGS"), Carma4Defaults.smallFont));
		GridBagConstraints gbcSpinner = new GridBagConstraints();
	
/* spinner gain */
		Font font = new JLabel("").getFont().deriveFont(new JLabel("").getFont().getStyle() | Font.BOLD);
	    /* label */
		{
		JLabel iLabel = new JLabel(Localizer.translate("GAIN"));
		iLabel.setFont(font);
		iLabel.setHorizontalAlignment(SwingConstants.LEFT);
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 0, 0, 0);
		gbcSpinner.gridx = 0;
		gbcSpinner.gridy = 0;
	    panelSpinner.add(iLabel, gbcSpinner);
		}
	    // Builds 75 entries from "-31.0 dB" to "6.0 dB" in steps of 0.5. SpinnerListModel.setValue
	    // throws IllegalArgumentException for any value not in the list, so the default must match
	    // an entry exactly.
	    jsp_gain = createSpinner(createSpinnerValues(-31, 6, 0.5, " dB", false, "%.1f"));
	    jsp_gain.getModel().setValue("0.0 dB");
	    jsp_gain.addChangeListener(new ChangeListener() {
	    	@Override
			public void stateChanged(final ChangeEvent arg0) {
	    		final String s = (String) ((SpinnerListModel)(jsp_gain).getModel()).getValue();
	    		// Drops the three-character unit suffix; for example "-12.5 dB" becomes "-12.5"
	    		// and is sent as "#0 VOLUME1 -12.5 \r\n".
	    		final String sparsed = s.substring(0,s.length()-3);
	    		final double val = Double.valueOf(sparsed);
	    		
	    		if  (loudspeaker != null && !init) {loudspeaker.sendData("#0 VOLUME1 " + val + " \r\n");}
	    	}
	    });
	    gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 10, 5, 0);
		gbcSpinner.gridx = 1;
		gbcSpinner.gridy = 0;
	    panelSpinner.add(jsp_gain, gbcSpinner);

/* spinner dcaVolume */
		{
		JLabel iLabel = new JLabel(Localizer.translate("DCA Volume"));
		iLabel.setFont(font);
		iLabel.setHorizontalAlignment(SwingConstants.LEFT);
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 0, 5, 0);
		gbcSpinner.gridx = 0;
		gbcSpinner.gridy = 1;
		panelSpinner.add(iLabel, gbcSpinner);
		}
	
		// Builds 151 entries from "-75.0 dB" to "0.0 dB", and the default of "-40.0 dB" is one of
		// them. This spinner sends VOLUME0, while the gain spinner sends VOLUME1.
		jsp_dcaVolume = createSpinner(createSpinnerValues(-75, 0, 0.5, " dB", false, "%.1f"));
		jsp_dcaVolume.getModel().setValue("-40.0 dB");
		jsp_dcaVolume.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent arg0) {
				final String s = (String) ((SpinnerListModel)(jsp_dcaVolume).getModel()).getValue();
				final String sparsed = s.substring(0,s.length()-3);
				final double val = Double.valueOf(sparsed);
				if  (loudspeaker != null && !init) { 
					loudspeaker.sendData("#0 VOLUME0 " + val +  " \r\n");}
			}
		});
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 10, 5, 0);
		gbcSpinner.gridx = 1;
		gbcSpinner.gridy = 1;
		panelSpinner.add(jsp_dcaVolume, gbcSpinner);

/* spinner Delay ms */
		{
		JLabel iLabel1 = new JLabel(Localizer.translate("DELAY_MS"));
		iLabel1.setFont(font);
		iLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 30, 5, 0);
		gbcSpinner.gridx = 2;
		gbcSpinner.gridy = 0;
		panelSpinner.add(iLabel1, gbcSpinner);
		}

		// Covers 0 to 10.6 ms in 0.1 ms steps; the " ms" suffix is also three characters long, so
		// the same substring trim works here.
		jsp_delayMs = createSpinner(createSpinnerValues(0, 10.6, 0.1, " ms", false, "%.1f"));
		jsp_delayMs.getModel().setValue("0.0 ms");
		jsp_delayMs.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent arg0) {
				final String s = (String) ((SpinnerListModel)(jsp_delayMs).getModel()).getValue();
				final String sparsed = s.substring(0,s.length()-3);
				final double valms = Double.valueOf(sparsed);
				// Converts to metres at 0.343 m per ms, rounded to 0.1 m. For example, 2.0 ms
				// gives 6.86, which rounds to 7 and becomes 0.7 m, so the string "0.7 m" matches a
				// list entry. This update also runs while init is true.
				final double valm = Math.rint(valms * 3.43)/10.0;
				jsp_delayMeter.getModel().setValue(valm + " m");
				// The device receives the delay in milliseconds; the metre value only drives the
				// read-only spinner.
				if  (loudspeaker != null && !init) {loudspeaker.sendData("#0 DELAY0 " + valms +  " \r\n");} 
			}
		});

		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 10, 5, 0);
		gbcSpinner.gridx = 3;
		gbcSpinner.gridy = 0;
		panelSpinner.add(jsp_delayMs, gbcSpinner);

/* spinner Delay meter */
		{
		JLabel iLabel = new JLabel(Localizer.translate("DELAY_M"));
		iLabel.setFont(font);
		iLabel.setHorizontalAlignment(SwingConstants.LEFT);
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 30, 5, 0);
		gbcSpinner.gridx = 2;
		gbcSpinner.gridy = 1;
		panelSpinner.add(iLabel, gbcSpinner);
		}
		
		// Display-only and disabled: the delay-ms listener and updateConnectionState set it, and
		// its range of 0 to 42 m covers every converted delay.
		jsp_delayMeter = createSpinner(createSpinnerValues(0, 42., 0.1, " m", false, "%.1f"));
		jsp_delayMeter.getModel().setValue("0.0 m");
		jsp_delayMeter.setEnabled(false);
	    gbcSpinner.anchor = GridBagConstraints.WEST;
	    gbcSpinner.insets = new Insets(0, 10, 5, 0);
	    gbcSpinner.gridx = 3;
	    gbcSpinner.gridy = 1;
	    panelSpinner.add(jsp_delayMeter, gbcSpinner);
/* spinner low shelf */        
		{
		JLabel iLabel = new JLabel(Localizer.translate("LOW_SHELF"));
		iLabel.setFont(font);
		iLabel.setHorizontalAlignment(SwingConstants.LEFT);
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 30, 5, 0);
		gbcSpinner.gridx = 4;
		gbcSpinner.gridy = 0;
		panelSpinner.add(iLabel, gbcSpinner);
		}
		
		jsp_lowShelf = createSpinner(createSpinnerValues(-6, 6, 0.5, " dB", false, "%.1f"));
		jsp_lowShelf.getModel().setValue("0.0 dB");
		jsp_lowShelf.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent arg0) {
				final String s = (String) ((SpinnerListModel)(jsp_lowShelf).getModel()).getValue();
				final String sparsed = s.substring(0,s.length()-3);
				final double val = Double.valueOf(sparsed);
				// The command carries fixed fields ahead of the spinner value; only the final
				// number changes with the spinner.
				if  (loudspeaker != null && !init) {loudspeaker.sendData("#0 EQ10 2 100 " + val + " \r\n");}
			}
		});

		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 10, 5, 0);
		gbcSpinner.gridx = 5;
		gbcSpinner.gridy = 0;
		panelSpinner.add(jsp_lowShelf, gbcSpinner);
/* spinner high shelf */		
		{
		JLabel iLabel = new JLabel(Localizer.translate("HIGH_SHELF"));
		iLabel.setFont(font);
		iLabel.setHorizontalAlignment(SwingConstants.LEFT);
		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 30, 5, 0);
		gbcSpinner.gridx = 4;
		gbcSpinner.gridy = 1;
		panelSpinner.add(iLabel, gbcSpinner);
		}

		jsp_highShelf = createSpinner(createSpinnerValues(-6, 6, 0.5, " dB", false, "%.1f"));
		jsp_highShelf.getModel().setValue("0.0 dB");
		jsp_highShelf.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent arg0) {
				final String s = (String) ((SpinnerListModel)(jsp_highShelf).getModel()).getValue();
				final String sparsed = s.substring(0,s.length()-3);
				final double val = Double.valueOf(sparsed);
				 // Same scheme as the low shelf, with its own command name and fixed fields.
				 if  (loudspeaker != null && !init) {loudspeaker.sendData("#0 EQ11 3 10000 " + val + " \r\n");}
			}
		});

		gbcSpinner.anchor = GridBagConstraints.WEST;
		gbcSpinner.insets = new Insets(0, 10, 5, 0);
		gbcSpinner.gridx = 5;
		gbcSpinner.gridy = 1;
		panelSpinner.add(jsp_highShelf, gbcSpinner);
		
		/* filler label taking the remaining width */
		{
		// The weighted filler in column 6 takes all spare width, keeping the label and spinner
		// columns packed to the left.
		JLabel iLabel = new JLabel("");
		gbcSpinner.fill = GridBagConstraints.HORIZONTAL;
		gbcSpinner.gridx = 6;
		gbcSpinner.gridy = 1;
		gbcSpinner.weightx = 1;
		panelSpinner.add(iLabel, gbcSpinner);
		}
		
		// The same constraints object is reused from the top row, so the gridwidth of 2 set there
		// still applies; the rows are placed with gridy 1 to 4.
		gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(0, 10, 5, 10);
	    gbc.gridy = 1;
	    panel.add(panelSpinner, gbc);
	    }
	    	    		
/* Dataplot panel  */
		{
		GenerateIrAction gecAction = new GenerateIrAction();
		// The plot first shows a measurement created by GenerateIrAction; updateConnectionState
		// points it at the loudspeaker once connected.
		CarmaMeasurement irMeasurement = GenerateIrAction.createMeasurement(false);
		
		dataPanelFreqKsdEq = new DataPanelFreqKsdEq(irMeasurement);
		dataPanelFreqKsdEq.setPreferredSize(new Dimension(730, 230));
		dataPanelFreqKsdEq.setMinimumSize(new Dimension(730, 230));
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 6, 0, 8);
		gbc.gridy = 2;
		panel.add(dataPanelFreqKsdEq, gbc);
		}
/* table */
		{
		JPanel carmaTableEqPanel = new JPanel(new BorderLayout());
		carmaTableEqPanel.setBorder(new EmptyBorder(new Insets(5, 0, 0, 0)));
	
		jtable = new JTable();
		jtable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		jtable.setSelectionBackground(Color.WHITE);
	    jtable.setSelectionForeground(Color.BLACK);
		jtable.setDefaultRenderer(Object.class, new CenterTableCellRenderer());
			
		JLabel tmp = new JLabel();
		int fontHeight = tmp.getFontMetrics(tmp.getFont()).getHeight();
		// Sets each row to the font height plus 2 pixels.
		int rowHeight = fontHeight + 2;
		jtable.setRowHeight(rowHeight);

	    jtable.setModel(carmaTableModelEq);
	    // Must follow setModel, because JTable rebuilds its columns from the new model by default
	    // and the fixed widths would be lost.
	    configureTableColumns();

		JPanel tableContainerPanel = new JPanel(new BorderLayout());
		// The table is not inside a scroll pane, so its header has to be added by hand above it.
		tableContainerPanel.add(jtable, BorderLayout.CENTER);
		tableContainerPanel.add(jtable.getTableHeader(), BorderLayout.NORTH);
	    
		gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(0, 10, 5, 10);
	    gbc.gridy = 3;
	    panel.add(tableContainerPanel, gbc);
	    }

/* close button panel -- bottom */
	    {
		JPanel panelButton = new JPanel();
		panelButton.setLayout(new FlowLayout(FlowLayout.CENTER));
	    panelButton.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
	  
	    if (!standalone) {
		JButton button = new JButton(Localizer.translate("CLOSE"));
	    button.addActionListener(new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent arg0) {
	    		closeDialog();
	    	}});
	    
	    panelButton.add(button);
	    }
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(0, 10, 10, 10);
	    gbc.gridy = 4;
	    panel.add(panelButton, gbc);
	    }
		cardPanel.add(panel);
		}
		
    getContentPane().add(cardPanel, BorderLayout.CENTER);

/* combo box panel */
	 JPanel comboPanel = new JPanel(new GridBagLayout());
	 comboPanel.setBorder(new EmptyBorder(10, 6, 10, 2));
	 SubstanceLookAndFeel.setDecorationType(comboPanel, DecorationAreaType.HEADER);

/* label */
	 JLabel titleLabel = new JLabel(Localizer.translate("ComPort"));
	 Font font = titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD);
	 titleLabel.setFont(font);
	 GridBagConstraints gbc = new GridBagConstraints();
	 gbc.insets = new Insets(0, 5, 0, 10);
	 comboPanel.add(titleLabel, gbc);

/* combo box with com ports */
	 jcobx_comPort = new JComboBox(new String[] {"-"});	 
	 jcobx_comPort.addItemListener(new ItemListener() {
		 @Override
		 public void itemStateChanged(final ItemEvent e) {
				// Item listeners receive both DESELECTED and SELECTED events for a change;
				// handling only SELECTED connects once per new choice.
				if (e.getStateChange() == ItemEvent.SELECTED) {
				
					// Stores the index in the static field so the next dialog or port refresh can
					// restore the same port.
					selectedComPortIndex = jcobx_comPort.getSelectedIndex();
        			final String comName = (String) jcobx_comPort.getSelectedItem();
        			KsdLoudspeaker loudspeaker = comPortManager.getLoudspeaker(comName);
        			connectLoudspeaker(loudspeaker);
        		}
		 }});

	 gbc = new GridBagConstraints();		
	 gbc.anchor = GridBagConstraints.WEST;
	 comboPanel.add(jcobx_comPort, gbc);
	 final JLabel titleLabel2 = new JLabel("");
	 gbc.fill = GridBagConstraints.BOTH;
	 gbc.weightx = 1;
	 comboPanel.add(titleLabel2, gbc);
	 
		add(comboPanel, BorderLayout.NORTH);
		
    // Starts on the editing card; showDialog then connects and switches the card according to the
    // state.
    cardlayout.last(cardPanel);
	
    pack();
    // Fills the combo box after pack(), so the dialog size comes from the placeholder entry rather
    // than the real port names.
    refreshComPorts();
    // Without a measurement there is no EQ to apply, so the button is disabled.
    jb_sendCarmaEq.setEnabled(meas != null);
	}

	@Override
	public void showDialog() {
		// Reconnects to the selected port every time the dialog is shown, so its card and spinners
		// reflect the current device state.
		KsdLoudspeaker loudspeaker = comPortManager.getLoudspeaker(jcobx_comPort.getSelectedItem());
		connectLoudspeaker(loudspeaker);
		super.showDialog();
	}

	/* Creates a spinner over the given list of values
	 * with an editable, right-aligned text field */
	private static JSpinner createSpinner(ArrayList sl_) {
		JSpinner js = new JSpinner();
		js.setModel(new SpinnerListModel(sl_));
		js.setPreferredSize(new Dimension(90, js.getPreferredSize().height));
		
		((JSpinner.DefaultEditor) js.getEditor()).getTextField().setEditable(true);
		
		((JSpinner.DefaultEditor) js.getEditor()).getTextField().setHorizontalAlignment(JTextField.RIGHT);
		return js;
	}
	
	/**
	 * Returns strings from min up to max in steps of delta. For example, (-6, 6, 0.5, " dB") gives
	 * 25 entries from "-6.0 dB" to "6.0 dB". Locale.US forces a dot decimal, so the listeners can
	 * parse the text with Double.valueOf and it matches formatWithUnit output.
	 */
	private static ArrayList createSpinnerValues(double min, double max, double delta, String unit, boolean signed, String format) {
		double  j = min;
		ArrayList<String> list = new ArrayList<String>();
		final String sformat = format;
		while (j <= max) {
			 String s = String.format(Locale.US, sformat, j);
			 list.add(s + unit);
			 j += delta;
		}
	return list;
	}
	
	/**
	 * Pins the first five columns to fixed widths by setting their minimum, maximum and preferred
	 * widths equal; the model must have at least five columns, or getColumn throws.
	 */
	private void configureTableColumns() {
		int[] tabw = {80, 170, 170, 170, 170};
		for (int i = 0; i < tabw.length; i++) {
			TableColumn column = jtable.getColumnModel().getColumn(i);
			column.setMinWidth(tabw[i]);
			column.setMaxWidth(tabw[i]);
			column.setPreferredWidth(tabw[i]);
		}
	}
	
	@Override
	public void closeDialog() {
		comPortManager.stopAll();
		if (loudspeaker != null)
			loudspeaker.removeKsdListener(this);
		DataPanelFreqKsdEq.unregisterRefreshable(this);
		dispose();
	}
	
	/**
	 * DefaultComboBoxModel preselects the first name when the array is non-empty; the remembered
	 * index overrides that only when it is in range.
	 */
	private void refreshComPorts() {
		String[] connectedPorts = comPortManager.getConnectedPortNames();
		jcobx_comPort.removeAllItems();
		jcobx_comPort.setModel(new DefaultComboBoxModel(connectedPorts));
		jcobx_comPort.revalidate();
		if (selectedComPortIndex < jcobx_comPort.getModel().getSize())
			jcobx_comPort.setSelectedIndex(selectedComPortIndex);
    }
	
	/**
	 * Detaches from the previous loudspeaker before attaching to the new one, so only one device
	 * notifies this dialog. The argument is dereferenced and must not be null.
	 */
	private void connectLoudspeaker(KsdLoudspeaker loudspeaker) {
		if (KsdFinalFrDialog.loudspeaker != null)
			KsdFinalFrDialog.loudspeaker.removeKsdListener(this);
		KsdFinalFrDialog.loudspeaker = loudspeaker;
		loudspeaker.addKsdListener(this);
		updateConnectionState(KsdFinalFrDialog.loudspeaker.getConnectionState());
	}
	
	@Override
	public void refresh() {
			// Fires on whichever model is current, either the placeholder or the loudspeaker's
			// model.
			carmaTableModelEq.fireTableDataChanged();
	}
		
	private void updateConnectionState(KsdConnectionState state) {
		if (state == KsdConnectionState.CONNECTED) {
			// Takes the loudspeaker's own table model so that the table, the plot and the device
			// share one set of bands.
			carmaTableModelEq = KsdFinalFrDialog.loudspeaker.getKsdTableModelEq();
			dataPanelFreqKsdEq.setMeasurement(loudspeaker);
			dataPanelFreqKsdEq.refresh();
			carmaTableModelEq.setDataPanelFreqKsdEq(dataPanelFreqKsdEq);
			// set flag to omit event from spinner actions
			init = true;
				
			jtable.setModel(carmaTableModelEq);
			configureTableColumns();
			jtable.invalidate();
			// set gain and volume
			jsp_gain.getModel().setValue(formatWithUnit(loudspeaker.getGain(), " dB"));
			jsp_dcaVolume.getModel().setValue(formatWithUnit(loudspeaker.getDcaVolume(), " dB"));
			// set freq settings
			jsp_lowShelf.getModel().setValue(formatWithUnit(loudspeaker.getLowShelfGain(), " dB"));
			jsp_highShelf.getModel().setValue(formatWithUnit(loudspeaker.getHighShelfGain(), " dB"));
			
			jsp_delayMs.getModel().setValue(loudspeaker.getDelayMs() + " ms");
			// Set after the millisecond delay, so the device's metre value replaces the one
			// derived by the delay-ms listener.
			jsp_delayMeter.getModel().setValue(loudspeaker.getDelayMeter() + " m");
			
		    init = false;
		}
		// Runs for every state, so both the error text and the visible card always follow the
		// latest state.
		showConnectionStatus(state);
	}
	
	/**
	 * Reload the equalisation to these settings and update the table.
	 * @param EqBands the eq bands to send to the loudspeaker
	 * @param resetEqChannel whether the eq channel is reset first
	 */
	public void reloadEqSettings(final List EqBands, final boolean resetEqChannel) {
		// Optionally resets the EQ channel, then sends the bands, off the event thread; done()
		// reports any failure and then refreshes the table and plot.
		new SwingWorker() {
			
			protected Object doInBackground() throws Exception { 
					if (resetEqChannel)
						loudspeaker.resetEqChannel();
				loudspeaker.setEqSettings(EqBands);
				return null;
			}
			
			@Override
			protected void done() {
				showWorkerError(this);
				carmaTableModelEq.fireTableDataChanged();
				dataPanelFreqKsdEq.refresh();
			}}.execute();
	}
	
	public static KsdLoudspeaker getLoudspeaker() {return loudspeaker;}
	
	/**
	 * Runs from done(), when the worker has finished, so get() returns at once; a failure is
	 * unwrapped and its cause is shown as text in an error dialog.
	 */
	private void showWorkerError(SwingWorker worker) {
		try {
			worker.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			MainWindowController.getInstance().showMessageOnEdt(this,
					String.valueOf(e.getCause()),
					Localizer.translate("ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Uses Double.toString followed by the unit, so -40.0 gives "-40.0 dB". A value such as 2.25
	 * would give "2.25 dB", which is not a spinner entry.
	 */
	private static String formatWithUnit(double val, String unit) {
		StringBuffer sb = new StringBuffer();
		sb.append(val).append(unit);
		return sb.toString();
	}
	
	private void showConnectionStatus(final KsdConnectionState state) {
		switch (state) {
		case NO_PORT_FOUND:
			// Besides setting the message, rebuilds the port list, since the current list may be
			// out of date.
			refreshComPorts();
			jl_error.setText(Localizer.translate("NO_COMPORT_FOUND"));
			break;
		case NOT_OPEN:
			jl_error.setText(Localizer.translate("COMPORT_ALREADY_IN_USE"));
			break;
		case NOT_CONNECTED:
			jl_error.setText(Localizer.translate("NO_SPEAKER_CONNECTED"));
			break;
		case CONNECTED:
			jl_error.setText("");
			break;
		}
		// CONNECTED shows the editing card, which was added last; every other state shows the
		// error card, which was added first.
		if (state == KsdLoudspeaker.KsdConnectionState.CONNECTED) {
			cardlayout.last(cardPanel);
		} else {
			cardlayout.first(cardPanel);
		}
	}
	
	 @Override
	public void connectionStateChanged(final KsdLoudspeaker loudspeaker, final KsdConnectionState connectionState) {
		updateConnectionState(connectionState);
	}
	
	/**
	 * Resets the loudspeaker's EQ channel in the background for the reset button, then refreshes
	 * the table and plot as reloadEqSettings does.
	 */
	private class KsdEqResetWorker extends SwingWorker{
		
		KsdEqResetWorker() { 
		}

		@Override
		protected Object doInBackground() throws Exception {
				loudspeaker.resetEqChannel();
			return null;
		}

		
		@Override
		protected void done() {
			showWorkerError(this);
			carmaTableModelEq.fireTableDataChanged();
			dataPanelFreqKsdEq.refresh();
		}

	}
}
