/*
 * Playlist table that repaints its JTable when the track changes; the other playback callbacks do
 * nothing.
 */
package de.elbevan.gui.upnp;

import de.torratix.rcp.core.upnp.PlaybackListener;
import de.torratix.rcp.core.upnp.devices.MediaRenderer.PlayState;
import de.torratix.rcp.core.upnp.objects.CDItem;

/**
 * The table that shows the content of a playlist.
 */

public final class UpnpViewCDItemTablePlaylist extends UpnpViewCDItemTable implements PlaybackListener {
	
	@Override
	public final void onTrackChanged(final PlayState playState, CDItem currentTrack) {
		// Only STOPPED, PLAYING and UPNP_PLAYING cause a repaint; any other state, including null,
		// leaves the table untouched.
		if(playState == PlayState.STOPPED || playState == PlayState.PLAYING){
			// The inherited jtable must already be assigned before playback events arrive.
			jtable.repaint();
		} else if(playState == PlayState.UPNP_PLAYING){
			jtable.repaint();
		}
	}

	@Override
	public final void onMetaDataChanged(String elapsed, String duration) {}

	@Override
	public final void onUriChanged(String uri) {}
	@Override
	public final void onPlay(){}
	@Override
	public final void onStop(){}

}
