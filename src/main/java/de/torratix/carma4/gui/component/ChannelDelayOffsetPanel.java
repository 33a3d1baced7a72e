/*
 * Builds a toolbar strip for one channel: a separator, a bold "offset" label with the channel
 * name, a spinner in steps of 5 and a unit label. Spinner changes are written straight into the
 * channel's virtual offset, and the owning data panel is repainted. The spinner and both labels
 * start disabled.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqSummation;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChannelDelayOffsetPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private CarmaChannel channel;
	private DataPanel dataPanel;

	public ChannelDelayOffsetPanel(DataPanelFreqSummation dataPanelFreqSummation, CarmaChannel channel)
	{
		// Chaining to the private constructor hands the GridBagLayout to JPanel at construction,
		// before any child is added.
		this(new GridBagLayout());
		final ChannelDelayOffsetPanel panel = this;
		this.dataPanel = dataPanelFreqSummation;
		this.channel = channel;
		this.setToolTipText(Localizer.translate("SUB_OFFSET2"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 10, 0, 10);
		JSeparator s = new JSeparator(SwingConstants.VERTICAL);
		s.setPreferredSize(new Dimension(2, 14));
		panel.add(s, c);
		
		JLabel labelOffset = new JLabel(Localizer.translate("SUB_OFFSET") + " " + Localizer.translate(channel.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		Font f = labelOffset.getFont().deriveFont(labelOffset.getFont().getStyle() | Font.BOLD);
		labelOffset.setFont(f);
		labelOffset.setEnabled(false);
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 0);
		panel.add(labelOffset, c);
		// The channel's current offset must lie within -700..700, or the SpinnerNumberModel
		// constructor throws.
		final JSpinner offsetSpinner = new JSpinner(new SpinnerNumberModel(channel.getVirtualOffset(), -700, 700, 5));
		offsetSpinner.setPreferredSize(new Dimension(65, TorratixBaseWindow.buttonHeight));
		offsetSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent event)
				{
					// snap the value to the spinner's step of 5
					int value = ((SpinnerNumberModel) offsetSpinner.getModel()).getNumber().intValue();
					// A typed value such as 12 rounds to 10, 13 rounds to 15, and -12 rounds to
					// -10. Setting the snapped value fires this listener again, and that second
					// pass finds a multiple of 5 and applies it.
					if(value % 5 != 0)
					{
						value = Math.round(value / 5.0f) * 5;
						((SpinnerNumberModel) offsetSpinner.getModel()).setValue(value);
					}
					panel.channel.setVirtualOffset(value);
					panel.dataPanel.repaint();
				}
			});
		// The "###" pattern shows whole numbers with no grouping separators.
		offsetSpinner.setEditor(new JSpinner.NumberEditor(offsetSpinner, "###")); //$NON-NLS-1$
		offsetSpinner.setEnabled(false);
		// The label's constraints object is reused here; GridBagLayout copies the constraints on
		// each add, so changing the insets does not affect the label.
		c.insets = new Insets(0, 5, 0, 0);
		panel.add(offsetSpinner, c);
		JLabel labelCm = new JLabel(Localizer.translate("UNIT_CM")); //$NON-NLS-1$
		labelCm.setFont(f);
		labelCm.setEnabled(false);
		c = new GridBagConstraints();
		c.insets = new Insets(0, 2, 0, 0);
		panel.add(labelCm, c);	
	}
	
	private ChannelDelayOffsetPanel(GridBagLayout gridBagLayout)
	{
		super(gridBagLayout);
	}
}
