/*
 * Fits a JTable's column widths to their content. autoSizeColumns passes a fixed padding to
 * fitColumns, which measures each header text and every cell's rendered preferred width.
 * clampWidths then shrinks the widest columns one pixel at a time, never below their minimum,
 * until the sum fits the table's current width. The widths are written into the column model, and
 * their sum becomes the preferred viewport width.
 */
package de.torratix.tools.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
  * TableColumnSizer — automatically sizes columns of JTables to fit the content.
  *
  */

public final class TableColumnSizer {

  //===========================================================================
  // Static Method: autoSizeColumns
  //===========================================================================

  /**
    * Automatically sizes columns of JTables to fit the content.
    *
    * @param jTable A JTable.
    */

  public static void autoSizeColumns(JTable jTable) {
    int padding = 10;

    fitColumns(jTable, padding);
  }


  //===========================================================================
  // Static Method: fitColumns
  //===========================================================================

  /**
    * Automatically sizes columns of JTables to fit the content.
    *
    * @param jTable A JTable.
    * @param padding Padding added to each column's minimum and maximum width.
    */

  private static void fitColumns(JTable jTable,
          int padding) {

    JTableHeader jtableHeader = jTable.getTableHeader();
    // Header font metrics are needed to measure the column names, so a table without a header is
    // left unchanged.
    if (jtableHeader == null) return;

    FontMetrics fontMetrics = jtableHeader.getFontMetrics(jtableHeader.getFont());

    int[] minWidths = new int[jTable.getColumnCount()];
    int[] maxWidths = new int[jTable.getColumnCount()];

    for (int ix = 0; ix < jTable.getColumnCount(); ix++) {
      int headerSize = fontMetrics.stringWidth(jTable.getColumnName(ix));
      minWidths[ix] = padding + headerSize;
      // Example with padding 10: header 40 and cells at most 30 give min 50 and max 60, because
      // measureColumn never returns less than the header width; cells of 80 give min 50 and max
      // 90.
      maxWidths[ix] = Math.max(measureColumn(jTable, ix, headerSize), minWidths[ix]) + padding;
    }

    // Clamping runs before the widths are applied, so the column model only receives the shrunk
    // maxima.
    clampWidths(jTable, minWidths, maxWidths);

    int totalWidth = 0;
    for (int cxWidth = 0; cxWidth < minWidths.length; cxWidth++) {
      if (minWidths[cxWidth] > 0)
          jTable.getColumnModel().getColumn(cxWidth).setMinWidth(minWidths[cxWidth]);
      if (maxWidths[cxWidth] > 0) {
          jTable.getColumnModel().getColumn(cxWidth).setMaxWidth(maxWidths[cxWidth]);
          // The current width is set to the clamped maximum, so each column opens at its widest
          // allowed size.
          jTable.getColumnModel().getColumn(cxWidth).setWidth(maxWidths[cxWidth]);
      }
      totalWidth += maxWidths[cxWidth];
    }
    // The viewport is as wide as all columns together, with a fixed height of 100.
    jTable.setPreferredScrollableViewportSize(new Dimension(totalWidth, 100));
  }

  private static void clampWidths(JTable jTable, int[] minWidths, int[] maxWidths) {
    // A table that has not been laid out yet reports width 0; in that case the unclamped maxima
    // are used.
    if (jTable.getWidth() <= 0) return;

    // Each pass takes one pixel from the widest column but not below its minimum. The 10000 cap
    // ends the loop when the widest column already sits at its minimum. Example: maxima 90 and 60
    // in a 140-wide table take ten passes to bring column 0 to 80.
    for (int ix = 0; sumWidths(maxWidths) > jTable.getWidth() && ix < 10000; ix++) {
      int ixMax = indexOfMaxWidth(maxWidths);
      maxWidths[ixMax] = maxWidths[ixMax] - 1;
      maxWidths[ixMax] = Math.max(maxWidths[ixMax], minWidths[ixMax]);
    }
  }

  //===========================================================================
  // Static Methods: measureColumn, indexOfMaxWidth, sumWidths
  //===========================================================================

  private static int measureColumn(JTable jTable, int ix, int preferredSize) {
      int objectWidth = preferredSize;
      TableColumn column = jTable.getColumnModel().getColumn(ix);

      // A column without its own renderer is measured with a new DefaultTableCellRenderer.
      TableCellRenderer cellRenderer = column.getCellRenderer();
      if (null == cellRenderer) {
          cellRenderer = new DefaultTableCellRenderer();
      }

      for (int i = 0; i < jTable.getModel().getRowCount(); i++) {
        // Cells are rendered as unselected and unfocused, reading model values with the same index
        // as the view column.
        Component component = cellRenderer.getTableCellRendererComponent(jTable, jTable.getModel().getValueAt(i, ix), false, false, i, ix);
        int currentWidth = (int)component.getPreferredSize().getWidth();
        objectWidth = Math.max(objectWidth, currentWidth);
      }
      return objectWidth;
  }

  /**
   * Returns the lowest index holding the largest positive width, and 0 when every width is zero.
   */
  private static int indexOfMaxWidth(int[] maxWidths) {
      int ixMax = 0;
      int maxVal = 0;
      for (int ix = 0; ix < maxWidths.length; ix++) {
          if (maxWidths[ix] > maxVal) {
              maxVal = maxWidths[ix];
              ixMax = ix;
          }
      }
      return ixMax;
  }
  private static int sumWidths(int[] maxWidths) {
      int sum = 0;
      for(int width : maxWidths) sum += width;
      return sum;
  }
}
