/*
 * Shows and edits one calibration entry, picked by calType from the calibration data set the
 * Analyser returns. The constructor builds a MainPanelCalibration plot, a point table for type 0
 * and a CalibrationMenuBar, then calls refreshView(). refreshView() reads the entry from the set
 * again, reloads the table model, updates the title and redraws the plot and the main window's
 * selected channel. Table popup actions and applyCalibration() change the points or the analyser
 * and then redraw. closeDialog() offers to save points that have no file before the dialog closes.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.action.SaveCalibrationDataAction;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.menu.CalibrationMenuBar;
import de.torratix.carma4.gui.panels.MainPanelCalibration;
import de.torratix.carma4.gui.util.CarmaTableModelCal;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixEqTextCellEditor;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.TableColumnSizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * Edits one entry of the analyser's calibration data set: type 0 for "MIC_COMPENSATION", type 1
 * for anything else.
 */
public class CalibrationDialog extends TorratixDialog {
	
	private static final long serialVersionUID = 1L;
	private MainPanelCalibration mainPanel;
	
	private JMenuBar menuBar;
	private JScrollPane scrollPane; 
	private JTable jt_cal;

	/**
	 * Either 0 or 1, and the key for every getCalData() and setCalData() call in this dialog.
	 */
	private int calType;  
	private CarmaTableModelCal calTableModel;
	/**
	 * The plain translated title, kept so refreshView() can append the entry name to it without
	 * names piling up on repeated calls.
	 */
	private String defaultDialogTitle;
	/**
	 * Fetched once in the constructor. The entry itself is looked up by calType on each use rather
	 * than held in a field.
	 */
	private CarmaCalDataSet carmaCalDataSet;
	
	public CalibrationDialog(TorratixFrame aParentFrame, String type) {
		super(aParentFrame, Localizer.translate(type));
		defaultDialogTitle = Localizer.translate(type);
		// An exact, case-sensitive match. Any other string gives type 1, and a null type throws.
		this.calType = type.equals("MIC_COMPENSATION") ? 0 : 1;
		
		carmaCalDataSet = Analyser.getInstance().getCalDataSet();

		final CalibrationDialog dialog = this;
		this.mainPanel = new MainPanelCalibration(calType);

		this.add(mainPanel, BorderLayout.CENTER);
		CarmaCalData carmaCalData = carmaCalDataSet.getCalData(calType);
		// The model is created here even for type 1, where no table shows it, because
		// refreshView() and getCalTableModel() use it in every case.
		calTableModel = new CarmaTableModelCal(carmaCalData.getCalPoints());
		
		// the point table is only shown for the microphone compensation
		if( this.calType != 1 ) {
			jt_cal = new JTable(calTableModel) {
		
				private static final long serialVersionUID = 1L;
				public TableCellRenderer getCellRenderer(int row, int column) {
					// Wraps the renderer the table would otherwise use, so its per-type formatting
					// stays and only alignment is changed.
					return new EqTableCellRenderer(super.getCellRenderer(row, column));
				}
			};
			// Edits typed into a cell arrive as UPDATE events and redraw the plot right away.
			jt_cal.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					if( e.getType() == TableModelEvent.UPDATE ) {
						dialog.mainPanel.refresh();
					}
				}
			});
	
			// Row selection is turned off, so the release selects its row by hand. A click below
			// the rows gives -1, which clears the selection, and then the popup offers only ADD
			// with row -1.
			jt_cal.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					int r = jt_cal.rowAtPoint(e.getPoint());
					if (r >= 0 && r < jt_cal.getRowCount()) {
						jt_cal.setRowSelectionInterval(r, r);
					} else {
						jt_cal.clearSelection();
					}
		
					int rowIndex = jt_cal.getSelectedRow();
		
					// The popup is offered on a right-button release; on Linux and macOS the
					// platform's popup trigger is the press, not the release.
					if ((e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) && e.getComponent() instanceof JTable) {
						JPopupMenu popup = new JPopupMenu();
						if( rowIndex  < 0 ) { // no row selected
							popup.add(new EditTableModelAction("ADD", calTableModel, -1) );
							popup.show(e.getComponent(), e.getX(), e.getY());
						}
						else { // a row is selected
							popup.add(new EditTableModelAction("ADD", calTableModel, rowIndex) );
							popup.addSeparator();
							popup.add(new EditTableModelAction("DELETE", calTableModel, rowIndex) );
							// Uses the two-argument constructor, so rowIndex keeps its default 0
							// and is not used.
							popup.add(new EditTableModelAction("DELETE_ALL", calTableModel) );
							popup.show(e.getComponent(), e.getX(), e.getY());
						}
					}
				}
			});
		
			// Single cells can be selected for editing, but whole rows or columns cannot be
			// selected by the user.
			jt_cal.setCellSelectionEnabled(true);
			jt_cal.setColumnSelectionAllowed(false);
			jt_cal.setRowSelectionAllowed(false);
			jt_cal.setFillsViewportHeight(true);
			jt_cal.setDefaultEditor(String.class, new TorratixEqTextCellEditor());
		
			scrollPane = new JScrollPane(jt_cal, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Hidden at first and shown through setScrollPaneVisible().
			scrollPane.setVisible(false);
			TableColumnSizer.autoSizeColumns(jt_cal);
			mainPanel.add(scrollPane, BorderLayout.EAST);
		}
				
		menuBar = new CalibrationMenuBar(this);
		this.setJMenuBar(menuBar);
		

		this.setResizable(true);
		// A fixed starting size, not read from saved preferences.
		this.setSize(new Dimension(900, 540 ));
		
		// Runs once so the title, table and plot match the entry before the dialog is first shown.
		refreshView();
	}
	
	
	@Override
	public final void closeDialog() {
		final CarmaCalData carmaCalData = carmaCalDataSet.getCalData(calType);
		// Points without a file count as unsaved, e.g. three points and getFile() null ask the
		// question, while an empty entry closes at once.
		if( (carmaCalData.getCalPoints().size() > 0) && (carmaCalData.getFile() == null) ) {
			int ret = MainWindowController.getInstance().showQuestion(Localizer.translate("SOUNDCARD_CALIBRATION_SAVE"), Localizer.translate("INFO"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE  );
			// OK_OPTION and YES_OPTION are both 0, so "Yes" saves. The method then returns without
			// super.closeDialog(), so the dialog stays open after the save.
			if ( ret == JOptionPane.OK_OPTION) {
				new SaveCalibrationDataAction("SAVE_AS", this, calType, carmaCalDataSet).save();
				return;
			}
			else if (ret == JOptionPane.NO_OPTION) { 
				// "No" discards the points by replacing the entry and marks the set as changed.
				carmaCalDataSet.setCalData(calType, new CarmaCalData());
				carmaCalDataSet.setChanged(true);
				super.closeDialog();
			}
			// Cancel, or any other answer, ends here and leaves the dialog open with its points
			// unchanged.
			return;
		}
		super.closeDialog();
	}


	public final CarmaCalDataSet getCarmaCalDataSet() {
		return carmaCalDataSet;
	}


	@Override
	public final void setGlassPaneVisible(final boolean busy) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getGlassPane().setVisible(busy);
			}
		});
	}


	public final int getCalType() {
		return calType;
	}


	public final CarmaTableModelCal getCalTableModel() {
		return calTableModel;
	}


	public final void editCalibrationComment() {
		// Passes false so the comment dialog opens in its normal mode.
		showCommentDialog(false);
	}
	
	
	public final void showCommentDialog(final boolean forceCopyDialog) {
		final CarmaCalData carmaCalData = carmaCalDataSet.getCalData(calType);
		// The comment dialog gets the entry now stored for calType in the set.
		final CalibrationEditCommentDialog commentDialog = new CalibrationEditCommentDialog(this, carmaCalData, forceCopyDialog);
		commentDialog.showCentered(true);
	}
	
	
	@Override
	public final void refreshView() {
		// The entry is fetched anew each time because closeDialog() may have replaced it in the set.
		// The title shows " | name" only when the name is non-empty.
		final CarmaCalData carmaCalData = carmaCalDataSet.getCalData(calType);
		calTableModel.setCalPoints(carmaCalData.getCalPoints());
		setTitle(defaultDialogTitle + (carmaCalData.getName().length() > 0 ? " | " + carmaCalData.getName() : ""));
		calTableModel.fireTableDataChanged();
		mainPanel.refresh();

		MainWindowController.getInstance().refreshSelectedChannel();
	}
	
	public final void setScrollPaneVisible(boolean b) {
		// validate() lays the dialog out again so the plot gives up or takes back the table's
		// space, and repaint() draws the new layout.
		scrollPane.setVisible(b);
		this.validate();
		this.repaint();
	}
	
	public final void applyCalibration() {
		final CarmaCalData carmaCalData = carmaCalDataSet.getCalData(calType);
		// The entry is passed to the analyser, and refreshView() then redraws it together with the
		// main window's selected channel.
		Analyser.getInstance().calibratePhase(carmaCalData);
		refreshView();
	}

	
	/**
	 * The ADD, DELETE and DELETE_ALL commands of the table popup. Any other command changes
	 * nothing but still refreshes the plot.
	 */
	class EditTableModelAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private String command;
		private int rowIndex;
		private CarmaTableModelCal calibrationTableModel;

		
		/**
		 * With this constructor rowIndex keeps its default 0.
		 */
		public EditTableModelAction(String command, CarmaTableModelCal calibrationTableModel) {
			super(Localizer.translate(command));
			this.calibrationTableModel = calibrationTableModel;
			this.command = command;
		}
		
		/**
		 * rowIndex is the row selected when the popup opened, or -1 when none was selected.
		 */
		public EditTableModelAction(String command, CarmaTableModelCal calibrationTableModel, int rowIndex) {
			this(command, calibrationTableModel);
			this.rowIndex = rowIndex;
		}

		public void actionPerformed(ActionEvent e) {
			// The command is compared to the untranslated key, while the menu label shows its
			// translation.
			if( command.equals("ADD") ) this.calibrationTableModel.insertRow(rowIndex);
			else if ( command.equals("DELETE") ) this.calibrationTableModel.removeRow(rowIndex);
			else if ( command.equals("DELETE_ALL") ) this.calibrationTableModel.clearPoints();
			// Refreshes explicitly, since the table listener reacts only to UPDATE events.
			mainPanel.refresh();
		}
	}

	
	/**
	 * Centres every cell of the calibration table and keeps the wrapped renderer's other
	 * formatting.
	 */
	class EqTableCellRenderer extends SubstanceDefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		private TableCellRenderer renderer;
		
		public EqTableCellRenderer(final TableCellRenderer renderer) {
			super();
			this.renderer = renderer;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component comp = this.renderer.getTableCellRendererComponent(table,
					value, isSelected, hasFocus,
					row, column);
			
			// Greys out the cells together with the table.
			if(comp.isEnabled() != table.isEnabled() ) comp.setEnabled(table.isEnabled());
			// The wrapped renderer must return a JLabel, or this cast throws.
			final JLabel label = (JLabel) comp;
			label.setHorizontalAlignment(SwingConstants.CENTER);
			return comp;
		}
	}
	
}
