/*
 * Builds the equalizer view's bottom strip. It has a row of controls for choosing an EQ band and
 * its filter type, and for entering frequency, Q and gain, with an overplot list below. Choosing a
 * band or a type writes to the shared CarmaEqChannel, then calls updateEqLink, refreshOverplot and
 * the data panel's refresh. The number fields stay read-only until clicked. Enter locks the field,
 * marks the measurement changed and calls applyTextFields, which copies every field into the
 * selected band. refreshOverplot works the other way, loading the selected band's values back into
 * the fields and combos.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.tools.gui.TorratixNumberTextField;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class BottomPanelFreqEq extends BottomPanel {

	private static final long serialVersionUID = -6241264602547036491L;

	/**
	 * One instance serves all three number fields. A click toggles a field between read-only and
	 * editable, and Enter applies all fields at once. Both handlers record the source in
	 * activeTextfield so that refreshOverplot can lock it again later.
	 */
	final class TextFieldListener extends MouseAdapter implements KeyListener {

		@Override
		public final void mouseClicked(MouseEvent e) {
			activeTextfield = (TorratixNumberTextField) e.getSource();
			if (activeTextfield != null && activeTextfield.isEnabled()) {
				boolean ae = activeTextfield.isEditable();
				// The first click on a locked field unlocks it and selects its text, so typing
				// replaces the value. A click on a field that is already editable locks it again
				// without applying anything.
				if (!ae) {
					activeTextfield.setEditable(!ae);
					activeTextfield.selectAll();
					return;
				}
				activeTextfield.setEditable(!ae);
			}
		}

		@Override
		public final void keyTyped(KeyEvent arg0) {
		}

		@Override
		public final void keyReleased(KeyEvent arg0) {
		}

		@Override
		public final void keyPressed(KeyEvent e) {
			// Only Enter applies. The measurement is flagged as changed before applyTextFields
			// pushes the values into the band.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				activeTextfield = (TorratixNumberTextField) e.getSource();
				activeTextfield.setEditable(false);
				dataPanel.getMeasurement().setChanged();
				applyTextFields();
			}
		}
	}

	private DataPanelFreq dataPanel;
	private TorratixNumberTextField jtf_q;
	private TorratixNumberTextField jtf_gain;
	private TorratixNumberTextField jtf_freq;
	/**
	 * Starts as a detached field so refreshOverplot can query it before any real field has been
	 * clicked, without a null check.
	 */
	private TorratixNumberTextField activeTextfield = new TorratixNumberTextField();
	private JComboBox jcobx_eqNumber;
	private JComboBox jcobx_eqType;
	private CarmaEqChannel eqChannel;
	private JPanel jp_eqSettings;

	public BottomPanelFreqEq(DataPanelFreqEqualizer dataPanel,
			CarmaEqChannel carmaEQChannel) {
		super();
		this.dataPanel = dataPanel;
		this.eqChannel = carmaEQChannel;

		final BottomPanelFreqEq self = this;
		setLayout(new BorderLayout(0, 2));

		jp_eqSettings = new JPanel(new GridBagLayout());

		JLabel jlb_title = new JLabel(Localizer.translate("EQ"));
		Font fTitle = jlb_title.getFont().deriveFont(
				jlb_title.getFont().getStyle() | Font.BOLD);
		jlb_title.setFont(fTitle);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		jp_eqSettings.add(jlb_title, gbc);

		// Band labels are 1-based and padded with two spaces, so three bands give "  1", "  2" and
		// "  3". A null channel yields an empty combo.
		int numEQ = eqChannel != null ? eqChannel.getEqBands().size() : 0;
		String strNumbers[] = new String[numEQ];
		for (int i = 0; i < numEQ; i++)
			strNumbers[i] = "  " + (i + 1);
		jcobx_eqNumber = new JComboBox(strNumbers);
		jcobx_eqNumber.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent itemEvent) {
				// Only SELECTED events act, because a selection change also fires DESELECTED for
				// the old item. The band index is stored in the channel first, so updateEqLink and
				// refreshOverplot read the new band.
				if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
					int eqRowNumber = self.jcobx_eqNumber.getSelectedIndex();
					self.eqChannel.setSelectedEqBand(eqRowNumber);
					self.dataPanel.updateEqLink(self.eqChannel);
					self.refreshOverplot();
					self.dataPanel.refresh();
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jp_eqSettings.add(self.jcobx_eqNumber, gbc);

		JLabel jlb_type = new JLabel(Localizer.translate("TYPE"));
		jlb_type.setFont(fTitle);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, wideSpacing, 0, 5);
		jp_eqSettings.add(jlb_type, gbc);

		CarmaEqBand.EqType arrEQT[] = CarmaEqBand.EqType.values();
		boolean isConcert = Carma4Defaults.IS_CONCERT;

		// in KSD mode only the first EQ type can be chosen
		int eqCnt = 7;
		if (eqChannel != null) {
			// The count is taken once, from the band selected at construction. Later band changes
			// do not rebuild this combo.
			eqCnt = eqChannel.getSelectedEqBand().isKSD_MODE() ? 1 : 7;
		}
		// Names come from the first eqCnt enum constants in declaration order, so a combo index
		// maps straight to EqType.values()[index]. With one entry, the index is always 0.
		String strEQT[] = new String[eqCnt];
		for (int i = 0; i < eqCnt; i++) {
			strEQT[i] = Localizer.translate(arrEQT[i].toString());
		}
		jcobx_eqType = new JComboBox(strEQT);
		((JLabel) jcobx_eqType.getRenderer())
				.setHorizontalAlignment(SwingConstants.CENTER);
		jcobx_eqType.setMaximumRowCount(eqCnt);
		jcobx_eqType.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent itemEvent) {
				if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
					// A null band skips the write, but the views are still refreshed.
					CarmaEqBand eq = self.eqChannel.getSelectedEqBand();
					if (eq != null) {
						eq.setType(CarmaEqBand.EqType.values()[self.jcobx_eqType
								.getSelectedIndex()]);
						self.dataPanel.updateEqLink(self.eqChannel);
					}
					self.refreshOverplot();
					self.dataPanel.refresh();
				}
			}
		});
		gbc = new GridBagConstraints();
		jp_eqSettings.add(jcobx_eqType, gbc);

		JLabel jlb_freq = new JLabel(Localizer.translate("FREQ"));
		jlb_freq.setFont(fTitle);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, wideSpacing, 0, 5);
		jp_eqSettings.add(jlb_freq, gbc);

		// All three number fields are sized from a throwaway field holding the widest frequency
		// text. Their height is two pixels less than the window's button height.
		JTextField jtf = new JTextField("  20000  ");
		Dimension dim = new Dimension(jtf.getPreferredSize().width,
				TorratixBaseWindow.buttonHeight - 2);

		TextFieldListener tfListener = new TextFieldListener();
		boolean isConcert2 = Carma4Defaults.IS_CONCERT;
		jtf_freq = new TorratixNumberTextField(2.0, 20000.0);
		jtf_freq.setHorizontalAlignment(SwingConstants.CENTER);
		// The fields start read-only, and TextFieldListener unlocks them on click.
		jtf_freq.setEditable(false);
		jtf_freq.setPreferredSize(dim);
		jtf_freq.setToolTipText(Localizer.translate("CLICK_TO_ENTER_VALUE"));
		jtf_freq.addKeyListener(tfListener);
		jtf_freq.addMouseListener(tfListener);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jp_eqSettings.add(jtf_freq, gbc);

		JLabel jlb_unitFreq = new JLabel(Localizer.translate("UNIT_HZ"));
		jlb_unitFreq.setFont(fTitle);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 0);
		jp_eqSettings.add(jlb_unitFreq, gbc);

		JLabel jlb_q = new JLabel(Localizer.translate("EQ_Q"));
		jlb_q.setFont(fTitle);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, wideSpacing, 0, 5);
		jp_eqSettings.add(jlb_q, gbc);

		jtf_q = new TorratixNumberTextField(0.3, 100.0);
		jtf_q.setHorizontalAlignment(SwingConstants.CENTER);
		jtf_q.setEditable(false);
		jtf_q.setPreferredSize(dim);
		jtf_q.setToolTipText(Localizer.translate("CLICK_TO_ENTER_VALUE"));
		jtf_q.addKeyListener(tfListener);
		jtf_q.addMouseListener(tfListener);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jp_eqSettings.add(jtf_q, gbc);

		JLabel jlb_gain = new JLabel(Localizer.translate("GAIN"));
		jlb_gain.setFont(fTitle);

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, wideSpacing, 0, 5);
		jp_eqSettings.add(jlb_gain, gbc);

		jtf_gain = new TorratixNumberTextField(-48.0, 24.0);
		jtf_gain.setHorizontalAlignment(SwingConstants.CENTER);
		jtf_gain.setEditable(false);
		jtf_gain.setPreferredSize(dim);
		jtf_gain.setToolTipText(Localizer.translate("CLICK_TO_ENTER_VALUE"));
		jtf_gain.addKeyListener(tfListener);
		jtf_gain.addMouseListener(tfListener);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jp_eqSettings.add(jtf_gain, gbc);

		JLabel jlb_db = new JLabel(Localizer.translate("UNIT_DB"));
		jlb_db.setFont(fTitle);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 0);
		jp_eqSettings.add(jlb_db, gbc);

		add(jp_eqSettings, BorderLayout.NORTH);
		self.createSeparator();
		// Disables every control in the settings row, labels included, until a caller passes true
		// to setSettingsEnabled.
		setSettingsEnabled(false);

		ovpPanel = new OverplotPanel(BottomPanelFreqEq.this);

		add(ovpPanel, BorderLayout.SOUTH);
	}

	/**
	 * Only swaps the reference. The fields and the band combo catch up at the next
	 * refreshOverplot.
	 */
	public final void setEqChannel(CarmaEqChannel ch) {
		eqChannel = ch;
	}

	public final void setSettingsEnabled(boolean isEnabled) {
		// Walks only the direct children of the settings row, so labels change state together with
		// the combos and fields. ovpPanel lies outside this row and is untouched.
		Component comps[] = jp_eqSettings.getComponents();
		for (int i = 0; i < comps.length; i++) {
			Component c = comps[i];
			c.setEnabled(isEnabled);
		}
	}

	@Override
	public final void refreshOverplot() {
		// The overplot list is always reloaded. The fields and combos are loaded only when a
		// channel is set.
		ovpPanel.refreshOverplotList();
		if (eqChannel != null) {
			CarmaEqBand eq = eqChannel.getSelectedEqBand();
			jtf_gain.setText("" + eq.getGain());
			jtf_gain.commitValue();
			// A band without Q shows a dash, and that field is not committed.
			if (!eq.hasQ()) {
				jtf_q.setText("-");
			} else {
				jtf_q.setText("" + eq.getQ());
				jtf_q.commitValue();
			}
			double fr = eq.getFreq();
			// The frequency is shown as a whole number with no grouping, so 1234.6 becomes "1235".
			DecimalFormat df = new DecimalFormat("#####");
			jtf_freq.setText(df.format((fr < 100.0 ? fr
					: (fr < 1000.0 ? fr : fr))));
			jtf_freq.commitValue();
			// The band list can grow after construction or after setEqChannel, so the combo is
			// rebuilt once the selected index is past its last item. The new model is filled
			// before it is set, so filling it fires no band listener that would select band 1.
			if (eqChannel.getSelectedEqBandIndex() >= jcobx_eqNumber.getModel()
					.getSize()) {
				DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
				int numEQ = eqChannel != null ? eqChannel.getEqBands().size()
						: 0;
				for (int i = 0; i < numEQ; i++)
					comboModel.addElement("  " + (i + 1));
				jcobx_eqNumber.setModel(comboModel);
			}
			// When the index differs, setSelectedIndex fires the item listeners above. They store
			// the value just shown and call refreshOverplot again, and on that inner call the
			// combos already match.
			jcobx_eqNumber.setSelectedIndex(eqChannel.getSelectedEqBandIndex());
			jcobx_eqType.setSelectedIndex(eq.getType().ordinal());

			// Ends any unfinished edit, so a reload from elsewhere leaves no field editable.
			if ((activeTextfield.isEnabled()) && (activeTextfield.isEditable())) {
				activeTextfield.setEditable(false);
			}
		}
	}

	@Override
	public final DataPanel getDataPanel() {
		return dataPanel;
	}

	/**
	 * Writes type, frequency, gain and Q from the controls into the selected band, including
	 * fields that were not edited. refreshOverplot then reloads the fields from the band. A
	 * channel must be set. A null selected band skips the writes, but the views still refresh.
	 */
	public final void applyTextFields() {
		CarmaEqBand eq = eqChannel.getSelectedEqBand();
		if (eq != null) {
			eq.setType(CarmaEqBand.EqType.values()[jcobx_eqType
					.getSelectedIndex()]);
			eq.setFreq(jtf_freq.getValue());
			eq.setGain(jtf_gain.getValue());
			eq.setQ(jtf_q.getValue());
			dataPanel.updateEqLink(eqChannel);
		}

		refreshOverplot();
		dataPanel.refresh();
	}
}
