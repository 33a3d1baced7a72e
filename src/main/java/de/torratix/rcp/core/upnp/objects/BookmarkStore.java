/*
 * Keeps bookmark groups in a list that is re-sorted by display name after each addition, and picks
 * the active group. getInstance creates the shared instance lazily. Every constructor call also
 * replaces it, so the most recently built store is the one handed out.
 */
package de.torratix.rcp.core.upnp.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class BookmarkStore
{
	public static BookmarkStore getInstance() {
		if (instance == null) {
			instance = new BookmarkStore();
		}
		return instance;
	}

	public BookmarkStore() {
		super();

		instance = this;
	}

	public final void addEntry(final BookmarkGroup bmg) {
		this.entries.add(bmg);
		sortEntries();
	}

	public final void clear() {
		this.entries.clear();
	}

	/**
	 * Returns the first selected group. Failing that, it returns a new group holding a copy of the
	 * entries of the group shown as "lastRcpBookmarkPath"; that copy has an empty name and path
	 * and is not added to the store. Returns null when neither exists.
	 */
	public final BookmarkGroup getActiveEntry() {
		BookmarkGroup active = null;
		for (BookmarkGroup current : (List<BookmarkGroup>) this.entries) {
			if (current.isSelected()) {
				active = current;
				break;
			}
		}

		if (active == null) {
			for (BookmarkGroup current : (List<BookmarkGroup>) this.entries) {
				if (current.getDisplayName().equals("lastRcpBookmarkPath")) {
					ArrayList ac = new ArrayList(current.getEntries());
					active = new BookmarkGroup(ac);
					return active;
				}
			}
		}

		return active;
	}

	private void sortEntries() {
		Collections.sort(this.entries, new Comparator() {
			@Override
			public final int compare(final Object bmg1, final Object bmg2) {
				final BookmarkGroup bmg_1 = (BookmarkGroup)bmg1;
				final BookmarkGroup bmg_2 = (BookmarkGroup)bmg2;

				// The comparison uses String.compareTo, so upper-case names sort before lower-case
				// ones.
				return bmg_1.getDisplayName().compareTo(bmg_2.getDisplayName());
			}
		});
	}

	private List entries = new ArrayList();
	private static BookmarkStore instance;
}
