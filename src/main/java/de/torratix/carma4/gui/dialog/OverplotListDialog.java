/*
 * Runs a modal dialog that shows the data panel's overplot list in a table backed by
 * CarmaTableModelOverplots. Rows are reordered by drag and drop: TableRowTransferHandler carries
 * the dragged row index and calls the model's RowMover.moveRow. Colour cells are drawn by
 * CarmaColorRenderer and edited through CarmaColorEditor's colour chooser, and the line column
 * uses a CarmaLineType combo box. Closing the dialog refreshes the data panel's view so that the
 * edits show there.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CenterTableCellRenderer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.CarmaTableModelOverplots;
import de.torratix.carma4.gui.util.LineRenderer;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class OverplotListDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	private CarmaTableModelOverplots carmaTableModelOverplots;
	
	private JScrollPane scrollPane;
	
	private JTable jtable;

	private DataPanel dataPanel;
	
	public OverplotListDialog(final TorratixFrame dialog, 
			final DataPanel dataPanel) {
		super(dialog, Localizer.translate("OVERPLOT_LIST"), true);
	
		this.dataPanel = dataPanel;
		
		final OverplotListDialog dial = this;
		final List ovpList = dataPanel.getOverplotData().getOverplotList();
		
		// The table model is built directly on the panel's overplot list.
		this.carmaTableModelOverplots = new CarmaTableModelOverplots(ovpList);

		final int size = ovpList.size();
		
		final JPanel pan = new JPanel(new BorderLayout());
		pan.setBorder(new EmptyBorder(new Insets(10,10,0,10)));
		
		this.jtable = new JTable();
		
		final JLabel test = new JLabel();
		final FontMetrics fm = test.getFontMetrics(test.getFont());	
		// The row height is the default label font height plus 2, and the viewport is sized to
		// show every row. For example, a font height of 16 and 5 overplots give 18-pixel rows and
		// a 90-pixel-high viewport.
		final int rowHeight = fm.getHeight() + 2;
		
		this.jtable.setPreferredScrollableViewportSize(new Dimension(500, size * rowHeight));
		this.jtable.setFillsViewportHeight(true);
	    this.jtable.setRowHeight(rowHeight);
		// These defaults take effect only for columns whose class the model reports as Integer or
		// Color.
		this.jtable.setDefaultRenderer(Integer.class, new CenterTableCellRenderer());
		this.jtable.setDefaultRenderer(Color.class, new CarmaColorRenderer(true));
        this.jtable.setDefaultEditor(Color.class, new CarmaColorEditor());

		this.jtable.setModel(this.carmaTableModelOverplots);
	    
        // Column index 3 is treated as the line-type column: it gets a LineRenderer and a combo
        // box editor listing every CarmaLineType, with the drop-down tall enough to show all of
        // them.
        final TableColumn lineColumn = jtable.getColumnModel().getColumn(3);

        final JComboBox comboBox = new JComboBox(CarmaLineType.values());
        comboBox.setMaximumRowCount(CarmaLineType.values().length);
        comboBox.setRenderer(new LineRenderer());
        lineColumn.setCellRenderer(new LineRenderer());
        lineColumn.setCellEditor(new DefaultCellEditor(comboBox));   
        
        // table drag/drop:
	    this.jtable.setDragEnabled(true);
	    // INSERT_ROWS reports the gap between rows as the drop location, which importData treats
	    // as the target index for moveRow.
	    this.jtable.setDropMode(DropMode.INSERT_ROWS);
	    this.jtable.setTransferHandler(new TableRowTransferHandler(this.jtable));
		
        // Setting minimum, maximum and preferred width to the same value fixes each of the first
        // four columns. The model must have at least four columns, or getColumn throws.
        final int[] wArray = new int[]{50, 300, 50,100};
        
        for(int i = 0; i < wArray.length; i++){
            final TableColumn column = this.jtable.getColumnModel().getColumn(i);
            column.setMinWidth(wArray[i]);
            column.setMaxWidth(wArray[i]);
            column.setPreferredWidth(wArray[i]);
        }
        
		this.scrollPane = new JScrollPane(this.jtable);
		
		pan.add(this.scrollPane, BorderLayout.CENTER);
		
		dial.add(pan, BorderLayout.CENTER);
	
		final JPanel panel_lowerButtons = new JPanel();
		panel_lowerButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		panel_lowerButtons.setBorder(new EmptyBorder(10,10,10,10));
		
		final JButton button_close = new JButton(Localizer.translate("CLOSE"));
		button_close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The view refresh runs after the dialog closes so that the panel shows the new
				// order, colours and line types.
				dial.closeDialog();				
				dial.dataPanel.refreshView(true);
			}
		});

		panel_lowerButtons.add(button_close);
				
		dial.add(panel_lowerButtons, BorderLayout.SOUTH);
	}
	
	// communication for drag/drop:
	public interface RowMover {
    	/**
    	 * The table's model must implement this interface, because importData casts the model to
    	 * it. The target index is the insertion gap and is counted before the dragged row is
    	 * removed.
    	 */
    	void moveRow(int from, int to);
    }
	
	/**
	 * Moves a single row within the same table; the transferred data is only the dragged row's
	 * index.
	 */
	class TableRowTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 1L;
		
		private final DataFlavor localObjectFlavor;
	    private JTable table = null;

	    public TableRowTransferHandler(JTable table) {
	        // A JVM-local object reference flavor carrying an Integer, so the drag can only be
	        // dropped within this running application.
	        this.localObjectFlavor = new ActivationDataFlavor(Integer.class, "application/x-java-jvm-local-objectref", "Integer Row Index");
	        this.table = table;
	    }

	    protected Transferable createTransferable(JComponent c) {
	        assert (c == table);
	        // Captures the selected row at drag start; this is -1 when no row is selected, and
	        // importData ignores that value.
	        return new DataHandler(new Integer(table.getSelectedRow()), localObjectFlavor.getMimeType());
	    }

	    public boolean canImport(TransferHandler.TransferSupport info) {
	        // Only drops onto this same table with the row-index flavor are accepted; the cursor
	        // changes to show whether the drop is allowed.
	        boolean b = info.getComponent() == table && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
	        table.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
	        return b;
	    }

	    public int getSourceActions(JComponent c) {
	        return TransferHandler.COPY_OR_MOVE;
	    }

	    public boolean importData(TransferHandler.TransferSupport info) {
	        JTable target = (JTable) info.getComponent();
	        JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
	        int index = dl.getRow();
	        int max = table.getModel().getRowCount();
	        // A drop location outside 0 to the row count is clamped to the end of the table.
	        if (index < 0 || index > max) {
	            index = max;
	        }
	        target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        try {
	            Integer rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
	            // Dropping a row into its own position is a no-op. After a downward move the index
	            // is decreased, because removing the source row shifts later rows up. For example,
	            // moving row 1 to gap 4 leaves it at row 3, which is then selected.
	            if (rowFrom != -1 && rowFrom != index) {
	                ((RowMover) table.getModel()).moveRow(rowFrom, index);
	                if (index > rowFrom) {
	                    index--;
	                }
	                target.getSelectionModel().addSelectionInterval(index, index);
	                return true;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return false;
	    }

	    protected void exportDone(JComponent c, Transferable t, int act) {
	        // The cursor set during canImport is reset once a move ends or the drag is cancelled.
	        if ((act == TransferHandler.MOVE) || (act == TransferHandler.NONE)) {
	            table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        }
	    }
	}
	
	/**
	 * Uses a borderless button as the editor component; clicking it opens a modal colour chooser.
	 * This object also listens for the chooser's OK button, so any command other than EDIT means
	 * OK. Cancelling leaves currentColor unchanged.
	 */
	static class CarmaColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		
		private static final long serialVersionUID = 1L;
		
		Color currentColor;
        JButton button;
        JColorChooser colorChooser;
        JDialog dialog;
        protected static final String EDIT = "edit";

        public CarmaColorEditor() {
            button = new JButton();
            button.setActionCommand(EDIT);
            button.addActionListener(this);
            button.setBorderPainted(false);

            //Set up the dialog that the button brings up.
            colorChooser = new JColorChooser();
            dialog = JColorChooser.createDialog(button, "Pick a Color",
                                                true,  //modal
                                                colorChooser, this, null);
        }

        public void actionPerformed(ActionEvent e) {
            if (EDIT.equals(e.getActionCommand())) {
                //The user has clicked the cell, so
                //bring up the dialog.
                button.setBackground(currentColor);
                colorChooser.setColor(currentColor);
                dialog.setVisible(true);

                // Because the chooser dialog is modal, setVisible blocks until it closes; stopping
                // editing then commits currentColor through getCellEditorValue.
                fireEditingStopped(); //Make the renderer reappear.
            } else { //User pressed dialog's "OK" button.
                currentColor = colorChooser.getColor();
            }
        }

        //Implement the one CellEditor method that AbstractCellEditor doesn't.
        public Object getCellEditorValue() {
            return currentColor;
        }

        //Implement the one method defined by TableCellEditor.
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            // The cell's current colour is stored so the chooser can open on it and so Cancel
            // returns it unchanged.
            currentColor = (Color)value;
            return button;
        }
    } 

    /**
     * Paints each cell in its Color value and shows the RGB components as a tooltip. The matte
     * borders take the table's selection or background colour the first time each is needed and
     * are then cached, so later changes to the table's colours do not update them.
     */
    static class CarmaColorRenderer extends JLabel implements TableCellRenderer {
    	
 		private static final long serialVersionUID = 1L;
 		
		Border unselectedBorder = null;
        Border selectedBorder = null;
        boolean isBordered = true;
 
        public CarmaColorRenderer(boolean isBordered) {
            this.isBordered = true;
            // An opaque JLabel is needed for setBackground to actually fill the cell.
            setOpaque(true); //MUST do this for background to show up.
        }
 
        public Component getTableCellRendererComponent(
                                JTable table, Object color,
                                boolean isSelected, boolean hasFocus,
                                int row, int column) {
            Color newColor = (Color)color;
            setBackground(newColor);
            if (isBordered) {
                if (isSelected) {
                    if (selectedBorder == null) {
                        selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                                                  table.getSelectionBackground());
                    }
                    setBorder(selectedBorder);
                } else {
                    if (unselectedBorder == null) {
                        unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                                                  table.getBackground());
                    }
                    setBorder(unselectedBorder);
                }
            }
            
            setToolTipText("RGB value: " +
                            newColor.getRed() + ", "
                            + newColor.getGreen() + ", "
                            + newColor.getBlue());
            return this;
        }
    }	
}
