/*
 * Abstract base for the strip under a data panel. Subclasses supply the overplot refresh and the
 * owning DataPanel, and they create ovpPanel and bottomPanelSeparator; the final methods show,
 * hide and query the two together.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.gui.component.OverplotPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public abstract class BottomPanel extends JPanel {

	private static final long serialVersionUID = 3398728215874305125L;

	/**
	 * Static, so these gaps are shared by all subclasses; they are used as GridBag insets.
	 */
	protected static int wideSpacing = 20;
	protected static int narrowSpacing = 10;

	protected OverplotPanel ovpPanel;
	protected JSeparator bottomPanelSeparator;

	public abstract void refreshOverplot();

	public abstract DataPanel getDataPanel();

	/**
	 * Sets the visibility of the overplot panel and its separator.
	 * 
	 * @param visible
	 */
	public final void setOverplotVisible(boolean visible) {
		// A subclass without an overplot panel makes this a no-op. Once ovpPanel is set, the
		// separator must be set too.
		if (ovpPanel != null) {
			ovpPanel.setVisible(visible);
			bottomPanelSeparator.setVisible(visible);
		}
	}

	/**
	 * Is the overplot panel visible?
	 */
	public final boolean isOverplotVisible() {
		boolean ret = false;
		// Reports false when no overplot panel exists.
		if (ovpPanel != null) {
			ret = ovpPanel.isVisible();
		}
		return ret;
	}

	protected final void createSeparator() {
		bottomPanelSeparator = new JSeparator();
		bottomPanelSeparator.setOrientation(SwingConstants.HORIZONTAL);
		bottomPanelSeparator.setPreferredSize(new java.awt.Dimension(800, 2));
		// CENTER assumes the subclass has already set a BorderLayout.
		add(bottomPanelSeparator, BorderLayout.CENTER);
	}
}
