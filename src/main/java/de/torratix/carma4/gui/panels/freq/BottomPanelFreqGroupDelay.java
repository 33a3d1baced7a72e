/*
 * Shows three radio buttons above an overplot list, labelled as measured, minimum-phase and
 * excess-phase group delay. A click maps the selected button's position in the ButtonGroup to the
 * PhaseType constant with the same index. It stores that constant through the static
 * DataPanelFreqGroupDelay.setPhaseType and refreshes the data panel. selectPhaseType sets the
 * selection from code while initBottomPanel is raised.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class BottomPanelFreqGroupDelay extends BottomPanel {

	private static final long serialVersionUID = 1L;

	final class GroupDelayListener implements ActionListener {

		@Override
		public final void actionPerformed(ActionEvent ae) {
			// The ButtonGroup returns buttons in the order they were added (md, mpgd, epgd), so gd
			// matches the radioButtons index. For example, clicking the excess-phase button passes
			// PhaseType.values()[2].
			int gd = 0;
			for (Enumeration elements = bg_groupDelay.getElements(); elements
					.hasMoreElements();) {
				JRadioButton button = (JRadioButton) elements.nextElement();
				if ((button.isSelected()) && (!initBottomPanel)) {
					DataPanelFreqGroupDelay.setPhaseType(AnalyserMath.PhaseType.values()[gd]);
					dataPanel.refresh();
					return;
				}
				gd++;
			}
		}
	}

	private DataPanelFreqGroupDelay dataPanel;
	private ButtonGroup bg_groupDelay;
	private JRadioButton radioButtons[];
	/**
	 * True only while selectPhaseType runs. The listener ignores selections while it is set.
	 */
	private boolean initBottomPanel = false;

	public BottomPanelFreqGroupDelay(DataPanelFreqGroupDelay dataPanel) {
		super();
		this.dataPanel = dataPanel;

		setLayout(new BorderLayout(0, 2));

		GroupDelayListener groupDelayListener = new GroupDelayListener();

		JPanel jp_groupDelay = new JPanel();
		jp_groupDelay.setLayout(new FlowLayout(FlowLayout.CENTER,
				wideSpacing / 2, 0));

		radioButtons = new JRadioButton[AnalyserMath.PhaseType.values().length];

		JRadioButton md = new JRadioButton();
		md.setText(Localizer.translate("MEASURED_GROUP_DELAY"));
		md.addActionListener(groupDelayListener);
		// The measured button starts selected.
		md.setSelected(true);
		jp_groupDelay.add(md);
		radioButtons[0] = md;

		JRadioButton mpgd = new JRadioButton();
		mpgd.setText(Localizer.translate("MINIMUM_PHASE_GROUP_DELAY"));
		mpgd.addActionListener(groupDelayListener);
		jp_groupDelay.add(mpgd);
		radioButtons[1] = mpgd;

		JRadioButton epgd = new JRadioButton();
		epgd.setText(Localizer.translate("EXCESS_PHASE_GROUP_DELAY"));
		epgd.addActionListener(groupDelayListener);
		jp_groupDelay.add(epgd);
		radioButtons[2] = epgd;

		bg_groupDelay = new ButtonGroup();
		bg_groupDelay.add(md);
		bg_groupDelay.add(mpgd);
		bg_groupDelay.add(epgd);

		add(jp_groupDelay, BorderLayout.NORTH);
		createSeparator();
		ovpPanel = new OverplotPanel(BottomPanelFreqGroupDelay.this);
		add(ovpPanel, BorderLayout.SOUTH);
	}

	@Override
	public final void refreshOverplot() {
		ovpPanel.refreshOverplotList();
	}

	@Override
	public final DataPanel getDataPanel() {
		return dataPanel;
	}

	/**
	 * t indexes radioButtons, so it must lie between 0 and 2.
	 */
	public final void selectPhaseType(int t) {
		initBottomPanel = true;
		radioButtons[t].setSelected(true);
		initBottomPanel = false;
	}

}
