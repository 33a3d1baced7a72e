package de.torratix.carma4.gui.util;

import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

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
	 * Nothing is printed when the user cancels the print dialog.
	 */
	public final void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(dataPanel);
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				e.printStackTrace();
			}
		}
	}
}
