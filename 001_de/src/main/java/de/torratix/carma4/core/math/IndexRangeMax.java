package de.torratix.carma4.core.math;

/**
 * Holds an index range and a limit that is only stored and returned.
 */
public final class IndexRangeMax
{
  private int endIndex;
  private int startIndex;
  private double limit;

  public IndexRangeMax(int start, int end, double results)
  {
    startIndex = start;
    endIndex = end;
    limit = results; }

  // maximum over all rows within [startIndex, endIndex)
  public final double maxWithinRange(double[][] dataNN)
  {
    // Each row is clipped to its own length. If no index falls in range, the result is negative
    // infinity.
    double max = Double.NEGATIVE_INFINITY;
    int len = dataNN.length;
    for (int i = 0; i < len; i++) {
      int idx1 = dataNN[i].length;
      int s = Math.min(startIndex, idx1);
      int e = Math.min(idx1, endIndex);
      for (int k = s; k < e; k++) {
        max = Math.max(max, dataNN[i][k]);
      }
    }

    return max;
  }

  public final double getLimit()
  {
    return limit;
  }
}
