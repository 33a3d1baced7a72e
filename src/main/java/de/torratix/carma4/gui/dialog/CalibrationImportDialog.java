/*
 * Lets the user pick the decimal symbol, the column delimiter and, for frame-owned dialogs that
 * ask for it, a level offset in dB before a calibration file is read, with the reader's preview of
 * the file shown as read-only text. Choices are kept in static fields, so the next dialog opens
 * with the last values. On Import the chosen decimal symbol is checked against the preview. Only
 * if it passes are locale, delimiter and offset pushed into the CalibrationFileReader and the
 * dialog closed. Cancel instead calls setCommentsFound(true) on the reader and applies no
 * settings.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.CalibrationFileReader;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CalibrationImportDialog extends TorratixDialog {
	/**
	 * Static and public, so it outlives each dialog and seeds the delimiter combo box of the next
	 * one; only a successful Import updates it.
	 */
	public static int selectedDelimiterIndex = 0;
	private static final long serialVersionUID = 1L;
	/**
	 * The Import handler maps index 0 to Locale.US and index 1 to Locale.GERMAN, so this order
	 * must match that mapping.
	 */
	private static final String decimalSymbols[] = {".", ","};
	private CalibrationFileReader calibrationFileScanner;
	private JTextArea jta_comment;
	private JComboBox jcobx_locale;
	private JComboBox jcobx_delimiter;
	private JScrollPane jScrollPane1;
	private boolean adjustLevel = false;
	private JSpinner jsp_offset;
	/**
	 * Static like selectedLocaleIndex: the spinner starts from the last value and writes every
	 * change back here, while the Default button resets it to -100.
	 */
	private static double offsetDb = -100;
	private static int selectedLocaleIndex = 0; 
	
	/**
	 * Dialog-owned instances are always built without the offset row; only the frame constructor
	 * honours adjustLevel.
	 */
	public CalibrationImportDialog(TorratixDialog parentDialog, CalibrationFileReader calibrationFileScanner) {
		this(parentDialog, calibrationFileScanner, false);
	}
	
	private CalibrationImportDialog(Dialog parentDialog, CalibrationFileReader calibrationFileScanner, boolean adjustLevel) {
		super(parentDialog, Localizer.translate("IMPORT_SETTINGS"), true);	
		initialize(calibrationFileScanner, false);		
	}
	
	public CalibrationImportDialog(TorratixFrame parentFrame, CalibrationFileReader calibrationFileScanner, boolean adjustLevel) {
		super(parentFrame, Localizer.translate("IMPORT_SETTINGS"), true);		
		initialize(calibrationFileScanner, adjustLevel);		
	}
	
	private void initialize(CalibrationFileReader calibrationFileScanner, boolean adjustLevel){
		// Both fields must be set before buildLayout, which reads adjustLevel, and the preview can
		// only be loaded afterwards, once jta_comment exists.
		this.calibrationFileScanner = calibrationFileScanner;
		this.adjustLevel = adjustLevel;
		
		buildLayout();
		
		jta_comment.setText(this.calibrationFileScanner.getPreview(50));
		jta_comment.setCaretPosition(0);
	}

	private void buildLayout(){
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(0,10,0,10));
	
		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 10));
		
		JLabel jlb_decimalSymbol = new JLabel(Localizer.translate("DECIMAL_SYMBOL"));
		jlb_decimalSymbol.setBorder(new EmptyBorder(0,0,0,10));
		headerPanel.add(jlb_decimalSymbol);
		
		jcobx_locale = new JComboBox(decimalSymbols);
		jcobx_locale.setFont(Carma4Defaults.boldFont);		
		jcobx_locale.setSelectedIndex(selectedLocaleIndex);
		
		((JLabel)jcobx_locale.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		headerPanel.add(jcobx_locale);

		JLabel jlb_delimiter = new JLabel(Localizer.translate("DELIMITER"));
		jlb_delimiter.setBorder(new EmptyBorder(0,25,0,10));
		headerPanel.add(jlb_delimiter);
				
		// Tab and space show translated labels. The Import handler passes the displayed item text
		// to setDelimiter, so for these first two entries the reader receives the labels rather
		// than the characters.
		String delimiters[] = {
				Localizer.translate("DELIMITER_TAB"),
				Localizer.translate("DELIMITER_SPACE"),
				",",
				";"
		};		
		jcobx_delimiter = new JComboBox(delimiters);
		jcobx_delimiter.setFont(Carma4Defaults.boldFont);
		jcobx_delimiter.setSelectedIndex(selectedDelimiterIndex);
		((JLabel)jcobx_delimiter.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		
		headerPanel.add(jcobx_delimiter);		
		mainPanel.add(headerPanel, BorderLayout.NORTH);
				
		jta_comment = new JTextArea();
		jta_comment.setWrapStyleWord(true);
		jScrollPane1 = new JScrollPane();
        jScrollPane1.setAutoscrolls(false);
		jta_comment.setColumns(40);
        jta_comment.setLineWrap(false);
        jta_comment.setRows(15);
        jta_comment.setBorder(new EmptyBorder(5,5,5,5));
        jta_comment.setEditable(false);
        jScrollPane1.setViewportView(jta_comment);

        mainPanel.add(jScrollPane1, BorderLayout.CENTER);
       
        if (adjustLevel){
        	
	        JPanel jsp_offsetPanel = new  JPanel(new FlowLayout(FlowLayout.LEFT, 0, 10));
	        
                
	        JLabel jlb_offset = new JLabel(Localizer.translate("OFFSET_DB"));
	        jlb_offset.setBorder(new EmptyBorder(0,0,0,10));
	        jsp_offsetPanel.add(jlb_offset);
	        jsp_offset = new JSpinner();
	        
	        // Range is -160 to 160 dB in 0.1 steps, starting from the remembered offsetDb.
	        jsp_offset.setModel(new SpinnerNumberModel(offsetDb, -160, 160, 0.1));
	        jsp_offset.addChangeListener(new ChangeListener() {
	            @Override
				public final void stateChanged(ChangeEvent e) {
	            	// Writes each spinner change into the static field, so the value survives the
	            	// dialog and is what Import passes as the offset.
	            	offsetDb = ((Number)((SpinnerNumberModel)(jsp_offset.getModel())).getNumber()).doubleValue();
	            }
	        });
	        
	        // Shows the offset with exactly one decimal place, matching the 0.1 step.
	        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jsp_offset, "0.0");	    
	    
	        jsp_offset.setEditor(editor);
	        jsp_offset.setPreferredSize(new Dimension(95, jsp_offset.getPreferredSize().height-2));
	        
	        jsp_offsetPanel.add(jsp_offset);
	        
	        JLabel jlb_offsetPlaceHolder = new JLabel("");
	        jlb_offsetPlaceHolder.setBorder(new EmptyBorder(0,0,0,10));
	        jsp_offsetPanel.add(jlb_offsetPlaceHolder);	        
	        
	        JButton jb_defaultOffset = new JButton(Localizer.translate("DEFAULT"));
	        jb_defaultOffset.addActionListener(new ActionListener(){
	            @Override
				public final void actionPerformed(ActionEvent event){
	            	offsetDb = -100;
	            	// Setting the spinner value also fires its change listener, which stores the
	            	// same -100 again.
	            	jsp_offset.setValue(offsetDb);	            	
	            }
	        });
	        jsp_offsetPanel.add(jb_defaultOffset);
	        
	        mainPanel.add(jsp_offsetPanel, BorderLayout.SOUTH);
        	        	
        }

        add(mainPanel, BorderLayout.CENTER);        
				
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		buttonPanel.setBorder(new EmptyBorder(10,10,10,10));		
		final CalibrationImportDialog self = this;

		JButton jb_import = new JButton(Localizer.translate("IMPORT"));
		jb_import.setFont(jb_import.getFont().deriveFont(jb_import.getFont().getStyle() | Font.BOLD));
		jb_import.addActionListener(new ActionListener(){
            @Override
			public final void actionPerformed(ActionEvent event){
				int locale = self.jcobx_locale.getSelectedIndex();
				final String comment = self.jta_comment.getText();
				
				boolean validDecimalSymbol;
				
				// check validity of selectedLocale: the selected symbol has to occur before the last four characters
				if (comment.length()<4){
					validDecimalSymbol = true;
				} else {
					String inputExcludingLastFourChars = comment.substring(0, comment.length()-4);
					String selectedSymbol = decimalSymbols[locale];
					int index = inputExcludingLastFourChars.indexOf(selectedSymbol);
					validDecimalSymbol = index != -1;
				}
								
				if (!validDecimalSymbol){
					// An invalid symbol only shows an error; the dialog stays open and no setting
					// is stored or applied.
					MainWindowController.getInstance().showMessage(Localizer.translate("DECIMAL_SYMBOL_INVALID"), "ERROR", JOptionPane.ERROR_MESSAGE);
				} else {					
					selectedLocaleIndex = self.jcobx_locale.getSelectedIndex();
					selectedDelimiterIndex = self.jcobx_delimiter.getSelectedIndex();
					// Index 0 ('.') selects Locale.US; any other index (',') selects
					// Locale.GERMAN.
					self.calibrationFileScanner.setLocale(selectedLocaleIndex == 0 ? Locale.US : Locale.GERMAN);
					self.calibrationFileScanner.setDelimiter((String)self.jcobx_delimiter.getSelectedItem());
					// Without the offset row the reader gets 0, not the remembered offsetDb.
					self.calibrationFileScanner.setCalOffset(adjustLevel ? offsetDb : 0);
					
					self.dispose();
				}
				
			}
		});
		buttonPanel.add(jb_import);

		JButton jb_cancel = new JButton(Localizer.translate("CANCEL"));
		jb_cancel.setFont(jb_import.getFont());
		jb_cancel.addActionListener(new ActionListener(){
            @Override
			public final void actionPerformed(ActionEvent event){
				// Cancel applies none of the chosen settings to the reader; it only calls
				// setCommentsFound(true) before closing.
				self.calibrationFileScanner.setCommentsFound(true);
				self.dispose();
			}
		});
		buttonPanel.add(jb_cancel);			
		
		add(buttonPanel, BorderLayout.SOUTH);
		
	}
}
