/*
 * Finds the largest value in columns fromIndex up to but excluding toIndex across every row of a
 * jagged array, and separately carries a reference level for callers.
 */
package de.torratix.carma4.core.math;

public class RangeMaxFinder {
    private int fromIndex;
    private int toIndex;
    private double referenceLevel;

    public RangeMaxFinder(int fromIndex, int toIndex, double referenceLevel) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.referenceLevel = referenceLevel;
    }

    public final double maxInRange(double[][] rows) {
        double max = Double.NEGATIVE_INFINITY;
        int rowCount = rows.length;

        for (int i = 0; i < rowCount; ++i) {
            int rowLength = rows[i].length;
            // Clipping to each row's length lets short rows contribute fewer columns or none; if
            // no row has any column in range, the result stays negative infinity.
            int from = Math.min(this.fromIndex, rowLength);
            int to = Math.min(rowLength, this.toIndex);

            for (int j = from; j < to; ++j) {
                max = Math.max(max, rows[i][j]);
            }
        }

        return max;
    }

    public final double getReferenceLevel() {
        return this.referenceLevel;
    }
}
