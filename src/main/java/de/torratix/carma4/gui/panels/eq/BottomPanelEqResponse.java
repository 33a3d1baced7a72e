/*
 * Status strip below an equalizer response plot that shows a single right-aligned time-info label.
 * setTimeInfo fills that label; overplot refresh and delay info do nothing. init builds a one-row
 * grid and gives the label the height of a combo box.
 */
package de.torratix.carma4.gui.panels.eq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.time.BottomPanelTime;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BottomPanelEqResponse extends BottomPanelTime {
	private static final long serialVersionUID = 1L;

	protected DataPanel dataPanel;

	protected JLabel timeInfo;

	protected JPanel jp_statusTop;
	protected JPanel jp_statusBottom;

	/**
	 * Used by init as the number of grid columns.
	 */
	protected int columnCount = 2;

	public BottomPanelEqResponse(final DataPanelEqResponse dataPanel) {
		this(dataPanel, 2);
	}

	/**
	 * Fields are set before init because init reads columnCount.
	 */
	private BottomPanelEqResponse(final DataPanel dataPanel, final int columnCount) {
		this.dataPanel = dataPanel;
		this.columnCount = 2;
		init();
	}

	@Override
	public final void refreshOverplot() {
	}

	@Override
	public final DataPanel getDataPanel() {
		return dataPanel;
	}

	@Override
	public final void setTimeInfo(final String info) {
		// The leading space pads the text away from the cell edge.
		timeInfo.setText(" " + info);
	}

	@Override
	public final void setDelayInfo(final String info) {
	}

	@Override
	protected final void init() {
		setLayout(new BorderLayout(0, 2));

		// Get size of a default component
		final JComboBox tempCombo = new JComboBox<>(new String[] { "test", "temp" });
		// The combo is only measured for its height and is never added.
		final Dimension comboSize = tempCombo.getMinimumSize();

		jp_statusBottom = new JPanel(new GridLayout(1, columnCount, 0, 0));
		// Right-to-left orientation puts the label in the rightmost grid cell.
		jp_statusBottom.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		timeInfo = new JLabel("");
		timeInfo.setHorizontalAlignment(JLabel.RIGHT);
		// The label font is one point smaller than the default.
		timeInfo.setFont(timeInfo.getFont().deriveFont(timeInfo.getFont().getSize() - 1f));
		timeInfo.setForeground(Carma4Defaults.gridColor);
		timeInfo.setPreferredSize(new Dimension(timeInfo.getPreferredSize().width, comboSize.height));
		timeInfo.setBorder(new EmptyBorder(0, 0, 0, 10));
		jp_statusBottom.add(timeInfo);
		add(jp_statusBottom, BorderLayout.SOUTH);
	}
}
