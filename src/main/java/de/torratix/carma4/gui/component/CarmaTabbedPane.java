/*
 * Extends the drag-and-drop tabbed pane so that each tab holds a CarmaTab, and closing a tab first
 * checks for unsaved changes. The close button, a middle click and the header popup menu hand
 * closing to the controller's closeTab; remove(int) hands it to this class's closeTab. That method
 * may prompt, then removes the tab and drops the measurement at the same index from
 * MeasurementSelection, whose list is indexed like the tabs. During a close-all run,
 * removeTabSelection carries one answer across tabs until resetRemoveSelection clears it. The pane
 * also paints a scaled background image and a centered title behind the tabs.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.action.SaveAction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.CloseTabsAction;
import de.torratix.carma4.gui.action.ShowFileInExplorerAction;
import de.torratix.carma4.gui.action.ShowFileInfoDialogAction;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixConfirmDialog;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.pushingpixels.substance.api.SubstanceConstants;
import org.pushingpixels.substance.api.tabbed.TabCloseCallback;

public class CarmaTabbedPane extends DnDTabbedPane {

    private static final long serialVersionUID = -8232701740609169672L;

    /**
     * Background image drawn in the bottom-right corner by paintComponent, rescaled on every
     * paint.
     */
    private Image img;

    /**
     * Context menu for the tab header area. Only the two items kept as fields below are enabled or
     * disabled each time the menu is shown.
     */
    private JPopupMenu tabHeaderPopupMenu;
    private JMenuItem closeOthersMenuItem;
    private JMenuItem showInExplorerItem;
    
    /**
     * Answer remembered during a close-all run; CANCEL_OPTION means no answer is stored, so the
     * next changed tab shows the dialog again.
     */
    private int removeTabSelection = JOptionPane.CANCEL_OPTION;

    /**
     * Static, so the last state of the "apply for all tabs" checkbox is shared by every pane and
     * becomes the checkbox default for the next dialog.
     */
    private static boolean applyToAllTabs = true;

    /**
     * Constructor that sets up the look of the tabbed pane
     */
    public CarmaTabbedPane(Image img) {

        this.img = img;

        putClientProperty(
                "substancelaf.tabbedPaneContentBorderKind",
                SubstanceConstants.TabContentPaneBorderKind.SINGLE_PLACEMENT);

        putClientProperty("substancelaf.tabbedpanehasclosebuttons",
                true);

        setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);

        setTabPlacement(SwingConstants.TOP);

        setOpaque(false);

        // close listener
        putClientProperty(
                "substancelaf.tabbedpanecloseCallback",
                new TabCloseCallback() {
                    // Right and middle clicks on the close button are ignored. NONE is returned in
                    // every case so Substance never removes the tab itself; removal happens only
                    // through the controller.
                    public SubstanceConstants.TabCloseKind onCloseButtonClick(
                            JTabbedPane tabbedPane, int tabIndex, MouseEvent me) {
                        // close on regular click
                        if (SwingUtilities.isRightMouseButton(me) || SwingUtilities.isMiddleMouseButton(me)) {
                            return SubstanceConstants.TabCloseKind.NONE;
                        }
                        boolean closed = MainWindowController
                                .getInstance().closeTab(tabIndex, false);
                        SaveAction.showSaveError(closed);
                        resetRemoveSelection();
                        return SubstanceConstants.TabCloseKind.NONE;
                    }

                    public SubstanceConstants.TabCloseKind onAreaClick(
                    		JTabbedPane tabbedPane, final int tabIndex, MouseEvent me) {
                        // close on middle click
                        if (SwingUtilities.isMiddleMouseButton(me)) {
                            // Closing is deferred with invokeLater until the current mouse event
                            // has been dispatched.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    boolean closed = MainWindowController
                                            .getInstance().closeTab(tabIndex,
                                                    false);
                                    SaveAction.showSaveError(closed);
                                    resetRemoveSelection();
                                }
                            });
                        }
                        return SubstanceConstants.TabCloseKind.NONE;
                    }
                    
                    public String getCloseButtonTooltip(JTabbedPane tabbedPane, int tabIndex)
                    {
                        StringBuffer tooltip = new StringBuffer();
                        tooltip.append("<html><body>");
                        tooltip.append(Localizer.translate("CLOSE"));
                        tooltip.append("</body></html>");
            
                        return tooltip.toString();
                    }

                    // Assumes every tab component is a CarmaTab; the tooltip shows the
                    // measurement's full file name.
                    public String getAreaTooltip(JTabbedPane pane, int tabIndex) {
                        // configure tooltip

                        CarmaTab tab = (CarmaTab) pane.getComponentAt(tabIndex);
                        StringBuffer tooltip = new StringBuffer();
                        tooltip.append("<html><body>");
                        tooltip.append(tab.getCarmaMeasurement().getFullFilename());
                        tooltip.append("</body></html>");

                        return tooltip.toString();
                    }
                });

        // create the popup menu
        tabHeaderPopupMenu = new JPopupMenu();
        tabHeaderPopupMenu.add(new ShowFileInfoDialogAction(false));
        showInExplorerItem = new JMenuItem(new ShowFileInExplorerAction(SystemTools.getShowInExplorerKey()));
        tabHeaderPopupMenu.add(showInExplorerItem);
        tabHeaderPopupMenu.addSeparator();
        tabHeaderPopupMenu.add(new CloseTabsAction("CLOSE", false));
        closeOthersMenuItem = new JMenuItem(new CloseTabsAction("CLOSE_OTHERS", false));
        tabHeaderPopupMenu.add(closeOthersMenuItem);
        tabHeaderPopupMenu.add(new CloseTabsAction("CLOSE_ALL", false));

        // add a mouseListener that shows the popup menu
        addMouseListener(new TabMouseListener());

        // add a listener that selects the measurement of the selected tab
        addChangeListener(new ChangeListener() {
            // Keeps MeasurementSelection in step with the selected tab; selections of components
            // that are not CarmaTabs are ignored.
            public void stateChanged(ChangeEvent e) {
                Object source = e.getSource();
                if (source instanceof JTabbedPane) {
                    JTabbedPane tabbedPane = (JTabbedPane) source;
                    Component component = tabbedPane.getSelectedComponent();
                    if (component instanceof CarmaTab) {
                        CarmaTab tab = (CarmaTab) component;
                        MeasurementSelection.getInstance().selectFromTab(tab);
                    }
                }
            }
        });

    }

    /**
     * Overwritten remove method removes a tab with calling for the actual close
     * method
     */
    @Override
    public void remove(int tabIndex) {
        // While the inherited moving flag is set (a tab is being dragged), the tab is removed
        // directly without prompting. Any other remove(int) call goes through closeTab, so unsaved
        // changes are checked and the measurement list stays aligned.
        if (moving) {
            super.remove(tabIndex);
        }else {
            closeTab(tabIndex, false);
        }
    }
    
    /**
     * Must be called after each close-all run; otherwise the stored answer would be reused the
     * next time closeAll is true.
     */
    public final void resetRemoveSelection() {
        removeTabSelection = JOptionPane.CANCEL_OPTION;
    }

    /**
     * Closes a single tab. If 'closeAll' is set, a dialog with an option to
     * apply the choice to all tabs is shown, or the remembered choice is used
     * without asking the user
     */
    public final boolean closeTab(int tabIndex, boolean closeAll) {

        MeasurementSelection measurementSelection = MeasurementSelection
                .getInstance();
        // The measurement is looked up by the tab index, so MeasurementSelection must list
        // measurements in tab order.
        CarmaMeasurement m = measurementSelection.get(tabIndex);
        boolean closed = true;
        int selection = JOptionPane.CANCEL_OPTION;
        // Unchanged measurements skip all prompting; closed stays true and the tab is removed.
        if (m.hasChanged()) {
            String message = Localizer.translate("SAVE_CHANGES_1") + "\""
                    + m.getName() + "\"" + Localizer.translate("SAVE_CHANGES_2");
            if (!closeAll)
            {
                selection = JOptionPane.showConfirmDialog(
                        CarmaTabbedPane.this, message, "Soundworks CARMA 4",
                        JOptionPane.YES_NO_CANCEL_OPTION);
            }
            
            // Example: when closing three changed tabs with closeAll, the first tab shows the
            // dialog. If the user picks No with the checkbox ticked, removeTabSelection becomes
            // NO_OPTION, and the next two tabs take the else branch and close without a dialog.
            // Choosing Cancel stores CANCEL_OPTION, which means "no answer", so the following tab
            // asks again.
            if (closeAll && removeTabSelection == JOptionPane.CANCEL_OPTION) {
                TorratixConfirmDialog.Result confirmResult = MainWindowController
                        .getInstance().askConfirmWithOptions(
                                message, "Soundworks CARMA 4",
                                Localizer.translate("APPLY_FOR_ALL_TABS"),
                                applyToAllTabs, JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                selection = confirmResult.getSelection();
                applyToAllTabs = confirmResult.isChecked();
                if (applyToAllTabs) {
                    removeTabSelection = selection;
                }
            } else if (closeAll) {
                selection = removeTabSelection;
            }
            switch (selection) {
            case JOptionPane.YES_OPTION: {
                if (m.hasChanged()) {
                    closed = new SaveAction(false).promptAndSave(m);
                }
                break;
            }
            case JOptionPane.NO_OPTION: {
                break;
            }
            // Cancel, and a dialog closed without an answer, both keep the tab open and mark the
            // save as cancelled.
            default: {
                SaveAction.setCancelled(true);
                closed = false;
                break;
            }
            }
        }

        // The tab is removed before its measurement so that the index still matches in both.
        // Afterwards the newly selected tab's measurement is selected explicitly.
        if (closed) {
            super.remove(tabIndex);
            // remove measurement from the tab selection
            MeasurementSelection.getInstance().removeAt(tabIndex);
            // select the measurement of the now selected tab
            CarmaTab tab = (CarmaTab) getSelectedComponent();
            MeasurementSelection.getInstance().selectFromTab(tab);
        }
        return closed;

    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        // The image is scaled relative to a 1200-pixel-wide pane at a base size of 360 by 165.9.
        // Example: a width of 600 gives a factor of 0.5, so the image is 180 by 82 pixels, placed
        // 7 pixels in from the right and bottom edges.
        double w = this.getSize().getWidth();
        w = w / 1200;
        int imgWidth = (int) (w * 360);
        int imgHeight = (int) (w * 165.9);
        int windowWidth = this.getWidth();
        int windowHeight = this.getHeight();
        int xLoc = windowWidth - imgWidth - 7;
        int yLoc = windowHeight - imgHeight - 7;
        Image scaledImage = img.getScaledInstance(imgWidth, imgHeight,
                Image.SCALE_SMOOTH);
        // getScaledInstance may produce its pixels asynchronously; waiting on the MediaTracker
        // ensures the scaled image is complete before drawing. An interrupted wait is ignored and
        // drawing proceeds.
        MediaTracker mediaTracker = new MediaTracker(this);
        try {
            mediaTracker.addImage(scaledImage, 0);
            mediaTracker.waitForID(0);
        } catch (Exception e) {
            // do nothing
        }
        g2.drawImage(scaledImage, xLoc, yLoc, null);

        // add carma and paint text
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Font f = new Font("Arial", Font.BOLD, 120);
        g2.setFont(f);
        g2.setColor(Carma4Defaults.selectionColor);
        int strWidth = getFontMetrics(f).stringWidth("CARMA");
        // The title is centered horizontally and placed vertically around the middle of the space
        // above the image. Example: with yLoc 400 and a font height of 140, the baseline is at 200
        // + 70 = 270.
        g2.drawString("CARMA", (getWidth() - strWidth) / 2, (yLoc / 2)
                + getFontMetrics(f).getHeight() / 2);
    }

    /**
     * Class to handle mouse interaction on the tab view
     */
    private final class TabMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {

            // getComponentAt returns the CarmaTab when the click lies over a tab's content, so
            // such clicks are skipped.
            Component comp = getComponentAt(e.getX(), e.getY());
            if (comp instanceof CarmaTab) {
                return;
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                Component comp = getComponentAt(e.getX(), e.getY());
                if (!(comp instanceof CarmaTab) && getTabCount() > 0) {
                }
                return;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                Component comp = getComponentAt(e.getX(), e.getY());
                // The menu appears only for right-button releases outside tab content (such as the
                // header row) while at least one tab exists.
                if (!(comp instanceof CarmaTab) && getTabCount() > 0) {
                    // "Close others" only makes sense when two or more tabs are open.
                    closeOthersMenuItem.setEnabled(getTabCount() > 1);
                    CarmaMeasurement m = MeasurementSelection.getInstance()
                            .getSelected();
                    boolean activateShowInExplorerItem = false;
                    // "Show in explorer" is enabled only when the selected measurement has a file
                    // with a parent directory, so unsaved or parentless measurements leave it
                    // disabled.
                    if (m.getFile() != null) {
                        activateShowInExplorerItem = m.getFile().getParent() != null;
                    }
                    showInExplorerItem.setEnabled(activateShowInExplorerItem);
                    tabHeaderPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
                return;
            }
        }
    }
}
