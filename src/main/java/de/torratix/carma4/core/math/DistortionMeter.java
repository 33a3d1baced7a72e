/*
 * Takes a magnitude spectrum, applies the chosen SPL weighting once in the constructor, and caches
 * every metric there, so all getters only format stored numbers. computeMetrics treats the highest
 * bin as the fundamental and, when distortion is requested, measures harmonic peaks with peakNear
 * to get THD, the 2nd, 3rd and 5th harmonic ratios and THD+N. The overall level in dB is computed
 * in every case. The output format is a static field, so setFormat changes the text of every
 * meter, including ones already built.
 */
package de.torratix.carma4.core.math;

import de.torratix.carma4.core.util.localization.Localizer;

import java.text.DecimalFormat;

public final class DistortionMeter
{
    private double levelDb;
    private double thdn;
    private double thd;
    private double secondHarmonic;
    private double thirdHarmonic;
    private double fifthHarmonic;
    private double spectrum[];
    private float fundamentalFrequency;
    private int fundamentalBin;
    private double fundamentalLevel;
    private int sampleRate;
    private double span = 1.0D;
    private boolean computeDistortion = false;
    private static WeightingFunction weighter = new WeightingFunction();
    private static DistortionInfo.DistortionFormat format = DistortionInfo.DistortionFormat.DECIBEL;
    private static DecimalFormat preciseFormat = new DecimalFormat( "##0.0000" );
    private static DecimalFormat shortFormat = new DecimalFormat( "##0.0" );

    private WeightingFunction.SplWeighting weighting;

    public DistortionMeter( double data[], int sampleRate, double span, boolean computeDistortion, WeightingFunction.SplWeighting weighting )
    {
        this.sampleRate = sampleRate;
        this.span = span;

        this.weighting = weighting;
        // The weighting is applied before any metric, so the fundamental search, harmonic peaks
        // and level all use weighted values.
        spectrum = weighter.applyWeighting( data, sampleRate, weighting );
        this.computeDistortion = computeDistortion;
        computeMetrics();
    }

    private void computeMetrics()
    {
        int topIndex = spectrum.length - 1;
        fundamentalBin = Analyser.indexOfMax( spectrum );
        // At 48000 Hz with 16384 bins, a peak at bin 341 gives 24000 / 16384 * 341 ≈ 499.5 Hz.
        fundamentalFrequency = 0.5F * sampleRate / spectrum.length * fundamentalBin;
        // The read index is clamped to at least bin 5, so a peak in bins 0 to 4 still reports the
        // level at bin 5. The fundamentalBin > 5 test below then stops distortion from being
        // computed for such a peak.
        fundamentalLevel = spectrum[Math.max( fundamentalBin, 5 )];
        if( computeDistortion && fundamentalLevel > 1E-005D && fundamentalBin > 5 )
        {

            // This counts harmonics up to Nyquist. At 48000 Hz with a 500 Hz fundamental it is
            // ceil(24000 / 500) = 48, so the loop sums harmonics 2 to 47.
            int harmonicCount = (int) Math.ceil( 0.5F * sampleRate / fundamentalFrequency );
            double sumSq = 0.0D;
            for( int i = 2; i < harmonicCount; i++ )
            {
                double dn = peakNear( i * fundamentalFrequency );
                sumSq += dn * dn;
            }

            // A ratio is only measured when that harmonic's bin lies below the top index;
            // otherwise the field keeps its last value, 0 on a new meter.
            if( 2 * fundamentalBin < topIndex )
                secondHarmonic = peakNear( 2.0F * fundamentalFrequency ) / fundamentalLevel;
            if( 3 * fundamentalBin < topIndex )
                thirdHarmonic = peakNear( 3F * fundamentalFrequency ) / fundamentalLevel;
            if( 5 * fundamentalBin < topIndex )
                fifthHarmonic = peakNear( 5F * fundamentalFrequency ) / fundamentalLevel;
            // THD is the root of the summed squared harmonic peaks divided by the fundamental
            // level.
            thd = Math.sqrt( sumSq / (fundamentalLevel * fundamentalLevel) );
            double total = 0.0D;
            double thdnOut = 0.0D;
            // Half-width of the excluded band around the fundamental. With 16384 bins and span 1
            // it is round(81.92) = 82 bins on each side.
            int width = (int) Math.round( (spectrum.length / 200F) * span );
            // energy outside the band around the fundamental, relative to total energy
            for( int j = 0; j < spectrum.length; j++ )
            {
                total += spectrum[j] * spectrum[j];
                // Bins 0 and 1 are never counted as distortion or noise.
                if( j > 1 && (j < fundamentalBin - width || j > fundamentalBin + width) )
                    thdnOut += spectrum[j] * spectrum[j];
            }

            thdn = Math.sqrt( thdnOut / total );
        }
        double dbSum = 0.0D;
        double s[] = spectrum;
        int smax = s.length;
        for( int m = 0; m < smax; m++ )
        {
            double l = s[m];
            dbSum += l * l;
        }

        // Power is summed over all bins and divided by span, so 10·log10 gives dB. An all-zero
        // spectrum gives negative infinity.
        levelDb = 10D * Math.log10( dbSum / span );
    }

    private double peakNear( float f )
    {
        // Inverts the bin-to-frequency mapping used for fundamentalFrequency. The loop then
        // returns the largest value in bins b-3 through b+2, capped below the last bin.
        int b = Math.round( f * 2.0F * spectrum.length / sampleRate );
        double max = -1022D;
        for( int k = b - 3; k < Math.min( spectrum.length - 1, b + 3 ); k++ )
            max = Math.max( max, spectrum[k] );

        return max;
    }

    public final String levelText()
    {
        return shortFormat.format( levelDb ) + " " + Localizer.getValue( "UNIT_DBFS" ) + " " + weighting.toString();
    }

    public final String fundamentalText()
    {
        // Below 1e-5 the fundamental is shown as "-" instead of a very large negative dB value.
        if( fundamentalLevel < 1E-005D )
            return "-";
        else
            return shortFormat.format( 20D * Math.log10( fundamentalLevel ) ) + " " + Localizer.getValue( "UNIT_DBFS" ) + " " + weighting.toString();
    }

    /**
     * Mode 0 selects THD, 1 THD+N, and 2, 3 and 5 the matching harmonic ratio. Any other mode
     * selects Double.MAX_VALUE.
     */
    public final String getStringValue( int mode )
    {
        DistortionInfo.DistortionFormat format = DistortionMeter.format;
        String s = "-";
        if( computeDistortion )
        {
            double value = Double.MAX_VALUE;
            switch( mode )
            {
                case 0:
                    value = thd;
                    break;

                case 1:
                    value = thdn;
                    break;

                case 2:
                    value = secondHarmonic;
                    break;

                case 3:
                    value = thirdHarmonic;
                    break;

                case 5:
                    value = fifthHarmonic;
                    break;

                default:
                    value = Double.MAX_VALUE;
                    break;
            }
            if( format == DistortionInfo.DistortionFormat.PERCENT )
            {
                double prc = value * 100D;
                // Percentages above 1 get one decimal and those between 0.0001 and 1 get four. A
                // ratio of 0.0023 gives "0.2300 %", and anything smaller stays "-".
                if( prc > 1.0D )
                    s = shortFormat.format( prc ) + " %";
                else
                if( prc > 0.0001D )
                    s = preciseFormat.format( prc ) + " %";
            }
            else
            if( value > 1E-007D && format == DistortionInfo.DistortionFormat.DECIBEL )
                s = shortFormat.format( 20D * Math.log10( value ) ) + " " + Localizer.getValue( "UNIT_DB" );
            // Only THD+N carries the weighting name, and only when a number was printed.
            if( !s.equals( "-" ) && mode == 1 )
                s = s + " " + weighting.toString();
        }
        return s;
    }

    public static DistortionInfo.DistortionFormat getFormat()
    {
        return format;
    }

    /**
     * The field is static, so every DistortionMeter formats with the new setting from now on.
     */
    public static void setFormat( DistortionInfo.DistortionFormat format )
    {
        DistortionMeter.format = format;
    }

    public final int getFundamentalBin()
    {
        return fundamentalBin;
    }


}
