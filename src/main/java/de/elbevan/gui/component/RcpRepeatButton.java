/*
 * A toggle button holding a playlist repeat mode plus icons for repeat-track and repeat-off; no
 * behaviour is defined here.
 */
package de.elbevan.gui.component;

import de.torratix.rcp.core.upnp.objects.Playlist;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class RcpRepeatButton
  extends JToggleButton
{
  private static final long serialVersionUID = 1L;
  private Playlist.RepeatMode repeatMode;
  private Icon repeatTrackIcon;
  private Icon repeatOffIcon;
}
