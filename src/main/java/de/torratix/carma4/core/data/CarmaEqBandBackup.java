package de.torratix.carma4.core.data;

import java.io.Serializable;

import de.torratix.carma4.core.data.CarmaEqBand.EqType;

/**
 * Holds the current and initial settings of one EQ band. MAP_TO_TORRATIX_EQ_VALUES is static and
 * shared by all instances. Switching it does not remap values already stored, and as a static
 * field it is not serialized.
 */
public class CarmaEqBandBackup implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * current band index
	 */
	private int bandIndex;
	  /**
	   * current filter type of the band.
	   */
	private EqType type;
	/**
	 * initial filter type for reset.
	 */
	private EqType initType;
	  /**
	   * current frequency of the band.
	   */	
	private double freq;
	 /**
	  * initial frequency for reset.
	  */	
	private double initFreq;
	  /**
	   * current Q of the band.
	   */	
	private double q;
	/**
	 * initial Q for reset.
	 */
	private double initQ;
	  /**
	   * current gain of the band.
	   */	
	private double gain;
	  /**
	   * initial gain for reset.
	   */	
	private double initGain;	
	  /**
	   * lowest frequency for limiting. see  {@link #setFreqRange(int, int)}.
	   */		
	private int freqMin = 20;
	/**
	 * highest frequency for limiting. see  {@link #setFreqRange(int, int)}.
	 */		
	private int freqMax = 20000;
	/**
	 * lowest gain for limiting.
	 */		
	private int gainMin = -12;
	/**
	 * highest gain for limiting.
	 */		
	private int gainMax = 6;



	/**
	 *  Value to determ if the gain, frequency and Q values have to be map to TORRATIX EQ values
	 *  or if the calculated values have to be used with full resolution.
	 */
	public static boolean MAP_TO_TORRATIX_EQ_VALUES = true;
	
	/**
	 * The number of different EQ types in TORRATIX EQs.
	 */
	public static final int	TORRATIX_NUM_EQ_TYPES = 7;
	
	/**
	 * Instantiates a new carma eq band.
	 *
	 * @param bandIndex the band index
	 * @param freq the frequency
	 * @param q the q
	 * @param gain the gain
	 * @param type the type of the filter.
	 */
	public CarmaEqBandBackup( int bandIndex, double freq, double q, double gain, EqType type )
	{
		// Constructor values are stored without mapping or checks and become the targets of
		// resetBand.
		this.bandIndex = bandIndex;
		this.initType = type;
		this.type = this.initType;
		this.initFreq = freq;
		this.freq = this.initFreq;
		this.initGain = gain;
		this.gain = this.initGain;
		this.initQ = q;
		this.q = this. initQ;
	}

	/**
	 * Instantiates a new carma eq band with defualt type {@link EqType#PEAK_FILTER}.
	 *
	 * @param bandIndex the band index
	 * @param freq the frequency
	 * @param q the q
	 * @param gain the gain
	 */
	public CarmaEqBandBackup( int bandIndex, double freq, double q, double gain )
	{
		this( bandIndex, freq, q, gain, EqType.PEAK_FILTER );
	}
	
	/**
	 * Instantiates a new carma eq band with default gain of  0 dB and defualt type {@link EqType#PEAK_FILTER}.
	 *
	 * @param bandIndex the band index
	 * @param freq the frequency
	 * @param q the q
	 */
	public CarmaEqBandBackup( int bandIndex, double freq, double q )
	{
		this( bandIndex, freq, q, 0.0, EqType.PEAK_FILTER );
	}
	
	

	
	/**
	 * Sets the frequency range.
	 *
	 * @param freqLow the lowest frequency possible for this band. Is used to limit the frequency on frequency definition.
	 * @param freqMax the freq max
	 */
	public void setFreqRange( int freqLow, int freqMax )
	{
		// Callers must keep freqLow <= freqMax. Otherwise setFreq rejects every value while
		// mapping is on.
		this.freqMin = freqLow;
		this.freqMax = freqMax;
	}
	

	/**
	 * Reset band.
	 */
	public void resetBand()
	{
		// Restores the constructor values; bandIndex and the frequency range are kept.
		this.type = this.initType;
		this.freq = this.initFreq;
		this.gain = this.initGain;
		this.q = this. initQ;
	}
	public int getBandIndex()
	{
		return bandIndex;
	}

	public void setBandIndex( int bandIndex )
	{
		this.bandIndex = bandIndex;
	}

	public EqType getType()
	{
		return type;
	}


	public void setType( EqType type )
	{
		// a changed type gets a default q: 0.7 for the 2nd order passes, 2 for the peak filter and higher types.
		if( this.type == type )
			return;
		
		// Setting the same type again returns above, so the current Q and gain survive.
		this.type = type;
		
		// The default Q is set first so that checkEqPoint below can still replace it with -1. A
		// type matching neither branch keeps its previous Q.
		if( this.type == EqType.HIGH_PASS_2ND || this.type == EqType.LOW_PASS_2ND 
			|| ( !MAP_TO_TORRATIX_EQ_VALUES && ( this.type == EqType.HIGH_SHELF || this.type == EqType.LOW_SHELF ) ) )
			this.q = 0.7;
		else if( this.type == EqType.PEAK_FILTER || this.type.ordinal() > EqType.HIGH_PASS_1ST.ordinal() )
			this.q = 2;
		
		
		// make sure the type and q is valid for TORRATIX EQ.
		checkEqPoint();
	}

	public double getFreq()
	{
		return freq;
	}



	public void setFreq( double freq )
	{
		// With mapping on, a frequency outside freqMin..freqMax is dropped and the old value
		// stays. With mapping off every value is accepted unmapped.
		if( !( ( freq >= this.freqMin || !MAP_TO_TORRATIX_EQ_VALUES ) && ( freq <= this.freqMax || !MAP_TO_TORRATIX_EQ_VALUES ) ) ) 
			return; // no new freq
		
		this.freq = getMapFreq( freq );
	}

	public double getGain()
	{
		return gain;
	}

	public void setGain( double gain )
	{
		// Ordinals from LOW_PASS_2ND up to, but not including, ALL_PASS get a fixed -3 dB. They
		// return before mapping, so the requested gain is ignored.
		if( this.type.ordinal() >= EqType.LOW_PASS_2ND.ordinal() && this.type.ordinal() < EqType.ALL_PASS.ordinal() )
		{
			this.gain = -3.0; // A gain setting has no effect at 2nd order pass filters. So we set the gain to -3dB fixed which reflects -3db corner frequency.
			return;
		} else if( this.type ==  EqType.ALL_PASS  )
			this.gain=0.0;
		else 
			this.gain = gain;
		
		// The forced 0 dB of ALL_PASS also goes through mapping and comes out unchanged.
		this.gain = getMapGain( this.gain );
	}
	
	public boolean isGainSet()
	{
		// ALL_PASS always counts as set; other types only when the gain is not exactly 0.
		if( this.gain == 0 && this.type != EqType.ALL_PASS )
			return false;
		
		return true;
	}
	
	public boolean hasQ()
	{
		// Mirrors checkEqPoint: exactly the types whose Q it sets to -1.
		if( MAP_TO_TORRATIX_EQ_VALUES && ( this.type == EqType.HIGH_SHELF || this.type == EqType.LOW_SHELF || this.type == EqType.LOW_PASS_1ST || this.type == EqType.HIGH_PASS_1ST ) )
			return false;
		if( !MAP_TO_TORRATIX_EQ_VALUES && ( this.type == EqType.LOW_PASS_1ST || this.type == EqType.HIGH_PASS_1ST ) )
			return false;	
		
		return true;
	}

	public double getQ()
	{
		return q;
	}

	public void setQ( double q )
	{
		this.q = getMapQ( q );
	}


	public double[] getQFreqs()
	{
		double[] qFreqs = new double[2];
		// Band edges 1/q octave either side of freq: freq 1000 with q 2 gives about 707 and 1414.
		// With the -1 Q of types without Q, the edges come out reversed as 2000 and 500.
		qFreqs[0] = freq * Math.pow( 2, -1 / this.q );
		qFreqs[1] = freq * Math.pow( 2, +1 / this.q );
		return qFreqs;
	}
	
	

	
	/**
	 * Checks the values. Depending on the filter type it makes sense to set the Q or the gain to the TORRATIX EQ default value.
	 */
	private void checkEqPoint()
	{
		// The -1 Q marks the types without a Q (see hasQ). The shelf and 1st-order formulas in
		// getEqCoefficients never read q, so the marker does no harm there. getEqCoefficients2
		// reads q for shelves, so unmapped shelves keep a real Q.
		if( MAP_TO_TORRATIX_EQ_VALUES && ( this.type == EqType.HIGH_SHELF || this.type == EqType.LOW_SHELF || this.type == EqType.LOW_PASS_1ST || this.type == EqType.HIGH_PASS_1ST ) )
				this.q = -1.0;
		else if( !MAP_TO_TORRATIX_EQ_VALUES && ( this.type == EqType.LOW_PASS_1ST || this.type == EqType.HIGH_PASS_1ST ) )
			this.q = -1.0;
		
	// Every type change overwrites the gain: -3 dB for types whose ordinal lies strictly between
	// LOW_SHELF and ALL_PASS, 0 dB otherwise. A gain set before setType is lost.
	this.gain = (this.type.ordinal() > EqType.LOW_SHELF.ordinal()  && this.type.ordinal() < EqType.ALL_PASS.ordinal() )?-3:0;
	}
	
	/**
	 * Gets the map gain.
	 *
	 * @param gain the gain
	 * @return  the "mapped" gain. the gain, rounded to the next multiple of 0.5. see also {@link #gain}.
	 */
	private double getMapGain( double gain )
	{
		if( !MAP_TO_TORRATIX_EQ_VALUES )
			return Math.min( 240, Math.round( gain*10 ) )/10.0;
		
		double newGain = 0;
		// Outside the limits the value is clamped: -20 gives -12 and 9 gives 6.
		if( gain >= this.gainMin && gain <= this.gainMax )
			newGain = Math.rint( gain * 2 )/2;
		else if( gain < this.gainMin )
			newGain = this.gainMin;
		else if( gain > this.gainMax )
			newGain = this.gainMax;
		
		return newGain;
	}
	
	/**
	 * Gets the map Q.
	 *
	 * @param q the Q
	 * @return  the map Q. Q is taken from preset values for the DNX. see {@link CarmaEqBandInfo#DNX_Q_ARRAY}.
	 */
	private double getMapQ( double q )
	{
		if( !MAP_TO_TORRATIX_EQ_VALUES )
		{
			if( this.type == EqType.HIGH_PASS_2ND || this.type == EqType.LOW_PASS_2ND )
				return Math.min( q, 100 );
			return q;
		}
		
		final int param = 2;
		
		// Returned when q is above the searched part of the table; 2nd-order passes use 2 instead.
		double mapQ = 8;
		
		int length = CarmaEqBandInfo.DNX_Q_ARRAY.length - param / 2;
		
		if( this.type == EqType.HIGH_PASS_2ND || this.type == EqType.LOW_PASS_2ND )
		{
			// 2nd-order passes search only the first half of the table. A 10-entry table compares
			// pairs up to index 5, and larger Q values fall back to 2.
			length = CarmaEqBandInfo.DNX_Q_ARRAY.length  / 2;
			mapQ = 2;
		}
		
		// Anything below 0.3 becomes 0.3, whatever the table holds.
		if( q < 0.3 )
			return 0.3;
		
		for( int cnt = 0; cnt < length; ++cnt )
		{
			// Each step tests the pair of entries cnt and cnt + 1 and keeps the closer one. A tie
			// keeps the lower entry, and only an ascending pair can match.
			if( q <= CarmaEqBandInfo.DNX_Q_ARRAY[ cnt + param / 2 ] && q >= CarmaEqBandInfo.DNX_Q_ARRAY[ cnt ] )
			{
				if( Math.abs( q - CarmaEqBandInfo.DNX_Q_ARRAY[ cnt + param / 2 ] ) < Math.abs( q - CarmaEqBandInfo.DNX_Q_ARRAY[ cnt ] ) )
					mapQ = CarmaEqBandInfo.DNX_Q_ARRAY[ cnt + param /2 ];
				else
					mapQ = CarmaEqBandInfo.DNX_Q_ARRAY[ cnt ];
					
				break;
			}
		}

		return mapQ;
	}
	
	public void setEqBand( CarmaEqBandInfo eqBandInfo )
	{
		// Copies the values as given, without mapping, range checks or checkEqPoint. The reset
		// values stay unchanged.
		this.type = eqBandInfo.getType();
		this.freq = eqBandInfo.getFreq();
		this.gain = eqBandInfo.getGain();
		this.q = eqBandInfo.getQ();
	}
	
	public CarmaEqBandInfo getEqBandInfo()
	{
		return new CarmaEqBandInfo( this.freq, this.q, this.gain, this.type );
	}
	
	/**
	 * Gets the map freq.
	 *
	 * @param freq the frequency
	 * @return the map freq
	 */
	private double getMapFreq( double freq )
	{
		if( !MAP_TO_TORRATIX_EQ_VALUES )
			return freq;
		
		final int param = 2;
		// Returned unchanged when freq lies outside the first and last table entries.
		double mapFreq = 500;
		int length = CarmaEqBandInfo.DNX_FREQ_ARRAY.length - param / 2;

		
		for( int cnt = 0; cnt < length; ++cnt )
		{
			// Nearest-neighbour pick as in getMapQ. With neighbours 100 and 125, 110 maps to 100,
			// 115 maps to 125, and 112.5 is a tie that keeps 100.
			if( freq <= CarmaEqBandInfo.DNX_FREQ_ARRAY[ cnt + param / 2 ] && freq >= CarmaEqBandInfo.DNX_FREQ_ARRAY[ cnt ] )
			{
				if( Math.abs( freq - CarmaEqBandInfo.DNX_FREQ_ARRAY[ cnt + param / 2 ] ) < Math.abs( freq - CarmaEqBandInfo.DNX_FREQ_ARRAY[ cnt ] ) )
					mapFreq = CarmaEqBandInfo.DNX_FREQ_ARRAY[ cnt + param /2 ];
				else 
					mapFreq = CarmaEqBandInfo.DNX_FREQ_ARRAY[ cnt ];
				break;
			}
		}
		
		return mapFreq;
	}	
	

	/**
	 * Gets the eq coefficients with full resolution, not mapped to TORRATIX EQ values.
	 *
	 * @param sampleRate the sample rate
	 * @return the eq coefficients or taps of the biquads. Array has two dimensions.<br>
	 *   The first is the numerator (0) or denominator(1) coefficients of the biquad.<br>
	 *   The second is the number of the coefficient itself (0, 1 or 2).
	 */
	public double[][] getEqCoefficients2( int sampleRate )  
	{
		double[][] tapsReturn = new double[ 2 ][ 3 ];	


		double b0 = 0, b1 = 0, b2 = 0, a0 = 0, a1 = 0, a2 = 0;

		// A is the square root of the linear gain: +6 dB is about 1.995 linear, so A is about
		// 1.413.
		double A  = Math.pow( 10, gain / 40.0);

		// Unlike getEqCoefficients, a0 is not normalized to 1 here; all six values are returned as
		// computed.
		double omega  = 2 * Math.PI * freq / (double)sampleRate;
		
		double sn = Math.sin( omega );
		double cs = Math.cos( omega );
		
		double alpha = sn / (  2 * q );
		double beta = 2 * Math.sqrt( A ) * alpha;

		double tmp;

		switch( this.type )
		{
			case PEAK_FILTER:
			    b0 =   1 + (alpha * A);
			    b1 =  -2 * cs;
			    b2 =   1 - (alpha * A);
			    a0 =   1 + (alpha / A);
			    a1 =   -2 * cs;
			    a2 =   1 - (alpha / A);
			
			    break;
			case HIGH_SHELF:
			    b0 =    A*( ( A + 1 ) + ( A - 1 ) * cs + beta );
			    b1 =  -2*A*( ( A - 1 ) + ( A + 1 ) * cs );
			    b2 =    A*( ( A + 1 ) + ( A - 1 ) * cs - beta );
			    a0 =        ( ( A + 1 ) - ( A - 1 ) * cs + beta );
			    a1 =    2*( ( A - 1 ) - ( A + 1 ) * cs );
			    a2 =        ( ( A + 1 ) - ( A - 1 ) * cs - beta );
			    break;
			case LOW_SHELF:
			    b0 =    A*( ( A + 1 ) - ( A - 1 ) * cs + beta );
			    b1 =    2*A*( ( A - 1 ) - ( A + 1 ) * cs );
			    b2 =    A*( ( A + 1 ) - ( A - 1 ) * cs - beta );
			    a0 =        ( ( A + 1 ) + ( A - 1 ) * cs + beta );
			    a1 =   -2*( ( A - 1 ) + ( A + 1 ) * cs );
			    a2 =        ( ( A + 1 ) + ( A - 1 ) * cs - beta );
			    break;
			case LOW_PASS_2ND:
			    b0 =   (1 - cs)/2.0;
			    b1 =   1 - cs;
			    b2 =   (1 - cs)/2.0;
			    a0 =   1 + alpha;
			    a1 =  -2 * cs;
			    a2 =   1 - alpha;
			    break;
			case HIGH_PASS_2ND:
			    b0 =   (1 + cs)/2.0;
			    b1 =  -(1 + cs);
			    b2 =   (1 + cs)/2.0;
			    a0 =   1 + alpha;
			    a1 =  -2 * cs;
			    a2 =   1 - alpha;
			    break;
			case LOW_PASS_1ST:
			    tmp = Math.tan( Math.PI * freq / sampleRate );
			    double denom = tmp + 1;
			    b0 =        tmp/denom;
			    b1 =        tmp/denom;
			    b2 =        0;
			    a0 =        1;
			    a1 =        (tmp - 1)/denom;
			    a2 =        0;
			    break;
			case HIGH_PASS_1ST:
				tmp = Math.tan( Math.PI * freq / sampleRate );
			    denom =     tmp + 1;
			    b0 =        1/denom;
			    b1 =       -1/denom;
			    b2 =        0;
			    a0 =        1;
			    a1 =        (tmp - 1)/denom;
			    a2 =        0;
			    break;
			case ALL_PASS:
				b0 = 1-alpha;
				b1 = -2 * cs;
				b2 = 1+alpha;
				a0 = 1+alpha;
				a1 = -2 * cs;
				a2 = 1-alpha;
				break;
			
			// An unlisted type returns all zeros, a0 included.
			default:
				break;
		}
		
		tapsReturn[ 0 ][ 0] = b0;
		tapsReturn[ 0 ][ 1] = b1;
		tapsReturn[ 0 ][ 2] = b2;
		
		tapsReturn[ 1 ][ 0] = a0;
		tapsReturn[ 1 ][ 1] = a1;
		tapsReturn[ 1 ][ 2] = a2;
		
		return tapsReturn;
	}	
	
	/**
	 * Gets the eq coefficients for TORRATIX EQ.
	 *
	 * @param sampleRate the sample rate
	 * @return the eq coefficients or taps of the biquads. Array has two dimensions.<br>
	 *   The first is the numerator (0) or denominator(1) coefficients of the biquad.<br>
	 *   The second is the number of the coefficient itself (0, 1 or 2).
	 */
	public double[][] getEqCoefficients( int sampleRate )  
	{
		double[][] tapsReturn = new double[ 2 ][ 3 ];	
		
		if( !MAP_TO_TORRATIX_EQ_VALUES )
				return getEqCoefficients2( sampleRate );
				
		// Prewarped frequency for the bilinear transform: 1000 Hz at 48000 Hz gives tan(pi/48),
		// about 0.0655. Each branch below divides by its own denominator, so a0 is always 1.
		double n = Math.tan( Math.PI * freq / sampleRate );
		
		double sn = Math.sin( 2 * Math.PI * freq / sampleRate );
		double cs = Math.cos( 2 * Math.PI * freq / sampleRate );
		
		double alpha = sn / (  2 * q );
		double beta = alpha + 1;
		
		
		switch( type )
		{
			case LOW_SHELF:
				if( gain <= 0 )
				{
					// Cut and boost use separate formulas. G is the linear size of the gain, so -6
					// dB gives G of about 1.995.
					double G = Math.pow( 10 , -gain / 20.0);
					
					double denom = 1 + Math.sqrt( 2 * G ) * n + G * n * n;
					
					tapsReturn[ 0 ][ 0] = ( 1 + Math.sqrt( 2 ) * n + n * n ) / denom;
					tapsReturn[ 0 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 0 ][ 2] = ( 1 - Math.sqrt( 2 ) * n + n * n ) / denom;
					
					tapsReturn[ 1 ][ 0] = 1;
					tapsReturn[ 1 ][ 1] = 2 * ( G * n * n - 1 ) / denom;
					tapsReturn[ 1 ][ 2] = ( 1 - Math.sqrt( 2 * G ) * n + G * n * n ) / denom;					
				}
				else // gt 0
				{
					double G = Math.pow( 10 , gain / 20.0);
					
					double denom = 1 + Math.sqrt( 2 ) * n + n * n;
					
					tapsReturn[ 0 ][ 0] = ( 1 + Math.sqrt( 2 * G ) * n + G * ( n * n ) ) / denom;
					tapsReturn[ 0 ][ 1] = 2 * ( G * n * n - 1 ) / denom;
					tapsReturn[ 0 ][ 2] = ( 1 - Math.sqrt( 2 * G ) * n + G * n * n ) / denom;
					
					tapsReturn[ 1 ][ 0] = 1;
					tapsReturn[ 1 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 1 ][ 2] = ( 1 - Math.sqrt( 2 ) * n + n * n ) / denom;
				}
				
				break;
				
			case HIGH_SHELF:				
				if( gain <= 0 )
				{
					double G = Math.pow( 10, -gain / 20.0);
					
					double denom = G + Math.sqrt( 2 * G ) * n + n * n;
					
					tapsReturn[ 0 ][ 0] = ( 1 + Math.sqrt ( 2 ) * n + n * n ) / denom;
					tapsReturn[ 0 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 0 ][ 2] = ( 1 - Math.sqrt( 2 ) * n + n * n ) / denom;
					
					// the denominator coefficients are normalized separately
					tapsReturn[ 1 ][ 0] = 1;
					tapsReturn[ 1 ][ 1] = 2 * ( n*n/G - 1 ) / ( 1 + Math.sqrt( 2 / G ) * n + n * n / G );
					tapsReturn[ 1 ][ 2] = ( 1 - Math.sqrt( 2 / G ) * n + n * n / G ) / ( 1 + Math.sqrt( 2 / G ) * n + n * n / G );					
				}
				else // gt 0
				{
					double G = Math.pow( 10, gain / 20.0);
					
					double denom = 1 + Math.sqrt( 2 ) * n + n * n;
					
					tapsReturn[ 0 ][ 0] = ( G + Math.sqrt ( 2 * G ) * n + n * n ) / denom;
					tapsReturn[ 0 ][ 1] = 2 * ( n * n - G ) / denom;
					tapsReturn[ 0 ][ 2] = ( G - Math.sqrt( 2 * G ) * n + n * n ) / denom;
					
					tapsReturn[ 1 ][ 0] = 1;
					tapsReturn[ 1 ][ 1] = 2 * ( n*n - 1 ) / denom;
					tapsReturn[ 1 ][ 2] = ( 1 - Math.sqrt( 2 ) * n + n * n ) / denom;					
				}
				
				break;				
				
			case PEAK_FILTER:
				if( gain <= 0 )
				{
					// For a cut, G scales the n/q term of the denominator; for a boost it scales
					// the numerator instead.
					double G = Math.pow( 10 , -gain / 20.0);
					
					double denom = 1 + G * n/q + n * n;
					
					tapsReturn[ 0 ][ 0] = ( 1 + n/q + n * n ) / denom;
					tapsReturn[ 0 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 0 ][ 2] = ( 1 - n/q + n * n ) / denom;
					
					tapsReturn[ 1 ][ 0] = 1;
					tapsReturn[ 1 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 1 ][ 2] = ( 1 - G * n/q + n * n ) / denom;
					
				}
				else
				{
					double G = Math.pow( 10 , gain / 20.0);
					
					double denom = 1 + n/q + n * n;
					
					tapsReturn[ 0 ][ 0] = ( 1 + G * n/q + n * n ) / denom;
					tapsReturn[ 0 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 0 ][ 2] = ( 1 - G * n/q + n * n ) / denom;
					
					tapsReturn[ 1 ][ 0] = 1;
					tapsReturn[ 1 ][ 1] = 2 * ( n * n - 1 ) / denom;
					tapsReturn[ 1 ][ 2] = ( 1 - n/q + n * n ) / denom;
					
				}
				break;
				
			case LOW_PASS_2ND:
				double denom = 1 + n * ( 1.0 / q ) + n * n;
				
				tapsReturn[ 0 ][ 0] = n * n / denom;
				tapsReturn[ 0 ][ 1] = 2 * ( n * n ) / denom;
				tapsReturn[ 0 ][ 2] = tapsReturn[ 0 ][ 0];
				
				tapsReturn[ 1 ][ 0] = 1;
				tapsReturn[ 1 ][ 1] = 2 * ( n * n - 1 )  / denom;
				tapsReturn[ 1 ][ 2] = ( 1 - n * ( 1.0 / q ) + n * n ) / denom;
				
				break;
				
			case HIGH_PASS_2ND:
				  denom = 1 + n * ( 1.0 / q ) + n * n;
				
				tapsReturn[ 0 ][ 0] = 1 / denom;
				tapsReturn[ 0 ][ 1] = -2 / denom;
				tapsReturn[ 0 ][ 2] = tapsReturn[ 0 ][ 0];
				
				tapsReturn[ 1 ][ 0] = 1;
				tapsReturn[ 1 ][ 1] = 2 * ( n * n - 1 )  / denom;
				tapsReturn[ 1 ][ 2] = ( 1 - n * ( 1.0 / q ) + n * n ) / denom;
				
				break;

			case LOW_PASS_1ST:
				 double a0 = 1.0 + n;
	
				tapsReturn[ 0 ][ 0] = n * 1.0 / a0;
				tapsReturn[ 0 ][ 1] = n * 1.0 / a0;
				tapsReturn[ 0 ][ 2] = 0;
	
				tapsReturn[ 1 ][ 0] = 1;
				tapsReturn[ 1 ][ 1] = ( n - 1 ) / a0; 
				tapsReturn[ 1 ][ 2] = 0;
	
				break;

			case HIGH_PASS_1ST:
				a0 = 1.0 + n;

				tapsReturn[ 0 ][ 0] = 1 / a0;
				tapsReturn[ 0 ][ 1] = -1.0 / a0;
				tapsReturn[ 0 ][ 2] = 0;

				tapsReturn[ 1 ][ 0] = 1;
				tapsReturn[ 1 ][ 1] = ( n - 1) / a0; 
				tapsReturn[ 1 ][ 2] = 0;
				
				break;
			case ALL_PASS:
				// beta is alpha + 1, so the coefficients are divided by a0. b2 comes out as 1, and
				// b0 equals a2.
				tapsReturn[ 0 ][ 0] = ( 1 - alpha ) / beta;
				tapsReturn[ 0 ][ 1] = -2 * cs / beta;
				tapsReturn[ 0 ][ 2] = beta / beta;
				
				tapsReturn[ 1 ][ 0] = 1;
				tapsReturn[ 1 ][ 1] = -2 * cs / beta;
				tapsReturn[ 1 ][ 2] = ( 1 - alpha ) / beta ;
				break;
			
			// An unlisted type leaves all six values at 0.
			default:
				break;
		}
		
		return tapsReturn;
	}

	
}
