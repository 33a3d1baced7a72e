/*
 * Cuts a channel's raw impulse response into sections for the fundamental and harmonic orders 2 to
 * 10, using offsets that grow with log2 of the order. Each section is windowed and its samples are
 * packed onto the fundamental's index axis. The list index of each section equals its order, and
 * the list ends with a root-sum-square total of orders 2 to 10. computeRanges always ends by
 * calling computeSpectra, and computeSpectra can be called again later to rebuild the spectra from
 * the stored ranges with another FFT size. FFT size, window type and image range come from the
 * Analyser singleton.
 */
package de.torratix.carma4.core.math;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.util.SplModeConfig;

import java.util.ArrayList;
import java.util.List;

public final class DistortionSpectrum
{
    private List ranges;
    private List spectra = new ArrayList();

    public DistortionSpectrum( CarmaChannel channel, int sampleRate, boolean sys, SplModeConfig splModeConfig )
    {
        computeRanges( channel, sampleRate, sys, splModeConfig );
    }

    public final void computeRanges( CarmaChannel channel, int sampleRate, boolean sys, SplModeConfig splModeConfig )
    {
        ranges = new ArrayList();
        double ir[] = channel.getIrRawMeasData();
        int startIndex = Math.max( 0, channel.getIrStartIndex() );
        int rangeOffset[] = new int[11];
        rangeOffset[1] = 0;
        rangeOffset[0] = 0;
        // Offsets scale with the response length: 131072 samples give 2. Lengths under 65335 give
        // 0, which makes every offset and every section length 0.
        int multiplier = (int) Math.floor( ir.length / 65335F );
        // The start-index guard in the loop below leaves every offset at 0 when the start index is
        // not positive. Orders 2 and up get negative offsets: base 2918 with multiplier 2 gives
        // -5836 for order 2 and round(5836 · -3.3219) = -19387 for order 10.
        int base = sys ? 3105 : sampleRate < 48000 ? 2950 : 2918;
        // offset of the k-th harmonic impulse response, proportional to log2(1/k)
        for( int i = 2; i <= 10 && startIndex > 0; i++ )
            rangeOffset[i] = (int) Math.round( base * multiplier * (Math.log( 1.0 / i ) / Math.log( 2 )) );

        double rotatedImp[] = Analyser.circularShift( ir, -startIndex );
        rotatedImp = Analyser.circularShift( rotatedImp, -rangeOffset[10] );
        // Shifting by minus the order-10 offset makes each start non-negative. Order 10 starts at
        // 0, and order 1 starts at the full shift, for example 19387.
        int offset = -rangeOffset[10];
        for( int i = 0; i < rangeOffset.length; i++ )
        {
            if( i <= 0 )
            {
                // Order 0 is a placeholder with no samples, so list indices match harmonic orders.
                ranges.add( new DistortionRange( i, 0, 0, null ) );
                continue;
            }
            int start = offset + rangeOffset[i];
            int base2 = Math.max( 2, i );
            // Each section runs from its own offset up to the previous order's offset. Order 1
            // clamps to 2 and gets the same length as order 2: 0 - (-5836) = 5836.
            int len = rangeOffset[base2 - 1] - rangeOffset[base2];
            double sect[] = new double[len];
            System.arraycopy( rotatedImp, start, sect, 0, len );
            // Conversion to pascal happens per section, before windowing, and only in SPL mode.
            if( splModeConfig != null && splModeConfig.isSplMode() )
                sect = splModeConfig.convertToPascal( sect );
            DistortionRange range = new DistortionRange( i, start, len, sect );
            ranges.add( range );
        }

        int fftSize = Analyser.getInstance().getFftSize();
        computeSpectra( fftSize );
    }

    public final void computeSpectra( int fftSize )
    {
        spectra.clear();
        WindowFunction.WindowType windowType = Analyser.getInstance().getWindowType();
        int imageRange[] = Analyser.getInstance().getRange();
        int imageLength = imageRange[1] - imageRange[0];
        int length = Math.min( imageLength, fftSize );
        for( int i = 0; i < ranges.size(); i++ )
            if( i > 0 )
            {
                DistortionRange range = (DistortionRange) ranges.get( i );
                // The window covers the section length, limited to fftSize, and gets a 20-sample
                // leading fade.
                double window[] = WindowFunction.computeWindow( 0, Math.min( range.length, fftSize ), fftSize, windowType );
                int decay = 20;
                WindowFunction.applyLeadingWindow( window, 0, decay, windowType );
                double data[] = Analyser.multiply( range.samples, window );
                double out[] = new double[data.length];
                // Only the first 95% of samples are moved. Sample j of order i lands at round(j /
                // i), so order 3 moves sample 300 to index 100; indices never written stay zero.
                int useLen = Math.round( 0.95F * (out.length / 1) );
                // compress the k-th harmonic onto the fundamental's frequency axis
                for( int j = 0; j < useLen; j++ )
                    out[Math.round( j / (float) i / 1 )] = data[j];

                spectra.add( out );
            }
            else
            {
                // The empty entry keeps the index of each following entry equal to its order.
                spectra.add( new double[0] );
            }

        // The total is sized from order 2. When it is built the list holds orders 0 to 10, so
        // orders 2 to 10 are combined and the total becomes the last entry.
        double tdistort[] = new double[((double[])spectra.get( 2 )).length];
        for( int i = 2; i < spectra.size(); i++ )
        {
            double spec[] = (double[])spectra.get( i );
            for( int k = 0; k < spec.length; k++ )
                tdistort[k] += spec[k] * spec[k];

        }

        for( int i = 0; i < tdistort.length; i++ )
            tdistort[i] = Math.sqrt( tdistort[i] );

        spectra.add( tdistort );
    }

    /**
     * -1 asks for the length behind the total, which is the order-2 section length.
     */
    public final int getRangeLength( int k )
    {
        int len = 0;
        if( k != -1 && k < ranges.size() )
            len = ((DistortionRange)ranges.get( k )).length;
        else
        if( k == -1 && ranges.size() > 2 )
            len = ((DistortionRange)ranges.get( 2 )).length;
        return len;
    }

    /**
     * -1 returns the total appended last; an index past the list returns null.
     */
    public final double[] getSpectrum( int distortionOrder )
    {
        if( distortionOrder >= spectra.size() )
            return null;
        double result[] = null;
        if( distortionOrder == -1 )
            result = (double[])spectra.get( spectra.size() - 1 );
        else
            result = (double[])spectra.get( distortionOrder );
        return result;
    }

    /**
     * One time section of the impulse response. DistortionSpectrum reads length and samples
     * directly.
     */
    public static final class DistortionRange
    {
        private int order;
        int length;
        private int startIndex;
        double samples[];

        public DistortionRange( int order, int startIndex, int length, double samples[] )
        {
            this.order = order;
            this.startIndex = startIndex;
            this.length = length;
            this.samples = samples;
        }

        @Override
        public final String toString()
        {
            return "DistortionRange k" + order + ": " + startIndex + "|" + length;
        }
    }
}
