package de.torratix.carma4.core.audio;

/**
 * Listener for sweep playback and measurement events
 */
public interface SweepListener {
	/**
	 *  Triggered when playback is switched on or off
	 */
	public void onPlaybackToggled(boolean on);
	
	/**
	 * Triggered when playback finishes
	 */
	public void onPlaybackEnded();
		
	/**
	 * Triggered when a measurement finishes
	 * @param impulse the measured impulse response
	 */
	public void onMeasured(ImpulseResponse impulse);
}
