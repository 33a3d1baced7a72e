package de.torratix.carma4.gui.images;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * This class is used to get the images in the jar path of the application.
 *
 */
public final class ImageLoader
{	
	/**
	 * Resolves the path relative to this class's package unless it starts with "/".
	 */
	public final ImageIcon loadIcon(final String path)
	{
		final URL url = this.getClass().getResource(path);
	    
	    
	    if(url != null)
	    	return new ImageIcon(url);
	    
	    // A missing resource yields null rather than an exception, so callers must check.
	    return null;		
	}
	
	public final Image loadImage(final String path)
	{
		final URL url = this.getClass().getResource(path);
	    
	    
	    if(url != null)
	    {
	    	final ImageIcon icon = new ImageIcon(url);
	    	return icon.getImage();
	    }
	    
	    return null;		
	}
}
