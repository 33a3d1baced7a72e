/*
 * Builds an undecorated window holding a 450x225 panel that draws the given image at its top-left
 * corner, and places the window at the screen center. Before each paint the panel waits with a
 * MediaTracker until the image is loaded, ignoring any exception from the wait.
 */
package de.torratix.tools.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * A simple splash window that displays an image centered on the screen.
 */

public class TorratixSplashWindow extends JWindow {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	public TorratixSplashWindow(Image image, int popAfterSec, final int minSec) {
		// Build the splash window using the image
		SplashImagePanel splashPanel = new SplashImagePanel(image);
		// The size is fixed regardless of the image; the image is drawn unscaled, so a larger
		// image is cut off.
		final Dimension panelSize = new Dimension(450, 225);
		splashPanel.setPreferredSize(panelSize);
		getContentPane().add(splashPanel, BorderLayout.CENTER);
		pack();

		// center window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = splashPanel.getPreferredSize();
		// E.g. on a 1920x1080 screen the window goes to (960-225, 540-112) = (735, 428).
		setLocation(screenSize.width/2 - labelSize.width /2, 			
				screenSize.height/2 - labelSize.height /2);

	}

	class SplashImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private Image img;
		public SplashImagePanel(Image img) {
			this.img = img;
		}
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Image img = this.img;
			Component obs = this;
			try {
				MediaTracker mt = new MediaTracker(obs);
				mt.addImage(img, 0);
				// Blocks the painting thread until the image has loaded.
				mt.waitForID(0);
			}
			catch (Exception e) {}


			g2d.drawImage(this.img, 0,0,null);
		}
	}

}
