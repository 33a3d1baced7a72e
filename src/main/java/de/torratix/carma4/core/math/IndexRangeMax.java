/*
 * Stores a column window and a limit, and finds the largest entry of a jagged array inside that
 * window.
 */
package de.torratix.carma4.core.math;

public final class IndexRangeMax
{
  private int endIndex;
  private int startIndex;
  private double limit;

  public IndexRangeMax(int start, int end, double limit)
  {
    startIndex = start;
    endIndex = end;
    this.limit = limit; }

  // maximum over all rows within [startIndex, endIndex)
  public final double maxWithinRange(double[][] rows)
  {
    // Returned unchanged when no row has entries in the window.
    double max = Double.NEGATIVE_INFINITY;
    int len = rows.length;
    for (int i = 0; i < len; i++) {
      int rowLength = rows[i].length;
      // Clamping handles short rows: with start 5 and row length 3, s = e = 3, so nothing is read.
      int s = Math.min(startIndex, rowLength);
      int e = Math.min(rowLength, endIndex);
      for (int k = s; k < e; k++) {
        max = Math.max(max, rows[i][k]);
      }
    }

    return max;
  }

  public final double getLimit()
  {
    return limit;
  }
}
