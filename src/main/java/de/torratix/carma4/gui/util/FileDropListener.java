/*
 * Opens or imports files dropped onto a component. Drags are rejected unless their action includes
 * copy or move. On a drop, the file list is read and each file is routed by the end of its
 * lower-cased name: aef and aof go to ImportCarmaAction with different integer arguments, frd, txt
 * and oct go to a calibration import, and amf files are collected and opened together through
 * OpenAction. Files with any other ending are ignored.
 */
package de.torratix.carma4.gui.util;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.action.ImportCarmaAction;
import de.torratix.carma4.core.action.ImportFrdAction;
import de.torratix.carma4.core.action.OpenAction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * öffnet per Drag&Drop bestimmte Dateien.
 */
public final class FileDropListener implements DropTargetListener {

	/**
	 * @param dragEvent Parameter des Drag&Drop-Events
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public final void dragEnter(DropTargetDragEvent dragEvent) {
		// Only rejection is signalled here; when the action fits, nothing is called and the drag
		// stays in its default accepted state.
		if (!isAcceptableDrag(dragEvent)) {
			dragEvent.rejectDrag();
			return;
		}
	}

	/**
	 * Nothing
	 * @param dte Parameter des Drag&Drop-Events
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	@Override
	public final void dragExit(DropTargetEvent dte) {

	}

	/**
	 * Nothing
	 * @param dragEvent Parameter des Drag&Drop-Events
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public final void dragOver(DropTargetDragEvent dragEvent) {

	}

	/**
	 * @param dragEvent Parameter des Drag&Drop-Events
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public final void dropActionChanged(DropTargetDragEvent dragEvent) {
		if (!isAcceptableDrag(dragEvent)) {
			dragEvent.rejectDrag();
			return;
		}
	}

	/**
	 * Fügt die gedropten Dateien mit Import hinzu.
	 * @param dropEvent Parameter des Drag&Drop-Events
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void drop(DropTargetDropEvent dropEvent) {
		final Transferable tr = dropEvent.getTransferable();

		if (dropEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// The drop is accepted before getTransferData is called, because the java.awt.dnd drop
			// protocol expects acceptDrop before the data is read.
			dropEvent.acceptDrop(dropEvent.getDropAction());

			try {
				List list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				List filesList = new ArrayList();
				// A null or empty list skips all processing but still ends in dropComplete(true).
				if (list != null && list.size() > 0) {
					// gedroppte Dateien nach Endung verarbeiten
					final int collistsize = list.size();
					String filename;
					File file;
					for (int i = 0; i < collistsize; i++) {
						file = (File) list.get(i);
						// Lower-casing lets "A.FRD" match. endsWith compares letters only, so a
						// name such as "xaef" with no dot also matches.
						filename = file.getName().toLowerCase();
						if (filename.endsWith("aef")) {
							new ImportCarmaAction(null, 32).importFile(file);
						} else if (filename.endsWith("aof")) {
							new ImportCarmaAction(null, 48).importFile(file);
						} else if (filename.endsWith("frd") || filename.endsWith("txt")
								|| filename.endsWith("oct")) {
							// Calibration files are skipped without notice when no measurement is
							// selected.
							if (MeasurementSelection.getInstance().getSelected() != null)
								new ImportFrdAction(null).importCalibrationFile(512, file);
						} else if (filename.endsWith("amf")) {
							// amf files are only collected here so that they can be opened in a
							// single openFiles call after the loop.
							filesList.add(file);
						}
					}

					if (filesList.size() > 0) {
						File[] files = (File[]) filesList.toArray(new File[filesList.size()]);
						new OpenAction().openFiles(files);
						// Only the first amf file's parent folder is stored, under type value 16.
						Carma4Settings.getInstance().setPathForType(files[0].getParentFile().getAbsolutePath(),
								16);
					}

				}
				dropEvent.dropComplete(true);
			} catch (Exception e) {
				// On failure the stack trace is printed and the drop is reported as failed.
				e.printStackTrace();
				dropEvent.dropComplete(false);
			}
		} else {
			// Drops that offer no file list are refused outright.
			dropEvent.rejectDrop();
		}
	}

	private static boolean isAcceptableDrag(DropTargetDragEvent dragEvent) {
		// Bitwise test: a plain ACTION_LINK shares no bit with ACTION_COPY_OR_MOVE, gives 0 and is
		// rejected, while ACTION_COPY or ACTION_MOVE gives a nonzero result.
		return ((dragEvent.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) ? true : false;
	}

}
