/*
 * Imports saved equalizer or overplot data from a chosen file into the current measurement, trying
 * three formats in turn. A Swing action asks for a file, and importFile checks the measurement and
 * runs importCarma4File on a background worker, then reports the outcome on the event thread.
 * importCarma4File reads a gzip-compressed serialized object; if nothing could be read, it hands
 * over to importCarma3File, which reads a leading double and an older object. If that also yields
 * nothing, ImportOldAction parses the file. importType, fixed at construction, decides at every
 * stage whether equalizer or overplot data is expected.
 */
package de.torratix.carma4.core.action;

import de.Torratix.carma.core.data.Eq;
import de.Torratix.carma.core.data.EqChannel;
import de.Torratix.carma.core.data.Overplot;
import de.Torratix.carma.core.data.Overplots;
import de.Torratix.carma.core.util.Complex;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.io.CarmaEqualizerFile;
import de.torratix.carma4.core.io.CarmaOverplotFile;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * CARMA IMPORT of saved equalizer-files or
 * CARMA IMPORT of saved overplot-files
 *
 */
public class ImportCarmaAction extends ImportAction {

	private static final long serialVersionUID = 1244925248304985016L;
	/**
	 * Shared by all instances and reassigned by each constructor to a logger named after the
	 * runtime class.
	 */
	private static Logger logger;

	/**
	 * Passed to the file chooser and compared with 32 in each import step: 32 expects equalizer
	 * data, and any other value expects overplot data.
	 */
	private int importType = -1;

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param type
	 */
	public ImportCarmaAction(final String title, final int type) {
		super(title);
		importType = type;
		logger = Logger.getLogger(this.getClass().getName());
	}

	/**
	 * Invoked when an action occurs.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Only the first chosen file is used; a null entry means nothing was chosen.
		File file = MainWindowController.getInstance().chooseFiles(2, importType)[0];
		if (file == null) {
			return;
		} else {
			importFile(file);
		}
	}

	/**
	 * imports a file
	 * 
	 * @param file
	 */
	public final void importFile(final File file) {

		if (!this.checkMeasurement()) {
			this.showImportError();
			return;
		}
		// The busy indicator stays up until done() runs, whether or not the worker succeeded.
		MainWindowController.getInstance().showBusy(true, Localizer.translate("IMPORTING_DATA"), true);
		SwingWorker<Boolean, ?> worker = new SwingWorker<Boolean, Object>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				return importCarma4File(file);
			}

			@Override
			protected final void done() {
				MainWindowController.getInstance().endBusy(false);
				try {
					// get() rethrows any exception from doInBackground wrapped in an
					// ExecutionException, so a thrown failure lands in the catch block rather than
					// in the false branch.
					boolean result = get().booleanValue();
					if (result) {
						MainWindowController.getInstance().refreshSelectedChannel();
					} else {
						MainWindowController.getInstance().showMessage(importErrorMsg, Localizer.translate("INFO"),
								JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MainWindowController.getInstance().showMessage(Localizer.translate("IMPORT_ERROR"), Localizer.translate("INFO"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	/**
	 * imports a file in CARMA 4 format, falls back to the older formats
	 * 
	 * @param f
	 */
	public final boolean importCarma4File(final File f) {
		// Stays true unless the older-format fallback runs, whose result is returned instead.
		boolean result = true;
		CarmaEqualizerFile eqData = null;
		CarmaOverplotFile bgData = null;

		ObjectInputStream in = null;
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(f);
			in = new ObjectInputStream(new GZIPInputStream(fis));
			// The filter from OpenAction limits which classes this stream may deserialize.
			in.setObjectInputFilter(OpenAction.FILE_CLASSES);

			if (importType == 32)
				eqData = (CarmaEqualizerFile) in.readObject();
			else
				bgData = (CarmaOverplotFile) in.readObject();
		} catch (EOFException e) {
			// Read failures are only printed; they leave both data variables null, which sends
			// control to the older-format fallback below.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the ObjectInputStream also closes the gzip and file streams it wraps;
				// fis is closed directly only when the wrapper was never built, for example when
				// the file has no gzip header.
				if (in != null)
					in.close();
				else if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (eqData != null) {
			if (importType == 32) {
				// Equalizer channels are matched to measurement channels by name; a channel with
				// no entry in the table keeps its current equalizer.
				Hashtable<String, CarmaEqChannel> table = eqData.getEqChannelHash();

				List<CarmaChannel> chList = meas.getChannelList();
				for (int i = 0; i < chList.size(); i++) {
					CarmaChannel ch = chList.get(i);
					String key = ch.getName();
					if (table.containsKey(key)) {
						ch.setEq(table.get(key));
					}
				}
			}

		} else if (bgData != null) {
			// Each stored overplot is appended; overplots already in the measurement are kept.
			List<CarmaOverplot> list = bgData.getOverplotList();
			for (CarmaOverplot overplot : list) {
				meas.addOverplot(overplot);
			}
		} else {
			logger.log(Level.INFO, "No CARMA 4 file -> try to import old CARMA 3.0 files");
			result = importCarma3File(f);
		}

		return result;
	}

	/**
	 * imports an old file in CARMA 3 format, falls back to the CARMA 2.0 format
	 * 
	 * @param f
	 */
	private boolean importCarma3File(final File f) {
		Eq eqData = null;
		Overplots bgData = null;

		ObjectInputStream in = null;
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(f);
			in = new ObjectInputStream(new GZIPInputStream(fis));
			in.setObjectInputFilter(OpenAction.FILE_CLASSES);
			if (importType == 32) {
				// A leading double precedes the serialized object in this format; it is read only
				// to reach the object and is discarded.
				in.readDouble();
				eqData = (Eq) in.readObject();
			} else {
				in.readDouble();
				bgData = (Overplots) in.readObject();
			}
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				else if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (eqData != null) {
			if (importType == 32) {
				List<CarmaChannel> chList = meas.getChannelList();
				for (int i = 0; i < chList.size(); i++) {
					CarmaChannel ch = chList.get(i);
					String name = ch.getName();
					// Here channels are looked up by position, so the name is mapped to an index;
					// -1 means the name is unknown and the channel is skipped.
					int channelId = Carma4Settings.getChannelIndex(name);
					if (channelId != -1) {
						// Guards against files holding fewer equalizer channels than the index
						// needs.
						if (channelId < eqData.getEqChannels().length) {
							EqChannel eqC = eqData.getEqChannel(channelId);
							CarmaEqChannel cEqC = ch.getEq();
							// The channel's existing equalizer is filled from the old points and
							// then set back on the channel.
							ImportOldAction.copyEqPointsToBands(cEqC, eqC);
							ch.setEq(cEqC);
						}
					}
				}
			}

		} else if (bgData != null) {
			Overplot[] ovp = bgData.getAllOverplots();
			DoubleFFT_1D fft = null;
			for (int i = 0; i < ovp.length; i++) {
				Overplot tempOverplot = ovp[i];
				// Only frequency data at index 0 is converted; overplots without it are skipped.
				Complex[] cCplx = tempOverplot.getOvpFreqData(0);
				if (cCplx != null) {
					double[] cFreq = new double[cCplx.length];
					// The first half of the complex values is packed as interleaved real and
					// imaginary parts, so the double array keeps the complex array's length; e.g.
					// 8 complex values give j = 0..3 filling cFreq[0..7], and values 4..7 are not
					// used.
					for (int j = 0; j < cCplx.length / 2; j++) {
						cFreq[2 * j] = cCplx[j].r;
						cFreq[2 * j + 1] = cCplx[j].i;
					}
					// The transform is created once, sized by the first converted overplot, and
					// reused for the rest.
					if (fft == null)
						fft = new DoubleFFT_1D(cFreq.length);
					// transform the frequency data back to the time domain
					fft.realInverse(cFreq, true);
					// realInverse works in place, so cFreq now holds the scaled time-domain
					// samples passed to the new overplot.
					CarmaOverplot cOverplot = new CarmaOverplot(tempOverplot.getOvpFs(), cFreq,
							tempOverplot.getOvpName(), tempOverplot.getOvpColor());
					cOverplot.setComment(tempOverplot.getOvpComments());
					cOverplot.setColor(tempOverplot.getOvpColor());
					meas.addOverplot(cOverplot);
				}
			}
		} else {
			logger.log(Level.INFO, "No CARMA 3.0 file -> try to import old CARMA 2.0 amf-file");
			// The file is parsed as the oldest format; its equalizer data is then mapped onto
			// channels by index as above.
			ImportOldAction importOldAction = new ImportOldAction(f, true);
			if (importType == 32) {
				Eq importEq = importOldAction.getEq();
				List<CarmaChannel> chList = meas.getChannelList();
				for (int i = 0; i < chList.size(); i++) {
					CarmaChannel ch = chList.get(i);
					String name = ch.getName();
					int channelId = Carma4Settings.getChannelIndex(name);
					if (channelId != -1) {
						if (channelId < importEq.getEqChannels().length) {
							EqChannel eqC = importEq.getEqChannel(channelId);
							CarmaEqChannel cEqC = ch.getEq();
							ImportOldAction.copyEqPointsToBands(cEqC, eqC);
							ch.setEq(cEqC);
						}
					}
				}
			} else { // Overplots
				List<CarmaOverplot> bgList = importOldAction.getOverplots();
				for (CarmaOverplot bg : bgList) {
					meas.addOverplot(bg);
				}
			}
		}

		// Returns true on every path, including when the oldest-format parser is used.
		return true;
	}
}
