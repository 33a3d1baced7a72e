package de.torratix.carma4.core.math;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

public final class FilterGenerator {


    private static volatile int[] responseOrdinals;
    private FilterCoefficients filter;


    /**
     * With mode 2, builds a response of the given length from the magnitude
     * spectrum of the zero-padded input, with time zero in the middle.
     * Otherwise the input is copied and zero-padded or truncated.
     */
    public static double[] resampleFft(double[] input, int length, int mode) {
        double[] dataArr;

        double[] result;

        if (mode == 2) {
            // The transform runs over twice the requested length. input must fit in 2 * n entries
            // or arraycopy throws, and realForwardFull reads only the first n.
            int n = length * 2;


            DoubleFFT_1D fft = Analyser.getFft(n);
            double[] impulseArr = new double[2 * n];

            System.arraycopy(input, 0, impulseArr, 0, input.length);

            fft.realForwardFull(impulseArr);


            double[] phase = new double[n];

            for (int i = 1; i < n; i++) {
                phase[i - 1] = impulseArr[(i * 2) + 1];
            }

            double[] magnitude = Analyser.magnitudeSpectrum(impulseArr);

            // use the magnitudes as real parts of a complex array and inverse fft
            dataArr = new double[2 * magnitude.length];

            for (int i = 0; i < magnitude.length; i++) {
                dataArr[i << 1] = magnitude[i];
            }

            // The scaled inverse divides by n and uses the first n complex entries, so magnitude
            // must hold at least n values.
            fft.complexInverse(dataArr, true);

            // keep the real parts
            for (int j = 0; j < n; j++) {
                magnitude[j] = dataArr[j * 2];
            }

            // put the end of the response before its start so that time zero
            // lies in the middle of the result
            result = new double[length];

            // With length 8 and n 16, result[0..4) takes magnitude[12..16) and result[4..8) takes
            // magnitude[0..4), so sample 0 lands at index 4. With an odd length the last entry
            // stays 0.
            System.arraycopy(magnitude, n - (length / 2), result, 0, length / 2);

            System.arraycopy(magnitude, 0, result, length / 2, length / 2);

        } else {

            result = new double[length];
            // Input longer than length is cut off.
            System.arraycopy(input, 0, result, 0, Math.min(input.length, result.length));
            // trivial zero-padding

        }

        return result;
    }

    public enum ResponseType {
        LOWPASS, HIGHPASS, BANDPASS, BANDSTOP;

        /**
         * toString gives a localized label. Use name() where the constant's identifier is needed,
         * for example with valueOf.
         */
        @Override
        public final String toString() {
            return de.torratix.carma4.core.util.localization.Localizer.translate(name().toString());
        }
    }

    /**
     * Design method to use when making a filter
     */
    public enum DesignMethod {
        BUTTERWORTH, CHEBYSHEV;

        @Override
        public final String toString() {
            return de.torratix.carma4.core.util.localization.Localizer.translate(name());
        }
    }

    /**
     * Builds a band 1/bandsPerOctave octave wide around centerFreq, with each edge half that width
     * away. With bandsPerOctave 3 and centerFreq 1000, the factors are 2^(-1/6) ≈ 0.891 and 2^(1/6)
     * ≈ 1.122, giving about 891 to 1122. The upper edge is held at Nyquist of sampleRate
     * and the lower edge at 0.0005.
     */
    public static FilterGenerator designOctave(int sampleRate, final double centerFreq, int bandsPerOctave) {
        double fracDown = Math.pow(2.0, -1.0 / (2 * bandsPerOctave));
        double fracUp = Math.pow(2.0, 1.0 / (2 * bandsPerOctave));
        double min = Math.max(0.0005, centerFreq * fracDown);
        double max = Math.min(0.5 * sampleRate, centerFreq * fracUp);

        return design(ResponseType.BANDPASS, DesignMethod.BUTTERWORTH, sampleRate, 3, min, max, 0);

    }

    /**
     * A null designMethod leaves base null, and buildFilter then throws NullPointerException.
     * Lowpass reads only cutMax, highpass only cutMin, and only the Chebyshev designs read ripple.
     */
    public static FilterGenerator design(ResponseType responseMode, DesignMethod designMethod, int sr, int order,
                                         double cutMin, double cutMax, double ripple) {
        DesignBase base = null;
        FilterGenerator filterGenerator = new FilterGenerator();

        if (designMethod == DesignMethod.BUTTERWORTH) {
            switch (getResponseOrdinals()[responseMode.ordinal()]) {
                case 1: {
                    base = filterGenerator.new ButterworthLowpass(sr, order, cutMax);
                    break;
                }

                case 2: {
                    base = filterGenerator.new ButterworthHighpass(sr, order, cutMin);
                    break;
                }

                case 3: {
                    base = filterGenerator.new ButterworthBandpass(sr, order, cutMin, cutMax);
                    break;
                }

                case 4: {
                    base = filterGenerator.new ButterworthBandstop(sr, order, cutMin, cutMax);
                    break;
                }

            }
        } else if (designMethod == DesignMethod.CHEBYSHEV) {
            switch (getResponseOrdinals()[responseMode.ordinal()]) {
                case 1:
                    base = filterGenerator.new ChebyshevLowpass(sr, order, cutMax, ripple);
                    break;


                case 2:
                    base = filterGenerator.new ChebyshevHighpass(sr, order, cutMin, ripple);
                    break;


                case 3:
                    base = filterGenerator.new ChebyshevBandpass(sr, order, cutMin, cutMax, ripple);
                    break;


                case 4:
                    base = filterGenerator.new ChebyshevBandstop(sr, order, cutMin, cutMax, ripple);
                    break;

            }
        }

        FilterCoefficients coefficients = base.buildFilter();

        filterGenerator.filter = coefficients;

        return filterGenerator;
    }

    /**
     * Lazily maps each ResponseType ordinal to the case number 1 to 4 used in design. The volatile
     * field publishes a fully filled array; two threads may both build it, with equal contents. An
     * entry left unset stays 0 and matches no case.
     */
    private static int[] getResponseOrdinals() {
        int[] map = responseOrdinals;
        if (map != null) {
            return map;
        }
        int[] newMap = new int[ResponseType.values().length];
        try {
            newMap[ResponseType.BANDPASS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {

            // Ignored

        }
        try {
            newMap[ResponseType.BANDSTOP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {

            // Ignored


        }
        try {
            newMap[ResponseType.HIGHPASS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {

            // Ignored


        }
        try {
            newMap[ResponseType.LOWPASS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {

            // Ignored

        }
        responseOrdinals = newMap;
        return newMap;
    }

    public final FilterCoefficients getFilter() {
        return filter;
    }

    abstract class DesignBase {
        DesignBase() {
        }


        /**
         * call to prepare the inherited classes for design. Will place
         * information about cutoff frequency, ripple, etc in the inherited
         * classes.
         * <p>
         * all inherited classes need to be prepared before they can create
         * filters with the buildFilter method.
         */
        void prepare() {
        }


        /**
         * @return the number of zeroes in the inherited filter
         * <p>
         * will initially be 0 for new classes. designers with zeros should
         * override
         */
        int zeroCount() {
            return 0;
        }


        /**
         * @return the number of poles in the inherited filter
         * <p>
         * will initially be 0 for new classes. designers with poles should
         * override
         */
        int poleCount() {
            return 0;
        }


        /**
         * place a zero of the filter to be made; places it at 0 unless
         * overridden
         */
        void zeroAt(int index, Complex c) {
            c.setReal(0);
        }


        /**
         * place a pole of the filter to be made; places it at 0 unless
         * overridden
         */
        void poleAt(int index, Complex c) {
            c.setReal(0);
        }


        /**
         * build a set of coefficients for making a filter based on the pole and
         * zero placing methods in the class inheriting this class
         */
        abstract FilterCoefficients buildFilter();
    }


    /**
     * A cascade of second-order sections whose leading coefficients start at 1. The getters return
     * new arrays of {c0, c1, c2} for one section.
     */
    public final class FilterCoefficients {
        private int sectionCount;
        private double[] denominator0;
        private double[] denominator1;
        private double[] denominator2;
        private double[] numerator0;
        private double[] numerator1;
        private double[] numerator2;

        FilterCoefficients(int sectionCount) {
            this.sectionCount = sectionCount;
            denominator0 = new double[sectionCount];
            denominator1 = new double[sectionCount];
            denominator2 = new double[sectionCount];
            numerator0 = new double[sectionCount];
            numerator1 = new double[sectionCount];
            numerator2 = new double[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
                denominator0[i] = 1;
                numerator0[i] = 1;
            }
        }

        public final int getSectionCount() {
            return sectionCount;
        }

        /**
         * add a pole added to the denominator
         */
        final void addPole(double b0, double b1, double b2) {
            // A section with d1 and d2 both zero counts as free and takes the pole. A first-order
            // section takes a second real pole by multiplying: (1 + d1 z^-1)(1 + b1 z^-1) gives d1
            // + b1 and d1 * b1. b0 is not read. A pole whose b1 and b2 are both zero leaves its
            // section looking free, and a pole finding no matching section is not stored.
            for (int i = 0; i < sectionCount; i++) {
                if (denominator1[i] == 0 && denominator2[i] == 0) {
                    denominator0[i] = 1;
                    denominator1[i] = b1;
                    denominator2[i] = b2;
                    return;
                } else if (denominator2[i] == 0 && b2 == 0) {
                    denominator2[i] = b1 * denominator1[i];
                    denominator1[i] += b1 * denominator0[i];
                    denominator0[i] = denominator0[i];
                    return;
                }
            }
        }

        /**
         * add a zero to the filter
         */
        final void addZero(double b1, double b2) {
            // Numerator values are stored negated, and getNumerator flips them back. Two real
            // zeros r1 and r2 give stored n1 = r1 + r2 and n2 = -r1 * r2, read back as 1, -(r1 +
            // r2), r1 * r2. A section with both values zero counts as free.
            for (int i = 0; i < sectionCount; i++) {
                if (numerator1[i] == 0 && numerator2[i] == 0) {
                    numerator1[i] = b1;
                    numerator2[i] = b2;
                    return;
                } else if (numerator2[i] == 0 && b2 == 0) {
                    numerator2[i] = numerator1[i] * -b1;
                    numerator1[i] += b1;
                    return;
                }
            }
        }

        public final double[] getDenominator(int index) {
            return new double[]{denominator0[index], denominator1[index], denominator2[index]};
        }

        public final double[] getNumerator(int index) {
            return new double[]{numerator0[index], -numerator1[index], -numerator2[index]};
        }
    }

    /**
     * builds filter coefficients from the zeros and poles placed by the
     * inherited classes
     */
    abstract class FilterBuilder extends DesignBase {
        FilterBuilder() {
            super();
        }

        /**
         * build a set of coefficients for making a filter based on the zero and
         * pole placing in the inherited classes, normalised to a peak
         * magnitude of 1
         */
        @Override
        public final FilterCoefficients buildFilter() {
            int numZeros = zeroCount();
            // There is one section per two zeros, rounded up, so 3 zeros give 2 sections. Poles
            // fill the same sections.
            FilterCoefficients coefficients = new FilterCoefficients((numZeros + 1) / 2);

            // add zeros to coefficients object
            Complex root = new Complex();
            for (int i = 0; i < numZeros; i++) {

                // place and remember zero
                zeroAt(i, root);

                // Imaginary parts below 1e-4 count as zero. A nearly real root is then added once
                // as a first-order factor instead of being skipped as the lower half of a
                // conjugate pair.
                if (Math.abs(root.i) < 0.0001) {
                    root.i = 0;
                }

                // a zero with a negative imaginary part must have an equivalent
                // zero with a positive imaginary part. This is also valid for the
                // poles
                if (root.i < 0.0) {
                    continue;
                } else if (root.i == 0.0) {
                    // Storing r gives the factor 1 - r z^-1.
                    coefficients.addZero(-(-root.r), 0.0);
                } else {
                    // A conjugate pair fills one section as 1 - 2 Re(z) z^-1 + |z|^2 z^-2. It is
                    // stored as 2r and -|z|^2.
                    coefficients.addZero(-(-2.0 * root.r), -root.getMagnitudeSquared());
                }

            }

            // add poles to coefficients object
            int numPoles = poleCount();
            for (int i = 0; i < numPoles; i++) {

                // place and remember pole
                poleAt(i, root);

                if (Math.abs(root.i) < 0.0001) {
                    root.i = 0;
                }

                // a pole with a negative imaginary part must have an equivalent
                // pole with a positive imaginary part
                if (root.i < 0.0) {
                    continue;
                } else if (root.i == 0.0) {
                    coefficients.addPole(1.0, -root.r, 0.0);
                } else {
                    // A conjugate pole pair becomes 1 - 2 Re(p) z^-1 + |p|^2 z^-2 in one section.
                    coefficients.addPole(1.0, -2.0 * root.r, root.getMagnitudeSquared());
                }
            }

            // calculate max height in response
            int freqBins = 4096;
            double max = 0.0;

            double[] response = new double[freqBins * 2];

            Complex z1 = new Complex();
            Complex z2 = new Complex();
            Complex h = new Complex();
            Complex ha = new Complex();
            Complex hb = new Complex();
            Complex h2 = new Complex();

            for (int i = 0; i < response.length; i += 2) {
                h.setReal(1);
                h2.setReal(1);

                // i steps by 2 over 8192 slots, giving 4096 angles from 0 up to 8190 * pi / 8192,
                // just under the Nyquist angle pi.
                double phi = Math.PI * i / (2.0 * freqBins);

                z1.setPolar(1.0, -phi);
                z2.setPolar(1.0, -2.0 * phi);

                // h is the product of the denominator-array factors divided by the product of the
                // numerator-array factors. Roots added through addPole therefore become zeros of
                // this response, and roots added through addZero become its poles.
                for (int k = 0; k < coefficients.sectionCount; k++) {
                    ha.setReal(coefficients.denominator0[k]);
                    hb.setReal(1.0);

                    ha.addScaled(coefficients.denominator1[k], z1);
                    hb.addScaled(-coefficients.numerator1[k], z1);

                    ha.addScaled(coefficients.denominator2[k], z2);
                    hb.addScaled(-coefficients.numerator2[k], z2);

                    h.multiply(ha);
                    h2.multiply(hb);
                }

                h.divide(h2);

                if (h.getMagnitude() > max) {
                    max = h.getMagnitude();
                }

                response[i] = h.r;
                response[i + 1] = h.i;
            }

            for (int i = 0; i != response.length; i++) {
                response[i] = response[i] / max;
            }

            // Only the last section's denominator arrays are divided by max. In h those arrays are
            // the multiplied side, so the peak of h over the sampled grid becomes 1; a peak of 4
            // quarters that section's three coefficients. With no zeros, sectionCount - 1 is -1
            // and this throws, so order must be at least 1.
            coefficients.denominator0[coefficients.sectionCount - 1] = coefficients.denominator0[coefficients.sectionCount - 1]
                    / max;
            coefficients.denominator1[coefficients.sectionCount - 1] = coefficients.denominator1[coefficients.sectionCount - 1]
                    / max;
            coefficients.denominator2[coefficients.sectionCount - 1] = coefficients.denominator2[coefficients.sectionCount - 1]
                    / max;

            return coefficients;
        }
    }

    /**
     * An implementation of a bilinear transform
     * <p>
     * inherit from this class, overriding the prepare method to set up the
     * cutoff or band, and the placePole method to place (calculate) poles in
     * the s plane. The zeroAt and poleAt methods may be overridden to place
     * zeros and poles in the z plane.
     */
    abstract class BilinearTransform extends FilterBuilder {
        int order;
        private double upperOmega;
        private double lowerOmega;

        BilinearTransform() {
            super();
        }

        abstract void placePole(int i, Complex complex, double d);

        final void bandstopZero(int index, Complex value) {
            // this will first calculate the zero, then apply a bilinear
            // transformation to the z plane
            placePole(index / 2, value, 0.5 * Math.PI);

            symmetricSum(value);

            // apply bandstop transformation
            applyBandstopTransform(index, value);
        }

        /**
         * The root starts at -1 and is moved by the bandstop transform; the parity of i chooses
         * the branch.
         */
        final void bandstopPole(int i, Complex value) {
            value.setRectangular(-1.0, 0.0);

            // apply bandstop transformation
            applyBandstopTransform(i, value);
        }

        private void applyBandstopTransform(int index, Complex value) {

            // c is the band centre term cos((wu + wl)/2) / cos((wu - wl)/2), and a is tan of half
            // the band width.
            double c = (Math.cos((upperOmega + lowerOmega) * 0.5) / Math.cos((upperOmega - lowerOmega) * 0.5));
            double a = Math.tan(0.5 * (upperOmega - lowerOmega));

            Complex c2 = new Complex();
            c2.addScaled(4.0 * (a * a + c * c - 1.0), value);
            c2.addReal(8.0 * (a * a - c * c + 1.0));
            c2.multiply(value);
            c2.addReal(4.0 * (c * c + a * a - 1.0));

            c2.sqrt();
            // Even indices take +0.5 and odd indices -0.5, so the two indices sharing a prototype
            // root get both bandstop roots.
            c2.scale(((index & 1) == 0) ? 0.5 : -0.5);

            c2.addReal(c);
            c2.addScaled(-c, value);

            Complex c3 = new Complex(a + 1.0, 0.0);
            c3.addScaled(a - 1.0, value);

            c2.divide(c3);
            value.copyFrom(c2);
        }


        /**
         * Converts Hz to radians per sample: 1000 at sr 48000 gives about 0.1309. lowerOmega is
         * left unchanged.
         */
        final void setCutoff(double cutoff, int order, int sr) {
            upperOmega = 2 * Math.PI * cutoff / sr;
            this.order = order;
        }

        /**
         * set the bandpass for this bilinear transform object
         */
        final void setBand(double minFreq, double maxFreq, int order, double sr) {
            upperOmega = 2 * Math.PI * maxFreq / sr;
            lowerOmega = 2 * Math.PI * minFreq / sr;

            // A negative lower edge and an upper edge at or above Nyquist are moved just inside
            // (0, pi). A lower edge of exactly 0 is kept.
            if (lowerOmega < 0.0) {
                lowerOmega = 0.00000001;
            }
            if (upperOmega >= Math.PI) {
                upperOmega = Math.PI - 0.00000001;
            }

            this.order = order;
        }

        /**
         * place a root at 1 for the first order indices and at -1 for the rest
         */
        final void placeNyquistRoot(int index, Complex value) {
            if (index < order) {
                value.setReal(1.0);


            } else {
                value.setReal(-1.0);
            }

        }

        /**
         * place a zero in the s plane at the cutoff and map it to the z plane
         */
        @Override
        void zeroAt(int index, Complex complex) {
            // The prototype root is pre-warped to radius tan(upperOmega / 2), then mapped to the z
            // plane.
            placePole(index, complex, this.upperOmega);
            symmetricSum(complex);
        }

        /**
         * perform (1 + s) / (1 - s) on the provided complex
         */
        private static void symmetricSum(Complex c) {
            // Left half-plane values land inside the unit circle: s = 0 gives 1 and s = -1 gives
            // 0.
            Complex co = new Complex(c.r, c.i);
            c.addReal(1.0);
            co.scale(-1.0);
            co.addReal(1.0);
            c.divide(co);
        }

        /**
         * place a bandpass zero in the s plane via a pole in the z plane
         */
        final void bandpassZero(int index, Complex value) {
            // Each prototype root serves two indices (index / 2). The parity of index picks the
            // square-root branch, so the pair yields both bandpass roots. An alpha of pi/2 gives
            // radius tan(pi/4) = 1.
            this.placePole(index / 2, value, Math.PI * 0.5);
            symmetricSum(value);

            // apply bandpass transformation
            applyBandpassTransform(index, value);
        }

        private void applyBandpassTransform(int index, Complex value) {

            double coeffOne = (Math.cos((upperOmega + lowerOmega) * 0.5) / Math.cos((upperOmega - lowerOmega) * 0.5));
            double coeffTwo = 1 / Math.tan(0.5 * (upperOmega - lowerOmega));

            Complex c2 = new Complex();
            c2.addScaled(
                    4.0 * ((coeffTwo * coeffTwo) * ((coeffOne * coeffOne) - 1.0) + 1.0),
                    value);

            c2.addReal(8.0 * ((coeffTwo * coeffTwo) * ((coeffOne * coeffOne) - 1.0) - 1.0));

            c2.multiply(value);

            c2.addReal(4.0 * ((coeffTwo * coeffTwo) * ((coeffOne * coeffOne) - 1.0) + 1.0));

            c2.sqrt();

            // Even indices take the negated root and odd indices the positive one.
            if ((index & 1) == 0) {
                c2.scale(-1.0);
            }

            c2.addScaled(2.0 * coeffOne * coeffTwo, value);
            c2.addReal(2.0 * coeffOne * coeffTwo);

            Complex c3 = new Complex();
            c3.addScaled(2.0 * (coeffTwo - 1.0), value);
            c3.addReal(2.0 * (coeffTwo + 1.0));

            c2.divide(c3);
            value.copyFrom(c2);
        }
    }


    /**
     * bandstop filter in using the Butterworth method
     */
    final class ButterworthBandstop extends ButterworthBandpass {

        public ButterworthBandstop(int sr, int order, double cutMin, double cutMax) {
            super(sr, order, cutMin, cutMax);
        }

        @Override
        final void zeroAt(int i, Complex c) {
            bandstopZero(i, c);
        }

        @Override
        final void poleAt(int i, Complex c) {
            bandstopPole(i, c);
        }
    }


    /**
     * bandpass filter in using the Butterworth method
     */
    class ButterworthBandpass extends ButterworthBase {

        private double fmin;
        private double fmax;

        public ButterworthBandpass(int sr, int order, double fmin, double fmax) {

            this.fmin = fmin;
            this.fmax = fmax;
            this.filterOrder = order;
            this.sampleRate = sr;
            this.prepare();
        }

        @Override
        final void prepare() {
            setBand(fmin, fmax, filterOrder, sampleRate);
        }

        @Override
        void zeroAt(int index, Complex c) {
            bandpassZero(index, c);
        }

        @Override
        void poleAt(int index, Complex c) {
            placeNyquistRoot(index, c);
        }

        @Override
        final int zeroCount() {
            // Two roots are needed per prototype root, so order 3 gives 6 zeros, 6 poles and 3
            // sections.
            return order << 1;
        }

        @Override
        final int poleCount() {
            return order << 1;
        }
    }


    /**
     * highpass filter in using the Butterworth method
     */
    final class ButterworthHighpass extends ButterworthLowpass {

        public ButterworthHighpass(int sr, int order, double cutoff) {
            super(sr, order, cutoff);
            sign = -1;
            this.prepare();
        }
    }


    /**
     * lowpass filter in using the Butterworth method
     */
    class ButterworthLowpass extends ButterworthBase {
        protected int sign = 1;
        private double cutoff;

        public ButterworthLowpass(int sampleRate, int filterOrder, double cutoff) {
            this.cutoff = cutoff;
            this.filterOrder = filterOrder;
            this.sampleRate = sampleRate;
            // prepare reads the fields set above and sets order, which zeroCount and poleCount
            // return, so it must run after those fields are assigned.
            this.prepare();
        }


        @Override
        final void prepare() {
            setCutoff(cutoff, filterOrder, sampleRate);
        }

        @Override
        final void poleAt(int index, Complex c) {
            // These roots become response zeros: -1 (Nyquist) for a lowpass, and +1 (DC) when sign
            // is -1.
            c.setReal(-sign);
        }

        @Override
        final int zeroCount() {
            return order;
        }


        @Override
        final int poleCount() {
            return order;
        }
    }


    /**
     * Base of the Butterworth filter classes.<br>
     * The subclasses only encode their zero and pole locations; the filter is
     * pre-warped and bilinear-transformed by the base classes.
     */
    abstract class ButterworthBase extends BilinearTransform {
        protected int sampleRate;
        protected int filterOrder;

        ButterworthBase() {
        }

        @Override
        protected final void placePole(int index, Complex c, double alpha) {
            double phi = Math.PI * 0.5;
            // Angles pi/2 + pi(2k+1)/(2N) lie in the left half plane for k from 0 to N - 1; with N
            // = 2 they are 3pi/4 and 5pi/4. The radius tan(alpha/2) is the cutoff pre-warped for
            // the bilinear map.
            double theta = phi + Math.PI * (2 * index + 1) / (2 * order);
            // place in polar coordinates
            c.setPolar((Math.tan(alpha * 0.5)), theta);
        }
    }


    /**
     * highpass filter in using the Chebyshev method
     */
    final class ChebyshevHighpass extends ChebyshevLowpass {

        public ChebyshevHighpass(int sr, int order, double cutoff, double ripple) {
            super(sr, order, cutoff, ripple);
            sign = -1;
            this.prepare();
        }
    }


    /**
     * lowpass filter in using the Chebyshev method
     */
    class ChebyshevLowpass extends ChebyshevBase {
        private double cutoff;

        public ChebyshevLowpass(int sr, int order, double cutoff, double ripple) {
            this.ripple = ripple;
            this.cutoff = cutoff;
            this.filterOrder = order;
            this.sampleRate = sr;
            this.prepare();
        }


        @Override
        final void prepare() {
            setCutoff(cutoff, filterOrder, sampleRate);
            computeEpsilon();
        }

        @Override
        final void zeroAt(int index, Complex c) {
            super.zeroAt(index, c);
            // Negating a z-plane root maps angle w to pi - w. With sign -1, this turns the
            // mirrored lowpass back into a highpass at the cutoff.
            c.scale(sign);
        }

        @Override
        final void poleAt(int index, Complex c) {
            c.setReal(-sign);
        }

        @Override
        final int zeroCount() {
            return order;
        }


        @Override
        final int poleCount() {
            return order;
        }
    }

    /**
     * bandstop filter in using the Chebyshev method
     */
    final class ChebyshevBandstop extends ChebyshevBandpass {

        public ChebyshevBandstop(int sr, int order, double cutMin, double cutMax, double ripple) {
            super(sr, order, cutMin, cutMax, ripple);
        }

        @Override
        final void zeroAt(int i, Complex c) {
            bandstopZero(i, c);
        }

        @Override
        final void poleAt(int i, Complex c) {
            bandstopPole(i, c);
        }
    }

    /**
     * bandpass filter in using the Chebyshev method
     */
    class ChebyshevBandpass extends ChebyshevBase {
        private double fmin;
        private double fmax;

        public ChebyshevBandpass(int sr, int order, double fmin, double fmax, double ripple) {
            this.sampleRate = sr;
            this.filterOrder = order;
            this.fmin = fmin;
            this.fmax = fmax;
            this.ripple = ripple;
            this.prepare();
        }


        @Override
        final void prepare() {
            setBand(fmin, fmax, filterOrder, sampleRate);
            computeEpsilon();
        }

        @Override
        void zeroAt(int index, Complex c) {
            bandpassZero(index, c);
        }

        @Override
        void poleAt(int index, Complex c) {
            placeNyquistRoot(index, c);
        }

        @Override
        final int zeroCount() {
            return order << 1;
        }


        @Override
        final int poleCount() {
            return order << 1;
        }
    }

    /**
     * a class with functions needed to create Chebyshev filters
     */
    abstract class ChebyshevBase extends BilinearTransform {
        protected int sampleRate;
        protected int filterOrder;
        protected double ripple;
        private double epsilon;
        protected int sign = 1;

        ChebyshevBase() {
        }


        final void computeEpsilon() {
            // compute ripple factor; 2.302585092994046 is ln(10)
            epsilon = Math.sqrt((1.0 / Math.exp(-(ripple) * 0.1 * 2.302585092994046)) - 1.0);
        }

        @Override
        final void placePole(int index, Complex c, double alpha) {
            // gamma^(1/N) equals e^(asinh(1/epsilon)/N), so beta and delta are its sinh and cosh.
            // For epsilon 0.509 and order 2, beta ≈ 0.776 and delta ≈ 1.266. Shrinking the real
            // part and stretching the imaginary part moves the Butterworth circle onto the
            // Chebyshev ellipse.
            double gamma = 1 / epsilon + Math.sqrt(1 + 1 / (epsilon * epsilon));
            double beta = 0.5 * (Math.pow(gamma, 1.0 / order) - Math.pow(gamma, -1.0 / order));
            double delta = 0.5 * (Math.pow(gamma, 1.0 / order) + Math.pow(gamma, -1.0 / order));

            double phi = Math.PI * 0.5;

            double theta = phi + Math.PI * (2 * index + 1) / (2 * order);

            // A highpass is designed as a lowpass at the mirrored angle pi - alpha.
            if (sign == -1) {
                alpha = Math.PI - alpha;
            }

            // place in polar coordinates

            c.setPolar((Math.tan(alpha * 0.5)), theta);

            // scale on the imaginary and real axis
            c.r = c.r
                    * beta;
            c.i = c.i
                    * delta;
        }
    }

}
