package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.util.localization.Localizer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/** 
 * CarmaSweep serves for generation of audio content for playback and holds the corresponding
 * 'SweepSegment' objects.
 * <p>
 * Subclasses prepare the signal and compute the measurement result.
 */
public abstract class CarmaSweep {	/**
	 * Defines the way of sound generation through the sound equipment
	 */
	public static enum SweepGeneration {
		/**
		 * Internal Java sound replay: play and record simultaneously
		 */
		INTERNAL,
		
		/**
		 * Internal Java sound replay in the DNX format
		 */
		INTERNAL_DNX,
	
		/**
		 * External sound replay; the recording waits until the incoming signal level rises
		 */
		EXTERNAL;
		
		@Override
		public final String toString() {
			// The enum name is the localisation key.
			return Localizer.translate(name().toString());
		}
	}
	
	/**
	 * The default window type
	 */
	public static final WindowFunction.WindowType windowType = WindowFunction.WindowType.HANNING;

    /**
     * Called by subclasses to build the playback signal.
     */
    public abstract    void       		buildStream();
	public abstract	   double[]			getWindow();
	
	public abstract String				getTypeName();
    
	protected AudioInputStream 			audioInputStream;
	protected AudioFormat		        audioFormat;
	protected float            			sampleRate;
	protected float						lengthMs;
	protected int						durationMs; 
	protected int						length;
	protected double          			amplitude;
	private	  double					levelDb;
	protected int              			averaging;
	protected int						frameCount; 	// clock samples within the stream (frame as seen from the D/A perspective)
	protected int                   	channelCount;
	protected String[]					channelNames;
	
	protected int						sweepType = 0; 
	private SweepGeneration     		sweepGeneration = SweepGeneration.INTERNAL;
	
	/**
	 * Holds SweepSegment objects; resetFirstItem() resets element 0.
	 */
	protected List<SweepSegment>		parts = new ArrayList<SweepSegment>();
	private 	int						offsetMs = 0;
	
	// ==================================================================================
	// constructors
	public CarmaSweep() {
		averaging = 1;	
	}
	
	public CarmaSweep(AudioFormat audioFormat, int ofsetMs) {
        setAudioFormat(audioFormat);
        this.averaging = 1;	
        this.offsetMs  = ofsetMs;
    }

	public void	setPlaybackMode(int i) { }
	
	
	// ==============================================================================
	//         core sweep methods 
    // ==============================================================================
	public final AudioInputStream      getInputStream()  { return audioInputStream; }   
    public final void       setAudioFormat(AudioFormat format) {
        audioFormat = format;
        sampleRate = format.getSampleRate(); }
	/**
	 * audioFormat must already be set, since setLevelDb() reads its sample size.
	 */
	public final void		configure(int normType, int length , double gain, int averaging) { 
		this.sweepType = normType; this.length = length;  this.averaging = averaging;
		setLevelDb(gain);
	}

	public final void       setSweepType(int iTi) {  
    	sweepType = iTi; 
    }
	
    public final void       setLevelDb(double level) { 
	    this.levelDb = level;
	    // dBFS to peak sample value, e.g. -6 dB at 16 bit gives 0.501 * 32767, about 16422.
	    amplitude = Math.pow(10, (level)/20.0f) * (Math.pow(2, audioFormat.getSampleSizeInBits()-1) - 1);
    }

	public final int     getMaxAmplitude() {
			// E.g. 16 bit gives 32768.
			return (int)Math.pow(2, audioFormat.getSampleSizeInBits() - 1);
	}
	
		// ==================================================================================
	// query methods 
	public int 			getAveraging() { return averaging; }
	public final int    getLength() { return length; }
	/**
	 * E.g. durationMs 2000, averaging 1 and no offset give 2000 + 0 + 500 = 2500.
	 */
	public        int   getLatency() { return durationMs * averaging + Math.round(getPreDelaySeconds() * 1000) + 500; };
	public        int   getPartMs(int indexChannel) { return getLatency(); };
	/**
	 * Builds the signal of one part; single-part sweeps build their whole stream.
	 */
	public        void  generate(int part) { buildStream(); }
	
	public final int    getFs() { return Math.round(sampleRate); }
    public final double getLevelDb() { return levelDb; }
 
    public final SweepGeneration getSweepGeneration() { return sweepGeneration; }
    public final void setSweepGeneration(SweepGeneration sg) { sweepGeneration = sg; }
	
	public final List<SweepSegment> getParts() { return parts; }
	public void         clearItems() {parts.clear(); }
	public final void   resetFirstItem(int measMode, int channel) {
		parts.get(0).setStartOffset(0);
	}

	
	// ====================================================================================
    // helper methods
    public byte[] toDualMonoBytes(int[] sweep){
        // Four bytes per sample: the same little-endian 16-bit value goes into the left and the
        // right slots.
        byte data[] = new byte[4 * sweep.length];
		
        for (int i = 0; i < sweep.length; i++){
            // sweep is at 16 bit. 8bit + 8bit.
            data[4*i+0] = (byte)sweep[i];	// Left-8
            data[4*i+1] = (byte)(sweep[i] >>> 8); // Left+8
            data[4*i+2] = (byte)sweep[i]; // right-8
            data[4*i+3] = (byte)(sweep[i] >>> 8); // right+8
        }
        return data;
    }

    public byte[] toLeftBytes(int[] sweep){
    	// Only the left slot of each 4-byte frame is written; the right bytes stay zero.
    	byte data[] = new byte[4 * sweep.length];
    	
        for (int i = 0; i < sweep.length; i++){
            // sweep is at 16 bit. 8bit + 8bit.
            data[4*i+0] = (byte)sweep[i];	// Left-8
            data[4*i+1] = (byte)(sweep[i] >>> 8); // Left+8
        }
        return data;
    }
    
    public byte[] toRightBytes(int[] sweep){
    	// Only the right slot of each 4-byte frame is written; the left bytes stay zero.
    	byte data[] = new byte[4 * sweep.length];
		
        for (int i = 0; i < sweep.length; i++){
            // sweep is at 16 bit. 8bit + 8bit.
            data[4*i+2] = (byte)sweep[i]; // right-8
            data[4*i+3] = (byte)(sweep[i] >>> 8); // right+8
        }
        return data;
    }

    public final byte[] toStereoBytes(int[] sweep) {
		byte		leftBytes[] = toLeftBytes(sweep);
		byte		rightBytes[] = toRightBytes(sweep);
		// The result is the whole left-only block followed by the whole right-only block, 8 bytes
		// per sample.
		byte		sweepBytes[] = new byte[2*rightBytes.length];

		System.arraycopy(leftBytes, 0, sweepBytes, 0, leftBytes.length);  
		System.arraycopy(rightBytes, 0, sweepBytes, leftBytes.length, rightBytes.length);
		return sweepBytes;
    }

    // ========================================================================
    // generate the sinwave in length a sec.
    // normType corresponds to CarmaSweepInt.SweepTypeInt.ordinal()
    public final void generateTone(int normType, double freq) {
    	this.sweepType = normType;
    	setLevelDb(-6.0); // contains definition of amplitude 
    			
		CarmaSweepInt.SweepTypeInt iTi  = CarmaSweepInt.SweepTypeInt.values()[sweepType];
		byte[]  bytes;
		
		// samples per period of a 1 kHz tone; the freq argument is not used
		int samplesPerPeriod = Math.round(audioFormat.getSampleRate() / 1000);
		// E.g. 48000 Hz gives 48 samples per period and 48000 samples in all; the integer division
		// drops any rest, so 44100 Hz gives 44000.
		int sweep[]= new int[samplesPerPeriod * 1000];
		
		for (int i = 0; i < sweep.length; i++) {
			double c = Math.sin((double) i / samplesPerPeriod * (2 * Math.PI));
			c *= amplitude;
			sweep[i] = (int)Math.round(c);
		}
	    length = sweep.length;
	    // E.g. 48000 samples at 48000 Hz give 2 * 1 * 1000 = 2000.
	    lengthMs = ((length * 2.0F) / this.sampleRate) * 1000;
		
		switch (iTi) {	
			// Only RIGHT uses the right slot; every other type, including STEREO and DUAL_MONO,
			// plays on the left alone.
			case RIGHT:
                bytes = toRightBytes(sweep);
                channelCount   = 1;
                channelNames   = new String[]{"RIGHT"};
                break;
                
			case DUAL_MONO:
			case STEREO: 
			case LEFT:
			default:
                bytes = toLeftBytes(sweep);
                channelCount   = 1;
                channelNames   = new String[]{"LEFT"};
		}

        // Length calculations
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        durationMs = Math.round(channelCount * lengthMs);
        // With 4-byte frames this equals the number of generated samples.
        frameCount   = bytes.length / audioFormat.getFrameSize(); // we get actual framecount
    	audioInputStream = new AudioInputStream(bais, audioFormat, bytes.length / audioFormat.getFrameSize());
    }

    

	// ====================================================================================================
    //          GETTER / SETTER
	public float getPreDelaySeconds() {
		return offsetMs;
	}

}
