/*
 * Draws the frame of a measurement plot (gradient background, grid, rotated axis labels, headline,
 * footer, legend, zoom box) and maps pixels to data so mouse drags, the wheel and two scroll bars
 * can zoom and pan. The visible window sits in xMin/xMax and yMinLeft/yMaxLeft beside default,
 * full and one-step previous copies; most zoom paths end in setViewRangeRepaint, which saves the
 * old window, recomputes spans, syncs both scroll bars and flags a repaint. Grid-step tables,
 * indexed per axis, set each zoom step, with plotScaleTypeX/Y picking log (1) or linear tables.
 * paintPlot only lays out and fills the background; subclasses draw curves with the helpers.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.OverplotHolder;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.PlotTrace;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel registers itself for its own mouse, motion and wheel events in the no-arg constructor.
 * Zoom, view-range and scroll-bar helpers dereference carmaScrollBarV and carmaScrollBarH without
 * null checks, so a subclass must create both before any of them runs. Many colours, the cursors,
 * the printing flag and zoomRect are static, so a change made through one panel shows in every
 * panel.
 */
@SuppressWarnings("serial")
public class DataPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, Printable, Cloneable {

    /**
     * Pixel spacing used for the error line, legend rows, axis-label centring and the printed
     * header height; static, so shared by all panels.
     */
    protected static int gap = 5;
    /**
     * Per-interval y step choices when plotScaleTypeY is 1, indexed by selectedGridScaleY; the
     * default index 6 picks 10 here, or 0.1 from the linear table. Both tables rise in value,
     * which the bracket search in snapYGridStep relies on.
     */
    protected static final float[] yGridStepsLog = { .1f, 0.5f, 1f, 2f, 3f, 5f, 10f, 20f, 40f, 80f };
    /**
     * Linear y steps in ascending order; zoomInY and zoomOutY walk one index at a time, so a view
     * of 6 intervals at index 9 (1.0) spans 6 units and one zoom-in makes it 3.
     */
    protected static final float[] yGridStepsLinear = { .001f, .002f, .005f, .01f, .02f, .05f, .1f, .2f, .5f, 1f, 2f, 5f, 10f, 20f, 50, 100f };
    protected static final int[] gridDivisorsY = { 5, 5, 5, 4, 3, 5, 5, 4, 4, 4 };
    protected static final int[] gridMantissas = { 1, 2, 5, 1, 2, 5, 5, 2, 5, 5, 2, 5, 5, 4, 5, 5 };
    /**
     * Linear x step per vertical grid interval; the visible width is vertIntervals times the
     * selected entry, for example 10 intervals at index 7 (10) gives a span of 100.
     */
    protected static final float[] xGridStepsLinear = { 0.1f, .2f, .5f, 1f, 2f, 3f, 5f, 10f, 20f, 30f, 50f, 100f, 200f, 300f, 500f, 1000f, 2000f, 3000f, 5000f };
    /**
     * On a log x axis each entry is an xMax/xMin ratio rather than a step: below the default
     * index, applyZoomInX sets xMax = xMin * entry, so xMin 20 with entry 11 gives xMax 220.
     */
    protected static final float[] xGridStepsLog = { 1.5f, 2f, 3.5f, 6.0f, 11f, 26f, 51f, 101f, 251f, 501f, 1001f, 2501f, 5001f, 100001f };
    /**
     * Static defaults; the constructor reassigns most of them from Carma4Defaults, so each new
     * panel resets the colours every existing panel paints with. frameColor and errorColor keep
     * these literal values.
     */
    protected static Color backgroundColor = new Color(0, 0, 0);
    protected static Color frameColor = new Color(90, 90, 90);
    protected static Color accentColor = new Color(127, 180, 150);
    protected static Color axisColor = new Color(200, 200, 200);
    protected static Color mutedColor = new Color(160, 160, 160);
    protected static Color paleColor = new Color(230, 230, 230);
    protected static Color dimColor = new Color(156, 114, 114);
    protected static Color warningColor = new Color(200, 150, 150);
    protected static Color errorColor = new Color(245, 25, 175);
    /**
     * Shared cursor that mouseEntered and mouseReleased restore; setDefaultCursor switches it
     * between crosshair and the zoom cursor.
     */
    protected static Cursor currentCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    /**
     * Built from Carma4Defaults images by each constructor, replacing the cursors held for all
     * panels.
     */
    private static Cursor zoomCursor = null;
    private static Cursor handCursor = null;
    /**
     * Raised by print() around off-screen painting; paintHeader draws nothing unless it is true.
     */
    protected static boolean printing = false;
    protected static boolean overplotsInBackground = false;
    protected static boolean fineYGrid = false;
    private static String channelErrorText;
    /**
     * Written by the zoom-rectangle painters and read by zoomToRectangle, so a rectangle must have
     * been painted with zoomStarted set before zoomToRectangle runs.
     */
    public static Rectangle2D zoomRect;
    private static final long serialVersionUID = 1L;
    /**
     * Decimal symbols of the default locale, applied to each formatter built in setAxisFormats and
     * setNumberFormats so separators follow the user's locale.
     */
    protected DecimalFormatSymbols LOCALE_POINT = new DecimalFormatSymbols(Locale.getDefault());
    protected Color gridColor = new Color(45, 60, 85);
    protected Color gridColorFine = new Color(45, 60, 85, 180);
    protected Color headlineTextColor = new Color(110, 110, 110);
    protected Color primaryPlotColor = new Color(85, 95, 165);
    protected Color secondaryPlotColor = new Color(202, 180, 104);
    protected TorratixStatusPanel valuePanel;
    protected CarmaScrollBar carmaScrollBarV;
    protected CarmaScrollBar carmaScrollBarH;
    protected BottomPanel bottomPanel;
    /**
     * 1 selects log mapping of x in every pixel conversion and zoom method; any other value is
     * treated as linear. Log is the default here.
     */
    protected int plotScaleTypeX = 1;
    /**
     * 1 selects the log y step table and the 10 scroll factor; 0 selects the linear table and the
     * 10000 factor.
     */
    protected int plotScaleTypeY = 0;
    protected int defaultGridScaleY = 6;
    /**
     * Index into the active y step table; moved by zoomInY, zoomOutY and snapYGridStep, and reset
     * to defaultGridScaleY by resetXAxis.
     */
    protected int selectedGridScaleY = defaultGridScaleY;
    /**
     * Index into xGridStepsLog or xGridStepsLinear; comparison with defaultGridScaleX decides in
     * the log zoom methods whether to halve/double the range or use the ratio table.
     */
    protected int selectedGridScaleX, defaultGridScaleX;
    /**
     * Number of y bands (horizontal grid divisions) and x bands (vertical grid divisions). Spans
     * are divided by them, so they must be at least 1; zoomInY and zoomOutY use horizIntervals / 2
     * with integer division.
     */
    protected int horizIntervals = 1, vertIntervals = 1;
    /**
     * Default ranges are what resetXAxis returns to and what hand scrolling is clamped to; they
     * are set only through setAxisRanges and setLeftYRange.
     */
    protected float xMinDefault, xMaxDefault;
    protected float yMinLeftDefault, yMaxLeftDefault;
    protected float yMinRightDefault, yMaxRightDefault;
    /**
     * The visible window; every conversion between pixels and values reads these.
     */
    protected float xMin, xMax;
    protected float yMinLeft, yMaxLeft;
    protected float yMinRight, yMaxRight;
    /**
     * Outer limits: xMaxFull caps log zoom-out, the y full limits bound zoomOutY, and hand
     * scrolling on a log axis clamps to the x full limits.
     */
    protected float xMinFull, xMaxFull;
    protected float yMinFull, yMaxFull;
    /**
     * Log x: number of decades shown, log10(xMax/xMin); linear x: xMax - xMin. Recomputed by
     * updateXScale.
     */
    protected float xScale;
    /**
     * Absolute height of the left y window in data units; pixel-to-value conversions divide it by
     * paintHeight.
     */
    protected float yScaleLeft;
    protected float yScaleRight;
    /**
     * Starting margins in pixels, rescaled by font size in the no-arg constructor.
     */
    protected int marginTop = 40;
    protected int marginBottom = 50;
    protected int marginX = 70;
    protected int marginLeft = marginX;
    /**
     * Plot-area geometry from updateLayout: right and bottom are the inner edges, mitte the
     * vertical centre, paintWidth and paintHeight the inner size. They stay zero until the first
     * layout.
     */
    protected int right = 0, bottom = 0, mitte = 0, paintHeight = 0, paintWidth = 0;
    protected Stroke thinStroke = CarmaLineType.THIN.createStroke();
    protected Stroke plainStroke = CarmaLineType.PLAIN.createStroke();
    protected Stroke boldStroke = CarmaLineType.BOLD.createStroke();
    /**
     * Metrics for the fonts used while painting, captured once at construction; text widths and
     * heights come from these rather than the Graphics object.
     */
    protected FontMetrics smallFontMetric = getFontMetrics(Carma4Defaults.smallFont);
    protected FontMetrics smallFontMetric2 = getFontMetrics(Carma4Defaults.tinyFont);
    protected FontMetrics defaultFontMetric = getFontMetrics(Carma4Defaults.baseFont);
    protected FontMetrics boldFontMetric = getFontMetrics(Carma4Defaults.boldFont);
    protected String headlineText, footerText, axisLabelLeft, axisLabelRight, unitXAxis, unitYAxis;
    protected DecimalFormat dfXAxis = new DecimalFormat(), dfLeftYAxis = new DecimalFormat(), dfRightYAxis = new DecimalFormat();
    /**
     * Public so an owner can drive the rubber-band zoom; the painters read both points whenever
     * zoomStarted is true.
     */
    public boolean zoomStarted = false;
    public Point zoomStart = null;
    public Point zoomEnd = null;
    /**
     * One-step undo of the view as {xMin, xMax, yMinLeft, yMaxLeft}, overwritten on every
     * saveZoom.
     */
    protected float[] previousZoom = new float[4];
    /**
     * When true, middle-button drags also pan y.
     */
    protected boolean verticalHandScoll = false;
    protected boolean handScollStarted = false;
    /**
     * Hand-scroll anchor: mouse position from pixelToLogCoordinates, so x is in 1000*ln units on a
     * log axis and y is plain data.
     */
    protected float[] handScollStart = { 0, 0 };
    /**
     * View range at the anchor in the same units as handScollStart, from getViewRangeScaled; all
     * zeros until the first press.
     */
    protected float[] handScollStartPoints = new float[4];
    protected int selectedChannel = 0;
    protected CarmaMeasurement meas;
    /**
     * Set by startPointDrag when a press hits one of the dataCoords columns; mouseMoveIndex names
     * which point.
     */
    protected boolean mouseMove;
    protected int mouseMoveIndex;
    /**
     * Pixel positions of draggable points; startPointDrag tests only their x against a 16-pixel
     * column.
     */
    public List<Point> dataCoords = new ArrayList<>();
    /**
     * Set whenever the window or content changes; isRebuildNeeded reports it so the plot image can
     * be redrawn.
     */
    protected boolean viewChanged = true;
    protected String errorMsg = null;
    protected boolean plotCurveNamesFlag = true;
    protected boolean plotOnlyOverplotsFlag = false;
    protected boolean bWhiteBackground = false;
    /**
     * One flag per channel of the measurement, sized in the measurement constructor; null when the
     * panel is built without one.
     */
    protected boolean visibleChannels[];
    /**
     * A two-pixel-wide vertical gradient strip, stretched to the panel width on each paint.
     */
    private BufferedImage backgroundImageCache;
    protected BufferedImage plotImageCache;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Calls the no-arg constructor first so listeners, colours and margins are set before the
     * measurement is stored; with null, meas and visibleChannels stay null.
     */
    public DataPanel(CarmaMeasurement meas) {
        this();
        if (meas != null) {
            this.meas = meas;
            visibleChannels = new boolean[this.meas.getChannelList().size()];
        }
    }

    /**
     * Registers the panel as its own listener, builds the cursors, pulls theme colours into the
     * fields and scales the margins to the font size.
     */
    public DataPanel() {
        addMouseMotionListener(this);
        addMouseListener(this);
        addMouseWheelListener(this);

        // Both cursors use (4, 4) as their hotspot; because they are static, each new panel swaps
        // the cursor objects used by all panels.
        zoomCursor = Toolkit.getDefaultToolkit().createCustomCursor(Carma4Defaults.zoomCursor, new Point(4, 4), "zoom");
        handCursor = Toolkit.getDefaultToolkit().createCustomCursor(Carma4Defaults.handCursor, new Point(4, 4), "hand");

        // These assignments write static fields, so they re-theme every open panel, not just this
        // one.
        backgroundColor = Carma4Defaults.backgroundColor;
        gridColor = Carma4Defaults.gridColor;
        gridColorFine = new Color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(), 180);
        axisColor = Carma4Defaults.foregroundColor;
        headlineTextColor = axisColor.darker();
        primaryPlotColor = Carma4Defaults.blueGreyColor;
        secondaryPlotColor = Carma4Defaults.beigeColor;
        accentColor = Carma4Defaults.tealColor;
        paleColor = Carma4Defaults.panelColor;
        dimColor = Carma4Defaults.foregroundColor;
        mutedColor = Carma4Defaults.textColor;
        warningColor = Carma4Defaults.reddishColor;

        axisLabelLeft = axisLabelRight = "";
        Localizer.translate("INFO_LARGE_FFT_SIZE");
        // Stored statically so paintError can recognise and clear its own message later.
        DataPanel.channelErrorText = Localizer.translate("ERROR_CHANNEL_NOT_DETECTED");

        // resize margins according to font size
        Font basicFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        // The reference is the height of a plain 12-point sans-serif font; margins grow in step
        // with how much taller the default font is. For a default font height of 18 against a
        // reference of 15, the factor is 1.2, turning margins 40/50/70 into 48/60/84.
        int size = getFontMetrics(basicFont).getHeight();
        float factor = defaultFontMetric.getHeight() / (float)size;
        marginTop    = Math.round(factor * marginTop);
        marginBottom = Math.round(factor * marginBottom);
        marginX      = Math.round(factor * marginX);
        marginLeft   = marginX;
    }

    /**
     * Static switches, so setting one changes behaviour in every panel.
     */
    public static boolean isOverplotsInBackground() { return overplotsInBackground; }
    public static void setOverplotsInBackground(boolean mode) { overplotsInBackground = mode; }

    public static boolean isFineYGrid() { return fineYGrid; }
    public static void setFineYGrid(boolean mode) { fineYGrid = mode; }

    /**
     * Static flag; print() raises and lowers it on its own.
     */
    public static void setPrinting(boolean b) { printing = b; }
    public final void setStatusPanel(TorratixStatusPanel valuePanel) { this.valuePanel = valuePanel; }
    public final CarmaMeasurement getMeasurement() { return meas; }

    /**
     * Full refresh: refreshes the overplot, flags the view and repaints.
     */
    public void refresh() { refreshView(true); }

    /**
     * Refreshes the overplot list first and always flags the view changed; b only decides whether
     * this panel repaints, while the scroll bars are always repainted when present.
     */
    public void refreshView(boolean b) {
        if (bottomPanel != null) { bottomPanel.refreshOverplot(); }
        setViewChanged(true);
        if (b) { repaint(); }
        if (carmaScrollBarV != null) { carmaScrollBarV.repaint(); }
        if (carmaScrollBarH != null) { carmaScrollBarH.repaint(); }
    }

    /**
     * Shows or hides the overplot area of the bottom panel; does nothing when there is none.
     */
    public final void setActive(boolean visible) { if (bottomPanel != null) { bottomPanel.setOverplotVisible(visible); } }

    /**
     * True when the view is flagged changed or the panel size differs from the cached plot image.
     * plotImageCache must already exist when this is called.
     */
    public final boolean isRebuildNeeded() {
        if (plotImageCache.getHeight() != getHeight() ||
            plotImageCache.getWidth() != getWidth() ||
            viewChanged) { return true; }

        return false;
    }

    /**
     * Synchronized because the flag can be set from repaint paths and from other callers on
     * different threads.
     */
    public final synchronized void setViewChanged(boolean b) { viewChanged = b; }

    /**
     * The white theme swaps the plain stroke for the bold one and uses black and blue curves on
     * light grey grid lines; false restores the theme defaults. Only instance fields change, so
     * other panels keep their theme.
     */
    public final void applyWhiteTheme(boolean b) {
        if (!b) {
            plainStroke = CarmaLineType.PLAIN.createStroke();
            gridColor = Carma4Defaults.gridColor;
            gridColorFine = new Color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(), 180);
            headlineTextColor = axisColor.darker();
            primaryPlotColor = Carma4Defaults.blueGreyColor;
            secondaryPlotColor = Carma4Defaults.beigeColor;
            bWhiteBackground = false;
            return;
        }
        plainStroke = CarmaLineType.BOLD.createStroke();
        gridColor = Color.LIGHT_GRAY;
        gridColorFine = new Color(230, 230, 230);
        headlineTextColor = Color.BLACK;
        primaryPlotColor = Color.BLACK;
        secondaryPlotColor = Color.BLUE;
        bWhiteBackground = true;
    }

    /**
     * White mode fills with solid white. Otherwise the cached gradient strip is rebuilt only when
     * the panel height changes, because width changes are absorbed by stretching the strip in
     * drawImage.
     */
    protected final void paintBackground(Graphics2D g2d, boolean bWhiteBackground) {
        if (bWhiteBackground) {
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            return;
        }

        if (backgroundImageCache == null || backgroundImageCache.getHeight() != getHeight()) {
            final int h = getHeight();

            // We need to create a new BufferedImage
            backgroundImageCache = new BufferedImage(2, h, BufferedImage.TYPE_INT_RGB);

            // Now for the Gradient Paint portion
            final Graphics2D g2DBkg = backgroundImageCache.createGraphics();
            GradientPaint gradient;

            // Cyclic gradient from -h/2 to h: the visible 0..h band covers the last two thirds of
            // one cycle, darkest near the bottom.
            if (Carma4Defaults.darkMode) {
                gradient = new GradientPaint(
                                0,
                                -h / 2,
                                new Color(35, 45, 65, 90),
                                0,
                                h,
                                new Color(50, 60, 80, 145),
                                true);
            }
            else {
                // Cyclic gradient from 0 to h/2: grey at the top fading to near white at
                // mid-height, then mirrored back toward grey at the bottom.
                gradient = new GradientPaint(
                            0,
                            0,
                            new Color(200, 200, 200, 250),
                            0,
                            h / 2,
                            new Color(255, 255, 255, 210),
                            true);
            }
            g2DBkg.setPaint(gradient);
            g2DBkg.fillRect(0, 0, 2, h);
            g2DBkg.dispose();
        }
        // Stretches the two-pixel strip over the full panel width.
        g2d.drawImage(backgroundImageCache, 0, 0, getWidth(), getHeight(), null);
    }

    /**
     * Recomputes geometry from the current size and margins. For an 800×600 panel with margins
     * 40/50/70: bottom 550, right 730, paintWidth 660, paintHeight 510, mitte 295. Also refreshes
     * yScaleLeft and xScale, so paints always use spans that match the current window.
     */
    protected void updateLayout() {
        bottom = getHeight() - marginBottom;
        right = getWidth() - marginX;
        paintWidth = right - marginLeft;
        paintHeight = bottom - marginTop;
        mitte = marginTop + (bottom - marginTop) / 2;
        yScaleLeft = Math.abs(yMaxLeft - yMinLeft);
        updateXScale();
    }

    /**
     * Shows the channel error when the selected channel has an empty impulse response, and clears
     * errorMsg only if it still holds that text, so other messages survive. updateWarningMessage
     * may then replace it. The text is centred near the bottom of the plot area, and antialiasing
     * hints are reset at the end.
     */
    protected void paintError(Graphics2D g2d) {
        if (meas != null) {
            CarmaChannel channel;
            if ((channel = meas.getChannel(selectedChannel)) != null && channel.getIrLength() == 0) { errorMsg = channelErrorText; }
            else if (channelErrorText.equals(errorMsg)) { errorMsg = null; }
            updateWarningMessage();
            if (errorMsg != null) {
                g2d.setFont(Carma4Defaults.boldFont);
                g2d.setColor(errorColor);
                int x = boldFontMetric.stringWidth(errorMsg);
                x = marginLeft + (paintWidth - x) / 2;
                g2d.drawString(errorMsg, x, bottom - 2 * gap);
            }
        }
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
    }

    /**
     * Sets the magnitude-only warning; it never clears errorMsg. Called only from paintError with
     * meas known to be non-null.
     */
    protected void updateWarningMessage() {
        if (meas.isMagnitudeDataOnly()) {
            errorMsg = Localizer.translate("AVERAGE_DATA_FREQUENCY_WARINING");
        }
    }

    /**
     * Runs only while printing with a measurement. Draws two centred small-font lines starting one
     * line height plus 4 below padding: channel name with up to four info fields, then the file
     * name, followed by a rule at the panel height. print() passes the panel height as padding, so
     * the text falls in the extra strip added below the plot.
     */
    public final void paintHeader(Graphics2D g2d, int width, int padding) {
        if (meas == null || !printing) {
            return;
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g2d.setFont(Carma4Defaults.smallFont);
        g2d.setColor(headlineTextColor);
        CarmaChannel cc = meas.getChannel(selectedChannel);
        String firstLine = Localizer.translate("CHANNEL") + ": " + Localizer.translate(cc.getName()) + "  |  ";
        String secondLine = "";
        int startX;
        int startY = padding + smallFontMetric.getHeight() + 4;

        firstLine = buildInfoLine(firstLine, new String[]{
            "SIGNAL_GENERATION", "SIGNAL_CHANNELS",
            "SWEEP_LENGTH", "SAMPLING_RATE"
        });

        startX = marginLeft + (width - smallFontMetric.stringWidth(firstLine)) / 2;

        g2d.drawString(firstLine, startX, startY);

        secondLine = buildInfoLine(secondLine, new String[] { "FILENAME" });

        startX = marginLeft + (width - smallFontMetric.stringWidth(secondLine)) / 2;
        startY += smallFontMetric.getHeight() + 4;

        g2d.drawString(secondLine, startX, startY);

        g2d.setStroke(plainStroke);
        g2d.setColor(gridColor);
        g2d.draw(new Line2D.Float(0, getHeight(), getWidth(), getHeight()));

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
    }

    /**
     * Two small-font lines plus 4*gap; with a line height of 14 this gives 48 pixels.
     */
    public final int getHeaderHeight() { return (2 * smallFontMetric.getHeight()) + 4 * gap; }

    /**
     * Appends "TAG: value" for each tag present in the measurement info, with "  |  " after all
     * but the last tag in the array. The first entry that would make the line reach paintWidth
     * stops the loop and removes the last five characters, the separator left by the previous
     * entry. Missing tags are skipped, and signal generation keeps only the text before its first
     * "(".
     */
    private String buildInfoLine(String firstLine, String[] infoTags) {
        String info;
        final HashMap measInfo = meas.getMeasInfo();

        loop: for (int i = 0; i < infoTags.length; i++) {
            if (measInfo.containsKey(infoTags[i])) {
                info = (String)measInfo.get(infoTags[i]);

                if (infoTags[i].equals("SIGNAL_GENERATION")) { info = info.split("\\(")[0]; }

                info = Localizer.translate(infoTags[i]) + ": " + info;

                if (i < infoTags.length - 1) { info += "  |  "; }

                if (smallFontMetric.stringWidth(info) + smallFontMetric.stringWidth(firstLine) >= paintWidth) {
                    // drop the trailing separator
                    firstLine = firstLine.substring(0, Math.max(0, firstLine.length() - 5));
                    break loop;
                }
                else {
                    firstLine += info;
                }
            }
        }
        return firstLine;
    }

    /**
     * Repaints the four strips around the plot area so curve segments drawn beyond the inner edges
     * are covered. The left and right strips stop one pixel short of the edges so the frame lines
     * stay visible.
     */
    protected void paintMargins(Graphics2D g2d, boolean bWhiteBackground) {
        g2d.setColor((bWhiteBackground) ? Color.WHITE : backgroundColor);
        g2d.fillRect(0, 0, getSize().width, marginTop);
        g2d.fillRect(0, bottom + 1, getSize().width, marginBottom);
        g2d.fillRect(0, marginTop, marginLeft - 1, getSize().height);
        g2d.fillRect(right + 1, marginTop, marginX, getSize().height);
    }

    /**
     * Draws only the inner lines, i = 1..n-1; the outer edges come from the frame in paintFooter.
     * With paintHeight 510 and 6 bands, lines fall every 85 pixels from y = 125.
     */
    protected void drawHorizontalGrid(Graphics2D g2d) {
        // Float spacing keeps the last line from drifting when paintHeight is not a multiple of
        // the band count.
        float hDist = (float)paintHeight / horizIntervals;
        for (int i = 1; i < horizIntervals; i++) {
            float y = marginTop + i * hDist;
            g2d.draw(new Line2D.Float(marginLeft, y, right, y));
        }
    }

    /**
     * Same scheme for x: interior vertical lines every paintWidth / vertIntervals pixels.
     */
    protected void drawVerticalGrid(Graphics2D g2d) {
        float wDist = (float)paintWidth / vertIntervals;
        for (int i = 1; i < vertIntervals; i++) {
            float x = marginLeft + i * wDist;
            g2d.draw(new Line2D.Float(x, marginTop, x, bottom));
        }
    }

    /**
     * Centres the headline horizontally over the plot area; the baseline at half the margin plus
     * half the ascent centres the text vertically in the top margin. headlineText must be set.
     */
    protected void drawHeadline(Graphics2D g2d) {
        g2d.setColor(headlineTextColor);
        g2d.setFont(Carma4Defaults.boldFont);
        int x = boldFontMetric.stringWidth(headlineText);
        x = marginLeft + (paintWidth - x) / 2;
        int y = marginTop / 2 + boldFontMetric.getAscent() / 2;
        g2d.drawString(headlineText, x, y);
    }

    /**
     * Centres the footer two bold-line heights below the plot area in the current colour, then
     * draws the rounded frame one pixel outside the plot area. Antialiasing is left on for what
     * follows.
     */
    protected void paintFooter(Graphics2D g2d) {
        g2d.setFont(Carma4Defaults.smallFont);
        int x = smallFontMetric.stringWidth(footerText);
        x = marginLeft + (paintWidth - x) / 2;
        int y = bottom + 2 * boldFontMetric.getHeight();
        g2d.drawString(footerText, x, y);

        g2d.setStroke(boldStroke);
        g2d.setColor(frameColor);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawRoundRect(marginLeft - 1, marginTop - 1, paintWidth + 2, paintHeight + 2, 6, 6);
    }

    /**
     * Draws the y-axis titles rotated about their own anchor points and restores the saved
     * transform after each, so later drawing is not rotated. An empty label is skipped.
     */
    protected void paintAxisLabels(Graphics2D g2d) {
        g2d.setFont(Carma4Defaults.smallFont);
        g2d.setColor(headlineTextColor);

        int y = smallFontMetric.getAscent() - 2;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB);
        AffineTransform tx = new AffineTransform();
        AffineTransform defaultTransform = g2d.getTransform();

        if (!axisLabelLeft.equals("")) {
            int strW = smallFontMetric.stringWidth(axisLabelLeft);
            int x = 2 * y;
            // After a -90° rotation the text runs upward from its anchor, so starting half its
            // width below the centre leaves it centred on mitte - gap.
            int labelY = mitte - gap + strW / 2;
            tx.setToRotation(-Math.PI / 2, x, labelY);
            g2d.transform(tx);
            g2d.drawString(axisLabelLeft, x, labelY);
            g2d.setTransform(defaultTransform);
        }

        // right y axis label
        if (!axisLabelRight.equals("")) {
            int strW = smallFontMetric.stringWidth(axisLabelRight);
            int x = getWidth() - 2 * y;
            // After a +90° rotation the text runs downward, so the anchor starts half its width
            // above mitte - gap.
            int labelY = mitte - gap - strW / 2;
            tx.setToRotation(Math.PI / 2, x, labelY);
            g2d.transform(tx);
            g2d.drawString(axisLabelRight, x, labelY);
            g2d.setTransform(defaultTransform);
        }
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    } // #end method paintAxisLabels

    protected void drawLeftAxisLabels(Graphics2D g2d, int offsetLabels) {
        float ypos;
        double y;
        double yStep;
        g2d.setFont(Carma4Defaults.baseFont);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        int rightLimit = horizIntervals + 1 - offsetLabels;
        yStep = Math.abs(yMaxLeft - yMinLeft) / horizIntervals;
        float vDist = (float)paintHeight / horizIntervals;
        for (int i = offsetLabels; i < rightLimit; i++) {
            // draw labels
            y = yMaxLeft - yStep * i;
            String yLabel = dfLeftYAxis.format(y);
            int x = marginLeft - defaultFontMetric.stringWidth(yLabel) - 5;
            ypos = marginTop + i * vDist + 3;
            g2d.drawString(yLabel, x, ypos);
        }
    }

    protected void drawRightAxisLabels(Graphics2D g2d, int offsetLabels) {
        float ypos;
        double y;
        double yStep;
        g2d.setFont(Carma4Defaults.baseFont);
        int rightLimit = horizIntervals + 1;
        yStep = Math.abs(yMaxRight - yMinRight) / horizIntervals;
        float vDist = (float)paintHeight / horizIntervals;
        for (int i = 0; i < rightLimit; i = i + 2) {
            // draw labels
            y = yMaxRight - yStep * i;
            String yLabel = dfRightYAxis.format(y);
            int x = right + 10;
            ypos = marginTop + i * vDist + 3;
            g2d.drawString(yLabel, x, ypos);
        }
    }

    protected void drawXAxisLabels(Graphics2D g2d, int offsetLabels) {
        g2d.setFont(Carma4Defaults.baseFont);
        int rightLimit = vertIntervals;

        float xStep = xMax - xMin;
        xStep /= vertIntervals;
        String xLabel;

        int y = bottom + defaultFontMetric.getHeight();

        for (int i = 1; i <= rightLimit; i++) {
            xLabel = dfXAxis.format(xMin + i * xStep);
            float wDist = (float)paintWidth / vertIntervals;
            float x = wDist * i + marginLeft - defaultFontMetric.stringWidth(xLabel) / 2;
            g2d.drawString(xLabel, x, y);
        }
    }

    /**
     * Draws "- legend" right-aligned at the top of the plot area; offset is the row index, and the
     * next free row is returned.
     */
    protected final int paintLegendEntry(Graphics2D g2d, String legend, Color color, int offset) {
        g2d.setFont(Carma4Defaults.smallFont);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        int height = smallFontMetric.getHeight();
        legend = "- " + legend;
        int width = smallFontMetric.stringWidth(legend);
        int xPos = right - width - gap;
        int yPos = marginTop - 1 + height * (offset + 1);
        g2d.setColor(color);
        g2d.drawString(legend, xPos, yPos);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return offset + 1;
    }

    public final void setPlotCurveNames(boolean plotCurveNamesFlag) { this.plotCurveNamesFlag = plotCurveNamesFlag; }
    public final void setPlotOnlyOverplots(boolean plotOnlyOverplotsFlag) { this.plotOnlyOverplotsFlag = plotOnlyOverplotsFlag; }

    /**
     * Puts each labelled trace on its own row, right-aligned, in the trace colour; unlabelled
     * traces leave no gap. The returned offset still advances by the full trace count, and when
     * curve names are off it returns offset unchanged. Elements are cast to PlotTrace.
     */
    protected final int drawLegend(Graphics2D g2d, List traces, int offset) {
        if (plotCurveNamesFlag) {
            g2d.setFont(Carma4Defaults.smallFont);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            int height = smallFontMetric.getHeight();
            String legend;
            int namesPainted = 0;

            for (Iterator<PlotTrace> i = traces.iterator(); i.hasNext();) {
                final PlotTrace t = i.next();
                if (t.getLabel() != null) {
                    legend = t.getLabel();
                    int width = smallFontMetric.stringWidth(legend);
                    int xPos = right - width - gap;
                    int yPos = marginTop - 1 + height * (offset + namesPainted + 1);
                    g2d.setColor(t.getColor());
                    g2d.drawString(legend, xPos, yPos);

                    ++namesPainted;
                }
            }
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            return offset + traces.size();
        }
        return offset;
    }

    /**
     * Normalises the drag corners so width and height are non-negative whichever way the mouse
     * moved; the +1 includes the end pixel. Start (300,200) and end (100,50) give a rectangle at
     * (100,50) sized 201×151. The result is kept in the static zoomRect.
     */
    protected final void paintZoomRectangle(Graphics2D g2d) {
        if (zoomStarted) {
            g2d.setStroke(thinStroke);
            g2d.setPaint(Color.WHITE);
            int zoomX = Math.min(zoomStart.x, zoomEnd.x);
            int zoomY = Math.min(zoomStart.y, zoomEnd.y);

            Point diff = new Point(zoomX, zoomY);
            zoomX = Math.max(zoomStart.x, zoomEnd.x);
            zoomY = Math.max(zoomStart.y, zoomEnd.y);

            // create diff points for deltaX and deltaY
            zoomRect = new Rectangle2D.Float(diff.x, diff.y, (zoomX - diff.x) + 1, (zoomY - diff.y) + 1);
            g2d.draw(zoomRect);
        }
    }

    /**
     * Builds a box symmetric about the vertical centre from zoomEnd.y alone, reflecting a point
     * below mitte to the matching point above. With mitte 295 and end y 400, the top becomes 190
     * and the height 2*105 = 210, so the box spans 190..400.
     */
    protected void paintMirroredZoomRectangle(Graphics2D g2d) {
        if (zoomStarted) {
            g2d.setStroke(thinStroke);
            g2d.setPaint(Color.WHITE);
            int zoomX = Math.min(zoomStart.x, zoomEnd.x);
            int zoomY = zoomEnd.y;
            if (zoomY > mitte) { zoomY = mitte - (zoomY - mitte); }
            Point p1 = new Point(zoomX, zoomY);
            zoomX = Math.max(zoomStart.x, zoomEnd.x);
            int width = (zoomX - p1.x) + 1;
            int height = Math.abs(mitte - zoomY) << 1;
            // create diff points for deltaX and deltaY
            zoomRect = new Rectangle2D.Float(p1.x, p1.y, width, height);
            g2d.draw(zoomRect);
        }
    }

    /**
     * true picks the crosshair, false the zoom cursor; the choice goes into the shared
     * currentCursor so mouseEntered restores it.
     */
    public final void setDefaultCursor(boolean flag) {
        if (flag) { currentCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR); }
        else { currentCursor = zoomCursor; }
        setCursor(currentCursor);
    }

    /**
     * Returns {x text, y text, placeholder, ""}; all placeholders outside the plot area. Log x is
     * xMin * 10^(xScale * fraction across): for 20..20000, xScale is 3, so the middle pixel reads
     * 20 * 10^1.5 ≈ 632. y falls linearly from yMaxLeft at the top edge.
     */
    public String[] getCursorLabels(int mouseX, int mouseY) {
        String[] value = new String[] { "-", "-", "-", "" };

        if (mouseX < marginLeft || mouseX > right || mouseY < marginTop || mouseY > bottom) {
            return value;
        }

        if (plotScaleTypeX == 1) {
            value[0] = dfXAxis.format(xMin * Math.pow(10, ((xScale * (mouseX - marginLeft)) / paintWidth)));
        }
        else {
            value[0] = dfXAxis.format((xScale * (mouseX - marginLeft)) / paintWidth + xMin);
        }

        value[0] += " " + unitXAxis;
        value[1] = dfLeftYAxis.format(((yScaleLeft * (marginTop - mouseY)) / paintHeight) + yMaxLeft) + " " + unitYAxis;

        return value;
    }

    /**
     * Same mapping as getCursorLabels, without the plot-area check; x is then clamped to the
     * default range while y is not.
     */
    private float[] pixelToDataCoordinates(float mouseX, float mouseY) {
        float[] value = new float[]{0, 0};

        if (plotScaleTypeX == 1) {
            value[0] = (float)(xMin * Math.pow(10, ((xScale * (mouseX - marginLeft)) / paintWidth)));
        }
        else {
            value[0] = (xScale * (mouseX - marginLeft)) / paintWidth + xMin;
        }

        value[1] = ((yScaleLeft * (marginTop - mouseY)) / paintHeight) + yMaxLeft;
        value[0] = Math.max(Math.min(value[0], xMaxDefault), xMinDefault);
        return value;
    }

    /**
     * On a log axis x is returned as round(1000 * ln(x)), the integer scale shared with
     * getXRangeAsInts and hand scrolling; x = 1000 maps to 6908. On a linear axis x is the plain
     * data value, and y is always plain data.
     */
    public final float[] pixelToLogCoordinates(float mouseX, float mouseY) {
        float[] value = new float[2];

        value[1] = ((yScaleLeft * (marginTop - mouseY)) / paintHeight) + yMaxLeft;

        if (plotScaleTypeX == 1) {
            value[0] = Math.round((1000 * Math.log((float)(xMin * Math.pow(10, ((xScale * (mouseX - marginLeft)) / paintWidth))))));
        }
        else {
            value[0] = (xScale * (mouseX - marginLeft)) / paintWidth + xMin;
        }
        return value;
    }

    public final void updateValuePanel(String[] value) { if (valuePanel != null) { valuePanel.setValues(value); } }

    /**
     * Keeps the centre, taken as yMinLeft plus half the bands times the old step, and rebuilds the
     * window one table step smaller. Linear, 6 bands, index 6 (0.1), yMinLeft -0.3: centre 0, new
     * step 0.05, view -0.15..0.15. At index 0 the window is rebuilt at the same step. The vertical
     * block increment is then one step in scroll units (×10 log, ×10000 linear).
     */
    public void zoomInY() {
        float[] currentViewRangle = getViewRange();
        int divisor = horizIntervals / 2;
        float newStep;
        if (plotScaleTypeY == 1) {
            float oldStep = yGridStepsLog[selectedGridScaleY];
            float scaleCentre = currentViewRangle[2] + divisor * oldStep;
            selectedGridScaleY = Math.max(selectedGridScaleY - 1, 0);
            newStep = yGridStepsLog[selectedGridScaleY];
            setViewRange(currentViewRangle[0], currentViewRangle[1], scaleCentre - divisor * newStep, scaleCentre + divisor * newStep);
        }
        else {
            float oldStep = yGridStepsLinear[selectedGridScaleY];
            float scaleCentre = currentViewRangle[2] + divisor * oldStep;
            selectedGridScaleY = Math.max(selectedGridScaleY - 1, 0);
            newStep = yGridStepsLinear[selectedGridScaleY];
            setViewRange(currentViewRangle[0], currentViewRangle[1], scaleCentre - divisor * newStep, scaleCentre + divisor * newStep);

        }

        int blockIncrement = (plotScaleTypeY == 1) ? 10 : 10000;
        carmaScrollBarV.getJScrollBar().setBlockIncrement(Math.round(blockIncrement * newStep));
    }

    /**
     * Returns at the largest step. Otherwise widens around the current centre and shifts the
     * window back inside the full y range when only one edge crosses it; if both edges cross, no
     * shift is made. Linear, 6 bands, view -12..0 at step 2, full -100..0: step 5 gives -21..9,
     * shifted to -30..0.
     */
    public void zoomOutY() {
        if (plotScaleTypeY == 1 && selectedGridScaleY == yGridStepsLog.length - 1) { return; }
        if (plotScaleTypeY == 0 && selectedGridScaleY == yGridStepsLinear.length - 1) { return; }

        float[] currentViewRangle = getViewRange();
        float scaleCentre;
        float newDelta;
        int divisor = horizIntervals / 2;

        if (plotScaleTypeY == 1) {
            float oldDelta = yGridStepsLog[selectedGridScaleY];
            scaleCentre = currentViewRangle[2] + divisor * oldDelta;
            selectedGridScaleY = Math.min(selectedGridScaleY + 1, yGridStepsLog.length - 1);
            newDelta = yGridStepsLog[selectedGridScaleY];
        }
        else {
            float oldDelta = yGridStepsLinear[selectedGridScaleY];
            scaleCentre = currentViewRangle[2] + divisor * oldDelta;
            selectedGridScaleY = Math.min(selectedGridScaleY + 1, yGridStepsLinear.length - 1);
            newDelta = yGridStepsLinear[selectedGridScaleY];
        }

        int blockIncrement = (plotScaleTypeY == 1) ? 10 : 10000;
        carmaScrollBarV.getJScrollBar().setBlockIncrement(Math.round(blockIncrement * newDelta));
        float startPoint = scaleCentre - divisor * newDelta;
        float endPoint = scaleCentre + divisor * newDelta;

        if (endPoint > yMaxFull && startPoint > yMinFull) {
            startPoint -= (endPoint - yMaxFull);
            endPoint = yMaxFull;
        }
        else if (startPoint < yMinFull && endPoint < yMaxFull) {
            endPoint -= (startPoint - yMinFull);
            startPoint = yMinFull;
        }
        setViewRange(currentViewRangle[0], currentViewRangle[1], startPoint, endPoint);
    }

    /**
     * Public entry; the wheel handler calls the private step directly.
     */
    public final void zoomInX() {
        applyZoomInX();
    }

    /**
     * Log x above the default index halves the decade span by doubling xMin and halving xMax
     * (100..10000 becomes 200..5000); at the default index the defaults return; below it xMin
     * stays and xMax = xMin * ratio from the table. Linear x keeps the left edge, sets width to
     * vertIntervals * step and resizes the scroll increments to one step and one view, each at
     * least 1.
     */
    private void applyZoomInX() {
        float[] currentViewRangle = getViewRange();

        if (plotScaleTypeX == 1) {
            // go down steps
            selectedGridScaleX = Math.max(selectedGridScaleX - 1, 0);
            if (selectedGridScaleX > defaultGridScaleX) {
                currentViewRangle[0] *= 2;
                currentViewRangle[1] /= 2;
            }
            else if (selectedGridScaleX == defaultGridScaleX) {
                currentViewRangle[0] = xMinDefault;
                currentViewRangle[1] = xMaxDefault;
            }
            else {
                currentViewRangle[1] = currentViewRangle[0] * xGridStepsLog[selectedGridScaleX];
            }
        }
        else {
            selectedGridScaleX = Math.max(selectedGridScaleX - 1, 0);
            float delta = xGridStepsLinear[selectedGridScaleX];
            currentViewRangle[1] = currentViewRangle[0] + vertIntervals * delta;
            int block = (int)Math.max(1.0f, delta);
            carmaScrollBarH.setIncrements(block, (int)Math.max(1.0f, vertIntervals * delta));
        }
        setViewRange(currentViewRangle[0], currentViewRangle[1], currentViewRangle[2], currentViewRangle[3]);
    }

    public final void zoomOutX() {
        applyZoomOutX();
    }

    /**
     * Log x above the default index doubles outward both ways until xMax nears 95% of xMaxFull; at
     * the default index the defaults return; otherwise the left edge moves to xMax / ratio, or
     * pins to xMinDefault and recomputes xMax when that would undershoot. Once xMax has passed the
     * limit the index still rises but the range stays.
     */
    private void applyZoomOutX() {
        float[] currentViewRangle = getViewRange();

        if (plotScaleTypeX == 1) {
            // go up steps
            selectedGridScaleX = Math.min(selectedGridScaleX + 1, xGridStepsLog.length - 1);
            final float maxZoomOut = 0.95f * xMaxFull;
            if (selectedGridScaleX > defaultGridScaleX && currentViewRangle[1] < maxZoomOut) {
                currentViewRangle[0] /= 2;
                currentViewRangle[1] *= 2;
            }
            else if (selectedGridScaleX == defaultGridScaleX) {
                currentViewRangle[0] = xMinDefault;
                currentViewRangle[1] = xMaxDefault;
            }
            else if (currentViewRangle[1] < maxZoomOut) {
                float minVal = currentViewRangle[1] / xGridStepsLog[selectedGridScaleX];
                if (minVal > xMinDefault) {
                    currentViewRangle[0] = minVal;
                }
                else {
                    currentViewRangle[0] = xMinDefault;
                    currentViewRangle[1] = currentViewRangle[0] * xGridStepsLog[selectedGridScaleX];
                }
            }
        }
        else {
            // Linear: widens rightward by one table step; when the right edge reaches xMaxDefault
            // and the left edge is not 0, the window is pinned to the right and shifted left,
            // never below 0. xMaxDefault 1000, 10 bands, view 850..950 moving to step 20: 1050 is
            // pinned to 1000 and the left edge becomes 800.
            selectedGridScaleX = Math.min(selectedGridScaleX + 1, xGridStepsLinear.length - 1);
            float delta = xGridStepsLinear[selectedGridScaleX];
            float roomHoriz = vertIntervals * delta;
            float xMaxVal = currentViewRangle[0] + roomHoriz;
            if (xMaxVal >= xMaxDefault && currentViewRangle[0] != 0) {
                xMaxVal = xMaxDefault;
                currentViewRangle[0] = xMaxVal - roomHoriz;
                if (currentViewRangle[0] < 0) {
                    currentViewRangle[0] = 0;
                    xMaxVal = currentViewRangle[0] + roomHoriz;
                }
            }
            currentViewRangle[1] = xMaxVal;
            int block = (int)Math.max(1.0f, delta);
            carmaScrollBarH.setIncrements(block, (int)Math.max(1.0f, vertIntervals * delta));
        }

        setViewRange(currentViewRangle[0], currentViewRangle[1], currentViewRangle[2], currentViewRangle[3]);
    }

    /**
     * Converts the static zoomRect corners to data; the top-left corner gives the larger y value,
     * which adjustViewRange uses as the top edge.
     */
    public final void zoomToRectangle() {
        final Rectangle r = zoomRect.getBounds();
        final float[] start = pixelToDataCoordinates(r.x, r.y);
        final float[] end = pixelToDataCoordinates(r.x + r.width, r.y + r.height);

        adjustViewRange(start, end);
    }

    /**
     * Snaps y to a table step from span / horizIntervals and keeps the rounded top edge: top
     * -10.4, bottom -47 over 6 bands gives 6.1, snapped to 5, so the view becomes -40..-10. x is
     * snapped by ratio (log) or per-band step (linear) from the left edge. A step outside its
     * table returns without changing the view, but when x fails the y index and vertical block
     * increment have already been updated.
     */
    public void adjustViewRange(float[] startPoints, float[] endPoints) {
        float increment;
        if ((increment = snapYGridStep((double)Math.abs(startPoints[1] - endPoints[1]) / horizIntervals)) == Float.MIN_VALUE) {
            return;
        }
        int blockIncrement = (plotScaleTypeY == 1) ? 10 : 10000;
        carmaScrollBarV.getJScrollBar().setBlockIncrement(Math.round(blockIncrement * increment));

        if (plotScaleTypeX == 1) {
            if (snapXGridStep(endPoints[0] / startPoints[0]) == Float.MIN_VALUE) {
                return;
            }
            endPoints[0] = startPoints[0] * xGridStepsLog[selectedGridScaleX];

            setViewRange(startPoints[0], endPoints[0], Math.round(startPoints[1]) - horizIntervals * increment, Math.round(startPoints[1]));
        }
        else {
            float xRoom = snapXGridStep((endPoints[0] - startPoints[0]) / vertIntervals);
            int nHorizontalStepsToBeAdded = (int)(vertIntervals * xRoom);
            if (xRoom == Float.MIN_VALUE) {
                return;
            }

            carmaScrollBarH.setIncrements((int)xRoom, nHorizontalStepsToBeAdded);
            setViewRange(startPoints[0], startPoints[0] + vertIntervals * xRoom, Math.round(startPoints[1]) - horizIntervals * increment, Math.round(startPoints[1]));
        }
    }

    /**
     * The argument is a per-band data step on linear x or an xMax/xMin ratio on log x. It finds
     * the adjacent table pair that brackets the value, picks the nearer entry (ties go to the
     * lower) and stores its index in selectedGridScaleX. Linear 4.2 lies in [3, 5] and snaps to 5;
     * values outside the table return Float.MIN_VALUE and leave the index alone.
     */
    public final float snapXGridStep(double nPixelsPerHorizontalStep) {
        float[] availableSteps;

        availableSteps = (plotScaleTypeX == 1) ? xGridStepsLog : xGridStepsLinear;
        float xRoom = Float.MIN_VALUE;

        for (int i = 0; i < availableSteps.length - 1; i++) {
            if (nPixelsPerHorizontalStep <= availableSteps[i + 1] && nPixelsPerHorizontalStep >= availableSteps[i]) {
                double step1 = nPixelsPerHorizontalStep - availableSteps[i + 1];
                double step2 = nPixelsPerHorizontalStep - availableSteps[i];
                step1 = Math.abs(step1);
                step2 = Math.abs(step2);
                if (step1 < step2) {
                    selectedGridScaleX = i + 1;
                    xRoom = availableSteps[i + 1];
                }
                else {
                    selectedGridScaleX = i;
                    xRoom = availableSteps[i];
                }
                break;
            }
        }

        return xRoom;
    }

    /**
     * Same bracket search over the active y table, storing the index in selectedGridScaleY;
     * Float.MIN_VALUE signals a value outside the table.
     */
    public float snapYGridStep(double nPixelsPerVerticalStep) {
        float[] availableSteps;

        availableSteps = (plotScaleTypeY == 1) ? yGridStepsLog : yGridStepsLinear;
        float yRoom = Float.MIN_VALUE;

        for (int i = 0; i < availableSteps.length - 1; i++) {
            if (nPixelsPerVerticalStep <= availableSteps[i + 1] && nPixelsPerVerticalStep >= availableSteps[i]) {
                double step1 = nPixelsPerVerticalStep - availableSteps[i + 1];
                double step2 = nPixelsPerVerticalStep - availableSteps[i];
                step1 = Math.abs(step1);
                step2 = Math.abs(step2);
                if (step1 < step2) {
                    selectedGridScaleY = i + 1;
                    yRoom = availableSteps[i + 1];
                }
                else {
                    selectedGridScaleY = i;
                    yRoom = availableSteps[i];
                }
                break;
            }
        }
        return yRoom;
    }

    /**
     * Inverse of getXRangeAsInts for scroll input: datas[0] is the start and datas[1] the extent.
     * On a log axis both are converted back with exp(v / 1000) and rounded to whole numbers, so
     * 6908 gives 1000. xScale is refreshed by the next layout.
     */
    public final void setXRangeFromInts(int[] datas) {
        if (plotScaleTypeX == 1) {
            xMin = Math.round(Math.pow(Math.E, (datas[0] / 1000.0)));
            xMax = Math.round(Math.pow(Math.E, ((datas[0] + datas[1]) / 1000.0)));
        }
        else {
            xMin = datas[0];
            xMax = datas[0] + datas[1];
        }
        setViewChanged(true);
        repaint();
    }

    /**
     * Scroll-bar units as {start, extent, minimum, maximum}. Log x uses 1000*ln: 20..20000 gives
     * start 2996 and extent ceil(6907.76) = 6908. The extent rounds up and the maximum rounds
     * down, which keeps start + extent from overshooting by rounding.
     */
    public final int[] getXRangeAsInts() {
        int[] ranges = new int[4];

        if (plotScaleTypeX == 1) {
            ranges[0] = (int)Math.round(1000 * Math.log(xMin));
            ranges[1] = (int)Math.ceil(1000 * Math.log(xMax / (double)xMin));
            ranges[2] = (int)Math.round(1000 * Math.log(xMinDefault));
            ranges[3] = (int)Math.floor(1000 * Math.log(xMaxDefault));
        }
        else {
            ranges[0] = Math.round(xMin);
            ranges[1] = Math.round(xMax - xMin);
            ranges[2] = Math.round(xMinDefault);
            ranges[3] = Math.round(xMaxDefault);
        }
        return ranges;
    }

    /**
     * Values are scaled by 10 (log) or 10000 (linear) and negated so the highest y sits at the top
     * of the scroll bar; a linear view of -60..0 gives start 0 and extent 600000.
     */
    public int[] getYRangeAsInts() {
        int[] ranges = new int[4];
        float[] viewRange = getViewRange();
        float factor = (plotScaleTypeY == 1) ? 10 : 10000;

        ranges[0] = Math.round(-factor * viewRange[3]);
        ranges[1] = Math.round(factor * (yMaxLeft - yMinLeft));
        ranges[2] = Math.round(-factor * yMaxLeftDefault);
        ranges[3] = Math.round(-factor * yMinLeftDefault);

        return ranges;
    }

    /**
     * datas[0] and datas[1] are divided by the factor and stored directly as yMinLeft and
     * yMaxLeft, with no sign change or extent applied. yScaleLeft is refreshed by the next layout.
     */
    public void setYRangeFromInts(int[] datas) {
        float factor = (plotScaleTypeY == 1) ? 10 : 10000;
        yMinLeft = (float)datas[0] / factor;
        yMaxLeft = (float)datas[1] / factor;
        setViewChanged(true);
        repaint();
    }

    /**
     * Appended after a space to the x and y cursor readouts.
     */
    public final void setUnits(String unitXAxis, String unitYAxis) {
        this.unitXAxis = unitXAxis;
        this.unitYAxis = unitYAxis;
    }

    /**
     * Replaces the x and left-y formatters; the right-y formatter keeps its pattern.
     */
    public final void setAxisFormats(String xFormat, String yLeftFormat) {
        dfXAxis = new DecimalFormat(xFormat);
        dfXAxis.setDecimalFormatSymbols(LOCALE_POINT);
        dfLeftYAxis = new DecimalFormat(yLeftFormat);
        dfLeftYAxis.setDecimalFormatSymbols(LOCALE_POINT);
    }

    public final void setNumberFormats(String xFormat, String yLeftFormat, String yRightFormat) {
        dfXAxis = new DecimalFormat(xFormat);
        dfXAxis.setDecimalFormatSymbols(LOCALE_POINT);
        dfLeftYAxis = new DecimalFormat(yLeftFormat);
        dfLeftYAxis.setDecimalFormatSymbols(LOCALE_POINT);
        dfRightYAxis = new DecimalFormat(yRightFormat);
        dfRightYAxis.setDecimalFormatSymbols(LOCALE_POINT);
    }

    /**
     * Does not touch the scroll bars or repaint, so subclasses can call it before the bars exist.
     */
    protected final void setAxisRanges(float xMin, float xMax, float yMinLeft,
                        float yMaxLeft, float xMinFull, float xMaxFull) {
        // Current, default, full and previous-zoom values all start equal. The full x limits are
        // replaced afterwards from the parameters. The full y limits stay equal to the view unless
        // the 8-argument setAxisRanges sets them.
        this.xMin = this.xMinDefault = this.xMinFull = previousZoom[0] = xMin;
        this.xMax = this.xMaxDefault = this.xMaxFull = previousZoom[1] = xMax;
        this.yMinLeft = this.yMinLeftDefault = this.yMinFull = previousZoom[2] = yMinLeft;
        this.yMaxLeft = this.yMaxLeftDefault = this.yMaxFull = previousZoom[3] = yMaxLeft;

        yScaleLeft = Math.abs(this.yMaxLeft - this.yMinLeft);
        updateXScale();
        setViewChanged(true);
        this.xMinFull = xMinFull;
        this.xMaxFull = xMaxFull;
    }

    /**
     * The full y limits set here bound zoomOutY.
     */
    protected final void setAxisRanges(float xMin, float xMax, float yMinLeft, float yMaxLeft, float xMinFull, float xMaxFull, float yMinFull, float yMaxFull) {
        setAxisRanges(xMin, xMax, yMinLeft, yMaxLeft, xMinFull, xMaxFull);
        this.yMinFull = yMinFull;
        this.yMaxFull = yMaxFull;
    }

    /**
     * Saves, applies, syncs and repaints in one call.
     */
    public final void setViewRange(float startX, float endX, float startY, float endY) {
        setViewRangeRepaint(startX, endX, startY, endY, true);
    }

    /**
     * saveZoom runs before the fields change so restoreZoom can return to this window. The view
     * fields and spans are updated before both scroll bars are synced, and both bars must exist.
     */
    public final void setViewRangeRepaint(float startX, float endX, float startY, float endY, boolean bRepaint) {
        saveZoom();

        xMin = startX;
        xMax = endX;
        yMinLeft = startY;
        yMaxLeft = endY;

        yScaleLeft = Math.abs(yMaxLeft - yMinLeft);
        updateXScale();
        carmaScrollBarV.syncScrollBar();
        carmaScrollBarH.syncScrollBar();
        setViewChanged(true);
        if (bRepaint) { repaint(); }
    }

    /**
     * The step index is snapped from the window as it was before the new bounds are stored. No
     * undo point is saved and the view is not flagged changed here; dragHandScroll does that
     * itself.
     */
    public final void setXRange(float startX, float endX) {
        if (plotScaleTypeX == 1) {
            snapXGridStep(xMax / xMin);
        }
        else {
            snapXGridStep((xMax - xMin) / vertIntervals);
        }

        xMin = startX;
        xMax = endX;

        carmaScrollBarH.syncScrollBar();
        updateXScale();
        repaint();
    }

    /**
     * Log: decades shown, e.g. 20..20000 gives 3. Linear: absolute span.
     */
    public final void updateXScale() {
        if (plotScaleTypeX == 1) {
            xScale = (float)Math.log10(xMax / xMin);
        }
        else {
            xScale = Math.abs(xMax - xMin);
        }
    }

    /**
     * A single slot. Because restoreZoom goes through setViewRange, which saves first, calling it
     * twice swaps back and forth between the last two windows.
     */
    public final void saveZoom() {
        previousZoom[0] = xMin;
        previousZoom[1] = xMax;
        previousZoom[2] = yMinLeft;
        previousZoom[3] = yMaxLeft;
    }

    public final void restoreZoom() { setViewRange(previousZoom[0], previousZoom[1], previousZoom[2], previousZoom[3]); }

    /**
     * Sets the current and default left ranges together, with no repaint or view flag.
     */
    public final void setLeftYRange(float startY, float endY) {
        yMinLeftDefault = yMinLeft = startY;
        yMaxLeftDefault = yMaxLeft = endY;
        yScaleLeft = Math.abs(yMaxLeft - yMinLeft);
    }

    /**
     * The right axis only feeds drawRightAxisLabels; the x and y mappings never read it.
     */
    public void setRightYRange(float startY, float endY) {
        yMinRightDefault = yMinRight = 1 * startY;
        yMaxRightDefault = yMaxRight = 1 * endY;
        yScaleRight = Math.abs(yMaxRight - yMinRight);
    }

    public void resetZoom() { resetXAxis(true); }

    /**
     * Resets both step indices, not only x. Log x returns to the stored defaults; linear x starts
     * at 0 with width vertIntervals * default step. setViewRange has already repainted, and
     * bDoRepaint requests one more.
     */
    public void resetXAxis(boolean bDoRepaint) {
        saveZoom();

        selectedGridScaleY = defaultGridScaleY;
        selectedGridScaleX = defaultGridScaleX;

        if (plotScaleTypeX == 1) {
            setViewRange(xMinDefault, xMaxDefault, yMinLeftDefault, yMaxLeftDefault);
        }
        else {
            setViewRange(0, vertIntervals * xGridStepsLinear[selectedGridScaleX], yMinLeftDefault, yMaxLeftDefault);
        }
        updateScrollBars();

        if (bDoRepaint) { repaint(); }
    }

    /**
     * Syncs both bars, and on linear x sets the horizontal unit increment to one grid step and the
     * block increment to the whole view, truncated to int.
     */
    protected final void updateScrollBars() {
        carmaScrollBarV.syncScrollBar();
        carmaScrollBarH.syncScrollBar();

        if (plotScaleTypeX != 1) {
            int delta = (int)xGridStepsLinear[selectedGridScaleX];
            int increment = vertIntervals * delta;
            carmaScrollBarH.setIncrements(delta, increment);
        }
    }

    public final int getSelectedGridScaleX() { return selectedGridScaleX; }
    public final void setSelectedGridScaleX(int selectedGridScaleX) { this.selectedGridScaleX = selectedGridScaleX; }
    public final int getGridSize() { return selectedGridScaleY; }
    public final void setGridSize(int selectedGridScaleY) { this.selectedGridScaleY = selectedGridScaleY; }

    /**
     * Layout {xMin, xMax, yMin, yMax, x index, y index}, with indices stored as floats;
     * restoreViewState reads the same layout.
     */
    public float[] saveViewState() {
        float state[] = { xMin, xMax, yMinLeft, yMaxLeft, selectedGridScaleX, selectedGridScaleY };
        return state;
    }

    /**
     * Indices are restored before setViewRange, which does not re-snap them.
     */
    public void restoreViewState(float[] state) {
        selectedGridScaleX = (int)state[4];
        selectedGridScaleY = (int)state[5];
        setViewRange(state[0], state[1], state[2], state[3]);
    }

    public final float[] getViewRange() {
        float[] state = { xMin, xMax, yMinLeft, yMaxLeft };
        return state;
    }

    /**
     * Log x bounds become round(1000 * ln(x)) to match pixelToLogCoordinates; y stays in data
     * units.
     */
    public final float[] getViewRangeScaled() {
        float[] ranges = getViewRange();
        if (plotScaleTypeX == 1) {
            ranges[0] = (int)Math.round(1000 * Math.log(ranges[0]));
            ranges[1] = (int)Math.round(1000 * Math.log(ranges[1]));
        }

        return ranges;
    }

    public final float[] getDefaultViewRange() {
        float[] ranges = { xMinDefault, xMaxDefault, yMinLeftDefault, yMaxLeftDefault };
        return ranges;
    }

    /**
     * Plain setters: no layout, view flag or repaint follows.
     */
    public final void setHorizIntervals(int horizIntervals) { this.horizIntervals = horizIntervals; }
    public final void setVertIntervals(int vertIntervals) { this.vertIntervals = vertIntervals; }
    public final void setPlotScaleTypeX(int plotScaleTypeX) { this.plotScaleTypeX = plotScaleTypeX; }
    public final void setPlotScaleTypeY(int plotScaleTypeY) { this.plotScaleTypeY = plotScaleTypeY; }
    public final void setHeadline(String headline) { headlineText = headline; }
    public final void setFooterText(String footer) { footerText = footer; }
    public final void setLeftAxisLabel(String axisLabelLeft) { this.axisLabelLeft = axisLabelLeft; }
    public final void setRightAxisLabel(String axisLabelRight) { this.axisLabelRight = axisLabelRight; }
    /**
     * Any type other than HORIZONTAL returns the vertical bar.
     */
    public final CarmaScrollBar getAxisPanel(int type) { return (type == SwingConstants.HORIZONTAL) ? carmaScrollBarH : carmaScrollBarV; }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex > 0) { return Printable.NO_SUCH_PAGE; }

        RepaintManager currentManager = RepaintManager.currentManager(this);
        currentManager.setDoubleBufferingEnabled(false);

        final Dimension d = getSize();
        final int headerHeight = (Carma4Settings.plotScreenshotLegend) ? getHeaderHeight() : 0;
        BufferedImage img = new BufferedImage(d.width, d.height + headerHeight, BufferedImage.TYPE_INT_ARGB);

        // add legend
        printing = true;
        // printing is already true here, so the whole off-screen paint runs in print mode.
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The same gradients as paintBackground, painted directly over the panel height rather
        // than through the cache.
        int h = (int)d.getHeight();
        GradientPaint gp;
        if (Carma4Defaults.darkMode) {
            gp = new GradientPaint(
                            0,
                            -h / 2,
                            new Color(35, 45, 65, 90),
                            0,
                            h,
                            new Color(50, 60, 80, 145),
                            true);
        }
        else {
            gp = new GradientPaint(
                        0,
                        0,
                        new Color(200, 200, 200, 250),
                        0,
                        h / 2,
                        new Color(255, 255, 255, 210),
                        true);
        }

        g2d.setPaint(gp);
        g2d.fillRect(0, 0, (int)d.getWidth(), (int)d.getHeight());

        BufferedImage img2;
        Graphics2D g2d2;
        img2 = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
        g2d2 = (Graphics2D)img2.getGraphics();
        g2d2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The plot is painted in white-background mode into its own image, then laid over the
        // gradient.
        paintPlot(g2d2, true);

        g2d.drawImage(img2, 0, 0, getWidth(), getHeight(), null);

        // reset print flag
        boolean printScreenshotHeader = Carma4Settings.plotScreenshotLegend;
        // padding is the panel height, so the header text starts below the plot inside the extra
        // strip and its rule sits at the strip's top edge.
        if (printScreenshotHeader) { paintHeader(g2d, d.width, d.height); }
        printing = false;

        int orientation = pageFormat.getOrientation();

        double imageableWidth = pageFormat.getImageableWidth();
        double page_ratio = 0.0D;

        // Compute scale factor
        double imageableHeight = pageFormat.getImageableHeight();

        // In portrait only the width is fitted, so a tall image can run past the imageable height.
        // Other orientations fit both dimensions. An imageable width of 468 against an image 936
        // wide gives a ratio of 0.5.
        if (orientation == PageFormat.PORTRAIT) {
            // portrait: scale over imageableWidth only
            page_ratio = imageableWidth / img.getWidth();
        }
        else {
            // other orientations: fit both imageableWidth and imageableHeight
            page_ratio = Math.min(imageableWidth / img.getWidth(), imageableHeight / img.getHeight());
        }

        // Compute image size
        int imageWidth = (int)Math.round(page_ratio * img.getWidth());
        // With the 0.5 ratio, an image 700 pixels tall prints 350 pixels tall.
        int imageHeight = (int)Math.round(page_ratio * img.getHeight());

        // Draw image
        g.drawImage(img, (int)pageFormat.getImageableX(), (int)pageFormat.getImageableY(), imageWidth, imageHeight, null);

        // restore the Swing double buffering state
        currentManager.setDoubleBufferingEnabled(true);
        // Flags the view changed so the next screen paint redraws after the off-screen render.
        setViewChanged(true);
        return PAGE_EXISTS;
    } // print

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        paintPlot(g2d, bWhiteBackground);
    } // #end method paintComponent

    /**
     * Base painting only lays out and fills the background; overriding subclasses call it first so
     * geometry and spans are current before they draw.
     */
    protected void paintPlot(Graphics2D g2d, boolean bWhiteBackground) {
        updateLayout();
        paintBackground(g2d, bWhiteBackground);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    }
    /**
     * No overplots in the base panel; returns 0 names painted.
     */
    protected int drawOverplots(Graphics2D gr, int namesPainted) { return 0; }

    /**
     * Pans with the middle button. A drag starts only when the view differs from its defaults,
     * which also saves one undo point and shows the hand cursor. x is worked in 1000*ln units on a
     * log axis, so equal drags move equal decades, and the window slides the opposite way to the
     * mouse so content follows the hand.
     */
    protected final void dragHandScroll(MouseEvent event) {
        if (!handScollStarted) {
            boolean dragAllowed = false;
            if (xMax != xMaxDefault || xMin != xMinDefault
                || yMaxLeft != yMaxLeftDefault || yMinLeft != yMinLeftDefault) {
                dragAllowed = true;
                setCursor(handCursor);
                saveZoom();
            }

            if (!dragAllowed) {
                return;
            }
            handScollStarted = true;
        }

        // Defaults in the same units as handScollStartPoints; on log x, 20..20000 becomes
        // 2996..9903.
        float[] defaultCoords = getDefaultViewRange();

        if (plotScaleTypeX == 1) {
            defaultCoords[0] = (int)Math.round(1000 * Math.log(defaultCoords[0]));
            defaultCoords[1] = (int)Math.round(1000 * Math.log(defaultCoords[1]));
        }

        // x moves only while the anchored view is not exactly the default range.
        if (handScollStartPoints[0] != defaultCoords[0] || handScollStartPoints[1] != defaultCoords[1]) {
            float[] pixelToLogValues;
            pixelToLogValues = pixelToLogCoordinates(event.getX(), event.getY());
            float deltaX = handScollStart[0] - pixelToLogValues[0];
            float newStartX = 0 + handScollStartPoints[0] + deltaX;
            float newEndX = 0 + handScollStartPoints[1] + deltaX;

            float deltaAdjustment = 0;
            // Each clamp shifts both edges by the same amount so the width is kept: a scaled view
            // 5000..7000 dragged by -300 gives 4700..6700, about 110..812 after converting back.
            if (newStartX < defaultCoords[0]) {
                deltaAdjustment = Math.abs(newStartX - defaultCoords[0]);
                newStartX = defaultCoords[0];
                newEndX += deltaAdjustment;
            }

            if (newEndX > defaultCoords[1]) {
                deltaAdjustment = defaultCoords[1] - newEndX;
                newEndX = defaultCoords[1];
                newStartX += deltaAdjustment;
            }

            // converting back to non-logarithmic
            if (plotScaleTypeX == 1) {
                // After leaving log units, the bounds are clamped to the full x range.
                newStartX = Math.max((float)Math.pow(Math.E, newStartX / 1000), xMinFull);
                newEndX = Math.min((float)Math.pow(Math.E, newEndX / 1000), xMaxFull);
            }

            setXRange(newStartX, newEndX);
        }

        if (verticalHandScoll) {
            // Same shift and width-keeping clamp for y in plain data units, applied only when
            // vertical hand scroll is enabled.
            if (handScollStartPoints[2] != defaultCoords[2] || handScollStartPoints[3] != defaultCoords[3]) {

                float[] pixelToLogValues;
                pixelToLogValues = pixelToLogCoordinates(event.getX(), event.getY());
                float deltaY = handScollStart[1] - pixelToLogValues[1];
                float newStartY = 0 + handScollStartPoints[2] + deltaY;
                float newEndY = 0 + handScollStartPoints[3] + deltaY;

                float deltaAdjustment = 0;
                if (newStartY < defaultCoords[2]) {
                    deltaAdjustment = Math.abs(newStartY - defaultCoords[2]);
                    newStartY = defaultCoords[2];
                    newEndY += deltaAdjustment;
                }

                if (newEndY > defaultCoords[3]) {
                    deltaAdjustment = defaultCoords[3] - newEndY;
                    newEndY = defaultCoords[3];
                    newStartY += deltaAdjustment;
                }

                // Assigned directly instead of through setViewRange, so each drag event does not
                // overwrite the undo point.
                yMinLeft = newStartY;
                yMaxLeft = newEndY;
                yScaleLeft = Math.abs(yMaxLeft - yMinLeft);
                carmaScrollBarV.syncScrollBar();
            }
        }
        setViewChanged(true);
        repaint();
        // Re-anchors at the current mouse position and view, so the next event moves by the
        // difference since this one.
        handScollStart = pixelToLogCoordinates(event.getX(), event.getY());
        handScollStartPoints = getViewRangeScaled();
    }

    public final void setVerticalHandScroll(boolean verticalHandScoll) { this.verticalHandScoll = verticalHandScoll; }

    public final int getSelectedChannel() { return selectedChannel; }
    /**
     * Showing a channel also makes it the selected one; hiding leaves the selection unchanged. The
     * index must lie within visibleChannels, and nothing changes when the measurement has no
     * channel at that index.
     */
    public void setChannelVisible(int channel, boolean visible) {
        CarmaChannel cc = meas.getChannel(channel);
        if (cc != null) {
            if (visible) { selectedChannel = channel; }
            visibleChannels[channel] = visible;
            setViewChanged(true);
        }
    }
    public final BottomPanel getBottomPanel() { return bottomPanel; }
    public final CarmaMeasurement getMeasurementRef() { return meas; }
    public final void setMeasurement(CarmaMeasurement meas) { this.meas = meas; }
    /**
     * The measurement itself serves as the overplot holder.
     */
    public OverplotHolder getOverplotData() { return meas; }
    public void addOverplotToMeas() { if (meas != null) { meas.addOverplot(selectedChannel); } }

    /**
     * Hit-tests a column 16 pixels wide centred on each point's x, running from marginTop with a
     * height of bottom; the first match wins. Does nothing while a point drag is already active.
     */
    protected void startPointDrag(MouseEvent e) {
        if (mouseMove) { return; }
        Rectangle2D.Double sizeRect;

        for (int i = 0; i < dataCoords.size(); i++) {
            sizeRect = new Rectangle2D.Double((((Point)dataCoords.get(i)).getX() - 8), marginTop, 16, bottom);
            if (sizeRect.contains(e.getX(), e.getY())) {
                mouseMoveIndex = i;
                mouseMove = true;
                return;
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) { updateValuePanel(getCursorLabels(e.getX(), e.getY())); }

    @Override
    public void mouseClicked(MouseEvent e) { if (SwingUtilities.isRightMouseButton(e)) { showContextMenu(e); } }

    /**
     * Empty hook for subclasses.
     */
    protected void showContextMenu(MouseEvent e) {}

    @Override
    public void mouseDragged(MouseEvent e) {
        updateValuePanel(getCursorLabels(e.getX(), e.getY()));
        if (e.getModifiersEx() == InputEvent.BUTTON2_DOWN_MASK) { dragHandScroll(e); }
    }

    /**
     * true shows the zoom cursor, false the crosshair.
     */
    public void setZoomMode(boolean enabled) {
        setDefaultCursor(!enabled);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isRightMouseButton(e)) {
            handScollStart = pixelToLogCoordinates(e.getX(), e.getY());
            handScollStartPoints = getViewRangeScaled();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        handScollStart[0] = handScollStart[1] = 0;
        if (handScollStarted) { setCursor(currentCursor); }
        handScollStarted = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) { setCursor(currentCursor); }

    @Override
    public void mouseExited(MouseEvent e) {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        updateValuePanel(new String[] { "-", "-", "-", "" });
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        final int deltaZoom = e.getWheelRotation();
        final boolean zoomIn = deltaZoom < 0;

        if (e.isControlDown()) {
            if (zoomIn) {
                zoomInY();
            }
            else {
                zoomOutY();
            }
        }
        else {
            // default wheel scroll
            if (zoomIn) {
                applyZoomInX();
            }
            else {
                applyZoomOutX();
            }
        }
    }

    /**
     * Binds arrow keys to unit scrolling under WHEN_IN_FOCUSED_WINDOW, so they work while any
     * component of the window has focus. Types other than HORIZONTAL and VERTICAL add no bindings.
     */
    protected static void addScrollBar(JScrollBar sb, int type) {
        InputMap im = sb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (type == SwingConstants.HORIZONTAL) {
            im.put(KeyStroke.getKeyStroke("RIGHT"), "positiveUnitIncrement");
            im.put(KeyStroke.getKeyStroke("LEFT"), "negativeUnitIncrement");
        }
        else if (type == SwingConstants.VERTICAL) {
            im.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
            im.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        }
    }
}
