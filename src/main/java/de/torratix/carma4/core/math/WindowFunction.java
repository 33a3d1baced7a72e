/*
 * Builds window-shaped weight arrays and multiplies them into sample buffers. computeWindow fills
 * a half-window that is 1 at its first index and, for every shape but the rectangle, falls from
 * there; a lazily built ordinal table picks the formula. makeWindow, reverseWindow and
 * makeSymmetricWindow derive falling, rising and mirrored forms, which applyTrailingWindow and
 * applyLeadingWindow multiply into the end or start of a buffer.
 */
package de.torratix.carma4.core.math;

import de.torratix.carma4.core.util.localization.Localizer;

public final class WindowFunction {

    public enum WindowType {
        BLACKMAN_HARRIS(0.36F, 2.0F),
        HANNING(0.5F, 1.5F),
        HANNING25(0.5F, 1.5F),
        HANNING50(0.5F, 1.5F),
        HAMMING(0.54F, 1.3628F),
        BLACKMAN(0.42F, 1.73F),
        FLAT_TOP(0.2155F, 3.77F),
        COSINE(0.64F, 1.22F),
        RECTANGLE(1.0F, 1.0F);

        private float coherentGain;
        private float enbw;

        private WindowType(float coherentGain, float enbw) {
            this.coherentGain = coherentGain;
            this.enbw = enbw;
        }

        public final String toString() {
            return Localizer.translate(this.name().toString());
        }

        public final float getCoherentGain() {
            return this.coherentGain;
        }

        public final float getEnbw() {
            return this.enbw;
        }

        /**
         * Rounds total / (end - start), e.g. total 1024 over 0 to 300 gives 3.41, so 3; equal
         * bounds divide by zero in float and round to Integer.MAX_VALUE.
         */
        public static int binsForSpan(int start, int end, int total) {
            return Math.round((float)total / (float)(end - start));
        }
    }

    public static WindowType[] allWindowTypes() {
        // Holds seven of the nine constants; HANNING25 and HANNING50 are left out.
        WindowType[] types = new WindowType[]{WindowType.BLACKMAN_HARRIS, WindowType.HANNING, WindowType.HAMMING, WindowType.BLACKMAN, WindowType.FLAT_TOP, WindowType.COSINE, WindowType.RECTANGLE};
        return types;
    }

    /**
     * Mirror of makeWindow, rising to 1 at its last index.
     */
    private static double[] reverseWindow(int size, WindowType type) {
        double[] result = new double[size];
        double[] window = makeWindow(size, type);
        int last = window.length - 1;

        for(int i = 0; i < window.length; ++i) {
            result[last - i] = window[i];
        }

        return result;
    }

    /**
     * Writes a size/2 half-window outward from index size/2 - 1 both ways: size 8 fills indices 0
     * to 6 with 0 at both ends and leaves index 7 at 0, while size 9 leaves two trailing zeros.
     */
    public static double[] makeSymmetricWindow(int size, WindowType type) {
        double[] result = new double[size];
        double[] window = makeWindow(size / 2, type);
        int center = window.length - 1;

        for(int i = 0; i < window.length; ++i) {
            result[center - i] = window[i];
            result[center + i] = window[i];
        }

        return result;
    }

    public static double[] makeWindow(int size, WindowType type) {
        // Span is size - 1, so the last element is never written and stays 0.
        return computeWindow(0, size - 1, size, type);
    }

    /**
     * Fills window[start + i] for i below end - start, with step pi / span so the cosine argument
     * runs from 0 toward pi. Size 5 gives span 4, and the Hanning branch yields 1, 0.854, 0.5,
     * 0.146 and a final 0. Indices outside that range stay 0.
     */
    public static double[] computeWindow(int start, int end, int size, WindowType type) {
        double[] window = new double[size];
        int span = end - start;
        double step = Math.PI / span;
        switch(buildWindowMap()[type.ordinal()]) {
            case 1:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = 0.35875 + 0.48829 * Math.cos(i * step) + 0.14128 * Math.cos(2 * i * step) + 0.01168 * Math.cos(3 * i * step);
                }
                break;
            case 2:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = 0.5 * (1.0 + Math.cos(i * step));
                }
                break;
            // Ones over the first three quarters of the span, then a four-times faster cosine
            // fade: span 8 gives six ones, then 1 and 0.5.
            case 3: {
                double fadeStep = step * 4.0;
                int flatCount = (int)Math.rint(3.0 * span / 4.0);

                for(int i = 0; i < flatCount; ++i) {
                    window[i + start] = 1.0;
                }

                start += flatCount;

                for(int i = 0; i < span - flatCount; ++i) {
                    window[i + start] = 0.5 * (1.0 + Math.cos(i * fadeStep));
                }
                break;
            }
            case 4: {
                double fadeStep = step * 2.0;
                // span / 2 is integer division before rint, so span 7 gives three ones, then four
                // fade values at twice the step.
                int flatCount = (int)Math.rint(span / 2);

                for(int i = 0; i < flatCount; ++i) {
                    window[i + start] = 1.0;
                }

                start += flatCount;

                for(int i = 0; i < span - flatCount; ++i) {
                    window[i + start] = 0.5 * (1.0 + Math.cos(i * fadeStep));
                }
                break;
            }
            case 5:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = 0.53836 + 0.46164 * Math.cos(i * step);
                }
                break;
            case 6:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = 0.42 + 0.5 * Math.cos(i * step) + 0.08 * Math.cos(2.0 * i * step);
                }
                break;
            case 7:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = (1.0 + 1.93 * Math.cos(i * step) + 1.29 * Math.cos(2.0 * i * step) + 0.388 * Math.cos(3.0 * i * step) + 0.0322 * Math.cos(4.0 * i * step)) / 4.6402;
                }
                break;
            case 8:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = Math.cos(Math.PI * i / span / 2.0);
                }
                break;
            // RECTANGLE maps to 9, which has no case, so it and any unmapped ordinal get ones.
            default:
                for(int i = 0; i < span; ++i) {
                    window[i + start] = 1.0;
                }
        }

        return window;
    }

    /**
     * Scales the first windowSize samples, so data must hold at least that many.
     */
    public static void applyLeadingWindow(double[] data, int length, int windowSize, WindowType type) {
        double[] window = reverseWindow(windowSize, type);

        for(int i = 0; i < window.length; ++i) {
            data[i] = data[i] * window[i];
        }

    }

    public static void applyWindow(double[] data, int windowSize, WindowType type) {
        applyTrailingWindow(data, data.length, windowSize, type);
    }

    public static void applyTrailingWindow(double[] data, int length, int windowSize, WindowType type) {
        double[] window = makeWindow(windowSize, type);
        // Aligns the window's end with index length - 1: length 1024 and windowSize 256 scale
        // indices 768 to 1023, and 1023 becomes 0. A windowSize above length makes the offset
        // negative and throws ArrayIndexOutOfBoundsException.
        int offset = length - windowSize;

        for(int i = 0; i < window.length; ++i) {
            int index = offset + i;
            data[index] *= window[i];
        }

    }

    private static volatile int[] windowMap;

    /**
     * Same lazy, volatile-published table as for the weightings; a constant missing at run time
     * leaves its slot 0.
     */
    private static int[] buildWindowMap() {
        int[] map = windowMap;
        if (map != null) {
            return map;
        } else {
            int[] newMap = new int[WindowType.values().length];

            try {
                newMap[WindowType.BLACKMAN.ordinal()] = 6;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.BLACKMAN_HARRIS.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.COSINE.ordinal()] = 8;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.FLAT_TOP.ordinal()] = 7;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.HAMMING.ordinal()] = 5;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.HANNING.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.HANNING25.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.HANNING50.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }

            try {
                newMap[WindowType.RECTANGLE.ordinal()] = 9;
            } catch (NoSuchFieldError e) {
            }

            windowMap = newMap;
            return newMap;
        }
    }
}
