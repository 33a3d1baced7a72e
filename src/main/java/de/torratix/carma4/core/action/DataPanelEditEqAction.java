/*
 * A static EqClipboard, shared by every instance, carries a band or a whole channel from a copy
 * action to a later paste action. Edits that alter bands also update the channel linked to the
 * panel and flag the panel's measurement as changed. Copy commands change nothing, yet every run
 * still ends with refreshDataPanel.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.util.EqClipboard;

import java.awt.event.ActionEvent;

/**
 * Edits the equalizer of a channel shown in a frequency data panel: resetting,
 * copying and pasting bands or whole channels and changing the band type.
 */
public class DataPanelEditEqAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    /**
     * Because this is static, a band or channel copied through the action of one panel or channel
     * can be pasted through an action built for another.
     */
    private static EqClipboard eqClipboard = new EqClipboard();

    private CarmaChannel carmaChannel;
    private String command;

    public static EqClipboard getEqClipboard() {
        return eqClipboard;
    }

    public DataPanelEditEqAction(DataPanel aDataPanel, String aCommand,
            CarmaChannel aCarmaChannel) {
        super(aDataPanel, aCommand);

        command = aCommand;
        carmaChannel = aCarmaChannel;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {

        CarmaEqChannel eq = carmaChannel.getEq();
        // The cast requires dataPanel to be a DataPanelFreq. The link channel can be null, and the
        // reset-all and paste-channel branches check for that.
        CarmaChannel eqLinkChannel = ((DataPanelFreq) dataPanel)
                .getEqLinkChannel();

        // Only branches that alter bands set this flag, so it decides whether the measurement is
        // marked changed further down.
        boolean refreshMeas = false;
        if (command.equals("RESET_SELECTED_EQ_BAND")) {

            eq.resetSelectedEqBand();
            refreshMeas = true;

            // Reset the eqLink EQ as well...
            ((DataPanelFreq) dataPanel).updateEqLink(eq);

        } else if (command.equals("RESET_ALL_EQ_BANDS")) {

            // Here the linked channel is reset directly instead of through updateEqLink.
            eq.resetChannel();
            if (eqLinkChannel != null) {
                eqLinkChannel.getEq().resetChannel();
            }
            refreshMeas = true;

        } else if (command.equals("COPY_EQ_BAND")) {

            CarmaEqBand selectedEqBand = eq.getSelectedEqBand();

            eqClipboard.setEqBand(selectedEqBand);

        } else if (command.equals("PASTE_EQ_BAND")) {

            CarmaEqBand selectedEqBand = eq.getSelectedEqBand();

            CarmaEqBand clipboardEqBand = eqClipboard.getEqBand();

            // Paste does nothing when no band is selected or nothing has been copied. The four
            // properties are copied onto the selected band object instead of replacing it in the
            // channel.
            if (selectedEqBand != null && clipboardEqBand != null) {

                selectedEqBand.setType(clipboardEqBand.getType());
                selectedEqBand.setGain(clipboardEqBand.getGain());
                selectedEqBand.setQ(clipboardEqBand.getQ());
                selectedEqBand.setFreq(clipboardEqBand.getFreq());
                refreshMeas = true;

                // Update EQ link
                ((DataPanelFreq) dataPanel).updateEqLink(eq);

            }

        } else if (command.equals("COPY_EQ_CHANNEL")) {

            eqClipboard.setEqChannel(eq);

        } else if (command.equals("PASTE_EQ_CHANNEL")) {

            // The clipboard channel's bands are imported into both this channel and, if present,
            // the linked one.
            carmaChannel.importEqBands(eqClipboard.getEqChannel());
            refreshMeas = true;

            if (eqLinkChannel != null) {
                eqLinkChannel.importEqBands(eqClipboard.getEqChannel());
            }

        } else {
            // Any other command is compared with the toString of each EqType. A match sets that
            // type on the selected band. A command that matches nothing changes no band, but the
            // panel is still refreshed.
            CarmaEqBand.EqType[] eqTypeList = CarmaEqBand.EqType.values();
            for (int i = 0; i < eqTypeList.length; i++) {
                if (command.equals(eqTypeList[i].toString())) {
                    CarmaEqBand eqBand = eq.getSelectedEqBand();
                    if (eqBand != null) {
                        eqBand.setType(eqTypeList[i]);
                        refreshMeas = true;

                        // Update EQ link
                        ((DataPanelFreq) dataPanel).updateEqLink(eq);
                    }
                    break;
                }
            }
        }

        // update original measurement
        CarmaMeasurement orgMeas = dataPanel.getMeasurement();
        if (orgMeas != null && refreshMeas)
            orgMeas.setChanged();

        // update the screen
        refreshDataPanel();
    }
}
