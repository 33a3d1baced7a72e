/*
 * Holds a text label together with an array of values, stored as given.
 */
package de.torratix.carma4.core.math;

public final class LabeledData {
    private String label;
    private double[] values;

    public LabeledData(String label, double[] values) {
        this.label = label;
        this.values = values;
    }
}
