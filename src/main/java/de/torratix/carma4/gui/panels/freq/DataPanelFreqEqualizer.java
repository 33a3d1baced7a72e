/*
 * Draws a frequency-response plot with a second, right-hand axis for equalizer gain, built on the
 * base frequency panel. The constructor sets units and labels according to whether the measurement
 * is SPL, fixes the gain axis to ±12 dB, and sizes the inherited dataCoords list to the EQ band
 * count plus two Q markers. drawOverplots turns each visible overplot into a PlotTrace clipped to
 * its frequency range and passes them to paintTraces, which maps FFT bins onto a logarithmic x
 * axis. paintEqBands writes each band marker's pixel position into dataCoords, and the gain axis
 * labels appear only while MainPanelFrequency reports the EQ as enabled.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DataPanelFreqEqualizer extends DataPanelFreq {
    private static final long serialVersionUID = 61;
    /**
     * Largest EQ gain in dB; paintTraces raises the high-input warning once this exceeds 6.1, so
     * the default 0 never triggers it.
     */
    protected double eqMax = 0;
    private static Font smallLabelFont = new Font("SansSerif", Font.PLAIN, 9);
    private static Font selectedBandFont = new Font("SansSerif", Font.BOLD, 16);
    /**
     * Static and therefore shared by all instances; each constructor overwrites it with the
     * freshly translated text.
     */
    private static String highInputWarning;
    private static List cachedList = new ArrayList();
    /**
     * Number of EQ bands; the default 5 remains only when no measurement is given. Indices
     * dataCoordsEqLength and dataCoordsEqLength + 1 of dataCoords hold the two Q markers.
     */
    protected int dataCoordsEqLength = 5;

    static {
        new Object();
    }

    // Construktor
    public DataPanelFreqEqualizer(CarmaMeasurement measurement) {
        super(measurement, 1, 1);

        carmaScrollBarV = new CarmaScrollBar(1, this, true);
        addScrollBar(carmaScrollBarV.getJScrollBar(), 1);

        // SPL measurements show absolute dB SPL; all others, including a null measurement, show
        // relative dB.
        if (meas != null && meas.isSplMeasurement()) {
            setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" + Localizer.translate("UNIT_DBSPL") + ")");
            setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DB"));
        } else {
            setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" + Localizer.translate("UNIT_DBR") + ")");
            setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBR"));
        }

        setRightAxisLabel(Localizer.translate("EQ_GAIN") + " (" + Localizer.translate("UNIT_DB") + ")");

        setHorizIntervals(8);

        setNumberFormats("#####", "##0.0", "##0.0");
        // The gain axis spans -12 to +12 dB; paintEqBands places band gains on it through
        // yScaleRight and the centre line mitte.
        setRightYRange(-12.0f, 12.0f);

        resetZoom();

        if (meas != null) {
            // The band count is taken from the first EQ channel, so the channel list must not be
            // empty; the bottom panel is bound to the EQ of the currently selected channel.
            dataCoordsEqLength = ((CarmaEqChannel) meas.getEqChannelList().get(0)).getEqBands().size();
            CarmaEqChannel carmaEqChannel = meas.getChannel(selectedChannel).getEq();
            bottomPanel = new BottomPanelFreqEq(this, carmaEqChannel);
        }

        // Two extra points for the low and high Q markers: with 5 bands this adds 7 points,
        // indices 0-4 for bands and 5-6 for the Q brackets.
        for (int i = 0; i < dataCoordsEqLength + 2; i++)
            dataCoords.add(new Point(0, 0));

        highInputWarning = Localizer.translate("WARNING_EQ_HIGH_INPUT_LEVEL");
    }    // end Construktor

    @Override
    public final String[] getCursorLabels(int x, int y) {
        String[] cls = super.getCursorLabels(x, y);

        // Only inside the plot area and with EQ enabled is the third label replaced by the gain at
        // the cursor, level = yScaleRight * (mitte - y) / paintHeight; e.g. yScaleRight 24,
        // paintHeight 240 and a cursor 50 px above mitte give 5.0 dB. The result assumes super
        // returns at least two labels.
        if (x >= marginLeft && x <= right && y >= marginTop && y <= bottom && MainPanelFrequency.isEqEnabled()) {
            double level = yScaleRight * (mitte - y) / paintHeight;
            String yAchseText = dfLeftYAxis.format(level) + " " + Localizer.translate("UNIT_DB");

            return new String[]{ cls[0], cls[1], yAchseText };
        } else
            return cls;
    }

    @Override
    protected final void updateWarningMessage() {
    }

    protected abstract List createBandInfoList();

    @Override
    protected final int drawOverplots(Graphics2D g, int firstColor) {
        List tmpPlotTraceList = new ArrayList();

        List overplotList = meas.getOverplotList();
        Analyser analyser = Analyser.getInstance();

        for (Iterator ite = overplotList.iterator(); ite.hasNext();) {
            CarmaOverplot overplot = (CarmaOverplot) ite.next();

            // Hidden overplots are skipped entirely and get no legend entry.
            if (overplot.isVisible()) {
                double[] data = CarmaMeasurement.getOverplotLogMag(overplot);
                // Graphic overplots are smoothed over their own sample rate before plotting.
                if (overplot.isGraphicOverplot()) {
                    data = analyser.smoothSpectrum(data, overplot.getFs());
                }

                PlotTrace pt = new PlotTrace(overplot.getName(), overplot.getColor(), overplot.getStroke());
                pt.setDataWithSampleRate(data, overplot.getFs());
                pt.setYScale(yScaleLeft);
                // The reference pair maps the value yMaxLeft onto pixel row marginTop.
                pt.setYReference(new float[]{ yMaxLeft, marginTop });

                int[] xRange = overplot.getPlotRange();
                // The overplot's plot range in Hz becomes rounded bin indices; unless auto-save is
                // enabled the start is raised to at least the analyser window length, and the end
                // is clamped to the last data index so data[e_bin] stays in bounds.
                double startBin = analyser.freqToBin(xRange[0], overplot.getFs());
                double endBin = analyser.freqToBin(xRange[1], overplot.getFs());
                int s_bin = (int) Math.round(startBin);
                int e_bin = (int) Math.round(endBin);
                if (!Carma4Settings.enableAutoSave) {
                    s_bin = Math.max(s_bin, analyser.getWindowLength());
                }
                e_bin = Math.min(e_bin, data.length - 1);
                pt.setPlotRange(s_bin, e_bin);
                tmpPlotTraceList.add(pt);
            }
        }

        // startAtCache true makes paintTraces draw only the traces; the colour index returned by
        // drawLegend is passed back to the caller.
        if (tmpPlotTraceList.size() > 0) {
            paintTraces(g, (List) tmpPlotTraceList, meas.getFs(), true);
            firstColor = drawLegend(g, (List) tmpPlotTraceList, firstColor);
        }

        return firstColor;
    }

    // draws the traces; unless startAtCache is set, also the frequency axis, the Fmin line and the EQ warning
    protected void paintTraces(Graphics2D g, List tmpPlotTraceList, int fs, boolean startAtCache) {
        Analyser analyser = Analyser.getInstance();

        if (tmpPlotTraceList.size() > 0) {
            for (int i = 0; i < tmpPlotTraceList.size(); ++i) {
                GeneralPath gp = new GeneralPath();
                PlotTrace pt = (PlotTrace) tmpPlotTraceList.get(i);
                double startBin = analyser.freqToBin(xMin, pt.getSampleRate());
                double endBin = analyser.freqToBin(xMax, pt.getSampleRate());
                // b is pixels per decade of bins, so bin n lands at marginLeft + b * log10(n /
                // startBin); e.g. startBin 10, endBin 1000 and paintWidth 600 give b = 300 and bin
                // 100 at marginLeft + 300.
                double b = paintWidth / Math.log10(endBin / startBin);
                double log = Math.log10(startBin);
                int nIndex = (int) Math.round(startBin);
                int iStop = (int) Math.ceil(endBin + 1);
                double lastDrawnX = marginLeft;
                double[] data = pt.getData();
                float maxVal = pt.getYScale();
                float[] pos = pt.getYReference();
                int[] plotRange = pt.getPlotRange();
                // When the trace's own range begins after the view's first bin, drawing starts
                // there and the path's first x is moved to that bin's position.
                if (plotRange[0] > nIndex) {
                    nIndex = plotRange[0];
                    lastDrawnX = (float) (marginLeft + b * (Math.log10(nIndex) - log));
                }
                // The loop excludes iStop, so the trace never reads past the end of its plot
                // range.
                iStop = Math.min(iStop, plotRange[1]);

                // y = pos[1] + (pos[0] - value) * paintHeight / maxVal, so a value equal to the
                // reference pos[0] lands on row pos[1] and lower values fall further down.
                gp.moveTo((float) lastDrawnX, pos[1] + ((float) (pos[0] - data[nIndex]) * paintHeight / maxVal));

                for (int n = nIndex; n < iStop; n++) {
                    double curX = marginLeft + b * Math.log10(n / startBin);

                    // A point is added only after the x position has moved more than one pixel,
                    // which thins the dense high-frequency bins to about one segment per pixel.
                    if (curX - lastDrawnX > 1.0) {
                        gp.lineTo(curX, pos[1]
                                + (pos[0] - data[n])
                                * paintHeight / maxVal);
                        lastDrawnX = curX;
                    }
                }

                g.setColor(pt.getColor());
                g.setStroke(pt.getStroke());
                g.draw(gp);
            }

            // The overplot pass stops here, leaving axis, Fmin line and warning to the main call.
            if (startAtCache) {
                return;
            }

            // ################ code to draw the logarithmic frequency axis  #######################
            paintFreqAxis(g, analyser, fs);

            // Fmin line
            double startXXBin = analyser.freqToBin(xMin, fs);
            // The Fmin line marks the bin equal to the analyser window length and is drawn only
            // when that bin is not left of the first visible bin.
            if (analyser.getWindowLength() >= Math.round(startXXBin)) {
                double endXXBin = analyser.freqToBin(xMax, fs);
                double c = paintWidth / Math.log10(endXXBin / startXXBin);
                float freqMinX = (float) (marginLeft + c * (Math.log10(analyser.getWindowLength()) - Math.log10(startXXBin)));
                drawFminLine(g, freqMinX); // <<<<<<<<<<<<<<<<<<<<<<<  draw the FMIN line
            }

            // Outside KSD mode a gain above 6.1 dB sets errorMsg to the high-input warning, except
            // for DNX measurements with EQ on.
            if (!Carma4Settings.KSD_MODE) {
                // Hinweis wenn EQ Max ?ber n dB
                double n = 6.1f;
                if (!meas.isDnxMeasWithEqOn() && eqMax > n) {
                    errorMsg = highInputWarning;
                    return;
                }
            }
            return;
        }
    }

    protected abstract void paintFreqAxis(Graphics2D g, Analyser analyser, int sampleFreq);

    /**
     * Paints the EQ bands to every single band and its active q factor lines
     */
    protected final void paintEqBands(Graphics2D g, Analyser analyser, CarmaEqChannel eqChannel, int sampleFreq) {
        // radius of the circles to be painted around the labels
        double fontRadius = (getFontMetrics(smallLabelFont).getHeight() / 2.0) + 1.0;
        // increase the diameter of the circle in order to represent full pixels
        double outlineFontRadius = fontRadius % 2.0 != 0 ? fontRadius + 2.0 : fontRadius + 2.5;

        // The outline circle is 2 or 2.5 px larger than the fill: a 12 px font height gives
        // fontRadius 7.0 and outline 9.0, a 10 px height gives 6.0 and 8.5.
        g.setStroke(plainStroke);

        double startXXBin = analyser.freqToBin(xMin, sampleFreq);
        double endXXBin = analyser.freqToBin(xMax, sampleFreq);
        // Same log mapping as in paintTraces: c pixels per decade of bins between xMin and xMax.
        double c = paintWidth / Math.log10(endXXBin / startXXBin);

        List eqBands = eqChannel.getEqBands();

        // The band count is refreshed on every paint so dataCoords follows the channel actually
        // drawn.
        dataCoordsEqLength = eqBands.size();
        // A full dataCoordsEqLength + 2 points is appended rather than only the missing ones,
        // which leaves the list long enough for every index set below.
        if (dataCoords.size() < dataCoordsEqLength + 2) { // lege ein paar Coords neu an (2 f?r Q(low) und Q(high)
            for (int i = 0; i < dataCoordsEqLength + 2; i++) {
                dataCoords.add(new Point(0, 0));
            }
        }

        for (int i = 0; i < eqBands.size(); i++) {
            CarmaEqBand band = (CarmaEqBand) eqBands.get(i);

            // paint the band marker and, for the selected band, its active q factor lines
            {
                g.setColor(dimColor);
                // calculate the x coordinate for the frequency
                double frequencyBin = analyser.freqToBin(band.getFreq(), sampleFreq);
                // frequencyX holds the band gain; y = mitte - gain * paintHeight / yScaleRight,
                // e.g. 6 dB with paintHeight 240 and yScaleRight 24 lies 60 px above mitte.
                double frequencyX = band.getGain();
                int bandX = (int) Math.rint(marginLeft + (c * Math.log10(frequencyBin / startXXBin)));
                // calculate the y coordinate for the gain
                int bandY = (int) Math.rint(mitte - ((frequencyX * ((double) paintHeight)) / yScaleRight));
                // Each band's marker centre is stored at its own index in dataCoords.
                dataCoords.set(i, new Point(Math.round(bandX), Math.round(bandY)));
                // only the q-factor lines of the current selected channel are painted
                if (eqChannel.getSelectedEqBandIndex() == i) {
                    g.setFont(selectedBandFont);
                    String[] str = { "[", "]" };
                    double[] qFreqs = band.getQFreqs();

                    // Runs only when the band has Q; qFreqs[0] gets "[" and qFreqs[1] gets "]",
                    // each on the centre line and recorded at dataCoordsEqLength + j.
                    for (int j = 0; j < 2 && band.hasQ(); j++) {
                        g.setColor(paleColor);
                        // calculate the x coordinate for q factor
                        double bin = analyser.freqToBin(Math.rint(qFreqs[j]), sampleFreq);
                        float x = (float) Math.rint((marginLeft + (c * Math.log10(bin / startXXBin))));
                        // paint the string representing the frequency cursors
                        g.drawString(str[j], x - 1, mitte + 5);
                        dataCoords.set(dataCoordsEqLength + j, new Point((int) x, mitte));
                    }
                    g.setColor(paleColor);
                }
                // paint circles around the EQ labels
                Shape circle = new Ellipse2D.Double(bandX - fontRadius, bandY - fontRadius, 2.0 * fontRadius, 2.0 * fontRadius);
                // The fill uses paleColor for the selected band and dimColor for all others, as
                // set just above.
                g.fill(circle);
                Shape lineBorder = new Ellipse2D.Double(bandX - outlineFontRadius, bandY - outlineFontRadius, 2.0 * outlineFontRadius, 2.0 * outlineFontRadius);
                g.draw(lineBorder);
                g.setColor(mutedColor);
                g.setFont(smallLabelFont);
                // paint the EQ labels
                String s = "" + (i + 1);
                // The 1-based band number is centred horizontally on the marker, and the +4 offset
                // lowers the baseline towards the circle's middle.
                float halfWidth = (float) (0.5 * g.getFontMetrics().stringWidth(s));
                g.drawString(s, ((float) (bandX)) - halfWidth, bandY + 4);
            }
        }    // end for
    }

    // tick labels of the right (EQ gain) axis
    @Override
    protected void drawRightAxisLabels(Graphics2D gA, int endTickmarkX) {
        if (MainPanelFrequency.isEqEnabled()) {
            gA.setFont(Carma4Defaults.baseFont);

            // Every second tick is labelled: for -12..12 dB and 8 intervals the step is 3 dB and
            // the labels read 12, 6, 0, -6, -12.
            double numberRightPerVerticalTick = Math.abs(yMaxRight - yMinRight) / horizIntervals;
            int horizIntervalsPlusOne = horizIntervals + 1;
            float bMinus1DIVhI = (float) paintHeight / horizIntervals;

            for (int i = 0; i < horizIntervalsPlusOne; i += 2) {
                String text = dfLeftYAxis.format(yMaxRight - (numberRightPerVerticalTick * i));
                gA.drawString(text, right + 10, (bMinus1DIVhI * i) + marginTop + 3);
            }
        }
    }

    // all vertical orientated labels (left and right)
    @Override
    protected final void paintAxisLabels(Graphics2D g) {
        g.setFont(Carma4Defaults.smallFont);
        g.setColor(headlineTextColor);

        // Vertical LCD text antialiasing suits the rotated labels and is switched back to
        // horizontal at the end.
        int axisLabelTopOffset = smallFontMetric.getAscent() - 2;

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB);
        AffineTransform yAxisLabelTransform = new AffineTransform();
        AffineTransform yAxisLabelOldTransform = g.getTransform();

        if (!(axisLabelLeft).equals("")) {
            int axisLabelWidth = smallFontMetric.stringWidth(axisLabelLeft);
            int yTextStartingPixel = (2 * axisLabelTopOffset);
            // The left label is rotated by -90° about its start point so it reads bottom to top;
            // starting half its width below mitte - gap centres it there. yTextStartingPixel
            // serves as the x coordinate.
            int xTextStartingPixel = mitte - gap + (axisLabelWidth / 2);
            yAxisLabelTransform.setToRotation(-Math.PI / 2, yTextStartingPixel, xTextStartingPixel);
            g.transform(yAxisLabelTransform);
            g.drawString(axisLabelLeft, yTextStartingPixel, xTextStartingPixel);
            // Restoring the saved transform keeps later drawing unrotated.
            g.setTransform(yAxisLabelOldTransform);
        }

        if (!((axisLabelRight).equals("")) && (MainPanelFrequency.isEqEnabled())) {
            int axisLabelWidth = smallFontMetric.stringWidth(axisLabelRight);
            // The right label is rotated by +90° so it reads top to bottom, starting half its
            // width above mitte - gap near the right edge.
            int yTextStartingPixel = (getWidth() - (2 * axisLabelTopOffset));
            int xTextStartingPixel = mitte - gap - (axisLabelWidth / 2);
            yAxisLabelTransform.setToRotation(Math.PI / 2, yTextStartingPixel, xTextStartingPixel);
            g.transform(yAxisLabelTransform);
            g.drawString(axisLabelRight, yTextStartingPixel, xTextStartingPixel);
            g.setTransform(yAxisLabelOldTransform);
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

    }

}
