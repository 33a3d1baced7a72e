/*
 * Builds an info dialog for one CarmaMeasurement. File and measurement metadata are read from the
 * map returned by getMeasInfo and shown as read-only label/field rows, and keys missing from the
 * map are skipped. Only the comment can be edited: the OK handler writes it back into the same map
 * and marks the measurement changed when it differs from the text shown at open. A third panel
 * shows the two compensation entries of the measurement's calibration data set, each with remove
 * and change actions bound to its index. refreshView re-reads those entries and marks the
 * measurement changed.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.action.OpenCalibrationAction;
import de.torratix.carma4.core.action.ResetCalibrationAction;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class FileInfoDialog extends TorratixDialog
{
	private static final long serialVersionUID = 1L;

	private CarmaMeasurement meas;
	private CarmaCalDataSet calDataSet;
	/**
	 * Index 0 and 1 match calDataSet.getCalData(0) and getCalData(1), and also the index passed to
	 * that row's two actions.
	 */
	private JTextField[] compensationTextFields;
	/**
	 * Holds the comment as it was when the dialog opened. OK compares against it so that an
	 * untouched comment does not mark the measurement changed.
	 */
	private String initComment;
	/**
	 * Stays null when the map has no COMMENT key, and the OK handler checks for that.
	 */
	private JTextArea jta_comment;
	private HashMap infos;

	private JButton jb_editSplValues;

	public FileInfoDialog(TorratixFrame frame, CarmaMeasurement meas)
	{
		super(frame, Localizer.translate("INFO"));
		this.meas = meas;
		// meas is dereferenced here, so it must not be null.
		calDataSet = meas.getCalibrationDataSet();

		//// LAYOUT ////
		JPanel main = new JPanel(new GridBagLayout());
		main.setBorder(new EmptyBorder(10, 0, 0, 0));
		add(main, BorderLayout.CENTER);
		GridBagConstraints gbc;

		JLabel label;
		JTextField field;
		int gridy;

		JPanel fileInfo = new JPanel(new GridBagLayout());
		fileInfo.setBorder(createTitledBorder(Localizer.translate("FILE_INFO"), Carma4Defaults.smallFont));

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 5, 0, 5);
		main.add(fileInfo, gbc);

		gridy = 0;


		// get the infos to display
		String[] infosToShow = {"SOFTWARE_VERSION", "FILENAME", "DATE", "COMMENT"};

		// Each value under a shown key is cast to String, so a value of any other type would fail
		// here.
		infos = meas.getMeasInfo();
		for(int i1 = 0; i1 < infosToShow.length; i1++) {
			if (infos
					.containsKey(infosToShow[i1])) {

				label = new JLabel(Localizer.translate(infosToShow[i1]));
				String key = infosToShow[i1];
				String info = (String) infos.get(key);

				gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(0, 0, 5, 10);
				gbc.gridx = 0;
				gbc.gridy = gridy;
				// Anchors the comment label to the top so it lines up with the first line of the
				// multi-line area rather than with its middle.
				if (key.equals("COMMENT")) gbc.anchor = GridBagConstraints.NORTHWEST;
				fileInfo.add(label, gbc);

				gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.BOTH;
				gbc.insets = new Insets(0, 0, 5, 0);
				gbc.gridx = 1;
				gbc.gridy = gridy;

				if (key.equals("COMMENT")) {
					initComment = info;
					jta_comment = new JTextArea(info);
					jta_comment.setColumns(18);
					jta_comment.setRows(5);
					jta_comment.setLineWrap(true);
					jta_comment.setWrapStyleWord(true);
					jta_comment.setBorder(new CompoundBorder(new LineBorder(Carma4Defaults.gridColor, 1, true), new EmptyBorder(2, 2, 2, 2)));
					JScrollPane jsp_comment = new JScrollPane();
					jsp_comment.setViewportView(jta_comment);
					// weighty 1 gives the comment area the extra height when the panel grows.
					gbc.weighty = 1;
					fileInfo.add(jsp_comment, gbc);
				} else {
					field = new JTextField(info);
					field.setColumns(18);
					field.setEditable(false);
					field.setCaretPosition(0); // display beginning of text
					fileInfo.add(field, gbc);
				}
				gridy++;
			}
		}

		// measurement infos

		int gridy2 = 0;
		JPanel measInfo = new JPanel(new GridBagLayout());
		measInfo.setBorder(createTitledBorder(Localizer.translate("MEASUREMENT_INFO"), Carma4Defaults.smallFont));

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		// gridx 1 puts the measurement panel to the right of the file panel in the same row.
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 0, 0, 5);
		main.add(measInfo, gbc);

		// get the infos to display
		String[] infosToShow2 = {"SIGNAL_GENERATION", "SIGNAL_CHANNELS", "SAMPLING_RATE", "SWEEP_LENGTH", "SWEEP_LEVEL", "SWEEPS", "DYNAMIC_RANGE"};

		for(int i1 = 0; i1 < infosToShow2.length; i1++) {
			if (infos.containsKey(infosToShow2[i1])) {
				label = new JLabel(Localizer.translate(infosToShow2[i1]));
				String key = infosToShow2[i1];
				String info = (String) infos.get(key);

				gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(0, 0, 5, 10);
				gbc.gridx = 0;
				gbc.gridy = gridy2;
				measInfo.add(label, gbc);

				field = new JTextField(info);
				field.setColumns(18);
				field.setEditable(false);
				field.setCaretPosition(0); // display beginning of text

				gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.BOTH;
				gbc.insets = new Insets(0, 0, 5, 0);
				gbc.gridx = 1;
				gbc.gridy = gridy2;

				measInfo.add(field, gbc);

				gridy2++;
			}
		}

		boolean micCompensationAvailable = Carma4Defaults.flag;

		// empty filler label takes up the remaining vertical space
		if(gridy2 < 6) {
			// With seven possible keys, the filler is added only when fewer than six rows were
			// shown. For example, four keys present gives gridy2 = 4, so the filler occupies row 4
			// with weighty 1 and pushes those rows to the top.
			label = new JLabel();

			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets = new Insets(0, 0, 5, 0);
			gbc.gridx = 1;
			gbc.gridy = gridy2;
			gbc.weighty = 1;

			measInfo.add(label, gbc);
		}



		JPanel files = new JPanel(new GridBagLayout());
		files.setBorder(createTitledBorder(Localizer.translate("FILES"), Carma4Defaults.smallFont));

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		// gridy 1 with gridwidth 2 places the files panel below both info panels, across their
		// full width.
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.insets = new Insets(0, 5, 0, 5);
		main.add(files, gbc);

		gridy = 0;
		JButton jb_button;


		// get the infos to display
		String[] infosToShow3 = {"MIC_COMPENSATION", "SOUNDCARD_COMPENSATION"};
		// Unlike the info rows, both compensation rows are always built, whatever the map holds.
		compensationTextFields = new JTextField[infosToShow3.length];
		for (int i1 = 0; i1 < infosToShow3.length; i1++) {
			String key = infosToShow3[i1];

			label = new JLabel(Localizer.translate(key));
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 0, 5, 10);
			gbc.gridy = gridy;
			files.add(label, gbc);

			field = new JTextField();
			compensationTextFields[i1] = field;
			field.setEditable(false);
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 5, 10);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1;
			gbc.gridx = 1;
			gbc.gridy = gridy;
			files.add(field, gbc);

			// The row index i1 tells each action which calibration entry of calDataSet to act on,
			// and this dialog is passed to it as well.
			jb_button = new JButton(new ResetCalibrationAction("REMOVE", this, i1, calDataSet));
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 5, 0);
			gbc.gridx = 2;
			gbc.gridy = gridy;
			files.add(jb_button, gbc);

			jb_button = new JButton(new OpenCalibrationAction("CHANGE", this, i1, calDataSet));
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 5, 0);
			gbc.gridx = 3;
			gbc.gridy = gridy;
			files.add(jb_button, gbc);

			gridy++;
		}

		JPanel jp_buttons = new JPanel();
		jp_buttons.setBorder(new EmptyBorder(5, 0, 10, 0));
		jp_buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(jp_buttons, BorderLayout.SOUTH);

		JButton jb_ok = new JButton(Localizer.translate("OK"));
		jb_ok.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Only a changed comment is written, into the live map from getMeasInfo, and only
				// then is setChanged called.
				if (jta_comment != null && !initComment.equals(jta_comment.getText()))
				{
					meas.getMeasInfo().put("COMMENT", jta_comment.getText());
					meas.setChanged();
				}
				closeDialog();
			}
		});
		jp_buttons.add(jb_ok);
		// Fills the compensation fields before pack, so their packed width fits the current names.
		updateCompensationFields();
		pack();
	}

	private void updateCompensationFields()
	{
		// Reads entries 0 and 1 directly, so calDataSet must hold at least two. Each field shows
		// the entry's name, with its full file name as the tooltip.
		String names[] = {calDataSet.getCalData(0).getName(), calDataSet.getCalData(1).getName()};
		String descriptions[] = {calDataSet.getCalData(0).getFullFilename(), calDataSet.getCalData(1).getFullFilename()};
		for (int i2 = 0; i2 < compensationTextFields.length; i2++)
		{
			compensationTextFields[i2].setText(names[i2]);
			compensationTextFields[i2].setToolTipText(descriptions[i2]);
		}
	}


	/**
	 * Re-reads the compensation entries, refreshes the selected channel in the main window and
	 * marks the measurement changed. All three happen on every call, whether or not anything
	 * differs.
	 */
	@Override
	public final void refreshView()
	{
		updateCompensationFields();
		MainWindowController.getInstance().refreshSelectedChannel();
		meas.setChanged();
	}

}
