/*
 * Multiplies a spectrum by an SPL weighting curve, caching the weight table per instance.
 * applyWeighting maps each bin to a frequency between 0 and half the sample rate, builds A, B or C
 * weights through a lazily created table from constant ordinal to formula branch, and reuses them
 * while length, sample rate and weighting stay unchanged.
 */
package de.torratix.carma4.core.math;

public final class WeightingFunction {

    public enum SplWeighting {
        NO_Weighting(""),
        A_Weighting("(A)"),
        B_Weighting("(B)"),
        C_Weighting("(C)");

        private String label;

        SplWeighting(String label) {
            this.label = label;
        }

        public final String toString() {
            return this.label;
        }
    }

    /**
     * The table is rebuilt whenever its length, cachedSampleRate or cachedWeighting differs from
     * the call; the empty array and rate -1 force a build on first use.
     */
    private double[] cachedWeights = new double[0];
    private int cachedSampleRate = -1;
    private SplWeighting cachedWeighting = SplWeighting.NO_Weighting;

    public final double[] applyWeighting(double[] values, int sampleRate, SplWeighting weighting) {
        if (weighting == SplWeighting.NO_Weighting) {
            // Returns the caller's own array; resetting cachedWeighting forces a rebuild on the
            // next weighted call.
            this.cachedWeighting = SplWeighting.NO_Weighting;
            return values;
        } else {
            double[] weighted = new double[values.length];
            if (this.cachedWeights.length != values.length || this.cachedSampleRate != sampleRate || this.cachedWeighting != weighting) {
                int length = values.length;
                double[] weights = new double[length];
                switch(buildWeightingMap()[weighting.ordinal()]) {
                    case 2:
                        for(int i = 0; i < weights.length; ++i) {
                            // Bin i lies at i * sampleRate / (2 * length) Hz, computed in float:
                            // 48000 Hz and 1024 bins put bin 10 at 234.375 Hz. Bin 0 gets weight 0
                            // in each weighted branch because its numerator contains freq.
                            double freq = 0.5F * sampleRate / length * i;
                            double freqSquared = freq * freq;
                            weights[i] = freqSquared * 1.8737845829144385E8 * freqSquared / ((freqSquared + 424.36000000000007) * (freqSquared + 1.4884E8) * Math.sqrt((freqSquared + 11599.29) * (freqSquared + 544496.4099999999)));
                        }
                        break;
                    case 3:
                        for(int i = 0; i < weights.length; ++i) {
                            double freq = 0.5F * sampleRate / length * i;
                            double freqSquared = freq * freq;
                            weights[i] = freq * 1.517817868850557E8 * freqSquared / ((freqSquared + 424.36000000000007) * (freqSquared + 1.4884E8) * Math.sqrt(freqSquared + 25122.25));
                        }
                        break;
                    case 4:
                        for(int i = 0; i < weights.length; ++i) {
                            double freq = 0.5F * sampleRate / length * i;
                            double freqSquared = freq * freq;
                            weights[i] = freqSquared * 1.4987170959190252E8 / ((freqSquared + 424.36000000000007) * (freqSquared + 1.4884E8));
                        }
                        break;
                    default:
                        // Ones for any ordinal mapped to 1 or left at 0.
                        for(int i = 0; i < weights.length; ++i) {
                            weights[i] = 1.0;
                        }
                }

                this.cachedWeights = weights;
                this.cachedSampleRate = sampleRate;
                this.cachedWeighting = weighting;
            }

            // Writes into the fresh array, so values itself is never modified.
            for(int i = 0; i < weighted.length; ++i) {
                weighted[i] = values[i] * this.cachedWeights[i];
            }

            return weighted;
        }
    }

    /**
     * Built once on demand; concurrent first calls just build identical tables, and the volatile
     * field publishes a finished one.
     */
    private static volatile int[] weightingMap;

    private static int[] buildWeightingMap() {
        int[] map = weightingMap;
        if (map != null) {
            return map;
        } else {
            int[] newMap = new int[SplWeighting.values().length];

            // Each entry is set in its own guarded block, so a constant missing at run time leaves
            // its slot 0 and the switch falls to the ones branch.
            try {
                newMap[SplWeighting.A_Weighting.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[SplWeighting.B_Weighting.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[SplWeighting.C_Weighting.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[SplWeighting.NO_Weighting.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }

            weightingMap = newMap;
            return newMap;
        }
    }
}
