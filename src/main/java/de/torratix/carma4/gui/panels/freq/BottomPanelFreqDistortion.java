/*
 * Shows a read-only row of distortion readouts for one frequency point (the frequency, harmonic
 * orders two to five and THD) above an overplot panel. A caller hands in a DistortionInfo with
 * setDistInfo and may pick dB or percent with setDistortionFormat. Each setValues call then
 * formats the five values for one index into the fields, or writes "-" when no info is set.
 * refreshOverplot shows or hides each readout from the static bit mask in DataPanelFreqDistortion
 * and lays the row out again. No field is editable, so the panel only shows state pushed into it.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.core.math.DistortionInfo;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.tools.gui.TorratixNumberTextField;
import de.torratix.tools.gui.TorratixWindowBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BottomPanelFreqDistortion extends BottomPanel
{
	private static final long serialVersionUID = -6241264602547036491L;
	private TorratixNumberTextField jtf_freq;
	private TorratixNumberTextField jtf_k2;
	private TorratixNumberTextField jtf_k3;
	private TorratixNumberTextField jtf_k4;
	private TorratixNumberTextField jtf_k5;
	private TorratixNumberTextField jtf_thd;
	private JLabel jl_k2;
	private JLabel jl_k3;
	private JLabel jl_k4;
	private JLabel jl_k5;
	private JLabel jl_thd;
	private JPanel jp_distortionInfo;
	private DataPanelFreq dataPanel;
	/**
	 * Stays null until setDistInfo is called; while null, setValues fills every value field with
	 * "-".
	 */
	private DistortionInfo distInfo = null;
	/**
	 * Read on each setValues call, so a format change shows only at the next setValues; the
	 * constructor starts it at DECIBEL.
	 */
	private DistortionInfo.DistortionFormat distortionFormat;


	public BottomPanelFreqDistortion(DataPanelFreq dataPanel)
	{
		this(dataPanel, false);
	}


	private BottomPanelFreqDistortion(DataPanelFreq dataPanel, boolean isPhase)
	{
		this.dataPanel = dataPanel;
		setDistortionFormat(false);

		setLayout(new BorderLayout(0,2));

		jp_distortionInfo = new JPanel(new GridBagLayout());
		jp_distortionInfo.setBorder(new EmptyBorder(0, 10, 0, 8));

		// JLabel in BottomPanelFreqDistortion
		JLabel l_freq = new JLabel(Localizer.getValue("FREQ"));
		// Bold is ORed into the label's existing style, and this one font is reused for every
		// heading label in the row.
		Font font = l_freq.getFont().deriveFont(l_freq.getFont().getStyle() | Font.BOLD);
		l_freq.setFont(font);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 5);
		jp_distortionInfo.add(l_freq, c);

		// Define dimension for JTextField's
		String nonDefaultText = "0.000001%";
		// This field is never added; it only measures the preferred width of the sample text,
		// which becomes the width of every readout field. The height is set two pixels below
		// TorratixWindowBase.toggleButtonHeight.
		JTextField dummyField = new JTextField(nonDefaultText);
		Dimension dim = dummyField.getPreferredSize();
		dim.height = TorratixWindowBase.toggleButtonHeight - 2;

		// JTextField for the frequency
		jtf_freq = new TorratixNumberTextField(20.0, 20000.0);
		jtf_freq.setHorizontalAlignment(SwingConstants.RIGHT);
		// Display only; values arrive through setValues.
		jtf_freq.setEditable(false);
		jtf_freq.setPreferredSize(dim);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_freq, c);
		// trenner
		JSeparator js = new JSeparator(JSeparator.VERTICAL);
		js.setPreferredSize(new Dimension(2, 14));
		c = new GridBagConstraints();
		c.insets = new Insets(0, narrowSpacing, 0, narrowSpacing);
		jp_distortionInfo.add(js, c);
		// k2
		jl_k2 = new JLabel(Localizer.getValue("k2"));
		jl_k2.setFont(font);
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 5);
		jp_distortionInfo.add(jl_k2, c);
		jtf_k2 = new TorratixNumberTextField(0.3, 8.0);
		jtf_k2.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k2.setEditable(false);
		jtf_k2.setPreferredSize(dim);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k2, c);
		// k3
		jl_k3 = new JLabel(Localizer.getValue("k3"));
		jl_k3.setFont(font);
		c = new GridBagConstraints();
		// From k3 on, labels get wideSpacing on the left to set each label-field pair apart from
		// the one before it.
		c.insets = new Insets(0, wideSpacing, 0, 5);
		jp_distortionInfo.add(jl_k3, c);
		jtf_k3 = new TorratixNumberTextField(0.3, 8.0);
		jtf_k3.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k3.setEditable(false);
		jtf_k3.setPreferredSize(dim);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k3, c);
		// k4
		jl_k4 = new JLabel(Localizer.getValue("k4"));
		jl_k4.setFont(font);
		c = new GridBagConstraints();
		c.insets = new Insets(0, wideSpacing, 0, 5);
		jp_distortionInfo.add(jl_k4, c);
		jtf_k4 = new TorratixNumberTextField(0.3, 8.0);
		jtf_k4.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k4.setEditable(false);
		jtf_k4.setPreferredSize(dim);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k4, c);
		// k5
		jl_k5 = new JLabel(Localizer.getValue("k5"));
		jl_k5.setFont(font);
		c = new GridBagConstraints();
		c.insets = new Insets(0, wideSpacing, 0, 5);
		jp_distortionInfo.add(jl_k5, c);
		jtf_k5 = new TorratixNumberTextField(-12.0, 6.0);
		jtf_k5.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k5.setEditable(false);
		jtf_k5.setPreferredSize(dim);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k5, c);
		// THD
		jl_thd = new JLabel(Localizer.getValue("THD"));
		jl_thd.setFont(font);
		c = new GridBagConstraints();
		c.insets = new Insets(0, wideSpacing, 0, 5);
		jp_distortionInfo.add(jl_thd, c);
		jtf_thd = new TorratixNumberTextField(0.3, 8.0);
		jtf_thd.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_thd.setEditable(false);
		jtf_thd.setPreferredSize(dim);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_thd, c);

		add(jp_distortionInfo, BorderLayout.NORTH);

		createSeparator();

		ovpPanel = new OverplotPanel(this);
		add(ovpPanel, BorderLayout.SOUTH);

	}


	/**
	 * Sets the distortion format (dB or %). If parameter is true, percent is used.
	 * @param percent
	 */
	public final void setDistortionFormat(boolean percent)
	{
		this.distortionFormat = percent ? DistortionInfo.DistortionFormat.PERCENT : DistortionInfo.DistortionFormat.DECIBEL;
	}


	@Override
	public final void refreshOverplot()
	{
		// The overplot panel is refreshed only when it exists; the visibility update below runs
		// either way.
		if (ovpPanel != null)
		{
			ovpPanel.refreshOverplotList();
			ovpPanel.disableControls(false);
		}

		// Each readout maps to one mask bit: 0x01 for k2, 0x04 for k3, 0x08 for k4, 0x10 for k5
		// and 0x40 for THD. Bits 0x02 and 0x20 are not read here. For example, a mask of 0x05
		// shows only k2 and k3.
		jtf_k2.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x01) != 0);
		jtf_k3.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x04) != 0);
		jtf_k4.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x08) != 0);
		jtf_k5.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x10) != 0);
		jtf_thd.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x40) != 0);

		// Each label tests the same bit as its field, so a label and its value appear and vanish
		// together.
		jl_k2.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x01) != 0);
		jl_k3.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x04) != 0);
		jl_k4.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x08) != 0);
		jl_k5.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x10) != 0);
		jl_thd.setVisible((DataPanelFreqDistortion.distortionOrderMask & 0x40) != 0);

		// Revalidating makes GridBagLayout lay the row out again, so hidden readouts take no space
		// and the rest close up.
		revalidate();
	}


	@Override
	public final DataPanel getDataPanel()
	{
		return dataPanel;
	}


	/**
	 * Sets the values of the textfields according to the current frequency index.
	 * Without distortion info, "-" is shown.
	 * @param freq frequency of the index
	 * @param index current position index
	 */
	public final void setValues(String freq, int index)
	{
		// The frequency text is written as given, even when no distortion info is set.
		jtf_freq.setText(freq);
		// Orders 2 to 5 select the harmonics and -1 is the order passed for the THD field; all
		// five use the same index and format.
		jtf_k2.setText(distInfo == null ? "-" : distInfo.formatDistortion(2, index, this.distortionFormat));
		jtf_k3.setText(distInfo == null ? "-" : distInfo.formatDistortion(3, index, this.distortionFormat));
		jtf_k4.setText(distInfo == null ? "-" : distInfo.formatDistortion(4, index, this.distortionFormat));
		jtf_k5.setText(distInfo == null ? "-" : distInfo.formatDistortion(5, index, this.distortionFormat));
		jtf_thd.setText(distInfo == null ? "-" : distInfo.formatDistortion(-1, index, this.distortionFormat));
	}


	/**
	 * @param distInfo the distInfo to set
	 */
	public final void setDistInfo(DistortionInfo distInfo)
	{
		// Takes effect at the next setValues call, and the fields keep their old text until then.
		// Passing null makes later calls show "-".
		this.distInfo = distInfo;
	}

}
