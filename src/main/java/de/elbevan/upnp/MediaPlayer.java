/*
 * Base player holding the current PlayerState and one state listener. start does nothing here, and
 * subclasses override it.
 */
package de.elbevan.upnp;

public class MediaPlayer {
    
	public enum PlayerState 
	{
		PLAYING,
		SEEKING,
		PAUSED,
		STOPPED,
		BUFFERING,
		UNKNOWN
	}
	public interface PlayerStateListener 
	{
		public void onStateChanged(final PlayerState state);
	}
	
	protected PlayerState state;
	protected PlayerStateListener listener;
	
	public void start()
	{
	}
}
