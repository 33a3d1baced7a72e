/*
 * Action that asks GuiBridge, via setStatus, to show a data panel, identified by its untranslated
 * name and a main-panel index, in the current tab.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectDataPanelByNameAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    /**
     * Kept untranslated: the localized text only labels the action, while setStatus receives this
     * key.
     */
    private String name;
    private int mainPanelIndex;

    /**
     * selects a DataPanel to be displayed in the current active Tab.
     *
     * @param name
     *                             the name of the DataPanel.
     * @param mainPanelId
     */
    public SelectDataPanelByNameAction(String name, int mainPanelId) {

        super(Localizer.translate(name));
        this.name = name;
        mainPanelIndex = mainPanelId;

    }

    public SelectDataPanelByNameAction(String name, int mainPanelId, String subPanelName) {

        // The sub-panel name only adds a translated suffix to the label, as "Name (Sub)". It is
        // not stored, so both constructors select the same panel.
        super(Localizer.translate(name) + " (" + Localizer.translate(subPanelName) + ")");
        this.name = name;
        mainPanelIndex = mainPanelId;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        selectPanel();
    }

    /**
     * Public so callers can select the panel without an ActionEvent.
     */
    public final void selectPanel() {
        GuiBridge.getInstance().setStatus(name, mainPanelIndex);
    }
}
