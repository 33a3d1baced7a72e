/*
 * Runs a modal dialog that combines two overplots from the data panel's overplot data with one
 * operation (add, subtract, multiply, divide or splice) and hands the work to an OverplotEditor.
 * The constructor builds two combo boxes over the same overplot array, one radio button per
 * operation and a splice-frequency spinner. The mode and frequency start from the static
 * OverplotEditor settings and are written back to them. Radio buttons call selectMode, which
 * stores the operation and enables the spinner only for splicing. applyOverplot configures the
 * editor, rejects graphic overplots, computes the result, refreshes the panel and appends the new
 * overplot to both combo boxes.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.OverplotEditor;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog stays open after Apply, so several operations can be chained, each result becoming
 * selectable as an operand.
 */
public class OverplotEditorDialog extends TorratixDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Second operand; applyOverplot reads its selected item as overplot B.
	 */
	private JComboBox jcobx_ovpB;
	
	/**
	 * First operand; applyOverplot reads its selected item as overplot A.
	 */
	private JComboBox jcobx_ovpA;
	
	/**
	 * A and B each get their own model over the same array, so their selections are independent;
	 * applyOverplot appends new results to both.
	 */
	private DefaultComboBoxModel comboBoxModelA;
	
	private DefaultComboBoxModel comboBoxModelB;
	
	private ButtonGroup bg_prototype;
	
	private JSpinner jsp_spliceFreq;
	
	/**
	 * Bound to the panel's overplot data; applyOverplot expects each computed result to be
	 * appended to that data's overplot list.
	 */
	private OverplotEditor overplotEditor;
	
	/**
	 * Current operation, changed only by selectMode and passed to OverplotEditor.configure on each
	 * Apply.
	 */
	private OverplotEditor.OverplotEditorMode overplotMode;
	
	/**
	 * Kept equal to the spinner value, so it stays within the spinner's range of 20 to 12000 Hz.
	 */
	protected int spliceFreq;
	
	private DataPanel dataPanel;
	
	public OverplotEditorDialog(final TorratixFrame dialog, 
			final DataPanel dataPanel) {
		super(dialog, Localizer.translate("OVERPLOT_EDITOR"), true);
		
		this.dataPanel = dataPanel;
		this.overplotEditor = new OverplotEditor(dataPanel.getOverplotData());
		this.overplotMode = OverplotEditor.getEditorMode();
		
		// Alias of this that the anonymous listeners below use to reach the dialog's fields.
		final OverplotEditorDialog dial = this;
				
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(10,10,0,10));
		final JPanel panel_select = new JPanel(new GridBagLayout());
		
		panel_select.setBorder(createTitledBorder(
				Localizer.translate("OVERPLOT_SELECTION"), Carma4Defaults.smallFont));
				
		JLabel label = new JLabel(Localizer.translate("OVERPLOT_A"));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 0, 15);
		panel_select.add(label, constraints);
		
		final List ovpList = dial.dataPanel.getOverplotData().getOverplotList();
		
		// model and list:
		final CarmaOverplot[] ovpArray = (CarmaOverplot[]) ovpList.toArray(
				new CarmaOverplot[ovpList.size()]);
		// Both models start with every overplot in list order, so A initially selects the first
		// overplot.
		dial.comboBoxModelA = new DefaultComboBoxModel(ovpArray);
		dial.jcobx_ovpA = new JComboBox(dial.comboBoxModelA);
				
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;
		panel_select.add(dial.jcobx_ovpA, constraints);

		label = new JLabel(Localizer.translate("OVERPLOT_B"));
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = labelInsets;
		constraints.gridy = 1;
		panel_select.add(label, constraints);
		
		// model and list:
		dial.comboBoxModelB = new DefaultComboBoxModel(ovpArray);
		dial.jcobx_ovpB = new JComboBox(dial.comboBoxModelB);
		// B defaults to the second overplot so that A and B differ whenever at least two exist;
		// with a single overplot both boxes show the same one.
		if(ovpList.size() > 1) {
			dial.jcobx_ovpB.setSelectedIndex(1);
		}
		
		constraints = new GridBagConstraints();
		constraints.insets = fieldInsets;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 1.0;
		panel_select.add(dial.jcobx_ovpB, constraints);

		
		constraints = new GridBagConstraints();
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.insets = new Insets(0, 0, 10, 0);
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(panel_select, constraints);
		
		final JPanel panel_mode = new JPanel(new GridBagLayout());
		
		panel_mode.setBorder(createTitledBorder(
				Localizer.translate("OPERATION"),
				Carma4Defaults.smallFont));
		
		// add button proto group:
		dial.bg_prototype = new ButtonGroup();
		
		// operation modes:
		final JRadioButton button_add = dial.createModeButton(OverplotEditor.OverplotEditorMode.OVP_ADD.name());
	    // Add and subtract fill the first row and multiply and divide the second; the splice row
	    // is placed later at gridy 3 across both columns. The ButtonGroup allows only one of the
	    // five buttons to be selected.
	    constraints = new GridBagConstraints();
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.insets = new Insets(0, 0, 0, 10);
	    constraints.weightx = 1.0;
	    constraints.fill = GridBagConstraints.BOTH;
	    panel_mode.add(button_add, constraints);		
	    dial.bg_prototype.add(button_add);
	    
	    final JRadioButton button_sub = dial.createModeButton(OverplotEditor.OverplotEditorMode.OVP_SUB.name());
	    constraints = new GridBagConstraints();
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.gridx = 1;
	    panel_mode.add(button_sub, constraints);		
	    dial.bg_prototype.add(button_sub);
	    
	    final JRadioButton button_mult = dial.createModeButton(OverplotEditor.OverplotEditorMode.OVP_MULTIPLY.name());
	    constraints = new GridBagConstraints();
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.insets = new Insets(10, 0, 0, 10);
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.weightx = 1.0;
	    constraints.gridx = 0;
	    constraints.gridy = 1;
	    panel_mode.add(button_mult, constraints);		
	    dial.bg_prototype.add(button_mult);
	    
	    final JRadioButton button_div = dial.createModeButton(OverplotEditor.OverplotEditorMode.OVP_DIV.name());
	    constraints = new GridBagConstraints();
	    constraints.insets = new Insets(10, 0, 0, 10);
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.gridx = 1;
	    constraints.gridy = 1;
	    panel_mode.add(button_div, constraints);		
	    dial.bg_prototype.add(button_div);
	    
	    final boolean spliceFlag = Carma4Defaults.flag;
	    final JPanel panel_splice = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
	    
	    final JRadioButton button_splice = dial.createModeButton(OverplotEditor.OverplotEditorMode.OVP_SPLICE.name());
	    panel_splice.add(button_splice);		
	    dial.bg_prototype.add(button_splice);

	    JLabel jlabel = new JLabel(Localizer.translate("FREQ"));
	    Font font = jlabel.getFont();
	    font = font.deriveFont(font.getStyle() | Font.BOLD);
	    jlabel.setFont(font);
	    jlabel.setBorder(new EmptyBorder(0,10, 0, 5));
	    panel_splice.add(jlabel);
	    
	    // The spinner starts from the static OverplotEditor setting; SpinnerNumberModel throws
	    // IllegalArgumentException if that value lies outside 20 to 12000.
	    dial.spliceFreq = OverplotEditor.getSpliceFreq();
	    
	    dial.jsp_spliceFreq = new JSpinner(new SpinnerNumberModel(dial.spliceFreq, 20, 12000, 1));
	    // Each spinner change updates both the field and the static editor setting at once, so the
	    // frequency is kept even if the dialog is closed without applying.
	    dial.jsp_spliceFreq.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				dial.spliceFreq = ((SpinnerNumberModel) dial.jsp_spliceFreq.getModel()).getNumber().intValue();
				OverplotEditor.setSpliceFreq(dial.spliceFreq);
			}
		});
	    panel_splice.add(dial.jsp_spliceFreq);
	    
	    final JLabel hzlabel = new JLabel(Localizer.translate("UNIT_HZ"));
	    hzlabel.setFont(font);
	    hzlabel.setBorder(new EmptyBorder(0,10, 0, 5));
	    panel_splice.add(hzlabel, constraints);
	    
	    constraints = new GridBagConstraints();
	    constraints.insets = new Insets(10, 0, 0, 0);
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.gridy = 3;
	    constraints.gridwidth = 2;
	    constraints.weightx = 1.0;
	    constraints.fill = GridBagConstraints.BOTH;
	    panel_mode.add(panel_splice, constraints);
	    
		// mode panel:
		constraints = new GridBagConstraints();
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.insets = new Insets(0, 0, 0, 0);
	    constraints.gridy = 1;
	   	constraints.fill = GridBagConstraints.HORIZONTAL; 	    
	    panel.add(panel_mode, constraints);
	    
		dial.add(panel, BorderLayout.CENTER);
		
		final JPanel lower_pan = new JPanel();
		lower_pan.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		lower_pan.setBorder(new EmptyBorder(10,10,10,10));
			
		JButton apply_button = new JButton(Localizer.translate("APPLY"));
		Font buttonFont = apply_button.getFont();
		buttonFont = buttonFont.deriveFont(buttonFont.getStyle() | Font.BOLD);
		apply_button.setFont(buttonFont);
		
		// Apply leaves the dialog open; Close only disposes it, and the combo boxes keep any
		// results added by earlier Apply clicks.
		apply_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dial.applyOverplot();
			}
		});
		
		lower_pan.add(apply_button);
		
		JButton close_button = new JButton(Localizer.translate("CLOSE"));
		close_button.setFont(buttonFont);
		close_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dial.dispose();
			}
		});
		
		lower_pan.add(close_button);

		dial.add(lower_pan, BorderLayout.SOUTH);
		
		// This must run after the spinner exists, because selectMode enables or disables it; it
		// also makes the spinner's enabled state match the initial mode.
		dial.selectMode(dial.overplotMode.name());
		showDialog();
	}
	
	/**
	 * Reads both operands from the combo boxes, stops with an error message if either is graphic,
	 * otherwise computes and updates the panel and both combo models.
	 */
	public final void applyOverplot() {	
		// Configuration comes first so that computeOverplot uses the mode and frequency currently
		// chosen in this dialog.
		OverplotEditor.configure(this.overplotMode, this.spliceFreq);
		
		final CarmaOverplot ovpA = (CarmaOverplot) this.jcobx_ovpA.getSelectedItem();
		final CarmaOverplot ovpB = (CarmaOverplot) this.jcobx_ovpB.getSelectedItem();
		
		final String error = Localizer.translate("OVP_ERROR_FRD_1");
		
		// The error text wraps the overplot name between two translated fragments; A is checked
		// before B, so only the first graphic operand is reported.
		if(ovpA.isGraphicOverplot()) {
			final String msg = error + ovpA.getName() + Localizer.translate("OVP_ERROR_FRD_2");
			MainWindowController.getInstance().showMessage(msg, Localizer.translate("ERROR"),
					JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		
		if(ovpB.isGraphicOverplot()) {
			final String msg = error + ovpB.getName() + Localizer.translate("OVP_ERROR_FRD_2");
			MainWindowController.getInstance().showMessage(msg, Localizer.translate("ERROR"),
					JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		
		this.overplotEditor.setOverplots(ovpA, ovpB);
		this.overplotEditor.computeOverplot();
		
		this.dataPanel.refresh();
		
		final List ovpList = this.dataPanel.getOverplotData().getOverplotList();
		final int comboBoxSize = this.comboBoxModelA.getSize();
		
		// A new result is expected as exactly one extra list entry. For example, with 3 combo
		// entries and a list of 4, the entry at index 3 is appended to both models; any other size
		// change leaves the combo boxes unchanged.
		if(comboBoxSize == ovpList.size() - 1) {
			final CarmaOverplot newOvp = (CarmaOverplot) ovpList.get(comboBoxSize);
			this.comboBoxModelA.addElement(newOvp);
			this.comboBoxModelB.addElement(newOvp);
		}
	}
	
	/**
	 * The label is translated from the enum name, and the action command keeps the raw name for
	 * selectMode to match. setSelected runs before the item listener is added, so the initially
	 * selected button fires no selectMode call.
	 */
	private JRadioButton createModeButton(final String mode) {
		final JRadioButton modeButton = new JRadioButton(Localizer.translate(mode));
		modeButton.setActionCommand(mode);
		
		if(mode.equals(this.overplotMode.name())) {
			modeButton.setSelected(true);
		}
		
		modeButton.addItemListener(new ItemListener() {
			public final void itemStateChanged(final ItemEvent event) {
				// The ButtonGroup sends a DESELECTED event for the old button as well; only the
				// newly selected button is acted on.
				if(event.getStateChange() == ItemEvent.SELECTED){
			        final String mode = ((AbstractButton) event.getItemSelectable()).getActionCommand();
			        selectMode(mode);
				}
			}
		});
		
		return modeButton;
	}
	
	/**
	 * Finds the enum constant by name with a linear scan. An unmatched name leaves the previous
	 * mode in place, and the spinner is enabled only when the resulting mode is OVP_SPLICE.
	 */
	private void selectMode(final String mode) {
		final OverplotEditor.OverplotEditorMode[] modeArray = OverplotEditor.OverplotEditorMode.values();
		
		for(int i = 0; i < modeArray.length; i++) {
			if(mode.equals(modeArray[i].name())) {
				overplotMode = modeArray[i];
				break;
			}
		}
		
		boolean b = (overplotMode.ordinal() == OverplotEditor.OverplotEditorMode.OVP_SPLICE.ordinal());
		this.jsp_spliceFreq.setEnabled(b);
	}
}
