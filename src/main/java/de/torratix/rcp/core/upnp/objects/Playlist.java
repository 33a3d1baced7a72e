/*
 * A MediaSource that keeps its own item list, selection, shuffle order and repeat mode; getItems
 * and getItemCount use this list instead of the inherited children. shuffledOrder maps shuffle
 * positions to indices in items. With shuffle on, next and previous turn the selection into a
 * position, step, and map it back. Only user-driven steps move the selection. lastSelectedIndex
 * keeps the last explicit choice for refreshSelection.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.util.localization.Localizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Playlist extends MediaSource
{
	public enum PlaylistSortMode
	{
		SORT_NONE,
		SORT_ARTIST_ALBUM_TRACK,
		SORT_ALBUM_TRACK;

		@Override
		public final String toString()
		{
			// Each constant's name is also its localization key.
			return Localizer.translate(name().toString());
		}
	}

	public enum RepeatMode { REPEAT_OFF, REPEAT_PLAYLIST, REPEAT_TRACK }

	public Playlist()
	{
		super(new MediaObject("de.torratix.playlist"), "");

		setName(Localizer.translate("NEW_PLAYLIST"));
	}

	/**
	 * The playlist name is stored as the title of the backing MediaObject.
	 */
	public final void setName(final String name) { getMediaObject().setTitle(name); }

	public final void setShuffleEnabled(final boolean enabled) { this.shuffleEnabled = enabled; if (enabled) reshuffle(); }
	public final RepeatMode getRepeatMode() { return this.repeatMode; }
	public final void setRepeatMode(final RepeatMode mode) { this.repeatMode = mode; }

	@Override
	public final List getItems() { return this.items; }
	/**
	 * trimItems drops items from the tail and then reshuffles, so the newest appended items are the
	 * ones removed beyond AppSettings.maxItems and the shuffle order holds only the items kept.
	 */
	public final void appendItems(final List items) { synchronized (this.items) { this.items.addAll(items); } trimItems(); }
	/**
	 * Unlike appendItems, this path does not trim to AppSettings.maxItems.
	 */
	public final void appendItemsReshuffled(final List items) { synchronized (this.items) { this.items.addAll(items); } reshuffle(); }

	private void trimItems()
	{
		synchronized (this.items) {
			for (;this.items.size() > AppSettings.maxItems; this.items.remove(this.items.size() - 1));
		}
		reshuffle();
	}

	public final void clearItems() { synchronized (this.items) { this.items.clear(); this.shuffledOrder.clear(); } this.selectedIndex = -1; this.lastSelectedIndex = -1; }
	public final void selectIndex(int index) {
		// -3 requests a random item
		if (index == -3) {
			// Picks from 0 to size - 1. An empty list yields 0, which getItemAt treats as out of
			// range.
			this.selectedIndex = 0 + (int)(Math.random() * this.items.size());
			this.lastSelectedIndex = this.selectedIndex;
			return;
		}

		this.selectedIndex = index;
		this.lastSelectedIndex = index;
	}

	public final void refreshSelection()
	{
		// With no earlier choice, the first item is chosen if the list is not empty.
		if (this.lastSelectedIndex == -1) this.lastSelectedIndex = this.items.size() > 0 ? 0 : -1;
		this.selectedIndex = this.lastSelectedIndex;
	}

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	/**
	 * Example: 4 items, selection 2, shuffle [3,2,0,1]. The selection sits at position 1 and is
	 * swapped to 0, giving [2,3,0,1], so the current item leads and the rest follow. With no
	 * selection, no swap is made.
	 */
	private void reshuffle()
	{
		this.shuffledOrder.clear();
		int count = this.items.size();
		ArrayList indices = new ArrayList();
		for (int i = 0; i < count; ++i) {
			indices.add(i);
		}
		Collections.shuffle(indices);
		int iNewSelection = -1;
		for (int i = 0; i < count; ++i) {
			int origIndex = ((Integer)indices.get(i)).intValue();
			this.shuffledOrder.add(origIndex);
			if (origIndex == this.selectedIndex) {
				iNewSelection = i;
			}
		}

		if (iNewSelection != -1) {
			Collections.swap(this.shuffledOrder, 0, iNewSelection);
		}
	}

	private int toShuffledIndex(int orig)
	{
		int iCount = this.shuffledOrder.size();
		for (int i = 0; i < iCount; ++i) {
			if (orig == ((Integer)this.shuffledOrder.get(i)).intValue()) {
				return i;
			}
		}

		// An index not found, such as -1 for no selection, is returned unchanged, so next starts
		// at position 0.
		return orig;
	}

	private int fromShuffledIndex(int shuffled)
	{
		return shuffled >= 0 && shuffled < this.shuffledOrder.size()
			? ((Integer)this.shuffledOrder.get(shuffled)).intValue()
			: -1;
	}

	public final CDItem next(boolean userDriven)
	{
		int index = this.selectedIndex;
		CDItem item = null;
		if (this.shuffleEnabled) {
			index = toShuffledIndex(index);
		}

		// With 3 items and index 2, REPEAT_PLAYLIST wraps to 0 while the default branch gives -2
		// and so null. REPEAT_TRACK repeats only automatic steps; a user-driven step advances as
		// in REPEAT_OFF.
		if (this.repeatMode == RepeatMode.REPEAT_PLAYLIST) {
			if (index + 1 < this.items.size()) index++;
			else index = 0;
		} else if (this.repeatMode == RepeatMode.REPEAT_TRACK && !userDriven) {
			//leave index alone
		} else {
			if (index + 1 < this.items.size()) index++;
			else index = -2;
		}

		if (index == -2) return null;

		if (this.shuffleEnabled) {
			index = fromShuffledIndex(index);
		}

		// An automatic step returns the item without moving the selection.
		if ((item = getItemAt(index)) != null && userDriven) {
			this.selectedIndex = index;
			this.lastSelectedIndex = index;
		}

		return item;
	}

	public final CDItem previous(boolean userDriven)
	{
		int index = this.selectedIndex;
		if (this.shuffleEnabled) {
			index = toShuffledIndex(index);
		}

		// At position 0, only REPEAT_PLAYLIST wraps to the last item; otherwise the index stays at
		// 0. REPEAT_TRACK does not hold the index here.
		if (this.repeatMode == RepeatMode.REPEAT_PLAYLIST) {
			if (index - 1 >= 0) index--;
			else index = this.items.size() - 1;
		} else {
			if (index - 1 >= 0) index--;
			else index = 0;
		}

		if (index == -2) return null;

		if (this.shuffleEnabled) {
			index = fromShuffledIndex(index);
		}

		CDItem item = null;
		if ((item = getItemAt(index)) != null && userDriven) {
			this.selectedIndex = index;
			this.lastSelectedIndex = index;
		}
		return item;
	}

	public final CDItem getCurrentItem()
	{
		// When shuffle is on, the order is rebuilt on each call with the selected item first.
		if (this.shuffleEnabled) reshuffle();
		return getItemAt(this.selectedIndex);
	}

	@Override
	public final int getItemCount() { return this.items.size(); }
	public final int size() { return this.items.size(); }

	private CDItem getItemAt(final int index)
	{
		CDItem item = null;
		if (index >= 0 && index < this.items.size()) item = (CDItem)this.items.get(index);
		return item;
	}

	private ArrayList shuffledOrder = new ArrayList();
	private int selectedIndex = -1;
	private int lastSelectedIndex = -1;
	private boolean shuffleEnabled = false;
	private List items = new ArrayList();
	private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
}
