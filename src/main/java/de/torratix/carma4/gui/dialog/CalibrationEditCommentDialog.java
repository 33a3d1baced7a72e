/*
 * Shows the comment of a CarmaCalData object in a scrollable text area, either read-only with a
 * single OK button or editable with Save and Cancel, depending on infoMode. The constructor builds
 * the whole layout first, then loads calData's comment into the text area. The button listeners
 * reach the dialog's fields through a final local and close it. Only Save writes back, replacing
 * the comment with the full content of the text area.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class CalibrationEditCommentDialog extends TorratixDialog{

	private static final long serialVersionUID = 1L;
	private JTextArea jta_comment;
	private JScrollPane jScrollPane1;
	private CarmaCalData calData;
	/**
	 * Chosen once in the constructor: true makes the text area read-only and shows OK instead of
	 * Save and Cancel.
	 */
	private boolean infoMode = false;
	
	public CalibrationEditCommentDialog(CalibrationDialog parent, CarmaCalData calData, boolean infoMode){
	
		super(parent, Localizer.translate("COMMENT"), true);
		// used by the anonymous listeners below
		final CalibrationEditCommentDialog self = this;
		this.calData = calData;
		this.infoMode = infoMode;
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(10,10,0,10));
		
		jta_comment = new JTextArea();
		jta_comment.setWrapStyleWord(true);
		jScrollPane1 = new JScrollPane();
        jScrollPane1.setAutoscrolls(false);
		jta_comment.setColumns(36);
        // Wrapping is off, so long lines scroll horizontally inside jScrollPane1 rather than
        // wrapping at 36 columns.
        jta_comment.setLineWrap(false);
        jta_comment.setRows(8);
        jta_comment.setBorder(new EmptyBorder(5,5,5,5));
 		if (infoMode){
        	jta_comment.setEditable(false);
        }
        jScrollPane1.setViewportView(jta_comment);
		
		mainPanel.add(jScrollPane1, BorderLayout.CENTER);
		add(mainPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		buttonPanel.setBorder(new EmptyBorder(10,10,10,10));
		
		if (infoMode){
			JButton jb_ok = new JButton(Localizer.translate("OK"));
			jb_ok.setFont(jb_ok.getFont().deriveFont(jb_ok.getFont().getStyle() | Font.BOLD));
			jb_ok.addActionListener(new ActionListener(){
                @Override
				public final void actionPerformed(ActionEvent event){
					self.dispose();
				}
			});
			buttonPanel.add(jb_ok);
		} else {
			JButton jb_save = new JButton(Localizer.translate("SAVE"));
			jb_save.setFont(jb_save.getFont().deriveFont(jb_save.getFont().getStyle() | Font.BOLD));
			jb_save.addActionListener(new ActionListener(){
                @Override
				public final void actionPerformed(ActionEvent event){
					// Takes the text verbatim, so an emptied area stores an empty comment on
					// calData.
					String comment = self.jta_comment.getText();
					self.calData.setComment(comment);
					self.dispose();
				}
			});
			buttonPanel.add(jb_save);
			JButton jb_cancel = new JButton(Localizer.translate("CANCEL"));
			jb_cancel.setFont(jb_save.getFont());
			jb_cancel.addActionListener(new ActionListener(){
                @Override
				public final void actionPerformed(ActionEvent event){
					// Closing without calling setComment discards any edits.
					self.dispose();
				}
			});
			buttonPanel.add(jb_cancel);			
		}
		
		add(buttonPanel, BorderLayout.SOUTH);
		
		jta_comment.setText(calData.getComment());
		// Placing the caret at 0 keeps the view of a long comment scrolled to its first line.
		jta_comment.setCaretPosition(0);
		
        setResizable(true);
		
	}

}
