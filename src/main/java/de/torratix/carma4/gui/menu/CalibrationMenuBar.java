/*
 * Builds the menu bar for a calibration dialog: a File menu whose reset, open and save actions all
 * receive the dialog's calibration type and data set, and an Edit menu with a comment entry. What
 * else it offers depends on the calibration type. For type 1 it adds a Tools menu that starts a
 * sound card calibration. For any other type it adds an edit-values checkbox that toggles the
 * dialog's scroll pane and enables two confirmed operations, each run by a background worker that
 * is given this menu bar.
 */
package de.torratix.carma4.gui.menu;

import de.torratix.carma4.core.action.OpenCalibrationAction;
import de.torratix.carma4.core.action.ResetCalibrationAction;
import de.torratix.carma4.core.action.SaveCalibrationDataAction;
import de.torratix.carma4.core.action.StartSoundcardCalibrationAction;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class CalibrationMenuBar extends JMenuBar
{

	private static final long serialVersionUID = 1L;
	private JMenuItem jmi_invertMag;
	private JMenuItem jmi_minPhase;
	private JMenu jm_edit;
	/**
	 * Static, so every menu bar instance shares it, and a newly built menu bar starts with the
	 * checkbox in the state the last one left it.
	 */
	private static boolean editValues = false;
	CalibrationDialog calDialog;

	public CalibrationMenuBar(final CalibrationDialog calDialog)
	{
		super();
		this.calDialog = calDialog; 
		
		// File-Menu
		final JMenu file = new JMenu(Localizer.translate("FILE"));
		file.setMnemonic(KeyStroke.getKeyStroke(Localizer.translate("FILE"+"_MNEMONIC")).getKeyCode());
		
		// Type and data set are read once here, so the three actions keep the values the dialog
		// had when the menu bar was built.
		final int type = this.calDialog.getCalType();
		final CarmaCalDataSet ccds = this.calDialog.getCarmaCalDataSet();
		final AbstractAction resetAction = new ResetCalibrationAction("RESET", calDialog, type, ccds);
		file.add(new JMenuItem(resetAction));
		file.addSeparator();
		final AbstractAction openAction = new OpenCalibrationAction("OPEN", calDialog, type, ccds);
		file.add(new JMenuItem(openAction));
		final AbstractAction saveAsAction = new SaveCalibrationDataAction("SAVE_AS", calDialog, type, ccds);
		file.add(new JMenuItem(saveAsAction));

		file.addSeparator();
		final JMenuItem closeItem = new JMenuItem(Localizer.translate("CLOSE"));
		closeItem.addActionListener(new ActionListener()
		{	
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				CalibrationMenuBar.this.calDialog.closeDialog();
			}
		});
		file.add(closeItem);
		// File-Menu end

		add(file);

		jm_edit = new JMenu(Localizer.translate("EDIT"));
		KeyStroke editKey;
		// The mnemonic is set only when the translated text parses into a keystroke; otherwise the
		// Edit menu simply has none.
		if ((editKey = KeyStroke.getKeyStroke(Localizer.translate("EDIT" + "_MNEMONIC"))) != null)
		{
			jm_edit.setMnemonic(editKey.getKeyCode());
		}

		// add comment feature 
		final JMenuItem jmi_addComment = new JMenuItem(Localizer.translate("ADD_EDIT_COMMENT"));
		jmi_addComment.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				CalibrationMenuBar.this.calDialog.editCalibrationComment();
			}
		});
		jm_edit.add(jmi_addComment);
		
		add(jm_edit);

		// value editing is not offered for calibration type 1, which gets a tools menu instead
		if(this.calDialog.getCalType() != 1)
		{	
			final JCheckBoxMenuItem jcbmi_editValues = new JCheckBoxMenuItem(Localizer.translate("EDIT_VALUES"));
			jcbmi_editValues.addItemListener(new ItemListener()
			{

				@Override
				public void itemStateChanged(final ItemEvent e)
				{
					// Any state other than SELECTED counts as off, which hides the scroll pane and
					// disables both operations.
					editValues = (e.getStateChange() == ItemEvent.SELECTED);

					CalibrationMenuBar.this.calDialog.setScrollPaneVisible(editValues);
					setEditItemsEnabled(editValues);
				}
			});
			// This syncs the dialog with the shared state. setSelected below runs the listener
			// only if the state really changes, for example when editValues is already true.
			calDialog.setScrollPaneVisible(editValues);
			jcbmi_editValues.setSelected(editValues);
			jm_edit.addSeparator();
			jm_edit.add(jcbmi_editValues);
			jm_edit.addSeparator();
			
			// Invert Magnitude
			jmi_invertMag = new JMenuItem(Localizer.translate("INVERT_MAGNITUDE"));
			jmi_invertMag.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e)
				{
					if(MainWindowController.getInstance().showConfirm(
							Localizer.translate("INVERT_MAGNITUDE_CONFIRM"), 
							Localizer.translate("INFO")) == JOptionPane.OK_OPTION)
					{
						// The glass pane is shown only after the user confirms, right before the
						// worker starts.
						CalibrationMenuBar.this.calDialog.setGlassPaneVisible(true);
						
						final CalibrationDialogWorker iw = new CalibrationDialogWorker(CalibrationMenuBar.this);
						iw.execute();
					}
				}
			});
			jm_edit.add(jmi_invertMag);
			
			// Generate minimum phase
			jmi_minPhase = new JMenuItem(Localizer.translate("GENERATE_MINIMUM_PHASE"));
			jmi_minPhase.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e)
				{
					if(MainWindowController.getInstance().showConfirm(
							Localizer.translate("GENERATE_MINIMUM_PHASE_CONFIRM"), 
							Localizer.translate("INFO")) == JOptionPane.OK_OPTION)
					{
						CalibrationMenuBar.this.calDialog.setGlassPaneVisible(true);
						
						final CalibrationResetWorker mip = new CalibrationResetWorker(CalibrationMenuBar.this);
						mip.execute();
					}
				}
			});
			jm_edit.add(jmi_minPhase);
			
			setEditItemsEnabled(editValues);
		}
		else{
			JMenu jm_tools = new JMenu(Localizer.translate("TOOLS"));
			jm_tools.setMnemonic(KeyStroke.getKeyStroke(Localizer.translate("TOOLS_MNEMONIC")).getKeyCode());
			final AbstractAction calibrateAction = new StartSoundcardCalibrationAction(calDialog);
			jm_tools.add(new JMenuItem(calibrateAction));
			
			add(jm_tools);
		}

	}

	/**
	 * Both items are created together only when the type is not 1, so checking one of them for
	 * null covers both. For type 1 this method has no effect.
	 */
	public final void setEditItemsEnabled(boolean enable)
	{
		if(jmi_invertMag != null)
		{
			jmi_invertMag.setEnabled(enable);
			jmi_minPhase.setEnabled(enable);
		}
	}

}
