package de.torratix.carma4.gui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File → Print of the current graph. The job goes to the default CUPS printer, the cups-pdf
 * printer "PDF" of Debian's printer-driver-cups-pdf, which writes the page into ~/PDF.
 */
public class PrintActionTest {

	private static final File PDF_DIR = new File(System.getenv("HOME"), "PDF");
	private static JFrame frame;

	@BeforeClass
	public static void startAndOpen() throws Exception {
		frame = CarmaTestApp.start(false);
		File file = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "print.amf"), 100, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() != null);
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void printsTheGraphThroughCupsPdf() throws Exception {
		long start = System.currentTimeMillis() - 1000;
		JMenuItem print = null;
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = frame.getJMenuBar().getMenu(m);
			for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
				if (menu.getItem(i) != null && Localizer.translate("PRINT").equals(menu.getItem(i).getText())) {
					print = menu.getItem(i);
				}
			}
		}
		CarmaTestApp.onEdt(print::doClick);
		// the JDK's print dialog, with the default printer chosen
		java.awt.Window dialog = CarmaTestApp.waitFor(w -> w.getClass().getName().equals("sun.print.ServiceDialog"));
		CarmaTestApp.click(dialog, "Print");

		// cups-pdf writes the page as a PDF; an empty page is about 3 kB, the graph makes it far larger
		File[] pdf = new File[1];
		CarmaTestApp.waitUntil(() -> {
			File[] files = PDF_DIR.listFiles((d, n) -> n.endsWith(".pdf") && new File(d, n).lastModified() >= start);
			pdf[0] = files != null && files.length > 0 ? files[0] : null;
			return pdf[0] != null && pdf[0].length() > 20000;
		});
		pdf[0].delete();
	}

	@Test(timeout = 120000)
	public void pageHoldsTheGraphScaledWithItsHeader() throws Exception {
		DataPanel panel = MainWindowController.getInstance().getDataPanel();
		PageFormat format = new PageFormat(); // portrait Letter, 468 pt wide imageable area at 72,72
		BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
		int[] result = new int[2];
		int[] headerHeight = new int[1];
		CarmaTestApp.onEdt(() -> {
			panel.setSize(936, 500);
			headerHeight[0] = panel.getHeaderHeight();
			Graphics2D g = page.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, page.getWidth(), page.getHeight());
			try {
				result[0] = panel.print(g, format, 0);
				result[1] = panel.print(g, format, 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(Printable.PAGE_EXISTS, result[0]);
		assertEquals(Printable.NO_SUCH_PAGE, result[1]);

		// scaled by 468 / 936: the plot fills 72..540 x 72..322, the header the strip below it
		int plotBottom = 72 + 250;
		int headerBottom = 72 + (int) Math.round(0.5 * (500 + headerHeight[0]));
		assertTrue("graph", inked(page, 72, 72, 540, plotBottom) > 10000);
		assertTrue("header", inked(page, 72, plotBottom + 2, 540, headerBottom) > 50);
		assertEquals("right of the imageable area", 0, inked(page, 541, 0, page.getWidth(), page.getHeight()));
		assertEquals("below the header", 0, inked(page, 0, headerBottom + 1, page.getWidth(), page.getHeight()));
	}

	/** Number of pixels in the rectangle that are not white. */
	private static int inked(BufferedImage image, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
					n++;
				}
			}
		}
		return n;
	}
}
