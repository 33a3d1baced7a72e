/*
 * Lays out the strip under the spectrum analyser view and fills it with measured values. The
 * constructor builds a GridBagLayout row of read-only number fields for RMS level, maximum, THD+N,
 * K2, K3, K5 and THD with bold labels, places it at NORTH, then adds a separator at CENTER and an
 * OverplotPanel at SOUTH. setDistortion copies strings from a DistortionCalculator into those
 * fields, and clearDistortion puts "-" in each one. Field widths come from sample text, so they
 * stay the same whatever value is shown.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.core.math.DistortionCalculator;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixNumberTextField;

import java.awt.BorderLayout;
import java.awt.Component;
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

public class BottomPanelSpectrumAnalyser extends BottomPanel {

	private static final long serialVersionUID = -6241264602547036491L;

	/**
	 * Holds the panel given to the constructor, which is accepted here only because
	 * DataPanelSpectrumAnalyser is a DataPanelFreq; it is returned by getDataPanel.
	 */
	private DataPanelFreq dataPanel;

	// --- GUI elements: -----------------------------------------------------

	private TorratixNumberTextField jtf_dbFs;
	private TorratixNumberTextField jtf_dbMax;
	private TorratixNumberTextField jtf_thd;
	private TorratixNumberTextField jtf_thdn;
	private TorratixNumberTextField jtf_k2;
	private TorratixNumberTextField jtf_k3;
	private TorratixNumberTextField jtf_k5;

	/**
	 * Container for every label, field and the vertical separator of the info row; the constructor
	 * walks its children to set their enabled state.
	 */
	private JPanel jp_distortionInfo;

	// =======================================================================
	// Constructor
	// =======================================================================

	public BottomPanelSpectrumAnalyser(DataPanelSpectrumAnalyser dataPanel) {
		super();
		this.dataPanel = dataPanel;
		// BorderLayout with a 2-pixel vertical gap between the info row, the separator and the
		// overplot panel.
		setLayout(new java.awt.BorderLayout(0, 2));
		// --- Distortion Info panel: ---
		jp_distortionInfo = new JPanel();
		jp_distortionInfo.setLayout(new GridBagLayout());
		jp_distortionInfo.setBorder(new EmptyBorder(0, 10, 0, 8));
		JLabel label = new JLabel(Localizer.translate("RMS"));
		Font font = label.getFont();
		// The bold font is derived once from the first label and reused for every later label.
		font = label.getFont().deriveFont(font.getStyle() | Font.BOLD);
		label.setFont(font);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		// Used only to measure width: the padded sample sets the preferred width of the RMS and
		// maximum fields, and the height is fixed at buttonHeight minus 2.
		JTextField sampleTf = new JTextField(" -000.0dBFS(A) ");
		Dimension pd = new Dimension(sampleTf.getPreferredSize().width,
		TorratixBaseWindow.buttonHeight - 2);
		jtf_dbFs = new TorratixNumberTextField(20.0, 20000.0);
		jtf_dbFs.setHorizontalAlignment(SwingConstants.RIGHT);
		// Read-only, because the fields show results and are filled only by setDistortion or
		// clearDistortion.
		jtf_dbFs.setEditable(false);
		jtf_dbFs.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_dbFs, gridBagConstraints);
		label = new JLabel(Localizer.translate("MAX2"));
		label.setFont(font);
		gridBagConstraints = new GridBagConstraints();
		// A wide left inset separates each level group from the one before it.
		gridBagConstraints.insets = new Insets(0, wideSpacing, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		pd = new Dimension(sampleTf.getPreferredSize().width,
		TorratixBaseWindow.buttonHeight - 2);
		jtf_dbMax = new TorratixNumberTextField(0.3, 8.0);
		jtf_dbMax.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_dbMax.setEditable(false);
		jtf_dbMax.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_dbMax, gridBagConstraints);
		label = new JLabel(Localizer.translate("THD_PLUS_N"));
		label.setFont(font);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, wideSpacing, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		// Unpadded sample, so the THD+N field is slightly narrower than the two before it.
		JTextField dataTf = new JTextField("-000.0dBFS(A)");
		pd = new Dimension(dataTf.getPreferredSize().width,
		TorratixBaseWindow.buttonHeight - 2);
		jtf_thdn = new TorratixNumberTextField(0.3, 8.0);
		jtf_thdn.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_thdn.setEditable(false);
		jtf_thdn.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_thdn, gridBagConstraints);
		// Vertical bar that splits the level values from the harmonic values; equal narrow insets
		// keep it centred.
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		separator.setPreferredSize(new Dimension(2, 14));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, narrowSpacing, 0,
		narrowSpacing);
		jp_distortionInfo.add(separator, gridBagConstraints);
		// Width taken from a percentage sample; the resulting size pd is shared by the K2, K3, K5
		// and THD fields.
		dataTf = new JTextField("0.000001%");
		pd = new Dimension(dataTf.getPreferredSize().width,
		TorratixBaseWindow.buttonHeight - 2);
		label = new JLabel(Localizer.translate("DISTORTION_ABBR") + "2");
		label.setFont(font);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		jtf_k2 = new TorratixNumberTextField(0.3, 8.0);
		jtf_k2.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k2.setEditable(false);
		jtf_k2.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k2, gridBagConstraints);
		label = new JLabel(Localizer.translate("DISTORTION_ABBR") + "3");
		label.setFont(font);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, narrowSpacing, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		jtf_k3 = new TorratixNumberTextField(0.3, 8.0);
		jtf_k3.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k3.setEditable(false);
		jtf_k3.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k3, gridBagConstraints);
		label = new JLabel(Localizer.translate("DISTORTION_ABBR") + "5");
		label.setFont(font);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, narrowSpacing, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		jtf_k5 = new TorratixNumberTextField(-12.0, 6.0);
		jtf_k5.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_k5.setEditable(false);
		jtf_k5.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_k5, gridBagConstraints);

		label = new JLabel(Localizer.translate("THD"));
		label.setFont(font);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, narrowSpacing, 0, 5);
		jp_distortionInfo.add(label, gridBagConstraints);
		jtf_thd = new TorratixNumberTextField(0.3, 8.0);
		jtf_thd.setHorizontalAlignment(SwingConstants.RIGHT);
		jtf_thd.setEditable(false);
		jtf_thd.setPreferredSize(pd);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jp_distortionInfo.add(jtf_thd, gridBagConstraints);
		add(jp_distortionInfo, BorderLayout.NORTH);

		// Added at CENTER between the info row and the overplot panel; setOverplotVisible shows
		// and hides it together with ovpPanel.
		bottomPanelSeparator = new JSeparator();
		bottomPanelSeparator.setOrientation(SwingConstants.HORIZONTAL);
		bottomPanelSeparator.setPreferredSize(new java.awt.Dimension(800, 2));
		add(bottomPanelSeparator, java.awt.BorderLayout.CENTER);

		// Always true here, so the loop enables every child of the info row.
		boolean enableDistortionFields = true;

		for (Component c : jp_distortionInfo.getComponents()) {
			c.setEnabled(enableDistortionFields);
		}

		ovpPanel = new OverplotPanel(this, (byte) 0);
		// The overplot menu for this view is built without its generator-frequency entries.
		ovpPanel.hideGenFreqMenu(true);
		add(ovpPanel, BorderLayout.SOUTH);
	}

	// =======================================================================
	// Implementation of abstract methods
	// =======================================================================

	@Override
	public final void refreshOverplot() {
		// Delegates directly; ovpPanel is always created in the constructor, so it is never null
		// here.
		ovpPanel.refreshOverplotList();
	}

	@Override
	public final DataPanel getDataPanel() {
		return dataPanel;
	}

	// =======================================================================
	// Spectrum specific methods.
	// =======================================================================

	/**
	 * Displays all distortion data.
	 */
	public final void setDistortion(DistortionCalculator dist) {
		// dist must not be null. Indexes 0 and 1 give THD and THD+N, and 2, 3 and 5 give the
		// harmonic values for K2, K3 and K5; no field shows index 4.
		jtf_dbFs.setText(dist.getLevelString());
		jtf_dbMax.setText(dist.getFundamentalLevelString());
		jtf_thd.setText(dist.getDistortionString(0));
		jtf_thdn.setText(dist.getDistortionString(1));
		jtf_k2.setText(dist.getDistortionString(2));
		jtf_k3.setText(dist.getDistortionString(3));
		jtf_k5.setText(dist.getDistortionString(5));
	}

	/**
	 * Clears all displays.
	 */
	public final void clearDistortion() {
		// The dash marks each field as having no current measurement until setDistortion runs
		// again.
		jtf_dbFs.setText("-");
		jtf_dbMax.setText("-");
		jtf_thd.setText("-");
		jtf_thdn.setText("-");
		jtf_k2.setText("-");
		jtf_k3.setText("-");
		jtf_k5.setText("-");
	}

}
