/*
 * Draws a cumulative spectral decay as a pseudo-3D waterfall: a front wall for frequency against
 * level, a back wall shifted up and right, and a floor between them for time. updateLayout derives
 * the wall geometry that every drawing method and the cursor mapping read, so paintPlot calls it
 * before anything else. paintPlot draws the box and grid straight onto the panel, renders the
 * decay rows into plotImageCache only when a rebuild is due, then lays the cached image and the
 * text on top. getCursorLabels turns a mouse position into frequency, level or time readouts and
 * stores it in mouseX/mouseY; paintPlot draws cursor planes from those, some before and some after
 * the cached image, and mouseX at -1 hides them.
 */
package de.torratix.carma4.gui.panels.csd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.RangeMaxFinder;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaScrollBar;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class DataPanelCSDWaterfall extends DataPanelCSD {
    private static final long serialVersionUID = 2375596509219638820L;
    /**
     * Back wall geometry set by updateLayout: its left and right x, its width and height, and its
     * bottom y; the front wall has the same width and height.
     */
    private float backLeft;
    private float backRight;
    private float backWidth;
    private float backHeight;
    private float backBottom;
    /**
     * Top y of the front wall, which ends at bottom; it equals marginTop + diffTop, so the depth
     * offsets below also span the gap between the two tops.
     */
    private float frontTop;
    /**
     * Screen offset from the front wall to the back wall, right and up; together they set the
     * slope of every depth line.
     */
    private float diffLeft;
    private float diffTop;
    /**
     * Last accepted cursor position in panel pixels, or -1 in mouseX when no cursor is drawn.
     */
    private float mouseX;
    private float mouseY;

    public DataPanelCSDWaterfall(final CarmaMeasurement m) {
        super(m);
        // -1 marks the cursor as hidden until getCursorLabels accepts a position.
        this.mouseX = -1.0f;
        this.mouseY = -1.0f;
        this.carmaScrollBarV = new CarmaScrollBar(1, this, false);

        this.bottomPanel = new BottomPanelCSD(this);

        setPlotScaleTypeY(8);
        setHeadline(Localizer.translate("CUMULATIVE_SPECTRAL_DECAY"));
        setLeftAxisLabel(Localizer.translate("AMPLITUDE") + " (" + Localizer.translate("UNIT_DBR") + ")");
        setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBR"));
        // The upper frequency bound is half the sample rate.
        setAxisRanges(20.0f, this.meas.getFs() / 2, -40.0f, 0.0f, 2.5f, this.meas.getFs() << 2);
        // Rates above 48000 start with a different x grid scale, which also becomes the selected
        // one.
        this.defaultGridScaleX = this.meas.getFs() > 48000 ? 11 : 10;
        this.selectedGridScaleX = this.defaultGridScaleX;
        setNumberFormats("#####", "###", "###.0");
    }

    @Override
    public final void paintPlot(final Graphics2D g2d, final boolean antiAliasing) {
        // Every coordinate below comes from the fields this sets, so it must run before any
        // drawing.
        updateLayout();
        paintBackground(g2d, antiAliasing);

        g2d.setStroke(this.plainStroke);

        // Grid lines
        Rectangle2D.Float back;
        // Outline of the back wall, drawn with the frame colour below.
        back = new Rectangle2D.Float(this.backLeft, this.marginTop, this.backWidth, this.backHeight);

        g2d.setColor(this.gridColor);
        // Interior level lines: each runs along the left side wall from the front edge to the back
        // edge, then across the back wall at the same height.
        final float yInt = this.backHeight / this.horizIntervals;
        for (int i = 1; i < this.horizIntervals; ++i) {
            g2d.draw(new Line2D.Float(this.marginLeft + 1, this.frontTop + i * yInt, this.backLeft, this.marginTop
                    + i * yInt));
            g2d.draw(new Line2D.Float(this.backLeft, this.marginTop + i * yInt, this.backRight, this.marginTop + i
                    * yInt));
        }

        // Box edges: back wall, left front edge, front bottom edge and the two floor edges joining
        // the front corners to the back corners.
        g2d.setColor(frameColor);
        g2d.draw(back);
        g2d.draw(new Line2D.Float(this.marginLeft, this.frontTop, this.backLeft, this.marginTop));
        g2d.draw(new Line2D.Float(this.marginLeft, this.frontTop, this.marginLeft, this.bottom));
        g2d.draw(new Line2D.Float(this.marginLeft, this.bottom, this.marginLeft + this.backWidth, this.bottom));
        g2d.draw(new Line2D.Float(this.marginLeft, this.bottom, this.backLeft, this.backBottom));
        g2d.draw(new Line2D.Float(this.marginLeft + this.backWidth, this.bottom, this.backRight, this.backBottom));

        g2d.setColor(this.gridColor);

        drawVerticalGrid(g2d);

        // Floor lines, one per FFT slice, each stepped by diffLeft/slices right and diffTop/slices
        // up from the front edge; every fifth of the slice count is bold, so with 50 slices slices
        // 10, 20, 30 and 40 get the bold stroke.
        final int iFftSlices = Analyser.getInstance().getSfftSlices();
        final int iCount = iFftSlices / 5;
        final float ybsi = this.diffLeft / iFftSlices;
        final float bsi = this.diffTop / iFftSlices;
        for (int slice = 1; slice < iFftSlices - 1; ++slice) {
            g2d.setStroke((slice % iCount == 0) ? this.boldStroke : this.thinStroke);
            g2d.draw(new Line2D.Float(this.marginLeft + slice * ybsi + 1.0f, this.frontTop + this.backHeight - slice * bsi,
                    this.marginLeft + this.backWidth + slice * ybsi, this.frontTop + this.backHeight - slice * bsi));
        }

        // The waterfall is rebuilt only when there is no cached image, a rebuild or view change is
        // flagged, or an anti-aliased paint is asked for; otherwise the cached image is reused.
        if (this.plotImageCache == null || isRebuildNeeded()
                || this.meas.viewChanged() || antiAliasing) {

            this.plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

            final Graphics2D g2dbuf = this.plotImageCache.createGraphics();

            g2dbuf.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dbuf.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            // Magnitude-only measurements have no decay data, so only the level scale is drawn
            // into the image.
            if (!this.meas.isMagnitudeDataOnly()) {

                final Analyser analyser = Analyser.getInstance();

                // The x-axis limits become bin positions, and dh is pixels per decade of bin
                // index: with bins 10 and 1000 and a width of 600, log10(100) = 2 gives dh = 300,
                // so bin 100 lands 300 pixels right of a row's start.
                final double dBinMaxLo = analyser.sampleToFreqBin(this.xMin, this.meas.getFs());
                final double dBinMaxHi = analyser.sampleToFreqBin(this.xMax, this.meas.getFs());

                final double dh = this.backWidth / Math.log10(dBinMaxHi / dBinMaxLo);

                final int iBinMaxLo = (int) Math.round(dBinMaxLo);
                int iBinMaxHi = (int) Math.round(dBinMaxHi);

                final boolean optionEnabled = Carma4Defaults.optionEnabled;

                final RangeMaxFinder r = new RangeMaxFinder(iBinMaxLo, iBinMaxHi, (this.yMinLeft) - 1);

                final double[][] kumuliertArray = this.meas.getCSD(this.selectedChannel, false, r);

                if (kumuliertArray != null) // Timewindow > FFT-Size?
                {
                    float y0 = 0;
                    float y1 = 0;
                    double xp = 0;
                    double yp = 0;

                    float resolution = 1.0f;

                    g2dbuf.setStroke(this.plainStroke);

                    g2dbuf.setColor(accentColor);

                    // Row i is shifted left by i/rows of diffLeft and down by i/rows of diffTop,
                    // so row 0 sits on the back wall and the last row reaches toward the front.
                    final double backW = -this.diffLeft / kumuliertArray.length;
                    final double backH = this.diffTop / kumuliertArray.length;

                    // Rows are filled in order from back to front, so each nearer row paints over
                    // the parts of the rows behind it.
                    for (int i = 0; i < kumuliertArray.length; ++i) {
                        final GeneralPath path = new GeneralPath();
                        final GeneralPath area = new GeneralPath();

                        final float x0 = (float) (this.backLeft + i * backW);
                        final float x2 = x0 + this.backWidth;
                        // Each row has its own band from y0 (level yMaxLeft) to y1 (level
                        // yMinLeft, the floor).
                        y0 = this.marginTop + (float) (i * backH);
                        y1 = y0 + this.backHeight;

                        xp = x0;
                        yp = y1;
                        // yp set to negative infinity marks that the curve is below the level
                        // floor; otherwise the first bin sets the starting height.
                        double yStart = y1;

                        if (kumuliertArray[i][iBinMaxLo] < this.yMinLeft) {
                            yp = Double.NEGATIVE_INFINITY;
                        } else {
                            // Level to y: with yMaxLeft 0, yScaleLeft 40 and backHeight 200, a
                            // level of -10 maps to y0 + 50.
                            yStart = y0 + (float) (this.yMaxLeft - kumuliertArray[i][iBinMaxLo]) * this.backHeight / this.yScaleLeft;
                        }
                        // The outline rises from the floor to the first point; the filled area
                        // starts at that point and is closed along the floor later.
                        path.moveTo(xp, y1);
                        path.lineTo(xp, yStart);
                        area.moveTo(xp, yStart);

                        // Keeps the last bin inside this row's array; iBinMaxHi is never raised
                        // again, so later rows use a range no wider than earlier ones.
                        iBinMaxHi = Math.min(iBinMaxHi, kumuliertArray[i].length - 2);

                        for (int j = iBinMaxLo; j <= iBinMaxHi; ++j) {
                            // Bin index j is placed on the same logarithmic scale as the frequency
                            // grid.
                            final double xv = x0 + dh * Math.log10(j / dBinMaxLo);
                            double yv = 0;
                            // Bins closer than one pixel to the last drawn point are skipped; xp
                            // advances only on points above the floor, so while the curve stays
                            // below it every bin past that point is visited.
                            if (xv - xp > resolution) {
                                // Still below the floor: the outline pen moves along the floor
                                // without drawing, while the area keeps following the floor.
                                if ((kumuliertArray[i][j] < this.yMinLeft) && yp == Double.NEGATIVE_INFINITY) {
                                    path.moveTo(xv, y1);
                                    area.lineTo(xv, y1);
                                } else if (kumuliertArray[i][j] < this.yMinLeft) {
                                    path.lineTo(xv, y1);
                                    area.lineTo(xv, y1);

                                    yv = y0 + (float) (this.yMaxLeft - kumuliertArray[i][j])
                                            * this.backHeight
                                            / this.yScaleLeft;

                                    // The point is clamped into the row's band, so the drop never
                                    // goes past y1 or above y0.
                                    final double dy = Math.min(Math.max(yv, y0), y1);
                                    path.lineTo(xv, dy);
                                    area.lineTo(xv, dy);

                                    yp = Double.NEGATIVE_INFINITY;
                                } else {
                                    // Above the floor: the point is drawn at its level and becomes
                                    // the reference for the pixel check.
                                    yv = y0 + (float) (this.yMaxLeft - kumuliertArray[i][j]) * this.backHeight
                                            / this.yScaleLeft;

                                    path.lineTo(xv, yv);
                                    area.lineTo(xv, yv);
                                    xp = xv;
                                    yp = yv;
                                }
                            }
                        }
                        // If the curve ends below the floor no closing line is added; otherwise
                        // the outline drops to the floor at the last bin.
                        if ((kumuliertArray[i][iBinMaxHi] < this.yMinLeft) && yp == Double.NEGATIVE_INFINITY) {

                        } else {
                            path.lineTo(x0 + dh * Math.log10(iBinMaxHi / dBinMaxLo), y1);
                        }

                        // Counts path segments up to two; the area is filled and the outline drawn
                        // only when there are at least two.
                        int count = 0;
                        final PathIterator it = path.getPathIterator(null);

                        while (!it.isDone() && count < 2) {
                            ++count;
                            it.next();
                        }
                        if (count > 1) {
                            // The area is closed along the row's floor from its right end back to
                            // its left start.
                            area.lineTo(x2, y1);
                            area.lineTo(x0, y1);
                            area.closePath();
                            final Point2D startPoint = new Point2D.Float(0, y1);
                            final Point2D endPoint = new Point2D.Float(0, y0);

                            // The gradient runs from the row's floor up to its top, so the fill
                            // colour follows the level within each row.
                            final LinearGradientPaint spectrogramGradient = new LinearGradientPaint(
                                    startPoint, endPoint, this.fracs,
                                    this.colors);

                            g2dbuf.setPaint(spectrogramGradient);
                            g2dbuf.fill(area);

                            g2dbuf.setColor(Color.DARK_GRAY);
                            g2dbuf.draw(path);
                        }
                    }
                } else {

                    // Shown when getCSD returns null instead of rows.
                    final String text = "Time Window < Waterfall FFT-Size";
                    final int sw = this.defaultFontMetric.stringWidth(text);
                    g2dbuf.drawString(text, this.backLeft + (this.backWidth - sw) / 2.0f,
                            this.marginTop + 20);
                }
            }

            // (level)scale rectangle

            final Color tempColor = g2dbuf.getColor();
            // Level scale bar using the same fractions and colours over the full back wall height,
            // so its colours match the row fills.
            final Point2D startPoint = new Point2D.Float(0, this.marginTop + this.backHeight);
            final Point2D endPoint = new Point2D.Float(0, this.marginTop);

            final LinearGradientPaint scaleGradient = new LinearGradientPaint(startPoint,
                    endPoint, this.fracs,
                    this.colors);

            // The bar is 25 pixels wide and stands 30 pixels right of the back wall.
            final Rectangle2D.Float scale = new Rectangle2D.Float(this.scaleBoxPosX,
                    this.marginTop, 25, this.backHeight);

            g2dbuf.setPaint(scaleGradient);
            g2dbuf.fill(scale);
            g2dbuf.setStroke(this.plainStroke);

            g2dbuf.setPaint(frameColor);
            g2dbuf.draw(scale);

            final int yStep = this.horizIntervals + 1;
            final float yInterval = this.backHeight / this.horizIntervals;

            g2dbuf.setColor(frameColor);
            // Tick marks on the bar's right edge at each level interval; the top one is skipped
            // because it falls on the bar's frame.
            for (int i = 0; i < yStep; ++i) {
                final float x = this.scaleBoxPosX + 25;
                final float y = this.marginTop + i * yInterval;
                if (i != 0) {
                    g2dbuf.draw(new Line2D.Float(x - gap, y, x, y));
                }
            }

            g2dbuf.setColor(tempColor);

            g2dbuf.dispose();
            // Clearing both view flags lets the following paints reuse this image until something
            // changes.
            this.meas.setViewChanged(false);
            setViewChanged(false);

            MainWindowController.getInstance().setGlassPaneVisible(false);
        }

        float lXLabel = 0;
        float rXLabel = 0;
        g2d.setColor(antiAliasing ? Color.BLACK : headlineTextColor);
        // Cursor lines drawn here come before the cached image, so the waterfall covers them
        // wherever it is drawn.
        if (this.mouseX != -1.0f && !printing) {
            g2d.setStroke(this.plainStroke);
            g2d.setColor(antiAliasing ? Color.BLACK : headlineTextColor);
            // lXLabel is the left side wall's x at the cursor's height; frontTop - marginTop
            // equals diffTop, so the factor is the depth slope diffLeft/diffTop.
            float ybsi2 = this.frontTop - this.mouseY;
            ybsi2 *= this.diffLeft / (this.frontTop - this.marginTop);
            lXLabel = this.marginLeft + ybsi2;

            // rXLabel moves the cursor x up the depth slope to the back wall, so rXLabel -
            // diffLeft is the matching front wall x.
            ybsi2 = this.mouseY - this.marginTop;
            ybsi2 *= this.diffLeft / (this.frontTop - this.marginTop);
            rXLabel = this.mouseX + ybsi2;

            // Below frontTop the cursor reads the front wall, so a level outline is drawn on the
            // side and back walls and a frequency line on the back wall.
            if (this.mouseY > this.frontTop) {
                g2d.draw(new Line2D.Float(this.mouseX + this.diffLeft, this.marginTop, this.mouseX
                        + this.diffLeft, this.backBottom));
                g2d.draw(new Line2D.Float(this.marginLeft, this.mouseY, this.marginLeft + this.diffLeft,
                        this.mouseY - this.diffTop));
                g2d.draw(new Line2D.Float(this.marginLeft + this.diffLeft, this.mouseY - this.diffTop,
                        this.marginLeft + this.diffLeft + this.backWidth, this.mouseY
                        - this.diffTop));
            } else {
                // Above frontTop the cursor marks a time slice and a frequency: here the slice's
                // left and bottom edges and the frequency line on the back wall and floor.
                g2d.draw(new Line2D.Float(lXLabel, this.mouseY, lXLabel, this.mouseY + this.backHeight));
                g2d.draw(new Line2D.Float(lXLabel, this.mouseY + this.backHeight, lXLabel + this.backWidth,
                        this.mouseY + this.backHeight));
                g2d.draw(new Line2D.Float(rXLabel, this.marginTop, rXLabel, this.backBottom));
                g2d.draw(new Line2D.Float(rXLabel - this.diffLeft, this.bottom, rXLabel, this.backBottom));
            }
        }

        // Waterfall
        g2d.drawImage(this.plotImageCache, 0, 0, getWidth(), getHeight(), null);

        // These lines come after the image and stay on top: for a front wall cursor the level
        // outline on the front and right and the frequency line on the front; otherwise the
        // slice's top and right edges and the frequency line on the front wall and top.
        if (this.mouseX != -1.0f && !printing) {
            g2d.setColor(antiAliasing ? Color.BLACK : headlineTextColor);
            g2d.setStroke(this.plainStroke);
            if (this.mouseY > this.frontTop) {
                g2d.draw(new Line2D.Float(this.mouseX, this.frontTop, this.mouseX + this.diffLeft,
                        this.marginTop));
                g2d.draw(new Line2D.Float(this.mouseX, this.frontTop, this.mouseX, this.bottom));
                g2d.draw(new Line2D.Float(this.marginLeft + this.diffLeft + this.backWidth, this.mouseY
                        - this.diffTop, this.backRight - this.diffLeft, this.mouseY));
                g2d.draw(new Line2D.Float(this.marginLeft, this.mouseY, this.backRight - this.diffLeft, this.mouseY));
            } else {
                g2d.draw(new Line2D.Float(lXLabel, this.mouseY, lXLabel + this.backWidth, this.mouseY));
                g2d.draw(new Line2D.Float(lXLabel + this.backWidth, this.mouseY, lXLabel + this.backWidth, this.mouseY
                        + this.backHeight));
                g2d.draw(new Line2D.Float(rXLabel - this.diffLeft, this.bottom, rXLabel - this.diffLeft, this.frontTop));
                g2d.draw(new Line2D.Float(rXLabel - this.diffLeft, this.frontTop, rXLabel, this.marginTop));
            }
        }

        g2d.setColor(antiAliasing ? Color.BLACK : axisColor);

        // Level scale labels
        {
            // Labels beside the scale bar, top to bottom from yMaxLeft.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            final int yStep = this.horizIntervals + 1;

            final double yInterval = this.yScaleLeft / this.horizIntervals;

            final int textDown = getFontMetrics(Carma4Defaults.smallFont).getDescent() - 1;
            final float yLInterval = this.backHeight / this.horizIntervals;
            // With a floor below -30 that is a multiple of ten, only every other label is drawn; a
            // floor of -40 gives labels on even intervals only.
            final int multiplator = this.yMinLeft < -30 && this.yMinLeft % 10 == 0 ? 2 : 1;

            for (int i = 0; i < yStep; i = i + multiplator) {
                final String label = this.dfLeftYAxis.format(this.yMaxLeft - yInterval * i);
                final float x = this.scaleBoxPosX + 25;
                float y = this.marginTop + yLInterval * i;
                // The top label is nudged down two pixels.
                if (i == 0) {
                    y += 2;
                }
                g2d.setFont(Carma4Defaults.smallFont);
                g2d.drawString(label + " " + this.unitYAxis, x + gap, y + textDown);
                g2d.setFont(Carma4Defaults.baseFont);
            }
        }

        // Shift 1 leaves out the bottom front wall label.
        drawLeftAxisLabels(g2d, 1);
        drawRightAxisLabels(g2d, 0);
        drawXAxisLabels(g2d, 1);
        drawHeadline(g2d);
        g2d.setColor(antiAliasing ? Color.BLACK : headlineTextColor);
        paintAxisLabels(g2d);
        paintFooter(g2d);
        paintZoomRectangle(g2d);

    }

    @Override
    protected final void updateLayout() {
        // Plot area first: bottom and right edges, then the drawable width and height inside the
        // margins.
        this.bottom = getHeight() - this.marginBottom;
        this.right = getWidth() - this.marginX;
        this.paintWidth = this.right - this.marginLeft;
        this.paintHeight = this.bottom - this.marginTop;
        this.mitte = this.marginTop + (this.bottom - this.marginTop) / 2;

        // Level span is the distance between the two limits, whatever their order.
        this.yScaleLeft = Math.abs(this.yMaxLeft - this.yMinLeft);

        updateXScale();

        // The back wall starts a tenth of the plot width right of the front wall and is as wide as
        // the front wall.
        this.backLeft = this.marginLeft + this.paintWidth * 0.1f;
        this.backWidth = this.right - this.backLeft - this.marginX;
        this.backRight = this.backLeft + this.backWidth;
        // Each wall takes 55% of the plot height, leaving 45% for the floor's depth.
        this.backHeight = this.paintHeight * 0.55f;
        this.backBottom = this.marginTop + this.backHeight;
        // The front wall ends at bottom, so both offsets equal the 45% left between the walls.
        this.frontTop = this.bottom - this.backHeight;
        this.diffLeft = this.backLeft - this.marginLeft;
        this.diffTop = this.bottom - this.backBottom;
        this.scaleBoxPosX = this.backRight + 30;
    }

    @Override
    public final String[] getCursorLabels(final int mX, final int mY) {
        // Readouts in order: frequency, level, time, and an unused empty slot; "-" is returned
        // when no position is accepted.
        String[] info = {"-", "-", "-", ""};
        boolean leaveArea = false;

        // Below frontTop only the front wall's x range is accepted.
        if (mY > this.frontTop && (mX < this.marginLeft || mX > this.marginLeft + this.backWidth)) {
            leaveArea = true;
        }

        if (leaveArea || (mY < this.marginTop || mY > this.bottom)) {
            // Repaints only if a cursor was showing, so it gets erased.
            if (this.mouseX != -1.0f) {
                repaint();
            }
            this.mouseX = -1.0f;
            return info;
        }

        final float lXButton = mX - this.marginLeft; //links
        final float lYButton = this.frontTop - mY; //links

        // Front wall: frequency from x and level from the height below frontTop.
        if (mY > this.frontTop) {
            double freqValue;
            // The x axis is logarithmic: with xMin 20, xScale 3 decades and the cursor halfway
            // across, 20 × 10^1.5 gives about 632.
            freqValue = this.xMin * Math.pow(10.0, this.xScale * lXButton / this.backWidth);
            info[0] = freqValue < 100.0 ? this.dfXAxisMin.format(freqValue) : this.dfXAxis.format(freqValue);
            info[0] = info[0] + " " + this.unitXAxis + wavelengthText(freqValue);
            // lYButton is zero or negative here, so the level falls from yMaxLeft at frontTop to
            // yMaxLeft - yScaleLeft at bottom.
            info[1] = this.dfLeftYAxis.format(this.yScaleLeft * lYButton / this.backHeight + this.yMaxLeft) + " " + this.unitYAxis;
        } else {
            float mouseMovePosX;
            // Depth area: the cursor is slid down the depth slope to the front wall's x, and
            // rejected if that lands outside the wall.
            mouseMovePosX = mX + (mY - this.marginTop) * (this.diffLeft / (this.frontTop - this.marginTop)) - this.diffLeft;
            if (mouseMovePosX < this.marginLeft || mouseMovePosX > this.marginLeft + this.backWidth) {
                if (this.mouseX != -1.0f) {
                    repaint();
                }
                this.mouseX = -1.0f;
                return info;
            }
            final double freqValue = this.xMin * Math.pow(10.0, this.xScale * (mouseMovePosX - this.marginLeft)
                    / this.backWidth);

            info[0] = freqValue < 100.0 ? this.dfXAxisMin.format(freqValue) : this.dfXAxis.format(freqValue);
            info[0] = info[0] + " " + this.unitXAxis + wavelengthText(freqValue);

            // Time is linear in height across the depth span diffTop, scaled by the slice range
            // from getSfftRange: with a range of 0 to 20 and a diffTop of 100, a cursor 50 pixels
            // below marginTop reads 10.
            final float value[] = Analyser.getInstance().getSfftRange(this.meas.getFs());

            final float timeFactor = (value[1] - value[0]) / this.diffTop;

            info[2] = this.dfLeftYAxis.format(-(timeFactor * (this.marginTop - mY) + value[0]))
                    + " " + Localizer.translate("UNIT_MS");
        }

        // Storing the position and repainting lets paintPlot draw the cursor planes.
        this.mouseX = mX;
        this.mouseY = mY;
        repaint();
        return info;
    }

    @Override
    public void mouseExited(final MouseEvent e) {
        // Hides the cursor when the mouse leaves the panel.
        this.mouseX = -1.0f;
        repaint();
        super.mouseExited(e);
    }

    @Override
    public final void drawVerticalGrid(final Graphics2D g2d) {
        g2d.setStroke(this.thinStroke);

        g2d.setColor(this.gridColor);
        for (int i = 0; i < tickFrequencies.length; ++i) {
            // Only tick frequencies within the x limits (one unit of slack below xMin) are drawn;
            // the others get -1 in xLinesXPos.
            if (!(tickFrequencies[i] + 1 < this.xMin) && !(tickFrequencies[i] > this.xMax)) {
                // Offset from the wall's left edge on the logarithmic scale shared with the
                // waterfall rows.
                this.xLinesXPos[i] = this.backWidth / this.xScale * Math.log10((double) tickFrequencies[i] / this.xMin);
                if (this.xLinesXPos[i] > 0.0 && this.xLinesXPos[i] < this.backWidth) {
                    // Ticks at indexes 1, 10, 19 and so on use the bold stroke.
                    if ((i - 1) % 9 == 0) {
                        g2d.setStroke(this.boldStroke);
                        g2d.draw(new Line2D.Double(this.xLinesXPos[i] + this.marginLeft,
                                this.bottom - 1, this.xLinesXPos[i] + this.backLeft,
                                this.backBottom + 1));
                        g2d.draw(new Line2D.Double(this.xLinesXPos[i] + this.backLeft,
                                this.backBottom, this.xLinesXPos[i] + this.backLeft,
                                this.marginTop + 1));
                        g2d.setStroke(this.thinStroke);
                    } else {
                        g2d.draw(new Line2D.Double(this.xLinesXPos[i] + this.marginLeft,
                                this.bottom - 1, this.xLinesXPos[i] + this.backLeft,
                                this.backBottom + 1));
                        g2d.draw(new Line2D.Double(this.xLinesXPos[i] + this.backLeft,
                                this.backBottom, this.xLinesXPos[i] + this.backLeft,
                                this.marginTop + 1));
                    }
                }
                // The stored value becomes an absolute x on the front wall.
                this.xLinesXPos[i] += this.marginLeft;
            } else {
                this.xLinesXPos[i] = -1.0;
            }
        }
    }

    @Override
    public final void drawLeftAxisLabels(final Graphics2D g2d, final int shift) {
        // shift drops that many labels from the bottom end.
        final int yStep = this.horizIntervals + 1 - shift;
        final double yInterval = this.yScaleLeft / this.horizIntervals;
        final int textDown = this.defaultFontMetric.getDescent();
        final float yLInterval = this.backHeight / this.horizIntervals;
        // Same spacing rule as the scale bar labels, so the two columns stay aligned.
        final int multiplator = this.yMinLeft < -30 && this.yMinLeft % 10 == 0 ? 2 : 1;

        for (int i = 0; i < yStep; i = i + multiplator) {
            final String s = this.dfLeftYAxis.format(this.yMaxLeft - yInterval * i);
            // Labels are right-aligned one gap left of the front wall, starting at frontTop.
            final float x = this.marginLeft - this.defaultFontMetric.stringWidth(s) - gap;
            final float y = this.frontTop + textDown + yLInterval * i;
            g2d.drawString(s, x, y);
        }

    }

    @Override
    protected final void paintAxisLabels(final Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB);
        g2d.setFont(Carma4Defaults.smallFont);
        // Label vertical

        final int smallAscent = this.smallFontMetric.getAscent() - 2;
        // The right label's background box is as wide as one small-font line plus a gap on each
        // side.
        final int rectWidth = smallAscent + 2 + (gap << 1);

        // The box is filled in the current colour before the rotated text is drawn over it.
        if (!this.axisLabelRight.equals("")) {
            final int rectHeight = this.smallFontMetric.stringWidth(this.axisLabelRight) + (gap << 1);
            g2d.fillRoundRect(this.right - rectWidth + 1, this.marginTop, rectWidth, rectHeight, 5, 5);
        }

        final AffineTransform saveAT = new AffineTransform();
        final AffineTransform at = new AffineTransform();
        saveAT.setTransform(g2d.getTransform());

        if (!this.axisLabelLeft.equals("")) {
            final int stringOff = this.smallFontMetric.stringWidth(this.axisLabelLeft);
            final int leftBarX = 4 * gap + smallAscent - 1;
            // Anchor chosen so the text, rotated a quarter turn counterclockwise to read bottom to
            // top, is centred on the front wall's height.
            final int leftBarY = (int) (this.frontTop + this.backHeight / 2.0f + stringOff / 2);

            // Every rotation is applied about its anchor and undone by restoring the saved
            // transform, so later drawing is not rotated.
            at.setToRotation(-Math.PI / 2, leftBarX, leftBarY);
            g2d.transform(at);
            g2d.drawString(this.axisLabelLeft, leftBarX, leftBarY);
            g2d.setTransform(saveAT);
        }

        if (!this.axisLabelRight.equals("")) {
            final int rightBarX = this.right - smallAscent + 2 - gap;
            final int rightBarY = this.marginTop + 2 * gap;
            at.setToRotation(Math.PI / 2, rightBarX, rightBarY);
            g2d.transform(at);
            g2d.drawString(this.axisLabelRight, rightBarX, rightBarY);
            g2d.setTransform(saveAT);
        }

        final String timeLabel = Localizer.translate("TIME_MS");
        // X position of the time axis label
        final int tw = this.smallFontMetric.stringWidth(timeLabel);

        // The time label sits to the right of the front wall's right corner, halfway along the
        // floor's depth.
        final float posX = this.marginLeft + this.backWidth + this.diffLeft / 2.0f + 50;
        final float posY = this.bottom - this.diffTop / 2.0f + tw / 2;

        // The depth edge runs up-right at -π/2 + atan(diffLeft/diffTop), so the time label lines
        // up with the floor's edge.
        final double angle = -Math.PI / 2 + (float) Math.atan(this.diffLeft / this.diffTop);
        at.setToRotation(angle - 0.045, posX, posY);
        g2d.transform(at);
        g2d.drawString(timeLabel, posX, posY);
        g2d.setTransform(saveAT);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

    }

    @Override
    public final void drawRightAxisLabels(final Graphics2D g2d, final int shift) {
        g2d.setFont(Carma4Defaults.baseFont);

        final float value[] = Analyser.getInstance().getSfftRange(this.meas.getFs());
        // Five equal steps give six labels from the back wall's bottom right corner to the front
        // wall's bottom right corner.
        final float stepSize = (value[1] - value[0]) / 5.0f;

        final int textUp = this.boldFontMetric.getAscent() / 2 - 1;
        final float angle = (float) Math.atan(this.diffLeft / this.diffTop);

        // for better look
        if (value[1] < 10) {
            // Fewer decimals as the largest time grows.
            this.dfRightYAxis.applyPattern("##0.##");
        } else if (value[1] < 100) {
            this.dfRightYAxis.applyPattern("##0.#");
        } else {
            this.dfRightYAxis.applyPattern("###");
        }

        for (int i = 0; i <= 5; ++i) {
            // value[0] cancels, so labels are offsets from the range start: a range of 0 to 20
            // gives 0, 4, 8, 12, 16, 20.
            float temp = value[0] + i * stepSize - value[0];
            if (temp > 100.0f) {
                temp = (float) Math.floor(temp);
            }
            final String s = this.dfRightYAxis.format(temp);
            // Each step moves a fifth of the depth offset left and down along the floor's right
            // edge.
            final float x = this.backRight - this.diffLeft / 5.0f * i;
            final float y = this.backBottom + this.diffTop / 5.0f * i + textUp;
            // The first label sits one gap right of the corner; later ones shift by a multiple of
            // the depth angle to clear the slanted edge.
            g2d.drawString(s, x + ((i == 0) ? gap : (3.0f * angle * gap)), y);
        }
    }

    @Override
    public final void drawHeadline(final Graphics2D g2d) {
        g2d.setFont(Carma4Defaults.boldFont);
        // Centred over the back wall, midway through the top margin.
        final int stringWidth = this.boldFontMetric.stringWidth(this.headlineText);
        g2d.drawString(this.headlineText, this.backLeft + (this.backWidth - stringWidth) / 2.0f,
                this.marginTop / 2 + this.boldFontMetric.getAscent() / 2);
    }

    @Override
    public final void paintFooter(final Graphics2D g2d) {
        g2d.setFont(Carma4Defaults.smallFont);
        // Centred under the front wall, below the x axis labels.
        final int stringWidth = this.smallFontMetric.stringWidth(this.footerText);
        g2d.drawString(this.footerText, this.marginLeft + (this.backWidth - stringWidth) / 2.0f, this.bottom + 20
                + this.boldFontMetric.getHeight());
        // The bold stroke and frame colour stay set for paintZoomRectangle, which runs next.
        g2d.setStroke(this.boldStroke);
        g2d.setColor(frameColor);
    }
}
