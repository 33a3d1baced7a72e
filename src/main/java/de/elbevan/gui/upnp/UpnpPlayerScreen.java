/*
 * Abstract Swing panel that receives playback callbacks and holds an album-art label, its default
 * icon, a drop-target listener and a data flavor for subclasses to set up.
 */
package de.elbevan.gui.upnp;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import de.torratix.rcp.core.upnp.PlaybackListener;

public abstract class UpnpPlayerScreen extends JPanel implements PlaybackListener {

	private static final long serialVersionUID = 1L;
	
	protected ImageIcon defaultIcon;
	protected JLabel jl_albumArt;
	DropTargetListener dropTargetListener;
	
	public DataFlavor localObjectFlavor ;

}
