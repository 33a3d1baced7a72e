/*
 * A named, selectable group of Bookmark entries, whose display name is cut to
 * AppSettings.titleCutLength for lists and toString.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.AppSettings;

import java.util.ArrayList;
import java.util.List;

public final class BookmarkGroup
{
	public BookmarkGroup()
	{
		this.entries = new ArrayList();
	}

	/**
	 * Copies the passed list, so later adds or removes on the caller's list do not reach this
	 * group.
	 */
	public BookmarkGroup(final ArrayList _entries)
	{
		this.entries = new ArrayList(_entries);
	}

	public final void addEntry(final String name, final String path, final String filter)
	{
		// The Bookmark constructor takes id, title, criteria, so path becomes the id and name the
		// title.
		final Bookmark entry = new Bookmark(path, name, filter);
		this.entries.add(entry);
	}

	public final void setName(final String _name) { this.name = _name; }
	public final void setPath(final String _path) { this.path = _path; }

	public final List getEntries() { return this.entries; }

	/**
	 * Names shorter than titleCutLength are returned whole. Example: titleCutLength 20 and a
	 * 30-char name give 20 chars plus "...".
	 */
	public final String getDisplayName()
	{
		if (this.name.length() < AppSettings.titleCutLength) return this.name;
		return this.name.substring(0, Math.min(AppSettings.titleCutLength, this.name.length() - 3)) + "...";
	}

	public final boolean isSelected() { return this.selected; }
	public final void markSelected(final boolean selected) { this.selected = selected; }

	@Override
	public final String toString() { return getDisplayName(); }

	private String path = "";
	private String name = "";
	private List entries;
	private boolean selected = false;
}
