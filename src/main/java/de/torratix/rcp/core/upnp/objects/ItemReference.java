/*
 * Wraps an optional DidlObject and returns its id, or "" when none was given.
 */
package de.torratix.rcp.core.upnp.objects;

public final class ItemReference {
	
	private DidlObject item;

	public ItemReference(DidlObject item) {
		this.item = item;
	}

	public ItemReference() {
	}

	public final String getItemId() {
		if (this.item != null)
			return item.getId();
		else
			return "";
	}

}
