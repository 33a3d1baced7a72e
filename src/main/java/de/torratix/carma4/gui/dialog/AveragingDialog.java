/*
 * Runs a modal dialog for averaging measurements. It wraps a MainPanelAveraging that draws the
 * plots with a header strip of channel toggle buttons and an averaging-mode combo box, a table
 * over the averager's entries, and a button that computes the average. Table updates, FFT settings
 * changes and refreshView all end in mainPanel.refresh(). The constructor registers the dialog as
 * an Analyser settings listener and installs the averaging data panel on the main window.
 * closeDialog undoes both and stores the dialog's size and position, which showCentered reads back
 * on the next opening.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.MeasurementAverager;
import de.torratix.carma4.core.measurement.Measurement2;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.DataPanelFreqAveraging;
import de.torratix.carma4.gui.panels.MainPanelAveraging;
import de.torratix.carma4.gui.util.CarmaTableModelAveraging;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixEqTextCellEditor;
import de.torratix.tools.gui.TorratixGradientPanel;
import de.torratix.tools.gui.TableColumnSizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * Listens to Analyser settings so FFT changes redraw the plots; of the two callbacks only
 * fftSettingsChanged does anything.
 */
public class AveragingDialog extends TorratixDialog implements Analyser.SettingsListener {

	private static final long serialVersionUID = 1L;
	private MainPanelAveraging mainPanel;

	private JScrollPane scrollPane;
	private JTable jtable;

	/**
	 * Built over the averager's entry list, so after average() a fireTableDataChanged call is
	 * enough to show new rows.
	 */
	private CarmaTableModelAveraging averingTableModel;
	private String defaultDialogTitle;
	private MeasurementAverager measurementAverager;

	private JPanel jp_channels;
	/**
	 * Mirrors the averaging mode, which is read and written through static MeasurementAverager
	 * methods rather than the instance passed in.
	 */
	private JComboBox jcobx_averageMode;
	
	
	public AveragingDialog(MainWindowController aFrame, String name, MeasurementAverager measurementAverager) {
		super(aFrame.getFrame(), Localizer.translate(name), true);
		this.defaultDialogTitle = Localizer.translate(name);
		this.measurementAverager = measurementAverager;
		
		mainPanel = new MainPanelAveraging(this, aFrame, this.measurementAverager);
		// The channel selected in the main window's current data panel starts out visible here,
		// and its toggle button is pre-selected further down.
		final int channelIndex = aFrame.getCurrentTab().getCurrentDataPanel().getSelectedChannel();
		mainPanel.getSelectedDataPanel().setChannelVisible(channelIndex, true);

		add(mainPanel, BorderLayout.CENTER);
		
		// Alias used by the anonymous listeners to reach mainPanel.
		final AveragingDialog dialog = this;

		JPanel panel_n = new JPanel(new BorderLayout(0, 5));
		panel_n.setBorder(new EmptyBorder(5, 0, 5, 0));
		this.add(panel_n, BorderLayout.NORTH);
		SubstanceLookAndFeel.setDecorationType(panel_n, DecorationAreaType.HEADER);


		jp_channels = new JPanel();
		jp_channels.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jp_channels.setFont(Carma4Defaults.boldFont);
		jp_channels.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		panel_n.add(jp_channels, BorderLayout.WEST);
		


		JPanel panel_mode = new JPanel();
		panel_mode.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 7));
		SubstanceLookAndFeel.setDecorationType(panel_mode, DecorationAreaType.HEADER);
		
		JLabel jlb_averageMode = new JLabel(Localizer.translate("AVERARGE_MEASUREMENTS_TYPE"));
		jlb_averageMode.setFont(jlb_averageMode.getFont().deriveFont(jlb_averageMode.getFont().getStyle() | Font.BOLD));
		panel_mode.add(jlb_averageMode);
		
		jcobx_averageMode = new JComboBox(MeasurementAverager.AveragerMode.values());
		jcobx_averageMode.setSelectedItem(MeasurementAverager.getMode());
		// Swing sends both a DESELECTED and a SELECTED event per change; both read the current
		// selection, so setMode receives the new mode each time.
		jcobx_averageMode.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				MeasurementAverager.setMode((MeasurementAverager.AveragerMode)jcobx_averageMode.getSelectedItem());
			}
		});
		panel_mode.add(jcobx_averageMode);

		panel_n.add(panel_mode, BorderLayout.EAST);




		averingTableModel = new CarmaTableModelAveraging(measurementAverager.getEntries());
		// Every renderer lookup wraps the default renderer for that cell in a new
		// AveragingTableCellRenderer, which keeps the standard formatting and adds the colouring.
		jtable = new JTable(averingTableModel) {

			private static final long serialVersionUID = 1L;
			
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				return new AveragingTableCellRenderer(super.getCellRenderer(row, column));
			}
		};

		jtable.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Only UPDATE events redraw. fireTableDataChanged after averaging produces an
				// UPDATE event, so the plot follows the new table contents.
				if (e.getType() == TableModelEvent.UPDATE) {
					dialog.mainPanel.refresh();
				}
			}
		});

		// Clicks below the last row give rowAtPoint -1, since the table fills the viewport height,
		// and clear the selection instead.
		jtable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int r = jtable.rowAtPoint(e.getPoint());
				if (r >= 0 && r < jtable.getRowCount()) {
					jtable.setRowSelectionInterval(r, r);
				} else {
					jtable.clearSelection();
				}
			}
		});

		final JTableHeader header = jtable.getTableHeader();
		header.setPreferredSize(new Dimension(100, TorratixBaseWindow.buttonHeight));
		jtable.setCellSelectionEnabled(true);
		jtable.setColumnSelectionAllowed(false);
		jtable.setRowSelectionAllowed(false);
		// Rows are a quarter taller than a button; for example, a button height of 24 gives
		// Math.round(30.0f) = 30 pixels.
		jtable.setRowHeight(Math.round(TorratixBaseWindow.buttonHeight * 1.25f));
		jtable.setFillsViewportHeight(true);
		jtable.setDefaultEditor(String.class, new TorratixEqTextCellEditor());

		// Only vertical scrolling; widths come from TableColumnSizer instead of a horizontal bar.
		scrollPane = new JScrollPane(jtable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVisible(true);
		TableColumnSizer.autoSizeColumns(jtable);

		// A Swing component has one parent, so the later tablePanel.add moves the scroll pane out
		// of the dialog's east area.
		add(scrollPane, BorderLayout.EAST);

		
		

		final JPanel tablePanel = new JPanel(new BorderLayout(0, 0));
		final JPanel panel_s = new TorratixGradientPanel(Carma4Defaults.colorScheme);
		panel_s.setLayout(new BorderLayout(0, 0));
		panel_s.setBorder(new EmptyBorder(3, 3, 3, 2));
		SubstanceLookAndFeel.setDecorationType(panel_s, DecorationAreaType.HEADER);

		// The empty label only gives the south strip at least a button's height.
		JLabel jlbl_dummyHeader = new JLabel("");
		Dimension dim = jlbl_dummyHeader.getPreferredSize();
		dim.height = TorratixBaseWindow.buttonHeight;
		jlbl_dummyHeader.setPreferredSize(dim);

		panel_s.add(jlbl_dummyHeader);


		JButton btn_addSelected = new JButton( Localizer.translate("AVERARGE_MEASUREMENTS_BTN") );
		btn_addSelected.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				
				// Averaging runs only when every measurement has matching channel counts;
				// otherwise an error message is shown and the table stays unchanged.
				if( measurementAverager.allChannelCountsMatch() ) {
					measurementAverager.average();
					averingTableModel.fireTableDataChanged();
				}
				else {
					final MainWindowController mc = MainWindowController.getInstance();
					mc.showMessage( 
							Localizer.translate("AVERARGE_CHANNEL_ERROR") ,
							 Localizer.translate("ERROR"),
							JOptionPane.ERROR_MESSAGE );
				}
			}
		});
		
		// Bold and one point larger than the default button font.
		btn_addSelected.setFont(btn_addSelected.getFont().deriveFont(
				btn_addSelected.getFont().getStyle() | Font.BOLD,
				btn_addSelected.getFont().getSize() + 1f ) );
		panel_s.add( btn_addSelected );
		tablePanel.add(panel_s, BorderLayout.SOUTH);
		
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		// The table with its button strip sits in mainPanel's east area, next to the plot.
		mainPanel.add(tablePanel, BorderLayout.EAST);

		setResizable(true);
		final AveragingDialog self = this;

		mainPanel.refresh();
		// The main window now points at the averaging data panel; closeDialog sets it back to
		// null.
		aFrame.setDataPanel(mainPanel.getSelectedDataPanel());
		// closeDialog() removes this listener again. Keep both calls paired so a closed dialog is not
		// refreshed.
		Analyser.getInstance().addListener(this);

		
		// Channel buttons come from the first measurement's channel list; with no measurement the
		// strip stays empty.
		Measurement2 ma = measurementAverager.getFirstMeasurement();
		final int channelsButtonHeight = TorratixBaseWindow.buttonHeight + 4;
		jp_channels.removeAll();
		Dimension glDimension = null;
		if (ma != null) {
			List<CarmaChannel> channelList = ma.getChannelList();
			final ButtonGroup group = new ButtonGroup();

			// only used to measure a common minimum size for many channel buttons
			final JToggleButton dummyToggleButton = new JToggleButton("SUB");
			dummyToggleButton.setFont(self.getFont());
			dummyToggleButton.putClientProperty("substancelaf.buttonnominsize",
					Boolean.TRUE);
			// With five or more channels, every button gets the minimum size of the "SUB" dummy,
			// with the height raised to button height + 4, so the buttons line up evenly. With 3
			// channels each button keeps its own preferred width and only the height is changed.
			// One Dimension object is shared by all uniform buttons.
			glDimension = channelList.size() < 5 ? null : dummyToggleButton.getMinimumSize();
			
			for (int i = 0; i < channelList.size(); i++) {
				JToggleButton btn = new JToggleButton(new SelectAvaragerChannelAction(channelList.get(i).getName(), i));
				if (glDimension != null) {
					glDimension.height = channelsButtonHeight;
					btn.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
					btn.setMinimumSize(glDimension);
					btn.setPreferredSize(glDimension);
				} 
				else {
					final Dimension btnDim = btn.getPreferredSize();
					btnDim.height = channelsButtonHeight;
					btn.setPreferredSize(btnDim);
				}

				// The ButtonGroup keeps exactly one channel button selected, starting with the
				// channel shown in the main window.
				if (i == channelIndex) {
					btn.setSelected(true);
				}
				btn.setFont(jp_channels.getFont());
				self.jp_channels.add(btn);
				group.add(btn);
			}
			jp_channels.repaint();
		}

	}

	@Override
	public final void showCentered(final boolean show) {
		final Dimension sSize = getToolkit().getScreenSize();

		final TorratixPrefs applicationPrefs = Carma4Settings.getInstance().getApplicationPrefs();
		final Point p = new Point(sSize.width / 2 - defaultWidth / 2, sSize.height / 2 - defaultHeight / 2);

		int width = applicationPrefs.getInt("averager_width", defaultWidth);
		int height = applicationPrefs.getInt("averager_height", defaultHeight);

		width = Math.max(width, defaultWidth);
		height = Math.max(height, defaultHeight);

		final Point position = new Point(applicationPrefs.getInt("averager_pos_x", p.x), applicationPrefs.getInt("averager_pos_y", p.y));
		final Dimension dimension = new Dimension(width, height);
		this.setLocation(position);
		this.setSize(dimension);

		this.setVisible(true);
	}

	@Override
	public final void closeDialog() {
		Analyser.getInstance().removeListener(this);
		final MainWindowController aFrame = (MainWindowController) mainPanel.getTorratixGUI();
		aFrame.setDataPanel((DataPanel) null);

		final TorratixPrefs applicationPrefs = Carma4Settings.getInstance().getApplicationPrefs();
		
		final Dimension sSize = getSize();
		final Point point = getLocation();
		applicationPrefs.putInt("averager_width", sSize.width);
		applicationPrefs.putInt("averager_height", sSize.height);
		applicationPrefs.putInt("averager_pos_x", point.x);
		applicationPrefs.putInt("averager_pos_y", point.y);
		
		super.closeDialog();
	}

	@Override
	public void fftSettingsChanged() {
		final AveragingDialog self = this;
		self.mainPanel.refresh();
	}

	@Override
	public void sfftSettingsChanged() {
		// no-op
	}

	/**
	 * Serve both as the size for centring and as the minimum restored size.
	 */
	private static int defaultWidth = 900;
	private static int defaultHeight = 540;

	@Override
	public final void setGlassPaneVisible(final boolean busy) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getGlassPane().setVisible(busy);
			}
		});
	}

	@Override
	public final void refreshView() {
		mainPanel.refresh();
	}

	/**
	 * Action behind each channel button; channelId is the index into the first measurement's
	 * channel list.
	 */
	class SelectAvaragerChannelAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private int channelId;

		public SelectAvaragerChannelAction(final String name, final int channelId) {
			super(Localizer.translate(name));
			this.channelId = channelId;
		}

		public void actionPerformed(ActionEvent e) {
			JToggleButton btn = ((JToggleButton) e.getSource());
			// Only selection triggers work: the panel is told to show channelId and redraws. A
			// button losing its selection through the group fires no action here.
			if (btn.isSelected()) {
				AveragingDialog.this.mainPanel.getSelectedDataPanel().setChannelVisible(channelId, btn.isSelected());
				AveragingDialog.this.mainPanel.getSelectedDataPanel().refresh();
			}
		}

	}
	
	


	/**
	 * Delegates to the wrapped default renderer, then adjusts enabled state, colour and alignment
	 * on the returned component.
	 */
	class AveragingTableCellRenderer extends SubstanceDefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		private TableCellRenderer renderer;

		public AveragingTableCellRenderer(final TableCellRenderer renderer) {
			super();
			this.renderer = renderer;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component comp = this.renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Keeps cell rendering in step with the table's enabled state.
			if (comp.isEnabled() != table.isEnabled()) {
				comp.setEnabled(table.isEnabled());
			}
			if (comp instanceof JLabel) {
				final JLabel label = (JLabel) comp;
				// Column 1 takes the plot colour of its row, cycling through plotColors; with six
				// colours, row 7 uses 7 % 6 = 1. Other columns use the default foreground, and
				// only column 2 is centred.
				if( column == 1 ) {
					int colorIndex = row % DataPanelFreqAveraging.plotColors.length;
					comp.setForeground(DataPanelFreqAveraging.plotColors[colorIndex]);
				}
				else {
					comp.setForeground(Carma4Defaults.foregroundColor);
				}
				
				if( column == 2 ) {
					label.setHorizontalAlignment(SwingConstants.CENTER);
				}
				else {
					label.setHorizontalAlignment(SwingConstants.LEFT);
				}
			}
			return comp;
		}
	}
	
	

}
