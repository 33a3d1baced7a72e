/*
 * Builds the phase view's bottom strip above an overplot list. It holds one radio button per
 * AnalyserMath.PhaseType constant, labelled with that constant's toString, and an unwrap-phase
 * check box. Selecting a button passes the matching PhaseType to the data panel's setPhaseType,
 * and toggling the box calls setPhaseUnwrapped. setPhaseAndUnwrap sets both controls from code
 * while initBottomPanel is true, so neither listener forwards those changes back to the data
 * panel.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class BottomPanelFreqPhase extends BottomPanel {

	private static final long serialVersionUID = 1L;

	final class PhaseListener implements ItemListener {

		@Override
		public final void itemStateChanged(ItemEvent iEvent) {
			// Only SELECTED events act, since the group also fires DESELECTED for the button
			// losing selection. Position p in the group equals the PhaseType ordinal, because the
			// buttons were added in values() order.
			if (iEvent.getStateChange() == ItemEvent.SELECTED) {
				if (!initBottomPanel) {
					int p = 0;
					for (Enumeration elements = bg_phase.getElements(); elements
							.hasMoreElements();) {
						JRadioButton button = (JRadioButton) elements
								.nextElement();
						if (button.isSelected()) {
							dataPanel.setPhaseType(AnalyserMath.PhaseType.values()[p]);
							return;
						}
						p++;
					}
				}
			}
		}
	}

	private DataPanelFreqPhase dataPanel;
	private JCheckBox jcbx_unwrapPhase;
	private ButtonGroup bg_phase;
	private JRadioButton radioButtons[];
	/**
	 * Raised only inside setPhaseAndUnwrap. Both listeners return early while it is true.
	 */
	private boolean initBottomPanel = false;

	public BottomPanelFreqPhase(DataPanelFreqPhase dataPanel) {
		super();
		this.dataPanel = dataPanel;
		final BottomPanelFreqPhase self = this;

		setLayout(new BorderLayout(0, 2));

		PhaseListener phaseListener = new PhaseListener();

		JPanel jp_phase = new JPanel();
		jp_phase.setLayout(new FlowLayout(FlowLayout.CENTER, wideSpacing / 2,
				0));

		bg_phase = new ButtonGroup();

		AnalyserMath.PhaseType pt[] = AnalyserMath.PhaseType.values();
		radioButtons = new JRadioButton[pt.length];
		// One button per constant keeps radioButtons, the ButtonGroup order and PhaseType.values()
		// aligned index by index.
		for (int i = 0; i < pt.length; i++) {
			radioButtons[i] = new JRadioButton(pt[i].toString());
			radioButtons[i].addItemListener(phaseListener);
			bg_phase.add(radioButtons[i]);
			jp_phase.add(radioButtons[i]);
		}
		JSeparator js = new JSeparator(SwingConstants.VERTICAL);
		js.setPreferredSize(new Dimension(2, 14));
		jp_phase.add(js);

		jcbx_unwrapPhase = new JCheckBox(Localizer.translate("UNWRAP_PHASE"));
		// The check box font is one point smaller than its default.
		jcbx_unwrapPhase.setFont(jcbx_unwrapPhase.getFont().deriveFont(
				jcbx_unwrapPhase.getFont().getSize() - 1.0F));
		jcbx_unwrapPhase.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent iEvent) {
				// Changes made from setPhaseAndUnwrap are ignored. Otherwise both SELECTED and
				// DESELECTED are forwarded, as true and false.
				if (initBottomPanel) {
					return;
				}
				if (iEvent.getStateChange() == ItemEvent.SELECTED) {
					self.dataPanel.setPhaseUnwrapped(true);
				} else {
					self.dataPanel.setPhaseUnwrapped(false);
				}
			}
		});

		jp_phase.add(jcbx_unwrapPhase);

		add(jp_phase, BorderLayout.NORTH);
		createSeparator();

		ovpPanel = new OverplotPanel(BottomPanelFreqPhase.this);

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
	 * t must be a valid PhaseType ordinal. The data panel is not told about either change, so it
	 * must already hold these settings.
	 */
	public final void setPhaseAndUnwrap(int t, boolean unwrap) {
		initBottomPanel = true;
		radioButtons[t].setSelected(true);
		jcbx_unwrapPhase.setSelected(unwrap);
		initBottomPanel = false;
	}
}
