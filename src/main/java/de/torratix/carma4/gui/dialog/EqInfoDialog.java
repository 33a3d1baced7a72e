/*
 * A dialog that lists the EQ bands of one channel of a measurement in a table. A combo box
 * switches the channel, and there are buttons for text export and for closing. The table model is
 * built from channel 0. When the combo box changes, its listener swaps the band list inside the
 * same model. The table's renderer, row height and column widths are therefore set up only once,
 * in the constructor. The measurement and channelIndex are fields shared by the constructor and
 * that listener.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.action.ExportTxtAction;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CenterTableCellRenderer;
import de.torratix.carma4.gui.util.CarmaTableModelEq;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

public class EqInfoDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	private JTable jtable;
	private CarmaMeasurement meas;
	private JScrollPane scrollPane;
	private JComboBox jcobx_channels;
	private CarmaTableModelEq carmaTableModelEq;
	private int channelIndex;
	private boolean ksdMode = false;
	
	
	/**
	 * 
	 * @param frame parent frame
	 * @param meas CarmaMeasurement
	 */
	public EqInfoDialog(TorratixFrame frame, CarmaMeasurement meas) {
		super(frame, Localizer.translate("EQUALIZER_INFO"));
		
		this.meas = meas;		
		
		// create table
		channelIndex = 0;
		// Starts on channel 0. Here getEq() is dereferenced without a null check, so channel 0
		// must exist and have an EQ.
		carmaTableModelEq = new CarmaTableModelEq(this.meas.getChannel(channelIndex).getEq().getEqBands(), false);
		// The KSD mode of the channel's selected band only decides the table's starting height
		// below.
		ksdMode = this.meas.getChannel(channelIndex).getEq().getSelectedEqBand().isKSD_MODE();
		
		// Panel: North
		JPanel north = new JPanel(new BorderLayout(0, 0));
		north.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

		JPanel channelSelectPanel = new JPanel(new GridBagLayout());

		// Label: channels
		JLabel jl_channels = new JLabel();
		jl_channels.setHorizontalAlignment(SwingConstants.LEFT);
		jl_channels.setText(Localizer.translate("CHANNEL"));
		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		channelSelectPanel.add(jl_channels, gbc);

		// Combo entries follow the channel list order, so a combo index is also the index passed
		// to meas.getChannel.
		List channels = this.meas.getChannelList();
		String[] channelString = new String[channels.size()];
		for(int i = 0; i < channels.size(); i++) {
			channelString[i] = Localizer.translate(((CarmaChannel) channels.get(i)).getName());
		}
		jcobx_channels = new JComboBox<String>(channelString);
		jcobx_channels.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent ie) {
				// An item change fires both a deselect and a select event; acting only on SELECTED
				// reloads the model once per change.
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					channelIndex = jcobx_channels.getSelectedIndex();
					CarmaEqChannel eqChannel = meas.getChannel(channelIndex).getEq();
					// A channel without an EQ leaves the table showing the previous channel's
					// bands while channelIndex already points to the new one.
					if(eqChannel != null) {
						carmaTableModelEq.setEqBandList(eqChannel.getEqBands());
					}
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 20);
		channelSelectPanel.add(jcobx_channels, gbc);
		north.add(channelSelectPanel, BorderLayout.WEST);
		add(north, BorderLayout.NORTH);

		// panel
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(new Insets(5, 10, 0, 10)));

		jtable = new JTable();
		// Selected cells are drawn black on white.
		jtable.setSelectionBackground(Color.WHITE);
		jtable.setSelectionForeground(Color.BLACK);
		jtable.setDefaultRenderer(Object.class, new CenterTableCellRenderer());
		// The viewport is 120 pixels high in KSD mode and 100 otherwise. Its 530 pixel width
		// equals the sum of the column widths below.
		int vheight = ksdMode ? 120 : 100;
		jtable.setPreferredScrollableViewportSize(new Dimension(530, vheight));

		JLabel labelHeight = new JLabel();
		// A row is one text line of the default label font plus 2 pixels; a font height of 16
		// gives rows of 18.
		int cellheight = labelHeight.getFontMetrics(labelHeight.getFont()).getHeight() + 2;
		jtable.setRowHeight(cellheight);
		jtable.setModel(carmaTableModelEq);

		// Min, max and preferred width are set equal, so the columns cannot be resized. The model
		// must supply at least five columns, or getColumn fails.
		int[] widths = new int[] { 50, 170, 110, 80, 120 };

		for (int i = 0; i < widths.length; i++) {
			TableColumn column = jtable.getColumnModel().getColumn(i);
			column.setMinWidth(widths[i]);
			column.setMaxWidth(widths[i]);
			column.setPreferredWidth(widths[i]);
		}

		scrollPane = new JScrollPane(jtable);
		panel.add(scrollPane, BorderLayout.CENTER);

		// panel to dialog
		add(panel, BorderLayout.CENTER);

		JPanel jp_button = new JPanel();
		jp_button.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		jp_button.setBorder(new EmptyBorder(10, 10, 10, 10));

		JButton jb_export =new JButton(new ExportTxtAction("EXPORT_TXT_FILE", 1, this));
		jp_button.add(jb_export);
		
		JButton jb_close = new JButton(Localizer.translate("CLOSE"));
		jb_close.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent ae) {
				// Closing goes through closeDialog, so any override of it also runs for this
				// button.
				closeDialog();
			}
		});
		jp_button.add(jb_close);

		add(jp_button, BorderLayout.SOUTH);
	}

}
