/*
 * Main application frame that shows the tabbed measurement pane either alone or as the left side
 * of a split pane. init must create the split pane and setCarmaTabbedPane must supply the tabbed
 * pane before setSplitView swaps the active view in the centre of the BorderLayout.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class CarmaFrame extends TorratixFrame {

	private static final long	serialVersionUID	=	5191145450303389639L;

	private JSplitPane			splitPane;

	private Component			activeView			=	null;
	private CarmaTabbedPane		carmaTabbedPane;

	public CarmaFrame(String title) {
		super(title);
	}

	public final JSplitPane getSplitPane() {
		return splitPane;
	}

	@Override
    public final void init() {
        setLayout(new BorderLayout());
        this.splitPane = new JSplitPane();
        this.splitPane.setOneTouchExpandable(true);
        Font f = Carma4Defaults.boldFont;
        // Example: a 12 pt bold default font gives the split pane a 14 pt font.
        this.splitPane.setFont(f.deriveFont(f.getSize() + 2f));
        // A weight of 1.0 gives all extra width to the left component, which is the tabbed pane.
        this.splitPane.setResizeWeight(1.0);
    }

	/**
	 * Applies the current look and feel to the frame and all its children.
	 */
	@Override
	public final void updateUI() {
		SwingUtilities.updateComponentTreeUI(this);
	}

	public final void setSplitView(boolean splitView) {
		// Only one view sits in the centre at a time, so the previous one is removed first; on the
		// first call activeView is null and nothing is removed.
		if (activeView != null) remove(activeView);

		if (splitView) {
			splitPane.setLeftComponent(carmaTabbedPane);
			add(splitPane, BorderLayout.CENTER);
			activeView = splitPane;
			// The split pane is validated before resetting, so the preferred sizes of the newly
			// inserted tabbed pane are used.
			splitPane.validate();
			splitPane.resetToPreferredSizes();
		}
		else {
			// The tabbed pane is detached from the split pane before it is added directly to the
			// frame.
			splitPane.setLeftComponent(null);
			add(carmaTabbedPane, BorderLayout.CENTER);
			activeView = carmaTabbedPane;
		}
		validate();
		repaint();
	}

	public final void resetSplitPaneSizes() {
		splitPane.resetToPreferredSizes();
	}

	public final void setCarmaTabbedPane(CarmaTabbedPane carmaTabbedPanel) {
		this.carmaTabbedPane = carmaTabbedPanel;
	}

}
