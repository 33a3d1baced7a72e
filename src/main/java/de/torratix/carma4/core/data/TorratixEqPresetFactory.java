/*
 * Supplies EQ presets as named lists of band settings (frequency, Q, gain and filter type), and
 * can apply a KSD preset onto a fresh KSD EQ channel. getEqPresets assembles the offered list,
 * taking either the KSD set or the general set according to Carma4Settings.KSD_MODE. Each preset
 * comes from its own builder method, which creates a new CarmaEqPreset on every call.
 * getKsdPresetEq looks up a KSD preset by name and copies its band settings into the bands of a
 * channel from getKsdEqChannel.
 */
package de.torratix.carma4.core.data;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;

import java.util.ArrayList;
import java.util.List;

public class TorratixEqPresetFactory
{
    
    /**
     * The flat reset preset is always first. The rest depends on KSD_MODE, and list order is the
     * order in which presets are offered.
     */
    public static List getEqPresets()
    {
        // With KSD_MODE on the list has 6 entries. Otherwise it has 15: reset, three bass presets,
        // two subsonic filters, six bass cuts, two high shelves and loudness.
        List eqPresets = new ArrayList();
        // The reset preset is built with only a name and gets no band infos here.
        eqPresets.add( new CarmaEqPreset( "EQ_PRESET_RESET_FLAT" ) );
        if ( Carma4Settings.KSD_MODE )
        {
            eqPresets.add( getKsdPreset( "EQ_PRESET_KSD_CORNER" ) );
            eqPresets.add( getKsdPreset( "EQ_PRESET_KSD_CAR_HIFI" ) );
            eqPresets.add( getKsdPreset( "EQ_PRESET_KSD_NEARFIELD" ) );
            eqPresets.add( getKsdPreset( "EQ_PRESET_KSD_OVERDAMP" ) );
            eqPresets.add( getKsdPreset( "EQ_PRESET_KSD_SMALL_MONITOR" ) );
        }
        else
        {
            eqPresets.add( getBassBoost() );
            eqPresets.add( getBassBoost2() );
            eqPresets.add( getBassShelf() );
            eqPresets.add( getSubsonicFilter() );
            eqPresets.add( getSubsonicFilter2() );
            // Six bass cuts: 50, 80 and 120 Hz, each with one section and with two. The int
            // frequencies widen to getBassCut's double parameter.
            eqPresets.add( getBassCut( "EQ_PRESET_BASS_CUT_50_2", 50, 1 ) );
            eqPresets.add( getBassCut( "EQ_PRESET_BASS_CUT_50_4", 50, 2 ) );
            eqPresets.add( getBassCut( "EQ_PRESET_BASS_CUT_80_2", 80, 1 ) );
            eqPresets.add( getBassCut( "EQ_PRESET_BASS_CUT_80_4", 80, 2 ) );
            eqPresets.add( getBassCut( "EQ_PRESET_BASS_CUT_120_2", 120, 1 ) );
            eqPresets.add( getBassCut( "EQ_PRESET_BASS_CUT_120_4", 120, 2 ) );
            eqPresets.add( getHighShelf() );
            eqPresets.add( getHighShelf2() );
            eqPresets.add( getLoudness() );
        }
        return eqPresets;
    }
    
    /**
     * Merges a KSD preset into a fresh KSD EQ channel.
     */
    public static CarmaEqChannel getKsdPresetEq( String name )
    {
        // An unrecognised name gives an empty preset, so the loop below does nothing and the
        // channel comes back as getKsdEqChannel built it.
        CarmaEqPreset preset = getKsdPreset( name );
        CarmaEqChannel eqChannel = getKsdEqChannel();
        // The loop changes the band objects held in this list through their setters and sets
        // nothing on eqChannel directly.
        List eqBands = eqChannel.getEqBands();
        
        // Each preset band overwrites the first band whose isGainSet() is false at that moment. If
        // no band qualifies, the preset band is dropped.
        for ( int i = 0; i < preset.getEqBandCount(); i++ )
        {
            CarmaEqBandInfo bandInfo = preset.getEqBandInfo( i );
            // Null band infos are skipped and take no band.
            if ( bandInfo == null )
            {
                continue;
            }
            CarmaEqBand band = null;
            // The search starts again at index 0 for every preset entry, so the band an entry
            // lands on depends on what isGainSet reports after the earlier entries were applied.
            for ( int j = 0; j < eqBands.size(); j++ )
            {
                CarmaEqBand tmpBand = (CarmaEqBand) eqBands.get( j );
                if ( !tmpBand.isGainSet() )
                {
                    band = (CarmaEqBand) eqBands.get( j );
                    break;
                }
            }
            if ( band != null )
            {
                // All four setters are called, so the band's type, Q and frequency are overwritten
                // along with its gain.
                band.setType( bandInfo.getType() );
                band.setGain( bandInfo.getGain() );
                band.setQ( bandInfo.getQ() );
                band.setFreq( bandInfo.getFreq() );
            }
        }
        return eqChannel;
    }
    
    public static CarmaEqChannel getKsdEqChannel()
    {
        double[] freqs = Carma4Defaults.bandEdges;
        double[] qs = Carma4Defaults.bandWeights;
        // reset is always true here, whereas getKSDChannel in TorratixChannelFactory lets the
        // caller choose. The frequency and Q arrays are the same Carma4Defaults objects on each
        // call.
        CarmaEqChannel eq = new CarmaEqChannel( 1, freqs, qs, true );
        return eq;
    }
    
    /**
     * An unrecognised name yields a preset with no bands.
     */
    public static CarmaEqPreset getKsdPreset( String name )
    {
        // Names are compared with equals, so matching is exact and case-sensitive, and a null name
        // throws NullPointerException.
        CarmaEqPreset eqPreset = new CarmaEqPreset( name );
        if ( name.equals( "EQ_PRESET_KSD_CORNER" ) )
        {
            // The first argument is the frequency in Hz, as getBassCut shows by passing its freq
            // parameter there. Every KSD band is a PEAK_FILTER; CORNER has a single 20 Hz band at
            // Q 1.0 with gain -9.0.
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 20, 1.0, -9.0, CarmaEqBand.EqType.PEAK_FILTER ) );
        }
        else if ( name.equals( "EQ_PRESET_KSD_CAR_HIFI" ) )
        {
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 20, 3, -8, CarmaEqBand.EqType.PEAK_FILTER ) );
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 75, 2, 4, CarmaEqBand.EqType.PEAK_FILTER ) );
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 201, 2, -3, CarmaEqBand.EqType.PEAK_FILTER ) );
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 8000, 1, 3, CarmaEqBand.EqType.PEAK_FILTER ) );
        }
        else if ( name.equals( "EQ_PRESET_KSD_NEARFIELD" ) )
        {
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 1400, 0.9, -4, CarmaEqBand.EqType.PEAK_FILTER ) );
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 20000, 0.6, -2.5, CarmaEqBand.EqType.PEAK_FILTER ) );
        }
        else if ( name.equals( "EQ_PRESET_KSD_OVERDAMP" ) )
        {
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 16359, 0.6, -3.5, CarmaEqBand.EqType.PEAK_FILTER ) );
        }
        else if ( name.equals( "EQ_PRESET_KSD_SMALL_MONITOR" ) )
        {
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 29, 2, -12, CarmaEqBand.EqType.PEAK_FILTER ) );
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 937, 1, 1, CarmaEqBand.EqType.PEAK_FILTER ) );
            eqPreset.addEqBandInfo( new CarmaEqBandInfo( 18379, 0.4, -6.5, CarmaEqBand.EqType.PEAK_FILTER ) );
        }
        return eqPreset;
    }
    
    // bass boost: 36Hz, +6dB QBW=1
    public static CarmaEqPreset getBassBoost()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_BASS_BOOST" );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 36, 1, 6, CarmaEqBand.EqType.PEAK_FILTER ) );
        return eqPreset;
    }
    
    // bass boost2: 63Hz, +6dB QBW=1
    public static CarmaEqPreset getBassBoost2()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_BASS_BOOST2" );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 63, 1, 6, CarmaEqBand.EqType.PEAK_FILTER ) );
        return eqPreset;
    }
    
    // bass shelf: 150Hz, -3dB QBW=0.7
    public static CarmaEqPreset getBassShelf()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_BASS_SHELF" );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 150, 0.7, -3, CarmaEqBand.EqType.HIGH_SHELF ) );
        return eqPreset;
    }
    
    // high shelf: 4000Hz, -3dB QBW=0.7
    public static CarmaEqPreset getHighShelf()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_HIGH_SHELF" );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 4000, 0.7, -3, CarmaEqBand.EqType.LOW_SHELF ) );
        return eqPreset;
    }
    
    // high shelf2: 8000Hz, -5dB QBW=0.7
    public static CarmaEqPreset getHighShelf2()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_HIGH_SHELF2" );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 8000, 0.7, -5, CarmaEqBand.EqType.LOW_SHELF ) );
        return eqPreset;
    }
    
    // subsonic filter: 20Hz 2nd order high pass
    public static CarmaEqPreset getSubsonicFilter()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_SUBSONIC_FILTER" );
        // This is the same band that getBassCut(name, 20, 1) would build, and getSubsonicFilter2
        // matches getBassCut(name, 20, 2); only the preset names differ.
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 20, 0.7, -3, CarmaEqBand.EqType.HIGH_PASS_2ND ) );
        return eqPreset;
    }
    
    // subsonic filter2: 2x 20Hz 2nd order high pass
    public static CarmaEqPreset getSubsonicFilter2()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_SUBSONIC_FILTER2" );
        CarmaEqBandInfo eqBandInfo1 = new CarmaEqBandInfo( 20, 0.7, -3, CarmaEqBand.EqType.HIGH_PASS_2ND );
        // Two separate instances, so each band can be changed on its own.
        CarmaEqBandInfo eqBandInfo2 = new CarmaEqBandInfo( 20, 0.7, -3, CarmaEqBand.EqType.HIGH_PASS_2ND );
        eqPreset.addEqBandInfo( eqBandInfo1 );
        eqPreset.addEqBandInfo( eqBandInfo2 );
        return eqPreset;
    }
    
    // bass cut: order x 2nd order high pass at freq
    public static CarmaEqPreset getBassCut( String name, double freq, int order )
    {
        // An order of zero or less skips the loop and yields a preset with no bands.
        // getBassCut("EQ_PRESET_BASS_CUT_80_2", 80, 1) gives one 80 Hz high-pass section at Q 0.7.
        CarmaEqPreset eqPreset = new CarmaEqPreset( name );
        // Each pass adds one 2nd-order section. The "_4" presets pass order 2, so they get two
        // identical sections at the same frequency.
        for ( int i = 0; i < order; i++ )
        {
            // A new band info is made on each pass, so the sections are separate objects, as in
            // getSubsonicFilter2.
            CarmaEqBandInfo eqBandInfo = new CarmaEqBandInfo( freq, 0.7, -3, CarmaEqBand.EqType.HIGH_PASS_2ND );
            eqPreset.addEqBandInfo( eqBandInfo );
        }
        return eqPreset;
    }
    
    // Loudness filter
    public static CarmaEqPreset getLoudness()
    {
        CarmaEqPreset eqPreset = new CarmaEqPreset( "EQ_PRESET_LOUDNESS" );
        // Loudness combines one HIGH_SHELF at 108 Hz with two PEAK_FILTER bands at 808 and 5134
        // Hz, all with negative gains between -3.0 and -4.5 dB.
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 108, 0.7, -3.0, CarmaEqBand.EqType.HIGH_SHELF ) );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 808, 0.42, -4.5, CarmaEqBand.EqType.PEAK_FILTER ) );
        eqPreset.addEqBandInfo( new CarmaEqBandInfo( 5134, 0.5, -4.0, CarmaEqBand.EqType.PEAK_FILTER ) );
        return eqPreset;
    }
    
    
    
}
