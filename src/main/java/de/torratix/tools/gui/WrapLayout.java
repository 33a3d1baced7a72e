package de.torratix.tools.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A simple implementation of FlowLayout that will wrap components correctly
 * when added to a JScrollPane on a vertical axis.
 */
public class WrapLayout extends FlowLayout {

	private static final long serialVersionUID = 2380911059794794929L;

	public WrapLayout() {
		super();
	}

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * The preferred layout size is based on the current width. The preferred
	 * height represents the height of all the rows in the current layout.
	 */
	@Override
	public Dimension preferredLayoutSize(Container target) {
		return computeLayoutSize(target, true);
	}

	/**
	 * The minimum layout size is computed from the minimum sizes of the
	 * components, reduced by the horizontal gap plus one pixel.
	 */
	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = computeLayoutSize(target, false);
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	/**
	 * Computes the size needed to lay out the visible components in rows
	 * wrapped at the current width of the container.
	 *
	 * @param target
	 * 		the container that is using this layout manager
	 * @param preferred
	 * 		true to use the preferred sizes of the components, false to use
	 * 		their minimum sizes
	 * @return	a dimension representing the size of the target
	 */
	private Dimension computeLayoutSize(Container target, boolean preferred) {
		// Hold the tree lock so the component list and their sizes cannot change while they are
		// measured.
		synchronized (target.getTreeLock()) {
			int size = target.getSize().width;
			// A zero width means the container is not yet laid out, so nothing wraps and every
			// component lands in one row.
			if (size == 0)
				size = Integer.MAX_VALUE;

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			// The gap counts on both sides, e.g. insets 2 and 2 with hgap 5 give 14 pixels.
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap << 1);
			int maxWidth = size - horizontalInsetsAndGap;

			Dimension dimension = new Dimension(0, 0);
			int lineWidth = 0;
			int lineHeight = 0;

			int numberOfComponents = target.getComponentCount();
			for (int i = 0; i < numberOfComponents; i++) {
				Component component = target.getComponent(i);
				if (component.isVisible()) {
					Dimension componentSize = (preferred ? component.getPreferredSize() : component.getMinimumSize());
					// Wrap before the component that would overflow; a component wider than
					// maxWidth still gets a row of its own.
					if (lineWidth + componentSize.width > maxWidth) {
						accumulateRow(dimension, lineWidth, lineHeight);
						lineWidth = 0;
						lineHeight = 0;
					}

					// The gap goes only between components, never before the first one in a row.
					if (lineWidth != 0) {
						lineWidth += hgap;
					}

					lineWidth += componentSize.width;
					lineHeight = Math.max(lineHeight, componentSize.height);
				}
			}
			// The last row is never closed inside the loop, so it is added here.
			accumulateRow(dimension, lineWidth, lineHeight);

			dimension.width += horizontalInsetsAndGap;
			dimension.height += insets.top + insets.bottom + (vgap << 1);

			// Inside a scroll pane, shrink the width by the gap plus one pixel
			Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			if (scrollPane != null)
				dimension.width -= hgap + 1;
			return dimension;
		}
	}

	private void accumulateRow(Dimension dimension, int lineWidth, int lineHeight) {
		dimension.width = Math.max(dimension.width, lineWidth);
		// vgap is added only between rows, so the first row contributes just its height.
		if (dimension.height > 0) {
			dimension.height += getVgap();
		}
		dimension.height += lineHeight;
	}
}
