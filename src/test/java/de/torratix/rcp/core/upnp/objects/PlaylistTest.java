package de.torratix.rcp.core.upnp.objects;

import static org.junit.Assert.assertNotNull;

import de.torratix.rcp.core.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlaylistTest {

	/** Shuffle on, 20 items appended to a playlist of at most 5: next walks all 5 kept items. */
	@Test
	public void shuffledPlaylistOverTheLimitPlaysEveryKeptItem() {
		int max = AppSettings.maxItems;
		AppSettings.maxItems = 5;
		try {
			Playlist playlist = new Playlist();
			playlist.setShuffleEnabled(true);
			List items = new ArrayList();
			for (int i = 0; i < 20; i++) {
				items.add(new CDItem());
			}
			playlist.appendItems(items);
			for (int i = 0; i < 5; i++) {
				assertNotNull("item " + i, playlist.next(true));
			}
		} finally {
			AppSettings.maxItems = max;
		}
	}
}
