package de.torratix.carma4.gui.util;

import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Prints one data panel through the system print dialog.
 */
public final class PrintManager {

	private static PrintManager instance;
	private DataPanel dataPanel;

	public static PrintManager getInstance() {
		if (instance == null) {
			instance = new PrintManager();
		}
		return instance;
	}

	public final void setDataPanel(DataPanel dataPanel) {
		this.dataPanel = dataPanel;
	}

	/**
	 * Nothing is printed when the user cancels the print dialog. The caller prints on a worker
	 * thread; the dialog is shown on the event thread, as Swing requires.
	 */
	public final void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(dataPanel);
		boolean[] confirmed = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> confirmed[0] = job.printDialog());
		} catch (InterruptedException | InvocationTargetException e) {
			e.printStackTrace();
		}
		if (confirmed[0]) {
			try {
				job.print();
			} catch (PrinterException e) {
				e.printStackTrace();
			}
		}
	}
}
