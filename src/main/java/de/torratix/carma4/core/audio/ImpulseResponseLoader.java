/*
 * Turns a recorded stereo buffer of 16-bit frames into per-channel impulse responses for one
 * measurement. fillSamples must run first: it drops the sweep's pre-delay, splits the interleaved
 * frames into primarySamples and secondarySamples, records their peaks and rescales them by the
 * inverse output level. createMeasurement then walks the sweep's channel groups. For each channel
 * it uses findImpulseStart to locate the impulse, and extractChannelData to average the
 * repetitions into a window that is faded, filtered and searched for its peak. All these steps
 * read and move the shared beginBar, so their order matters.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.LabeledData;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.util.List;
import java.util.logging.Level;

public class ImpulseResponseLoader extends RecordingLoader
{

  @Override
  public final void fillSamples(byte[] audiodata, double audioVolumeDB)
  {
    int i;
    
    // A stereo frame takes 4 bytes, so the sample count is the frame count minus the pre-delay in
    // samples; for example 400000 bytes with a 0.1 s pre-delay at 48000 Hz gives 100000 - 4800 =
    // 95200.
    this.primarySamples = new double[ i = ( audiodata.length / 4 ) - (int)Math.round( this.carmaSweep.getPreDelay() * this.carmaSweep.getFs() ) ];
    int b;
    this.inverseScale = 1.0/Math.pow( 10.0, this.carmaSweep.getOutputLevelDb() / 20.0 );
    // The factor 10^(0/20) is 1, so shiftedScale equals inverseScale.
    double shiftedScale = this.inverseScale * Math.pow( 10.0, 0.0 / 20.0 );
    for ( int i1 = 0; i1 < i; i1++ )
    {
      // Skips the pre-delay frames and shifts by 2 for the 4 bytes per frame; byteOffset picks
      // which 16-bit half of the frame becomes the primary channel.
      int j = ( ( i1 + (int)Math.round( this.carmaSweep.getPreDelay() * this.carmaSweep.getFs() ) ) << 2 ) + this.byteOffset;
      // Little-endian: the low byte is masked to unsigned, while the high byte keeps its sign so
      // the result sign-extends.
      this.primarySamples[i1] = ( ( audiodata[j] & 0xFF) | (audiodata[j+1] << 8) ) / (double) this.carmaSweep.getSampleScale();
      this.primaryPeak = java.lang.Math.max( this.primaryPeak, java.lang.Math.abs( this.primarySamples[i1] ) );
    }
    // Runs after primaryPeak has been gathered from the unscaled samples and before the scaling
    // below.
    evaluateInputLevel();
    for ( int i1 = 0; i1 < i; i1++ )
    {
      this.primarySamples[i1] *= shiftedScale;
    }
    
    this.secondarySamples = new double[ i ];
    // the other 16-bit channel of the interleaved stereo frame
    b = ( byteOffset == 0 ) ? 2 : 0;
    for ( int i1 = 0; i1 < i; i1++ )
    {
      int j = ( ( i1 + (int)Math.round( this.carmaSweep.getPreDelay() * this.carmaSweep.getFs() ) ) << 2 ) + b;
      this.secondarySamples[i1] = ( ( audiodata[j] & 0xFF) | (audiodata[j+1] << 8) ) / (double) this.carmaSweep.getSampleScale();
      this.secondaryPeak = java.lang.Math.max( this.secondaryPeak, java.lang.Math.abs( this.secondarySamples[i1] ) );
    }
    // earlyPeak covers only the leading samples of the secondary channel, before scaling, and is
    // capped by the array length for short recordings.
    for ( int i1 = 0; i1 < java.lang.Math.min( 9000, this.secondarySamples.length ); i1++ )
    {
      this.earlyPeak = java.lang.Math.max( this.earlyPeak, java.lang.Math.abs( this.secondarySamples[i1] ) );
    }
    for ( int i1 = 0; i1 < i; i1++ )
    {
      this.secondarySamples[i1] *= shiftedScale;
    }
    // In this mode the primary channel becomes the mean of both channels, while secondarySamples
    // keeps its own data.
    if ( this.recordingMode == RecordingMode.DUMMY_HEAD_MEASUREMENT )
    {
      for ( int i1 = 0; i1 < i; i1++ )
      {
        this.primarySamples[i1] = 0.5 * ( this.primarySamples[i1] + this.secondarySamples[i1] );
      }
    }
  }
  
  /**
   * @return the sample index of the earliest sample of the main impulse.
   */
  private int findImpulseStart( int ch, int gd, List<LabeledData> slist )
  {
    int offset = 0;
    double peak = 0;
    // Holds every fourth sample of the bar, so it needs barLength / 4 entries; only the first half
    // of the array is filled.
    double[] rdata = new double[this.barLength / 4];
    int firsthalf = rdata.length / 2;
    try
    {
      for ( int isamp = 0; isamp < firsthalf; isamp++ )
      {
        // The window starts gd samples before the expected bar of channel ch; callers pass 3000 to
        // search early, or 0 for the first channel.
        rdata[isamp] = this.primarySamples[this.beginBar + ch * this.barLength - gd + 4 * isamp];
        peak = java.lang.Math.max( peak, java.lang.Math.abs( rdata[isamp] ) );
      }
    }
    catch ( IndexOutOfBoundsException iobe )
    {
      // Samples past the end stay zero, and peak reflects only the samples that were read.
      logger.log( Level.WARNING, "findImpulseResponseStart -> IndexOutOfBoundsException" );
    }
    if ( slist != null )
    {
      double[] copy = new double[this.barLength / 4];
      // Copied because rdata is filtered in place below.
      System.arraycopy( rdata, 0, copy, 0, rdata.length );
      slist.add( new LabeledData( "recordingData", copy ) );
    }
    // The peak level in dB, with the inverse output scaling undone, relative to referenceLevelDb;
    // only a peak more than 5 dB above it is searched for an impulse.
    double a1 = 20 * Math.log10( peak / this.inverseScale )
                - 20 * Math.log10( referenceLevelDb );
    if ( a1 > 5.0 )
    {
      Analyser.applyFilter( rdata, irFilter );
      if ( slist != null )
      {
        slist.add( new LabeledData( "irData", rdata ) );
      }
      int minIndex = Analyser.findImpulseStartIndex( rdata, ( slist != null ) ? slist : null );
      // Converts the decimated index back to full-rate samples; a return of 0 means no impulse was
      // found.
      offset = minIndex * 4;
    }
    return offset;
  }
  
  
  
  /**
   * Create a new CarmaMeasurement from the data in this recording data
   * object.
   *
   * @return a CarmaMeasurement with valid, filtered and analysed data
   */
  @Override
  public CarmaMeasurement createMeasurement()
  {
    int channel;
    int repRate;
    String[] orderedChNames = null;
    double[] channelData = null;
    int channelOffset = 0;
    int channelIndex = 0;
    int rsignalLength;
    int margin;
    List<ChannelGroup> cgList = null;
    ChannelGroup cg = null;
    CarmaChannel mChannel;
    CarmaMeasurement meas = new CarmaMeasurement( this.getMeasurementName(), this.carmaSweep.getFs(), null );
    
    int previous = 0;
    repRate = carmaSweep.getRepRate();
    cgList = carmaSweep.getChannelGroups();
    for ( int igr = 0; igr < cgList.size() && this.measResult != MeasResult.FAILED; igr++ )
    {
      cg = cgList.get( igr );
      orderedChNames = cg.getChannelNames();
      channelOffset = 0;
      int nAudioChannels = cg.getChannelCount();
      int sampleTimeOffset = cg.getRepetitionLength();
      
      // For the first group this value is overwritten by findImpulseStart below; later groups
      // shift from the bar left by the previous group.
      this.beginBar += cg.getStartOffset();
      previous = 0;
      
      for ( int ich = 0; ich < nAudioChannels; ++ich )
      {
        mChannel = TorratixChannelFactory.getCarmaChannel( orderedChNames[ich] );
        margin = this.margin;
        // ich is always below nAudioChannels, so channelIndex equals ich.
        channelIndex = Math.min( channel = ich, nAudioChannels - 1 );
        if ( ( channel == 0 ) && ( igr == 0 ) )
        {
          channelOffset = 0;
          // Sets beginBar absolutely from the first channel. A result of 0 marks the whole
          // measurement as FAILED and returns null, because the break ends the inner loop and the
          // outer loop condition ends the rest.
          this.beginBar = this.findImpulseStart( channelIndex, 0, null );
          if ( this.beginBar == 0 )
          {
            meas = null;
            this.measResult = MeasResult.FAILED;
            break;
          }
          if ( this.recordingMode == RecordingMode.REFERENCE_CHANNEL )
          {
            double[] refData = this.extractSecondaryData( channelIndex,
                                                          sampleTimeOffset,
                                                          1,
                                                          channelOffset );
            WindowFunction.applyFadeIn( refData, 0, 25, CarmaSweep.defaultWindow );
            WindowFunction.applyFadeOut( refData, 25, CarmaSweep.defaultWindow );
            Analyser.applyFilter( refData, this.tailFilter );
            // The peak position in the reference channel, used to turn the primary peak into a
            // relative distance.
            previous = Analyser.findPeakIndex( refData );
          }
        }
        else
        {
          // search starts 3000 samples before the expected position
          channelOffset = -3000
                          + this.findImpulseStart( channelIndex, 3000, null );
          // An offset of exactly -3000 means findImpulseStart returned 0; the channel is still
          // added, with zeroed data, so the channel list stays complete.
          if ( channelOffset == -3000 )
          {
            this.measResult = MeasResult.CHANNEL_MISSING;
            mChannel.setMeasurementData( new double[this.barLength], 0, 0 );
            meas.addCarmaChannel( mChannel );
            continue;
          }
        }
        channelData = this.extractChannelData( channelIndex,
                                               sampleTimeOffset,
                                               repRate,
                                               channelOffset );
        WindowFunction.applyFadeIn( channelData,
                                    0,
                                    25,
                                    CarmaSweep.defaultWindow );
        WindowFunction.applyFadeOut( channelData,
                                     25,
                                     CarmaSweep.defaultWindow );
        Analyser.applyFilter( channelData, this.tailFilter );
        rsignalLength = Analyser.findPeakIndex( channelData );
        
        int distance = 0;
        if ( channel == 0 )
        {
          // Moves beginBar by how far the peak lies from 2 * margin; for example, with margin 100
          // and a peak at 250, beginBar grows by 50, so later channels line up with the first one.
          this.beginBar -= ( 2 *margin - rsignalLength );
          if ( this.recordingMode == RecordingMode.REFERENCE_CHANNEL )
          {
            // Distance is the peak offset between the primary signal and the reference, and it
            // stays 0 outside reference mode.
            distance = rsignalLength - previous;
          }
          mChannel.setDistance( distance );
          mChannel.setMeasurementData( channelData,
                                       channelData.length / 2,
                                       Math.max( 0, rsignalLength - margin ) );
        }
        else
        {
          // Distance combines the search offset with the peak position relative to the 2 * margin
          // lead-in.
          distance = channelOffset - 2 *margin + rsignalLength;
          mChannel.setDistance( distance );
          mChannel.setMeasurementData( channelData,
                                       channelData.length / 2,
                                       Math.max( 0, rsignalLength - margin ) );
        }
        meas.addCarmaChannel( mChannel );
        // Channel names beyond nAudioChannels have no recording of their own. On the last pass they
        // are added with this channel's data and distance.
        if ( nAudioChannels < orderedChNames.length && ich == nAudioChannels - 1 )
        {
          for ( int jch = nAudioChannels; jch < orderedChNames.length; jch++ )
          {
            CarmaChannel tmpCh = TorratixChannelFactory.getCarmaChannel( orderedChNames[jch] );
            tmpCh.setDistance( distance );
            tmpCh.setMeasurementData( channelData,
                                      channelData.length / 2,
                                      Math.max( 0, rsignalLength - margin ) );
            meas.addCarmaChannel( tmpCh );
          }
        }
      }
    }
    
    return meas;
  }
  
  public double[] extractChannelData( int channel, int len, int repRate, int timeOffset )
  {
    double[] rdata = new double[this.barLength];
    // The averaged segment spans half a bar, plus the margin, plus a further fraction of the bar;
    // the rest of rdata stays zero.
    int seglen = this.barLength / 2 + this.margin + java.lang.Math.round( 0.35F * this.barLength );
    // Starts 2 * margin before the channel's bar so the impulse onset and fade-in fit in the
    // window.
    int beginSample = beginBar + channel * this.barLength + timeOffset - 2 *this.margin;
    for ( int irep = 0; irep < repRate; irep++ )
    {
      if ( irep > 0 )
      {
        // Each repetition lies len samples after the previous one.
        beginSample += len;
      }
      try
      {
        for ( int isamp = 0; isamp < seglen; isamp++ )
        {
          // Dividing by repRate as the segments accumulate leaves their average in rdata.
          rdata[isamp] += this.primarySamples[beginSample + isamp] / repRate;
        }
      }
      catch ( IndexOutOfBoundsException iobe )
      {
        // Any read past the end of primarySamples resets rdata to zeros.
        rdata = new double[this.barLength];
        iobe.printStackTrace();
      }
    }
    return rdata;
  }
  
  private double[] extractSecondaryData( int channel, int len, int repRate, int timeOffset )
  {
    double[] rdata = new double[this.barLength];
    int seglen = this.barLength / 2 + this.margin + java.lang.Math.round( 0.35F * this.barLength );
    int beginSample = beginBar + channel * this.barLength - 2 *this.margin;
    // The reference channel is read in a single pass with no averaging, from the bar position
    // without a time offset.
    for ( int irep = 0; irep < 1; irep++ )
    {
      if ( irep > 0 )
      {
        beginSample += len;
      }
      try
      {
        for ( int isamp = 0; isamp < seglen; isamp++ )
        {
          rdata[isamp] += this.secondarySamples[beginSample + isamp];
        }
      }
      catch ( IndexOutOfBoundsException iobe )
      {
        rdata = new double[this.barLength];
        iobe.printStackTrace();
      }
    }
    return rdata;
  }
  
  public ImpulseResponseLoader( CarmaSweep cs )
  {
    super( cs );
    // Sets the initial bar start to a quarter second of samples, which createMeasurement later
    // replaces with the detected impulse position.
    this.beginBar = (int)Math.round( 0.25f * this.carmaSweep.getFs() );
  }
  
}
