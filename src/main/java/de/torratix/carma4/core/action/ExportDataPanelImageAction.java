/*
 * Renders a copy of the current data panel into an image and either saves it as PNG or JPEG or
 * puts it on the system clipboard. actionPerformed picks the panel from the dialog if one was
 * given, otherwise from the main window's current tab. It lets the screenshot options fill the
 * static ExportScreenshot settings, asks for a target file when saving, clones the panel into
 * exportDataPanel and starts a SwingWorker. The worker runs exportImage off the event thread,
 * which reads the same ExportScreenshot settings. done() clears the status display and reports a
 * false result or a thrown exception as a save error.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.ExportScreenshot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaTab;
import de.torratix.carma4.gui.dialog.CarmaMainPanelDialog;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.util.CarmaTabViewManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExportDataPanelImageAction extends ExportAction implements ClipboardOwner {

	private static final long serialVersionUID = 7407129655382228084L;

	/**
	 * Null means the action works on the main window; when set, the selected panel and the status
	 * display come from this dialog instead.
	 */
	private CarmaMainPanelDialog carmaMainPanelDialog = null;

	/**
	 * Clone of the chosen panel, set in actionPerformed before the worker starts, then resized and
	 * restyled by exportImage.
	 */
	private DataPanel exportDataPanel;
	
	/**
	 * Forwarded to exportScreenshot as its second argument; false unless the five-argument
	 * constructor sets it.
	 */
	private boolean quickMode;

	public ExportDataPanelImageAction(String actionName) {

		super(actionName);

	}

	public ExportDataPanelImageAction(String actionName, Icon icon, String shortDescription) {

		super(actionName, icon);
		if (shortDescription != null)
			this.putValue(Action.SHORT_DESCRIPTION, shortDescription);
		// Every constructor except the single-argument one chains here, so they all bind the B key
		// with no modifier.
		this.putValue(Action.ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_B, 0));

	}

	public ExportDataPanelImageAction(String actionName, Icon icon, String shortDescription,
			CarmaMainPanelDialog carmaMainPanelDialog) {

		this(actionName, icon, shortDescription);
		this.carmaMainPanelDialog = carmaMainPanelDialog;

	}
	
	public ExportDataPanelImageAction(String actionName, Icon icon, String shortDescription,
			CarmaMainPanelDialog carmaMainPanelDialog, boolean quick) {

		this(actionName, icon, shortDescription, carmaMainPanelDialog);
		quickMode = quick;

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DataPanel dataPanel = null;

		// Without a dialog, the panel comes from the main window's current tab: its current data
		// panel, in every tab view mode.
		if (carmaMainPanelDialog == null) {
			CarmaTabViewManager.TabViewMode viewMode = CarmaTabViewManager.getTabViewMode();
			boolean dualDif = (viewMode.ordinal() > 0);
			CarmaTab tab = MainWindowController.getInstance().getCurrentTab();
			dataPanel = tab.getCurrentDataPanel();

		} else {

			dataPanel = carmaMainPanelDialog.getMainPanel().getSelectedDataPanel();

		}

		// Fills the static ExportScreenshot settings read below and in exportImage; a cancel there
		// ends the action before any file choice or status display.
		MainWindowController.getInstance().exportScreenshot(carmaMainPanelDialog, quickMode);

		if (ExportScreenshot.isCancelled())
			return;

		File[] exportFiles = null;
		File exportFile = null;
		if (ExportScreenshot.imageFunction == ExportScreenshot.ExportImageFunction.SAVE) {
			// PNG maps to 1024 and anything else to 1280; exportImage derives the same code and
			// writeImage treats 1280 as JPEG.
			int format = (ExportScreenshot.imageFormat == ExportScreenshot.ExportImageFormat.PNG ? 1024 : 1280);
			exportFiles = MainWindowController.getInstance().chooseFiles(3, format);
			// A null first entry means no file was chosen, so nothing is exported.
			if(exportFiles[0] == null) return;
			exportFile = exportFiles[0];
		}
		// Clipboard exports pass null, and exportImage only uses the file on the save path.
		final File fileToExport = (ExportScreenshot.imageFunction == ExportScreenshot.ExportImageFunction.SAVE ? exportFile : null);

		if (carmaMainPanelDialog != null) {
			carmaMainPanelDialog.setStatus(true, Localizer.translate("EXPORTING_DATA"));
		} else {
			MainWindowController.getInstance().setProgress(true, Localizer.translate("EXPORTING_DATA"));
		}

		try {
			// If cloning fails, the stack trace is printed and exportDataPanel keeps whatever
			// value it held before, null on the first run.
			exportDataPanel = (DataPanel) dataPanel.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}

		SwingWorker exportWorker = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				boolean result = true;
				result = exportImage(fileToExport);
				return result;
			}

			@Override
			protected final void done() {

				if (carmaMainPanelDialog != null) {
					carmaMainPanelDialog.clearStatus();
				} else {
					MainWindowController.getInstance().clearProgress();
				}

				boolean result;
				try {
					// Exceptions from exportImage come back wrapped by get().
					result = ((Boolean) get()).booleanValue();
					if (!result) {
						// exportErrorMsg is inherited and set here for display; writeImage reports
						// failure only through its return value.
						exportErrorMsg = Localizer.translate("SAVE_ERROR");
						MainWindowController.getInstance().showMessage(exportErrorMsg, Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MainWindowController.getInstance().showMessage(Localizer.translate("SAVE_ERROR"), Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
				}

			}
		};
		exportWorker.execute();

	}

	/**
	 * Paints exportDataPanel into an RGB image sized by the chosen preset or the panel's own size,
	 * plus header height when annotations are on, then saves or copies it. Returns false only when
	 * writing the file fails; the clipboard path always returns true.
	 */
	public final boolean exportImage(File imageFile) {

		boolean result = true;

		int annotationHeight = 0;
		if (ExportScreenshot.autoOpen) {
			// extra height needed for the annotations
			annotationHeight = exportDataPanel.getHeaderHeight();
		}

		Dimension dim = exportDataPanel.getSize();
		// DIMENSION_0 keeps the panel's current size; any other preset resizes the panel so that
		// panel plus header together fill the preset.
		if (ExportScreenshot.imageDimensions != ExportScreenshot.ExportImageDimensions.DIMENSION_0) {
			dim = ExportScreenshot.imageDimensions.getDimension();
			if (annotationHeight != 0) {
				// Example: a 1200x800 preset with a 40-pixel header sizes the panel to 1200x760,
				// and the image below is 1200x800.
				dim.height -= annotationHeight;
			}
			exportDataPanel.setSize(dim);
		}
		
		BufferedImage imageBuffer = new BufferedImage(dim.width, dim.height + annotationHeight, BufferedImage.TYPE_INT_RGB);

		// Static flag on DataPanel, held true while painting and reset to false near the end of
		// this method.
		DataPanel.setPrinting(true);

		Graphics2D g2imageBuffer = imageBuffer.createGraphics();

		// background (white for printout)
		boolean exportPrintout = (ExportScreenshot.imageType == ExportScreenshot.ExportImageType.PRINTOUT);
		g2imageBuffer.setPaint(exportPrintout ? Color.WHITE : Carma4Defaults.backgroundColor);
		int totalHeight = dim.height + annotationHeight;
		// The fill covers panel plus header height, so no row stays at the black that a new RGB
		// image starts with.
		g2imageBuffer.fillRect(0, 0, (int) dim.getWidth(), totalHeight);

		// options
		if (exportPrintout)
			exportDataPanel.applyWhiteTheme(true);
		// withBorder controls curve names, and transparent limits painting to overplots only.
		exportDataPanel.setPlotCurveNames(ExportScreenshot.withBorder);
		exportDataPanel.setViewChanged(true);
		if (ExportScreenshot.transparent)
			exportDataPanel.setPlotOnlyOverplots(true);

		// paint datapanel
		exportDataPanel.paintComponent(imageBuffer.createGraphics());

		// annotations
		if (ExportScreenshot.autoOpen)
			exportDataPanel.paintHeader(g2imageBuffer, dim.width, dim.height);

		// write files
		int format = (ExportScreenshot.imageFormat == ExportScreenshot.ExportImageFormat.PNG) ? 1024 : 1280;
		if (ExportScreenshot.imageFunction == ExportScreenshot.ExportImageFunction.SAVE) {
			// Quality 95 becomes 0.95 in writeImage and only matters for JPEG.
			result = writeImage(imageBuffer, imageFile, format, 95);
		} else {
			final BufferedImage image = imageBuffer;
			Transferable transferable = new ImageTransferable(image);
			Toolkit toolKit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolKit.getSystemClipboard();
			// The clipboard holds the image through the Transferable, with this action registered
			// as its owner.
			clipboard.setContents(transferable, this);
		}

		DataPanel.setPrinting(false);
		
		return result;

	}

	/**
	 * Returns true after a successful write and false on any exception, including a quality
	 * outside 0..100 or no JPEG writer; the stack trace of each failure is printed.
	 */
	private static boolean writeImage(BufferedImage image, File file, int type, int quality) {
		try {
			if (type == 1280) {
				// Find a jpeg writer
				String formatName = "jpg";
				if (quality < 0 || quality > 100) {
					throw new IllegalArgumentException("Quality out of bounds!");
				}
				float ql = quality / 100f;
				ImageOutputStream ios = ImageIO.createImageOutputStream(file);
				Iterator iter = ImageIO.getImageWritersByFormatName(formatName);
				ImageWriter writer = null;
				try {
					writer = (ImageWriter) iter.next();
					writer.setOutput(ios);
					// Set the compression quality
					ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());
					iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwparam.setCompressionQuality(ql);
					// Write the image
					writer.write(null, new IIOImage(image, null, null), iwparam);
					ios.flush();
				} finally {
					// Cleanup
					if (writer != null)
						writer.dispose();
					ios.close();
				}
			} else {
				// Any type other than 1280 is written as PNG.
				ImageIO.write(image, "png", file);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Nothing needs releasing when another program takes the clipboard.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable transferable) {

	}

	/**
	 * Offers the rendered image in exactly one flavor, the standard image flavor.
	 */
	private final class ImageTransferable implements Transferable {

		private Image image;

		public ImageTransferable(BufferedImage image) {
			this.image = image;
		}

		public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// A null image or any flavor other than the image flavor is rejected.
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public final DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		public final boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor[] flavors = getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				if (flavor.equals(flavors[i])) {
					return true;
				}
			}
			return false;
		}

	}

}
