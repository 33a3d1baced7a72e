/*
 * Builds channel objects with starting EQ band layouts. getCarmaChannel chooses among the KSD,
 * sub, rear and default builders using Carma4Settings.KSD_MODE and the channel name. getDnxChannel
 * chooses between a front and a sub DnxChannel, and both also carry a separate bass-management EQ.
 * Every builder makes a CarmaEqChannel from parallel frequency and Q arrays, wraps it in a new
 * channel under the given name and returns it, so each call gives the caller a fresh object.
 * getEqLinkChannel looks a name up in a fixed left/right table and returns its partner.
 */
package de.torratix.carma4.core.data;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TorratixChannelFactory
{
    // Factory for methods which create the CarmaChannel objects ...
    
    
    public static final String            LINK_CHANNEL_NOT_FOUND = "LINK_CHANNEL_NOT_FOUND";
    
    /**
     * Symmetric left/right name pairs, read-only after creation.
     */
    private static final Map eqLinkChannelList = createMap();
    
    /**
     * The tests run in a fixed order, so a name is checked for SUB or LFE before the rear names;
     * "SUB_LB" becomes a sub channel. contains is a case-sensitive substring test, so "sub" falls
     * through to the default channel. Outside KSD mode a null name throws NullPointerException at
     * the first contains call.
     */
    public static CarmaChannel getCarmaChannel( String name )
    {
        CarmaChannel carmaChannel = null;
        // KSD mode overrides every name-based choice and always builds the EQ with reset set to
        // true.
        if ( Carma4Settings.KSD_MODE )
        {
            carmaChannel = getKSDChannel( name, true );
        }
        else if ( name.contains( "SUB" ) || name.contains( "LFE" ) )
        {
            carmaChannel = getSubChannel( name );
        }
        else
        {
            // Rear channels must match these names exactly.
            if ( name.equals( "LB" ) || name.equals( "RB" ) || name.equals( "LS" )
                 || name.equals( "RS" ) )
            {
                carmaChannel = getRearChannel( name );
            }
            else
            {
                carmaChannel = getDefaultChannel( name );
            }
        }
        return carmaChannel;
    }
    
    public static CarmaChannel getDefaultChannel( String name )
    {
        // Five bands from 50 Hz to 10413 Hz, all at Q 1.0, the same layout as the main EQ in
        // getDnxFrontChannel. The arrays are new literals on every call.
        double[] freqs = { 50.0, 196.0, 725.0, 3147.0, 10413.0 };
        double[] qs = { 1.0, 1.0, 1.0, 1.0, 1.0 };
        CarmaEqChannel eq = new CarmaEqChannel( 2, freqs, qs );
        CarmaChannel cc = new CarmaChannel( name );
        cc.setEq( eq );
        return cc;
    }
    
    public static CarmaChannel getRearChannel( String name )
    {
        // Three bands at 102, 1004 and 9862 Hz, all at Q 1.0.
        double[] freqs = { 102.0, 1004.0, 9862.0 };
        double[] qs = { 1.0, 1.0, 1.0 };
        CarmaEqChannel eq = new CarmaEqChannel( 1, freqs, qs );
        CarmaChannel cc = new CarmaChannel( name );
        cc.setEq( eq );
        return cc;
    }
    
    public static CarmaChannel getSubChannel( String name )
    {
        // Five bands packed between 25 and 102 Hz at Q 4.0, instead of the default channel's
        // spread from 50 Hz to 10413 Hz at Q 1.0.
        double[] freqs = { 25.0, 34.0, 50.0, 70.0, 102.0 };
        double[] qs = { 4.0, 4.0, 4.0, 4.0, 4.0 };
        CarmaEqChannel eq = new CarmaEqChannel( 2, freqs, qs );
        CarmaChannel cc = new CarmaChannel( name );
        cc.setEq( eq );
        // Only sub channels get the sub flag.
        cc.setSubChannel( true );
        return cc;
    }
    
    public static DnxChannel getDnxChannel( String name )
    {
        // Unlike getCarmaChannel, only SUB is checked here, not LFE.
        if ( name.contains( "SUB" ) )
        {
            return getDnxSubChannel( name );
        }
        else
        {
            return getDnxFrontChannel( name );
        }
    }
    
    public static DnxChannel getDnxFrontChannel( String name )
    {
        double[] freqs = { 50.0, 196.0, 725.0, 3147.0, 10413.0 };
        double[] qs = { 1.0, 1.0, 1.0, 1.0, 1.0 };
        CarmaEqChannel eq = new CarmaEqChannel( 2, freqs, qs );
        DnxChannel cc = new DnxChannel( name );
        cc.setEq( eq );
        
        double[] bassFreqs = { 102.0 };
        double[] bassQs = { 0.7 };
        double[] bassGains = { -3.0 };
        CarmaEqBand.EqType[] bassTypes = { CarmaEqBand.EqType.HIGH_PASS_2ND };
        // Front bass management is a single 2nd-order high pass at 102 Hz.
        CarmaEqChannel bassManager = new CarmaEqChannel( 0, bassFreqs, bassQs, bassGains, bassTypes );
        // The bass manager is a second CarmaEqChannel, kept apart from the main EQ set at 169. It
        // uses the five-argument constructor, which also takes gains and filter types.
        cc.setBassManger( bassManager );
        return cc;
    }
    
    public static DnxChannel getDnxSubChannel( String name )
    {
        // The Dnx sub EQ has its own five frequencies, from 31 to 231 Hz at Q 1.0, not the 25 to
        // 102 Hz layout of getSubChannel.
        double[] freqs = { 31.0, 50.0, 82.0, 120.0, 231.0 };
        double[] qs = { 1.0, 1.0, 1.0, 1.0, 1.0 };
        CarmaEqChannel eq = new CarmaEqChannel( 2, freqs, qs );
        DnxChannel cc = new DnxChannel( name );
        cc.setEq( eq );
        cc.setSubChannel( true );
        
        double bm_freqsSub[] = { 102.0, 102.0 };
        double bm_qSub[] = { 0.7, 0.7 };
        double bm_gainDbSub[] = { -3.0, -3.0 };
        // Sub bass management uses two low-pass sections at the same 102 Hz as the front high
        // pass.
        CarmaEqBand.EqType bm_typeSub[] = { CarmaEqBand.EqType.LOW_PASS_2ND, CarmaEqBand.EqType.LOW_PASS_2ND };
        CarmaEqChannel eqSub = new CarmaEqChannel( 0, bm_freqsSub, bm_qSub, bm_gainDbSub, bm_typeSub );
        cc.setBassManger( eqSub );
        return cc;
    }
    
    public static CarmaChannel getKSDChannel( String name, boolean reset )
    {
        // Frequencies and Qs come from Carma4Defaults rather than from literals, so every KSD
        // channel is given the same two array objects. reset is passed through as the fourth
        // constructor argument.
        double[] freqs = Carma4Defaults.bandEdges;
        double[] qs = Carma4Defaults.bandWeights;
        CarmaEqChannel eq = new CarmaEqChannel( 1, freqs, qs, reset );
        CarmaChannel cc = new CarmaChannel( name );
        cc.setEq( eq );
        return cc;
    }
    
    private static CarmaChannel getDeveloperChannel( String name )
    {
        CarmaChannel cc = new CarmaChannel( name );
        cc.setEq( getDevEqChannel() );
        return cc;
    }
    
    public static CarmaEqChannel getDevEqChannel()
    {
        double[] freqs = { 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0, 20000.0 };
        double[] qs = { 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0 };
        CarmaEqChannel eq = new CarmaEqChannel( 5, freqs, qs );
        return eq;
    }
    
    
    private static Map createMap()
    {
        Map result = new HashMap();
        // Each name maps to its partner and the partner maps back, so applying getEqLinkChannel
        // twice returns the starting name for all ten keys. Keys are case-sensitive, and names
        // such as SUB or LFE are not listed.
        result.put( "LEFT", "RIGHT" );
        result.put( "RIGHT", "LEFT" );
        result.put( "L", "R" );
        result.put( "R", "L" );
        result.put( "LS", "RS" );
        result.put( "RS", "LS" );
        result.put( "LB", "RB" );
        result.put( "RB", "LB" );
        result.put( "LEFT_2", "RIGHT_2" );
        result.put( "RIGHT_2", "LEFT_2" );
        // The wrapper makes put or remove on eqLinkChannelList throw
        // UnsupportedOperationException, so the pairs cannot change after class initialisation.
        return Collections.unmodifiableMap( result );
    }
    
    public static String getEqLinkChannel( String channelName )
    {
        String linkName = (String) eqLinkChannelList.get( channelName );
        // Unknown names, including null, give the LINK_CHANNEL_NOT_FOUND sentinel rather than
        // null.
        if ( linkName == null )
        {
            linkName = LINK_CHANNEL_NOT_FOUND;
        }
        return linkName;
    }
    
    
}
