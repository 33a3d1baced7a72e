/*
 * Paints the panel background with a Substance matte fill in the given color scheme, and can carry
 * one left-aligned heading label. The public heading constructor chains through the private one,
 * which lays out the label in a GridBagLayout; it then applies the font and recomputes the maximum
 * size. With a null scheme the panel is painted as a plain JPanel.
 */
package de.torratix.tools.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.painter.fill.MatteFillPainter;
import org.pushingpixels.substance.api.painter.fill.SubstanceFillPainter;

public class TorratixGradientPanel extends JPanel {
	
	private SubstanceFillPainter painter;
    private SubstanceColorScheme substanceColorScheme;
	private JLabel jLabel;
	private static final long serialVersionUID = -7845320884208251309L;
	
	public TorratixGradientPanel(SubstanceColorScheme scheme) {
		this.substanceColorScheme = scheme;
		this.painter = new MatteFillPainter();
	}
	
	private TorratixGradientPanel(SubstanceColorScheme scheme, String heading, Color color) {
		this(scheme);
		setLayout(new GridBagLayout());
		jLabel = new JLabel(heading);
		jLabel.setHorizontalAlignment(JLabel.LEFT);
		jLabel.setForeground(color);
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		gridbagconstraints.anchor = GridBagConstraints.WEST;
		gridbagconstraints.weightx = 1;
		gridbagconstraints.insets = new Insets(5, 8, 5, 0);
		add(jLabel, gridbagconstraints);
		// Limits the maximum height to the current preferred height, so layouts that honour
		// maximum sizes can widen the panel but not make it taller.
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}
	
	public TorratixGradientPanel(SubstanceColorScheme scheme, String heading, Color color, Font font) {
		this(scheme, heading, color);
		jLabel.setFont(font);
		// Repeated after the font change, because a different font changes the label's preferred
		// height and with it the panel's.
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}
	
	@Override
	protected void paintComponent(Graphics g) {
        if (substanceColorScheme == null) {
            super.paintComponent(g);
            return;
        }
        // Paints on a copy of the graphics, so the translation below does not affect later
        // painting; the copy is disposed afterwards.
        Graphics2D graphics2d = (Graphics2D) g.create();
        // The fill is 3 pixels larger on every side and shifted up-left by 3, so its contour edges
        // fall outside the visible area; e.g. a 200x30 panel gets a 206x36 fill starting at
        // (-3,-3).
        int j = 3;
        graphics2d.translate(-j, -j);
        painter.paintContourBackground(graphics2d, this, getWidth() + 2 * j, getHeight() + 2 * j, new Rectangle(0, 0, getWidth() + 2 * j, getHeight() + 2 * j), false, substanceColorScheme, false);
        graphics2d.dispose();
    }

}
