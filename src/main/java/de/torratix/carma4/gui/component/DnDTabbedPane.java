package de.torratix.carma4.gui.component;

import de.torratix.carma4.core.MeasurementSelection;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tabbed pane whose tabs can be reordered by dragging a tab header with the left mouse button. The
 * measurement list is moved along, so measurement indices keep matching tab indices.
 */
public class DnDTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    /**
     * True while a dragged tab is removed and inserted at its new position.
     */
    protected boolean moving = false;

    /**
     * Index of the tab under the left mouse button, -1 if none.
     */
    private int dragTabIndex = -1;

    /**
     * True once the mouse has moved with the button held, so a plain click never moves a tab.
     */
    private boolean dragging = false;

    public DnDTabbedPane() {
        MouseAdapter dragListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragTabIndex = SwingUtilities.isLeftMouseButton(e) ? indexAtLocation(e.getX(), e.getY()) : -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragTabIndex >= 0 && !dragging) {
                    dragging = true;
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (dragging) {
                    setCursor(Cursor.getDefaultCursor());
                    convertTab(dragTabIndex, getTargetIndex(e.getX(), e.getY()));
                }
                dragging = false;
                dragTabIndex = -1;
            }
        };
        addMouseListener(dragListener);
        addMouseMotionListener(dragListener);
    }

    /**
     * Returns the gap the tab is dropped into: the index of the tab under the point, plus one
     * when the point lies in its right half; -1 if the point is on no tab.
     */
    private int getTargetIndex(int x, int y) {
        int index = indexAtLocation(x, y);
        if (index < 0) {
            return -1;
        }
        Rectangle r = getBoundsAt(index);
        return x < r.x + r.width / 2 ? index : index + 1;
    }

    /**
     * Moves the tab at prev into the gap next, i.e. before the tab that was at index next.
     */
    private void convertTab(int prev, int next) {
        if (next < 0 || next == prev || next == prev + 1) {
            return;
        }
        Component cmp = getComponentAt(prev);
        Component tab = getTabComponentAt(prev);
        String title = getTitleAt(prev);
        Icon icon = getIconAt(prev);
        String tip = getToolTipTextAt(prev);
        boolean enabled = isEnabledAt(prev);
        int targetIndex = prev > next ? next : next - 1;
        moving = true;
        remove(prev);
        insertTab(title, icon, cmp, tip, targetIndex);
        moving = false;
        MeasurementSelection.getInstance().move(prev, next);
        setEnabledAt(targetIndex, enabled);
        setTabComponentAt(targetIndex, tab);
        if (enabled) {
            setSelectedIndex(targetIndex);
        }
    }
}
