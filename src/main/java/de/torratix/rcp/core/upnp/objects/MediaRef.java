/*
 * Points to a MediaObject with a position and label; getObjectId returns "" when no object is set,
 * as after the no-argument constructor.
 */
package de.torratix.rcp.core.upnp.objects;

public class MediaRef
{
	public MediaRef(MediaObject parent) {
		this.mediaObject = parent;
		this.position = 0;
		this.label = "";
	}

	public MediaRef() {
    }

	public final MediaObject getMediaObject() { return this.mediaObject; }
	public final String getObjectId() {
		if (this.mediaObject != null)
			return this.mediaObject.getId();
		return "";
	}

	private MediaObject mediaObject;
	private int position;
	private String label;
}
