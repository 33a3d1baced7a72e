/*
 * Groups a titled list of SearchCriteria entries with a flag, built through addEntry or copied
 * from a given list, and shows its title shortened through getShortTitle, which toString also
 * returns.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.AppSettings;

import java.util.ArrayList;
import java.util.List;

public final class MediaSection {

	private List entries;
	/**
	 * Empty defaults let getShortTitle work before any setter is called.
	 */
	private String subtitle = ""; //$NON-NLS-1$
	private String title = ""; //$NON-NLS-1$
	private boolean flagged = false;

	public MediaSection() {

		entries = new ArrayList();
	}

	public MediaSection(List entries) {

		// Copies the given list, so later changes to the caller's list do not reach this section.
		this.entries = new ArrayList(entries);
	}

	public final void addEntry(String base, String objectId, String title) {

		// SearchCriteria takes objectId before base, unlike this method's parameter order.
		SearchCriteria search = new SearchCriteria(objectId, base, title);
		entries.add(search);
	}

	public final void setTitle(String title) {

		this.title = title;
	}

	public final void setSubtitle(String subtitle) {

		this.subtitle = subtitle;
	}

	public final List getEntries() {

		// Returns the live internal list, so callers' changes show up here.
		return entries;
	}

	/**
	 * Titles shorter than AppSettings.titleCutLength are returned whole. Longer ones are cut to
	 * min(titleCutLength, length-3) characters plus "...". With titleCutLength 10, a 12-character
	 * title becomes 9 characters plus "...".
	 */
	public final String getShortTitle() {

		if (title.length() < AppSettings.titleCutLength) {

			return title;
		} else {

			// A title exactly titleCutLength long is also cut: with 10, a 10-character title gives
			// min(10, 7) = 7 characters plus "...".
			int max = Math.min(AppSettings.titleCutLength, (title.length() - 3));
			return title.substring(0, max) + "..."; //$NON-NLS-1$
		}
	}

	public final boolean isFlagged() {

		return flagged;
	}

	public final void setFlagged(boolean flagged) {

		this.flagged = flagged;
	}

	@Override
	public final String toString() {

		return getShortTitle();
	}
}
