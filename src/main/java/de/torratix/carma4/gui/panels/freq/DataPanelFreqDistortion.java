/*
 * Plots the harmonic distortion spectra of one measurement channel over a logarithmic frequency
 * axis. It has two modes: as dB magnitudes, optionally with the measured curve, or as a percentage
 * of the smoothed measured magnitude. paintPlot rebuilds a cached image only when needed, builds
 * one PlotTrace for each harmonic order enabled in the static distortionOrderMask, and hands the
 * collected DistortionInfo to the bottom panel. It then draws a vertical marker at markerFrequency
 * on top of the cache. showPercentage, distortionOrderMask and markerFrequency are static, so all
 * instances share them; refresh reapplies the axis setup whenever the shared mode differs from the
 * one this panel last applied. Mouse handlers either drag a zoom rectangle or drag the marker,
 * depending on MainPanel's zoom mode.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.DistortionInfo;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The mode flag, harmonic mask, marker frequency and trace colors are class-wide, so changing them
 * through one panel affects every distortion panel on its next repaint.
 */
public class DataPanelFreqDistortion extends DataPanelFreq {

    private static final long serialVersionUID = 1L;

    /**
     * Bit set read by getHarmonicOrders: 0x01 selects order 2, 0x04 order 3, 0x08 order 4, 0x10
     * order 5 and 0x40 THD. With 55 (binary 110111), orders 2, 3 and 5 are enabled while order 4
     * and THD are not.
     */
    public static int distortionOrderMask = 55;

    /**
     * Frequenz, bei der die vertikale Markierung eingezeichnet wird
     */
    private static double markerFrequency = 1000.0d;
    /**
     * Indexed by the slot position in getHarmonicOrders (0 to 4), not by harmonic order. Each
     * constructor call overwrites entries 0 to 4 for all instances.
     */
    private static Color[] distortionColors = { new Color(75, 115, 205), new Color(160, 160, 160),
                new Color(107, 156, 132), new Color(0x9656EE), new Color(0x196969),
                new Color(0xd23c6a), new Color(0x9c7272), new Color(0xff1ecc) };
    protected DecimalFormat dfXAxisMarker = new DecimalFormat("#0.00");

    /**
     * Set by every constructor call and shown as errorMsg in place of traces when the
     * measurement's version number is below 400.
     */
    private static String oldMeasurementWarning;
    /**
     * Global display mode, read directly by most methods here: true shows distortion in percent,
     * false shows it in dB.
     */
    public static boolean showPercentage = true;
    /**
     * Mode last applied by applyViewMode for this instance; refresh compares it with
     * showPercentage to detect a mode switch made elsewhere.
     */
    private boolean percentageView;


    /**
     * Delegates to the private constructor with scale type 1 on both axes, which resetXAxis treats
     * as the logarithmic case.
     */
    public DataPanelFreqDistortion(final CarmaMeasurement meas) {
        this(meas, 1, 1);

        // now create the scrollbars
        this.carmaScrollBarV = new CarmaScrollBar(Adjustable.VERTICAL, this, true);

        // The scrollbar and bottom panel must exist before applyViewMode runs, because it casts
        // bottomPanel to BottomPanelFreqDistortion and enables or disables carmaScrollBarV.
        this.addScrollBar(carmaScrollBarV.getJScrollBar(), Adjustable.VERTICAL);
        this.bottomPanel = new BottomPanelFreqDistortion(this);
        applyViewMode(showPercentage);
        updateScrollBars();
    }

    // Diese Methode darf nie nach außen dürfen, da sie insbesondere scrollbars
    // nicht vorsieht
    private DataPanelFreqDistortion(final CarmaMeasurement meas,
            final int horizontalScaleType, final int verticalScaleType) {
        // super(meas) must be the first statement, so the scale-type parameters can only be
        // applied after it.
        super(meas);
        // lokale Konstruktor-Parameter wegen super(meas) als Statements
        // interpretieren
        this.setPlotScaleTypeY(verticalScaleType);
        this.setPlotScaleTypeX(horizontalScaleType);

        this.setHeadline(Localizer.translate("DISTORTION"));

        // Parameter aus DataPanel:
        this.dataCoords.add(new Point(60, 0));
        // Both points act as hover zones in mouseMoved. paintPlot replaces entry 0 with the
        // current marker position, so the resize cursor follows the marker.
        this.dataCoords.add(new Point(260, 0));

        // initialize distortion colors:
        distortionColors[0] = this.primaryPlotColor;
        // These assignments replace static entries, so the colors of the most recently constructed
        // panel win for all panels.
        distortionColors[1] = secondaryPlotColor;
        distortionColors[2] = new Color(0x9656EE);
        distortionColors[3] = new Color(0xd23c6a);
        distortionColors[4] = new Color(0xa0a0a0);

        oldMeasurementWarning = Localizer.translate("WARNING_OLD_CARMA_MEASUREMENT");
    }

    /**
     * Axis setup is redone only when the shared mode changed since this panel last applied it; the
     * view is refreshed on every call.
     */
    @Override
    public final void refresh() {
        if (this.percentageView != showPercentage) {
            applyViewMode(showPercentage);
        }
        this.refreshView(true);
    }

    /**
     * Stores the requested mode, then configures labels, number formats, interval count and axis
     * ranges for it. The branch itself tests the static showPercentage, so callers pass that same
     * value to keep percentageView consistent.
     */
    private void applyViewMode(final boolean percentage) {
        this.percentageView = percentage;
        final int xMin = Carma4Settings.frequencyDomainXmin.getFMin();
        // Falls back to 48000 Hz when no measurement is attached, so the percentage branch can
        // still compute an upper axis bound of fs/2.
        final int fs = this.meas != null ? this.meas.getFs() : 48000;

        if (showPercentage) {
            this.setLeftAxisLabel(Localizer.translate("DISTORTION_PERCENT"));
            setHorizIntervals(6);
            this.setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_PERCENT"));
            this.setAxisFormats("#####", "#0.#####");
            // The percent view starts at 0.01 to 10 %, three decades over six intervals, matching
            // the two-intervals-per-decade layout in drawLeftAxisLabels. The outer limits 0.00001
            // and 100 bound zoomInY and zoomOutY.
            this.setAxisRanges(xMin, fs/2, 0.01f, 10.f, 2.5f, fs<<2, 0.00001f, 100.f);
        } else {
            setHorizIntervals(8);
            this.setNumberFormats("#####", "##0.0", "##0.0");
            // SPL measurements get an absolute -40 to 120 dB window; others use a relative -140 to
            // 20 dB window.
            if (this.meas != null && this.meas.isSplMeasurement()) {
                this.setAxisRanges(xMin, meas.getFs()/2, -40, 120, 2.5f, meas.getFs()<<2);
                this.setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " ("+Localizer.translate("UNIT_DBSPL")+")");
                this.setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DB"));
            } else {
                this.setAxisRanges(xMin, meas.getFs()/2, -140, 20, 2.5f, meas.getFs()<<2);
                this.setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " ("+Localizer.translate("UNIT_DBR")+")");
                this.setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBR"));
            }
            // Sample rates above 48000 Hz select grid scale index 11 instead of 10, and this
            // becomes the default that resetXAxis restores.
            this.selectedGridScaleX = this.defaultGridScaleX = fs > 48000 ? 11 : 10;
        }
        ((BottomPanelFreqDistortion)this.bottomPanel).setDistortionFormat(showPercentage);
        // show the matching units (NO update necessary, since we update in updateAxes)
        this.updateScrollBars();
        // The vertical scrollbar is disabled in percent mode, where vertical moves happen only in
        // whole decades through zoomInY and zoomOutY.
        this.carmaScrollBarV.getJScrollBar().setEnabled(!showPercentage);
    }

    @Override
    public final void zoomInY() {
        // In percent mode both bounds are divided by 10, which keeps the three-decade span and
        // shifts the window down one decade. Starting from 0.01 to 10 %, three steps reach 0.00001
        // to 0.01 %, after which range[2] is no longer above yMinFull and nothing happens.
        if (showPercentage) {
            float[] range;
            if ((range = getViewRange())[2] > this.yMinFull) {
                setViewRange(range[0], range[1], range[2]/10, range[3]/10);
            }
        } else {
            super.zoomInY();
        }
    }

    @Override
    public final void zoomOutY() {
        // Mirror of zoomInY: both bounds are multiplied by 10 while the upper bound is below
        // yMaxFull. From 0.01 to 10 % one step reaches 0.1 to 100 %, and then it stops.
        if (showPercentage) {
            float[] range;
            if ((range = getViewRange())[3] < this.yMaxFull) {
                setViewRange(range[0], range[1], range[2]*10, range[3]*10);
            }
        } else {
            super.zoomOutY();
        }
    }

    @Override
    public final void resetXAxis(final boolean update) {
        // The superclass is called with false so that only this method repaints, after the view
        // range and scrollbars are final.
        super.resetXAxis(false);

        this.selectedGridScaleX = this.defaultGridScaleX;

        // For the logarithmic scale the default ranges are applied first. In dB mode the y range
        // is then replaced by the fixed window that applyViewMode chose for SPL or relative
        // measurements.
        if (this.plotScaleTypeX == 1) {
            this.setViewRange(this.xMinDefault, this.xMaxDefault,
                    this.yMinLeftDefault, this.yMaxLeftDefault);
            if (!showPercentage) {
                if (this.meas != null && this.meas.isSplMeasurement()) {
                    this.setViewRange(this.xMinDefault, this.xMaxDefault, -40, 120);
                } else {
                    this.setViewRange(this.xMinDefault, this.xMaxDefault, -140, 20);
                }
            }
            this.selectedGridScaleY = 7;
        } else {
            // For a linear x scale the visible width is the number of vertical intervals times the
            // step of the selected linear grid scale.
            this.setViewRange(0, this.vertIntervals * xGridStepsLinear[this.selectedGridScaleX],
                    this.yMinLeftDefault, this.yMaxLeftDefault);
        }
        this.selectedGridScaleY = 7;

        this.updateScrollBars();

        if (update) {
            this.repaint();
        }
    }

    @Override
    public final void setYRangeFromInts(final int[] view_type) {
        // In percent mode the integer y presets are ignored, because the decade view is set only
        // by applyViewMode and the y zoom methods.
        if (!showPercentage) {
            super.setYRangeFromInts(view_type);
        }
        // else : nothing to do, we already use the percentage mode.
    }

    @Override
    protected final void drawLeftAxisLabels(final Graphics2D g2d, final int yOffset) {
        // Percent mode labels every second horizontal grid line with one decade. With six
        // intervals and yOffset 1, decades is 7 and d runs 0, 2, 4, 6, giving yMinLeft times 1,
        // 10, 100 and 1000; from 0.01 that is 0.01, 0.1, 1 and 10 at heights of 0, 2, 4 and 6
        // intervals above the bottom.
        if (showPercentage) {
            g2d.setFont(Carma4Defaults.baseFont);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            final int decades = this.horizIntervals + 2 - yOffset;
            final float decadesPerInterval = 2F;
            final float intervalHeight = (float) this.paintHeight / this.horizIntervals;
            for (int d = 0; d < decades; d+= decadesPerInterval) {
                final double value = this.yMinLeft * Math.pow(10, d*0.5f);
                // Values above 1 are rounded to whole numbers, so 10.0 prints as 10, while smaller
                // values keep their decimals.
                final String label = this.dfLeftYAxis.format(value > 1 ? Math.round(value) : value);
                // Labels are right-aligned 5 px left of the plot margin and moved down 3 px so the
                // text sits level with its grid line.
                g2d.drawString(label,
                        this.marginLeft - defaultFontMetric.stringWidth(label) - 5,
                        this.bottom - (d*intervalHeight) + 3);
            }
            return;
        }
        super.drawLeftAxisLabels(g2d, yOffset);
    }

    // combine all information from the checkboxes to an array of all the harmonic orders
    private static int[] getHarmonicOrders() {
        // Always returns five slots in a fixed order, with Integer.MIN_VALUE for disabled ones and
        // -1 standing for THD. The slot index also selects the trace color.
        final int[] orders = new int[5];
        orders[0] = (distortionOrderMask & 0x01) != 0 ? 2 : Integer.MIN_VALUE;
        orders[1] = (distortionOrderMask & 0x04) != 0 ? 3 : Integer.MIN_VALUE;
        orders[2] = (distortionOrderMask & 0x08) != 0 ? 4 : Integer.MIN_VALUE;
        orders[3] = (distortionOrderMask & 0x10) != 0 ? 5 : Integer.MIN_VALUE;
        orders[4] = (distortionOrderMask & 0x40) != 0 ? -1 : Integer.MIN_VALUE;
        // values or INT_MIN if not wanted:
        return orders;
    }

    @Override
    public final void paintPlot(final Graphics2D g2d, final boolean printOut) {

        // Measurements with a version number below 400 get no distortion traces and no marker,
        // only the warning text.
        final boolean isOldCarmaMeasurement = meas.getCarmaVersion() < 400;
        // The full plot is redrawn into plotImageCache only when there is no cache, a rebuild is
        // flagged, the measurement view changed, or the call is for printing. Otherwise the cached
        // image is reused and only the marker layer is drawn again.
        if (this.plotImageCache == null || isRebuildNeeded() || this.meas.viewChanged() || printOut) {
            this.errorMsg = null;
            this.plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g2dd = this.plotImageCache.createGraphics();
            super.paintPlot(g2dd, printOut);
            g2dd.setColor(gridColor);
            drawHorizontalGrid(g2dd);
            drawVerticalGrid(g2dd);

            // plot the Carma Data if available
            if (!this.meas.isMagnitudeDataOnly()) {
                if (!isOldCarmaMeasurement) {

                    final List<PlotTrace> enabledTraces = new ArrayList<>();

                    // now check which data value may be drawn
                    if (showPercentage) {
                        // Percent mode: each distortion spectrum is expressed relative to the
                        // smoothed measured magnitude in offsetData.
                        final int measurementSampleRate = this.meas.getFs();
                        final double[] unmodifiedData = this.meas.getFreqData(this.selectedChannel);
                        if (unmodifiedData != null) {
                            final double[] offsetData = this.meas.getLog20MagSmoothed(unmodifiedData);
                            // Collects every available spectrum for the bottom panel, together
                            // with the measured reference data.
                            final DistortionInfo distortionInfoList = new DistortionInfo(offsetData);
                            final int[] harmonics = getHarmonicOrders();

                            for (int i = 0; i < harmonics.length; i++) {
                                if (harmonics[i] != Integer.MIN_VALUE) {
                                    // create my new trace:
                                    final int harmonicNumber = harmonics[i];
                                    final DistortionInfo.Spectrum distortionSpectrum =
                                            this.meas.getDistortion(this.selectedChannel, harmonicNumber);

                                    // required check, since not all orders may exist:
                                    if (distortionSpectrum != null) {
                                        distortionInfoList.putSpectrum(harmonicNumber, distortionSpectrum);
                                        final double[] unmodDistortionData = distortionSpectrum.getValues();
                                        // compute to percentage data:
                                        final int length = Math.min(unmodDistortionData.length,
                                                offsetData.length);
                                        final double[] percentageData = new double[length];
                                        for (int j = 0; j < length; j++) {
                                            // Converts the dB difference to percent, 100 *
                                            // 10^(dB/20). A harmonic 40 dB below the measured
                                            // curve becomes 100 * 10^-2 = 1 %, and one 20 dB below
                                            // becomes 10 %.
                                            percentageData[j] =
                                                    100 * Math.pow(10,
                                                            (unmodDistortionData[j] - offsetData[j]) / 20D);
                                        }
                                        final String distortTxt = harmonicNumber == -1 ? "THD" :
                                                Localizer.translate("DISTORTION_ABBR") + harmonicNumber;
                                        final PlotTrace plotTr = new PlotTrace(distortTxt,
                                                distortionColors[i], this.plainStroke);
                                        plotTr.setDataWithSampleRate(percentageData, measurementSampleRate);
                                        plotTr.setYScale(this.yScaleLeft);
                                        // Percent traces are anchored at the bottom edge with the
                                        // lowest visible value, yMinLeft, which the logarithmic
                                        // mapping below relies on.
                                        plotTr.setYReference(new float[] { this.yMinLeft, this.bottom });
                                        // The trace is drawn only between the spectrum's start bin
                                        // and its getMaxHarmonic bin.
                                        plotTr.setPlotRange(distortionSpectrum.getStartIndex(),
                                                distortionSpectrum.getMaxHarmonic());
                                        enabledTraces.add(plotTr);

                                    }
                                }
                            }
                            ((BottomPanelFreqDistortion)this.bottomPanel).setDistInfo(distortionInfoList);
                        } else { // else: show no data available:
                            ((BottomPanelFreqDistortion)this.bottomPanel).setDistInfo(null);
                        }
                    } else {
                        // dB mode: raw distortion values are plotted against the same dB axis as
                        // the measured curve.
                        final int measurementSampleRate = this.meas.getFs();
                        // now get the value array:
                        final double[] unmodifiedData = this.meas.getFreqData(this.selectedChannel);
                        if (unmodifiedData != null) {
                            // first draw the measured curve:
                            final double[] offsetData = this.meas.getLog20MagSmoothed(unmodifiedData);

                            // The measured curve is drawn only in dB mode, and only when bit 1 of
                            // traceFlags is set.
                            if ((traceFlags & 1) != 0) {
                                final PlotTrace plotTr = new PlotTrace(Localizer.translate("MEASURED"),
                                        this.primaryPlotColor, this.plainStroke);
                                plotTr.setDataWithSampleRate(offsetData, measurementSampleRate);
                                plotTr.setYScale(this.yScaleLeft);
                                // dB traces are anchored at the top margin with yMaxLeft, so y =
                                // marginTop + (yMaxLeft - value) * paintHeight / yScale.
                                plotTr.setYReference(new float[] { this.yMaxLeft, this.marginTop });
                                // With the default overlay enabled, the measured curve starts at
                                // the bin equal to the analyser's window length and runs to the
                                // last bin.
                                if (Carma4Settings.enableDefaultOverlay) {
                                    plotTr.setPlotRange(Analyser.getInstance().getWindowLength(),
                                            offsetData.length - 1);
                                }
                                enabledTraces.add(plotTr);
                            }

                            final DistortionInfo distortionInfoList = new DistortionInfo(offsetData);
                            final int[] harmonics = getHarmonicOrders();

                            for (int i = 0; i < harmonics.length; i++) {
                                if (harmonics[i] != Integer.MIN_VALUE) {
                                    // create my new trace:
                                    final int harmonicNumber = harmonics[i];
                                    final DistortionInfo.Spectrum distortionSpectrum =
                                            this.meas.getDistortion(this.selectedChannel, harmonicNumber);

                                    // required check, since not all orders may exist:
                                    if (distortionSpectrum != null) {
                                        distortionInfoList.putSpectrum(harmonicNumber, distortionSpectrum);
                                        final String distortTxt = harmonicNumber == -1 ? "THD" :
                                                Localizer.translate("DISTORTION_ABBR") + harmonicNumber;
                                        final PlotTrace plotTr = new PlotTrace(distortTxt,
                                                distortionColors[i], this.plainStroke);
                                        plotTr.setDataWithSampleRate(distortionSpectrum.getValues(), measurementSampleRate);
                                        plotTr.setYScale(this.yScaleLeft);
                                        plotTr.setYReference(new float[] { this.yMaxLeft, this.marginTop });
                                        plotTr.setPlotRange(distortionSpectrum.getStartIndex(),
                                                distortionSpectrum.getMaxHarmonic());
                                        enabledTraces.add(plotTr);

                                    }
                                }
                            }
                            ((BottomPanelFreqDistortion)this.bottomPanel).setDistInfo(distortionInfoList);
                        } else {
                            ((BottomPanelFreqDistortion)this.bottomPanel).setDistInfo(null);
                        }
                    }

                    this.meas.getFs();
                    // draw all traces on a logarithmic frequency axis
                    final Analyser analyser = Analyser.getInstance();
                    // Each trace is mapped from bin index to x with log10(bin / minBin) scaled so
                    // that the visible bin range fills paintWidth. With minBin 10, maxBin 10000
                    // and a width of 900 px, each decade spans 300 px, and bin 100 lands 300 px
                    // right of marginLeft.
                    if (enabledTraces.size() > 0) {
                        for (int i = 0; i < enabledTraces.size(); i++) {
                            final GeneralPath path = new GeneralPath();
                            final PlotTrace trace = enabledTraces.get(i);
                            final double minBin = analyser.freqToBin(this.xMin, trace.getSampleRate());
                            final double maxBin = analyser.freqToBin(this.xMax, trace.getSampleRate());
                            final double binScaleX = this.paintWidth / Math.log10(maxBin / minBin);
                            final double rangeStartLogF = Math.log10(minBin);
                            int startIndex = (int) Math.round(minBin);
                            final int endIndex = (int) Math.ceil(maxBin + 1.0);
                            double startX = this.marginLeft;
                            final double[] values = trace.getData();
                            final float yScale = trace.getYScale();
                            final float[] offsets = trace.getYReference();
                            final int[] plotRange = trace.getPlotRange();
                            // If the trace's valid range starts after the first visible bin,
                            // drawing starts there and its x position is recomputed on the log
                            // scale instead of using the left margin.
                            if (plotRange[0] > startIndex) {
                                startIndex = plotRange[0];
                                startX = (float) (this.marginLeft + binScaleX * (Math.log10(startIndex) - rangeStartLogF));
                            }
                            // Drawing stops at the earlier of the visible range end and the
                            // trace's own end.
                            final int stopIndex = Math.min(endIndex, plotRange[1]);
                            final double startY;
                            // Percent values use a fixed scale of one third of the plot height per
                            // decade. The three-decade view therefore fills the height exactly, as
                            // long as the zoom steps keep the span at 1000:1.
                            if (showPercentage) {
                                startY = offsets[1] - 0.33333334F * this.paintHeight
                                        * Math.log10(values[startIndex] / offsets[0]);
                            } else {
                                startY = offsets[1] + (float) (offsets[0] - values[startIndex]) * this.paintHeight / yScale;
                            }
                            path.moveTo(startX, startY);
                            double lastX = startX;
                            if (showPercentage) {
                                for (int j = startIndex; j < stopIndex; j++) {
                                    final double pointX = this.marginLeft + binScaleX * Math.log10(j / minBin);
                                    // skip points closer than one pixel
                                    if (pointX - lastX > 1.0) {
                                        path.lineTo(pointX,
                                                offsets[1] - 0.33333334F * this.paintHeight * Math.log10(values[j] / offsets[0]));
                                        lastX = pointX;
                                    }
                                }
                            } else {
                                for (int j = startIndex; j < stopIndex; j++) {
                                    final double pointX = this.marginLeft + binScaleX * Math.log10(j / minBin);
                                    // skip points closer than one pixel
                                    if (pointX - lastX > 1.0) {
                                        path.lineTo(pointX, offsets[1] + (offsets[0] - values[j]) * this.paintHeight / yScale);
                                        lastX = pointX;
                                    }
                                }
                            }
                            g2dd.setColor(trace.getColor());
                            g2dd.setStroke(trace.getStroke());
                            g2dd.draw(path);
                        }
                    }
                    // The legend is drawn even when the list is empty, for example when no order
                    // is enabled.
                    drawLegend(g2dd, enabledTraces, 0);

                } else {
                    // older file:
                    this.errorMsg = oldMeasurementWarning;
                }
            }

            paintMargins(g2dd, printOut);

            // Printed output uses black axis and headline text instead of the screen theme colors.
            g2dd.setColor(printOut ? Color.BLACK : this.axisColor);

            drawLeftAxisLabels(g2dd, 1);
            drawXAxisLabels(g2dd, 1);

            paintFooter(g2dd);

            g2dd.setColor(printOut ? Color.BLACK : this.headlineTextColor);

            drawHeadline(g2dd);
            paintAxisLabels(g2dd);
            paintError(g2dd);

            g2dd.dispose();
            // Clearing both change flags lets the next paint reuse the cached image until the view
            // or measurement changes again.
            this.meas.setViewChanged(false);
            this.setViewChanged(false);
        }

        g2d.drawImage(this.plotImageCache, 0, 0, getWidth(), getHeight(), null);
        if (printOut) {
            // A printed rendering is thrown away so the next screen paint rebuilds with screen
            // colors.
            this.plotImageCache = null;
        }

        // everything with markers will come now:
        if (!isOldCarmaMeasurement) {
            g2d.setStroke(this.boldStroke);

            // first plot the reference point
            final Analyser analyser = Analyser.getInstance();

            final int measurementSampleRate = this.meas.getFs();
            // The marker frequency is truncated to a whole bin. This same index positions the line
            // and is passed to the bottom panel for its readout.
            final int markerIndex = (int) analyser.freqToBin(markerFrequency, measurementSampleRate);
            final double minBinLogF = analyser.freqToBin(this.xMin, measurementSampleRate);
            final double binScaleX = this.paintWidth / Math.log10(analyser.freqToBin(this.xMax, measurementSampleRate) / minBinLogF);
            final double rangeStartLogF = Math.log10(minBinLogF);

            final int pX = Math.round((float) (this.marginLeft + binScaleX * (Math.log10(markerIndex) - rangeStartLogF)));

            // The marker is drawn, and its hover point updated, only while it lies strictly inside
            // the plot area; otherwise dataCoords keeps the last visible position.
            if (pX > this.marginLeft && pX < this.right) {
                this.dataCoords.set(0, new Point(pX, this.mitte));
                g2d.setColor(this.headlineTextColor);
                g2d.draw(new Line2D.Float(pX, this.marginTop, pX, this.bottom));
            }

            String xLabel;
            // Below 100 Hz the dfXAxisMin format is used instead of dfXAxis.
            xLabel = markerFrequency < 100.0 ? this.dfXAxisMin.format(markerFrequency)
                    : this.dfXAxis.format(markerFrequency);
            xLabel += " " + this.unitXAxis;

            ((BottomPanelFreqDistortion)(this.bottomPanel)).setValues(xLabel, markerIndex);
        }

        paintZoomRectangle(g2d);
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
        super.mouseMoved(e);
        // Each stored point has a 16 px wide hot zone starting at the top margin. The resize
        // cursor is set on the first hit and the loop stops; a miss restores the panel's current
        // cursor before the next point is tested.
        if (!this.zoomStarted) {
            for (int i = 0; i < this.dataCoords.size(); i++) {
                final Point p = this.dataCoords.get(i);
                final double x = p.getX();
                final int width = 16/2;
                final Rectangle2D.Double rec = new Rectangle2D.Double(x - width, this.marginTop,
                        2*width, this.bottom);
                if (rec.contains(e.getX(), e.getY())) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                    break;
                }
                setCursor(this.currentCursor);
            }
        }
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
        if (this.zoomStarted) {
            this.zoomEnd = e.getPoint();
            repaint();
        } else if (this.mouseMove) {
            final int tmpx = e.getX();
            if (tmpx > this.marginLeft && tmpx < this.right) {
                // Inverts the logarithmic x mapping: xScale decades span paintWidth. With xMin 20,
                // xScale 3, paintWidth 900 and the mouse 300 px right of marginLeft,
                // markerFrequency becomes 20 * 10^1 = 200 Hz.
                markerFrequency = this.xMin * Math.pow(10, this.xScale * (e.getX() - this.marginLeft)
                        / this.paintWidth);
                // refresh only the own panel
                repaint();
            }
            // The cursor readout is updated on every drag event, even when the pointer is outside
            // the plot and the marker stays put.
            updateValuePanel(getCursorLabels(e.getX(), e.getY()));
        } else {
            super.mouseDragged(e);
        }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        super.mousePressed(e);
        // Right clicks are left to the superclass, which handles the context menu.
        if (!SwingUtilities.isRightMouseButton(e)) {
            if (MainPanel.getZoomMode()) {
                // zooming mode
                this.zoomStarted = true;
                // The zoom rectangle starts with zero size at the press point and grows in
                // mouseDragged.
                this.zoomStart = e.getPoint();
                this.zoomEnd = this.zoomStart;
                repaint();
            } else {
                startPointDrag(e);
            }
        }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        super.mouseReleased(e);
        if (!SwingUtilities.isRightMouseButton(e)) {
            if (MainPanel.getZoomMode()) {
                // zooming mode
                zoomToRectangle();
                this.zoomStart = null;
                this.zoomStarted = false;
                repaint();
            } else {
                // After a marker drag the other panels of the current tab are updated, and marking
                // the view changed forces a rebuild of the cached image on the following repaint.
                MainWindowController.getInstance().getCurrentTab().updateOtherPanels(this);
                this.setViewChanged(true);
                repaint();
                mouseMove = false;
            }
        }
    }

    @Override
    protected final void showContextMenu(final MouseEvent e) {
        // Builds a new popup on every right click: smoothing and FFT size entries, zoom entries,
        // then the record item, grouped by separators and shown at the click position.
        final DataPanelMenuFactory factory = new DataPanelMenuFactory(this, Analyser.getInstance());
        final JPopupMenu popupMenu = new JPopupMenu();

        factory.addSmoothingMenu(popupMenu);
        factory.addFftSizeMenu(popupMenu);
        popupMenu.addSeparator();
        factory.addZoomItems(popupMenu);
        popupMenu.addSeparator();
        DataPanelMenuFactory.addRecordItem(popupMenu);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
}
