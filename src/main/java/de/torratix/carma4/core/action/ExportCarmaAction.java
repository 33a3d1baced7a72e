/*
 * Writes data from the selected measurement to a user-chosen file as a gzip-compressed Java
 * serialized object. Depending on the export type, that object holds either each channel's
 * equalizer keyed by channel name or the measurement's overplot list. actionPerformed checks the
 * selection, asks for the file, starts the progress display and runs exportToFile on a SwingWorker
 * background thread. done then ends the busy state on the event thread and reports either a false
 * result with exportErrorMsg or a thrown exception with its message.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.io.CarmaEqualizerFile;
import de.torratix.carma4.core.io.CarmaOverplotFile;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.ExportDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExportCarmaAction extends ExportAction {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until the constructor sets it. The value 32 selects the equalizer export and any
     * other value the overplot export; it is also passed to the file chooser.
     */
    private int exportType = -1;

    public ExportCarmaAction(String aName, int aType) {
        super(aName);
        exportType = aType;
    }

    /**
     * Opens the export dialog for the current measurement; a null result from the dialog counts as
     * not confirmed.
     */
    @Override
    protected final boolean confirmExport() {
        // Export File properties
        exportInfo = ExportDialog.exportFrd(MainWindowController.getInstance()
                .getFrame(), this.meas);
        return exportInfo != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!checkMeasurement()) {
            showExportError();
            return;
        }
        // Only the first element of the returned array is used. If it is null, nothing is exported
        // and no progress is shown.
        final File exportFile = MainWindowController.getInstance().chooseFiles(
                3, exportType)[0];
        if (exportFile != null) {
            MainWindowController.getInstance().startProgress(true,
                    Localizer.translate("EXPORTING_DATA"));

            // Create a new Swing worker thread in which the export functions
            // are executed.
            SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {

                @Override
                protected Boolean doInBackground() throws Exception {
                    // This runs off the event thread, so exportToFile only records exportErrorMsg
                    // and leaves showing it to done.
                    return exportToFile(exportFile);
                }

                @Override
                protected void done() {
                    // endBusy runs before get(), so the progress display ends even when the export
                    // threw.
                    MainWindowController.getInstance().endBusy(false);
                    try {
                        // get() rethrows failures from doInBackground wrapped in an
                        // ExecutionException.
                        Boolean success = get();
                        if (!success) {
                            MainWindowController.getInstance().showMessage(
                                         exportErrorMsg,
                                         Localizer.translate("INFO"),
                                         JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MainWindowController.getInstance().showMessage(
                                     e.getLocalizedMessage(),
                                     Localizer.translate("INFO"),
                                     JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            worker.execute();
        }
    }

    public final boolean exportToFile(File aExportFile) {

        Object objectToWrite = null;

        if (this.exportType == 32) {
            List<CarmaChannel> channels = meas.getChannelList();
            Hashtable<String, CarmaEqChannel> equalizerMap = new Hashtable<String, CarmaEqChannel>();
            // Hashtable keys are channel names, so channels sharing a name keep only the last
            // one's equalizer. A null name or equalizer makes put throw NullPointerException.
            for (int i = 0; i < channels.size(); i++) {
                CarmaChannel channel = channels.get(i);
                equalizerMap.put(channel.getName(), channel.getEq());
            }
            objectToWrite = new CarmaEqualizerFile("4.7.5", equalizerMap);
        } else {
            List<CarmaOverplot> ovpList = meas.getOverplotList();
            objectToWrite = new CarmaOverplotFile("4.7.5", ovpList);
        }

        ObjectOutputStream oos = null;
        try {
            // The object stream wraps the gzip stream, which wraps the file stream, so closing oos
            // writes the gzip trailer and closes the file.
            oos = new ObjectOutputStream(new GZIPOutputStream(
                    new FileOutputStream(aExportFile)));
            oos.writeObject(objectToWrite);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            exportErrorMsg = e.getLocalizedMessage();
            return false;
        } catch (IOException e) {
            // FileNotFoundException is itself an IOException, so both catch blocks act alike: the
            // message is stored for done and false is returned.
            e.printStackTrace();
            exportErrorMsg = e.getLocalizedMessage();
            return false;
        } finally {
            try {
                if (oos != null) {
                    oos.flush();
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when writeObject and the close inside the try both completed.
        return true;
    }

}
