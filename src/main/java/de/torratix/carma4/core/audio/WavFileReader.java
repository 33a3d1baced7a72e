package de.torratix.carma4.core.audio;

import java.io.DataInputStream;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Helper class to open, read and close a wave file. Reading directly from file
 * is not supported at the moment.
 */
public final class WavFileReader
{
    
    private URL                 sourceUrl;
    
    private AudioFormat         audioFormat;
    
    private AudioInputStream    audioITS;
    
    public WavFileReader()
    {
    }
    
    public WavFileReader( String path )
    {
        // The path is resolved as a class resource; getResource gives null when it is not found.
        this.sourceUrl = this.getClass().getResource( path );
    }
    
    public final void setSourceUrl( String path )
    {
        this.sourceUrl = getClass().getResource( path );
    }
    
    /**
     * Opens source URL for reading.
     * 
     * @return true if access to URL could be gained.
     * @see java.net.URL
     */
    public final boolean open()
    {
        // Cleared first so that a failed open leaves no earlier stream behind.
        this.audioITS = null;
        try
        {
            this.audioITS = AudioSystem.getAudioInputStream( this.sourceUrl );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return false;
        }
        this.audioFormat = this.audioITS.getFormat();
        return true;
    }
    
    /**
     * @return an array of the raw audio bytes, or null if reading failed
     */
    public final byte[] readBytes()
    {
        byte[] audioData;
        try
        {
            // An unknown frame length is reported as AudioSystem.NOT_SPECIFIED (-1), which makes
            // the size negative. The exception is caught and null is returned.
            audioData = new byte[(int) ( this.audioITS.getFrameLength() * this.audioFormat.getFrameSize() )];
            DataInputStream dis = new DataInputStream( this.audioITS );
            
            dis.readFully( audioData );
            
            // Both streams are closed here, so each open() allows only one readBytes().
            dis.close();
            this.audioITS.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            audioData = null;
            try
            {
                this.audioITS.close();
            }
            catch ( Exception ce )
            {
            }
        }
        return audioData;
    }
    
    public final double[] readSamples()
    {
        // Every call reopens the source URL.
        if ( !this.open() )
        {
            return null;
        }
        double[] sdata = null;
        byte[] audioData = this.readBytes();
        if ( audioData != null )
        {
            // Two bytes per value; an odd trailing byte is ignored.
            sdata = new double[audioData.length / 2];
            // Converting little-endian 16-bit data
            for ( int i = 0; i < sdata.length; i++ )
            {
                sdata[i] = ( ( audioData[2 * i] & 0xFF) | (audioData[2 * i + 1] << 8) );
                sdata[i] /= 23171.0;
            }
        }
        return sdata;
    }
    
}
