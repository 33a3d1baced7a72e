/*
 * Repaints the held table whenever a renderer's play state becomes STOPPED, PLAYING or
 * UPNP_PLAYING, and ignores title and metadata changes. The inherited jtable field must be
 * assigned before the first state callback, since it is used directly without a null check.
 */
package de.elbevan.gui.upnp;

import de.torratix.rcp.core.upnp.PlaybackListener;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;

public class TableRefreshListener extends TableHolder implements PlaybackListener{

	@Override
	public final void onStateChanged(MediaRenderer.PlayState newState, CDItem oldItem)
	{
		if ((newState == MediaRenderer.PlayState.STOPPED) || (newState == MediaRenderer.PlayState.PLAYING))
		{
			jtable.repaint();
		}
		else if (newState == MediaRenderer.PlayState.UPNP_PLAYING)
		{
			jtable.repaint();
		}
	}
	
	@Override
	public final void onTitleChanged(String title)
	{
		//Just needed by PlaybackListener
	}
	
	@Override
	public final void onMetadataChanged(String url, String srcImageUrl)
	{
		//Just needed by PlaybackListener
	}
}
