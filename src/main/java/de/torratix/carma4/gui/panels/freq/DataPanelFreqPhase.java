/*
 * Draws a frequency-response chart with phase on the right axis and magnitude on the left, both
 * over a logarithmic frequency axis. The phase type, the unwrap flag and the grid steps are
 * static, so every instance of this panel shares them. paintPlot renders into a cached image. It
 * builds traces for the measurement with createPlotTraces and for the visible overplots with
 * drawOverplots, draws them with drawCurves, and then adds the legend and the axis labels.
 * Internally the "Left" y fields hold the phase scale and the "Right" fields hold the magnitude
 * scale, the reverse of the axes they are drawn on.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataPanelFreqPhase extends DataPanelFreq {

    private static final long serialVersionUID = -3007742258558580916L;
    /**
     * Static, so changing the phase type on one panel changes it for every panel of this class.
     */
    private static AnalyserMath.PhaseType phaseType = AnalyserMath.PhaseType.MEASURED_PHASE; 
    /**
     * When true, vertical zoom is ignored and createPlotTraces refits the phase range to the data
     * instead.
     */
    private static boolean phaseUnwrapped = false;
    /**
     * Half-width of the wrapped phase range, so wrapped mode shows -180 to 180 degrees.
     */
    private static float phaseWrapRange = 180.0f;
    
    /**
     * Degrees per horizontal grid interval, indexed by selectedGridScaleY. With 8 intervals, index
     * 5 (45) spans 360 degrees.
     */
    private static float[] gridScaleSteps = {1, 2, 5, 11.25f, 22.5f, 45, 90};
    /**
     * Replaced with the translated unit by each constructor, so all instances share the last
     * translation.
     */
    private static String degreeUnit = "°";
    

    public DataPanelFreqPhase(CarmaMeasurement measurement) {
        super(measurement, 1, 0);
        
        // The vertical scroll bar is disabled later by setPhaseUnwrapped while unwrapped mode is
        // on.
        carmaScrollBarV = new CarmaScrollBar(1, 
            this, true, 1, 10);
        
        addScrollBar(carmaScrollBarV.getJScrollBar(), 
            1);        
        bottomPanel = new BottomPanelFreqPhase(this);
        
        setHorizIntervals(8);

        setHeadline(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE_AND_PHASE"));
        
        setRightAxisLabel(Localizer.translate("PHASE") + " (" +
            Localizer.translate("UNIT_DEGREE") + ")");
        
        if (meas != null && meas.isSplMeasurement()) {
            setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" +
                Localizer.translate("UNIT_DBSPL") + ")");
            setUnits(Localizer.translate("UNIT_HZ"),
                Localizer.translate("UNIT_DB"));
        }
        else {
            setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" +
                Localizer.translate("UNIT_DBR") + ")");
            setUnits(Localizer.translate("UNIT_HZ"),
                Localizer.translate("UNIT_DBR"));
        }
        
        setNumberFormats("#####", "##0.0", "##0.#");
                
        degreeUnit = Localizer.translate("UNIT_DEGREE");
        
        // Index 5 of gridScaleSteps is 45 degrees, which fills the wrapped range of ±180 over 8
        // intervals.
        defaultGridScaleY = 5; //45 degree
        selectedGridScaleY = defaultGridScaleY;
        
        float range = phaseWrapRange;
        
        // With a range of 180 this passes y bounds of -180 to 180 and outer bounds of -360 to 360.
        // meas.getFs() << 2 is four times the sample rate.
        setAxisRanges(20.0f, meas.getFs() / 2, -range, range, 
            2.5f, meas.getFs() << 2, -2.0f * range, 2.0f * range);
        
        // SPL measurements get an absolute 40 to 120 dB magnitude window; relative ones get -60 to
        // 20 dB.
        if (meas != null && meas.isSplMeasurement()) {
            setRightYRange(40.0f, 120.0f);
        }
        else {
            setRightYRange(-60.0f, 20.0f);
        }
        
        resetZoom();
    }
    
    
    
    @Override
    public final void setRightYRange(float min, float max) {
        // The magnitude range and its defaults are set together, so a later zoom reset returns to
        // these values.
        yMinRight = yMinRightDefault = min * 1.0f;
        yMaxRight = yMaxRightDefault = max * 1.0f;
        
        // Magnitude span used as the vertical scale of magnitude traces and cursor readings; for
        // -60 to 20 it is 80.
        yScaleRight = Math.abs(yMaxRight - yMinRight);
    }
    

    @Override
    public final void zoomInY() {
        if (!phaseUnwrapped) {
            float[] yRange = getViewRange();
            
            // Centre of the view, taken as the lower bound plus half of the intervals at the
            // current step. Example: lower -180, 8 intervals and step 45 give a centre of 0.
            float middle = yRange[2] + (horizIntervals / 2) * gridScaleSteps[selectedGridScaleY];
            
            // Clamped at index 0 (1 degree), so zooming in past the finest step keeps the range.
            selectedGridScaleY = Math.max(selectedGridScaleY - 1, 0);
            
            // Example: centre 0 with the new step 22.5 gives -90 to 90.
            float yMin = middle - (horizIntervals / 2) * gridScaleSteps[selectedGridScaleY];
            
            float yMax = middle + (horizIntervals / 2) * gridScaleSteps[selectedGridScaleY];
            
            
            setViewRange(yRange[0], yRange[1], yMin, yMax);
        }
    }
    
    
    @Override
    public final void zoomOutY() {
        
        if (!phaseUnwrapped) {
            
            float[] yRange = getViewRange();
            
            // Same centre rule as zoomInY; it relies on the view spanning horizIntervals steps of
            // the current size.
            float middle = yRange[2] + (horizIntervals / 2) * gridScaleSteps[selectedGridScaleY];

            // Clamped at the last index (90 degrees per interval).
            selectedGridScaleY = Math.min(selectedGridScaleY + 1, 
                gridScaleSteps.length - 1);
            
            float yMin = middle - (horizIntervals / 2) * gridScaleSteps[selectedGridScaleY];            
            float yMax = middle + (horizIntervals / 2) * gridScaleSteps[selectedGridScaleY];
            
            // This index must lie within gridScaleSteps, or the lookup below throws.
            int selectedZoomStep = Carma4Settings.groupDelayZoom.getGridScale();
            
            // Largest allowed bound: half the intervals times the configured step. Example: index
            // 5 gives 4 × 45 = 180.
            float maxYVal = (horizIntervals / 2) * 
                gridScaleSteps[selectedZoomStep];
            
            // shift the visible range back inside the limit of the configured zoom step
            if (yMax > maxYVal && yMin > -maxYVal) {
                // Example: centre 90 at step 45 gives -90 to 270; with a limit of 180 this shifts
                // the range to -180 to 180. If both ends are out, neither branch shifts.
                yMin -= yMax - maxYVal;
                yMax = maxYVal;
            }
            else if (yMin < -maxYVal && yMax < maxYVal) {
                yMax -= yMin + maxYVal;
                yMin = -maxYVal;
            }
            
            setViewRange(yRange[0], yRange[1], yMin, yMax);
        }
    }
    
    
    @Override
    public final float snapYGridStep(double stepSize) {
        // Float.MIN_VALUE is the smallest positive float. It is returned unchanged, with
        // selectedGridScaleY untouched, when stepSize lies outside 1 to 90.
        float newStepSize = Float.MIN_VALUE;
        
        for (int i = 0; i < gridScaleSteps.length - 1; i++) {
            
            // Finds the pair of neighbouring steps around stepSize and picks the nearer one; a tie
            // goes to the lower step. Example: 30 lies between 22.5 and 45 and snaps to 22.5
            // (index 4).
            if (stepSize <= gridScaleSteps[i + 1] && stepSize >= gridScaleSteps[i]) {
                if (Math.abs(stepSize - gridScaleSteps[i + 1]) <
                    Math.abs(stepSize - gridScaleSteps[i])) {
                    selectedGridScaleY = i + 1;
                    newStepSize = gridScaleSteps[i + 1];
                    break;
                }
                else {
                    selectedGridScaleY = i;
                    newStepSize = gridScaleSteps[i];
                    break;
                }
            }
        }
        
        return newStepSize;
    }
    
    
    @Override
    public final int[] getYRangeAsInts() {
        int[] range = new int[4];
        // Entries are negated phase values, so a higher phase maps to a smaller int. The first
        // entry is the negated top of the view and the second is the current phase span.
        range[0] = Math.round(-1 * getViewRange()[3]);
        range[1] = Math.round(1 * (yMaxLeft - yMinLeft));
        
        range[2] = Math.round(-1 * yMaxLeftDefault);
        range[3] = Math.round(-1 * yMinLeftDefault);
        return range;
    }
    
    
    @Override
    public final void setYRangeFromInts(int[] range) {
        // The first two entries are stored unchanged as the lower and upper phase bounds, then the
        // cached image is marked for rebuild.
        yMinLeft = range[0];
        yMaxLeft = range[1];
        setViewChanged(true);
        repaint();
    }
    
    
    /**
     * @param type
     */
    public final void setPhaseType(AnalyserMath.PhaseType type) {
        DataPanelFreqPhase.phaseType = type;
        // super.refresh is called directly, so the bottom panel is not updated from here.
        super.refresh();
    }
    
    
    /**
     * 
     * @param unwrap
     */
    public final void setPhaseUnwrapped(boolean unwrap) {
    	DataPanelFreqPhase.phaseUnwrapped = unwrap;
    	
    	// Leaving unwrapped mode restores the fixed ±180 range; entering it leaves the range to
    	// createPlotTraces.
    	if (!phaseUnwrapped) {
            float range = phaseWrapRange;
            
            setLeftYRange(-range, range);
    	}

        // The vertical scroll bar only works in wrapped mode.
        carmaScrollBarV.getJScrollBar().setEnabled(!phaseUnwrapped);
    	super.refresh();
    }
    
    
    @Override
    public final void refresh() {
        ((BottomPanelFreqPhase)bottomPanel).setPhaseAndUnwrap(phaseType.ordinal(), 
        	phaseUnwrapped);
        
        super.refresh();
    }
    
    
    
    @Override
    public final String[] getCursorLabels(int mx, int my) {
        String[] cursorLabels = super.getCursorLabels(mx, my);
        
        // Slot 1 holds the magnitude under the cursor: yMaxRight - span × (my - marginTop) /
        // paintHeight. Example: span 80, top 20, paintHeight 400 and the cursor 100 px below
        // marginTop read -0.0 dB.
        cursorLabels[1] = 
            dfLeftYAxis.format(yScaleRight * (marginTop - my) 
                / paintHeight + yMaxRight) + " " + unitYAxis;
        
        // Slot 2 holds the phase under the cursor, using the same mapping with the phase span and
        // top value.
        cursorLabels[2] = dfLeftYAxis.format(yScaleLeft * 
            (marginTop - my) / paintHeight + yMaxLeft) + " " + degreeUnit;
        
        return cursorLabels;
    }
    
    
    @Override
    protected final int drawOverplots(Graphics2D g2d, int overplotOffset) {
        List<PlotTrace> plotTraces = new ArrayList<PlotTrace>();
        CarmaOverplot overplot;
        double[] data;

        List<CarmaOverplot> overplotList = 
            meas.getOverplotList();
        
        for (Iterator<CarmaOverplot> it = overplotList.iterator(); it.hasNext();) {
            overplot = it.next();
            
            // Overplots without magnitude data are skipped entirely, even though only the phase is
            // needed for the main trace.
            if (overplot.isVisible() 
                && (data = CarmaMeasurement.getOverplotLogMag(overplot)) != null) {
                
                double[] overplotPhase = CarmaMeasurement.getOverplotPhaseResponse(
                    overplot, phaseType, phaseUnwrapped);
                
                PlotTrace plotTrace = 
                    new PlotTrace(
                        overplot.getName() + " " + Localizer.translate("PHASE_RESPONSE"),
                        overplot.getColor(), overplot.getStroke());
                
                plotTrace.setDataWithSampleRate(overplotPhase, overplot.getFs());
                // Phase overplots share the measurement's phase scale, so they follow the same
                // zoom.
                plotTrace.setYScale(yScaleLeft);
                // drawCurves reads these back as the top phase value and its pixel row; setYScale
                // holds the value span.
                plotTrace.setYReference(new float[] {yMaxLeft, marginTop});
                
                // The plot range holds frequencies in Hz; they are converted to bins at the
                // overplot's own sample rate.
                int[] plotRange = overplot.getPlotRange();
                int start = (int)Math.round(Analyser.getInstance().freqToBin(plotRange[0], overplot.getFs()));
                int end = (int)Math.round(Analyser.getInstance().freqToBin(plotRange[1], overplot.getFs()));
                
                if (!Carma4Settings.enableAutoSave) {
                    // When the setting is off, bins below the analysis window length are not
                    // drawn.
                    start = Math.max(start, Analyser.getInstance().getWindowLength());
                }
                // End is clipped to the magnitude array length, which the phase trace relies on as
                // well.
                plotTrace.setPlotRange(start, Math.min(end, data.length - 1));
                
                plotTraces.add(plotTrace);
                
                
                // Bit 0x10 of traceFlags adds the magnitude trace, drawn at alpha 145 of 255
                // against the right scale.
                if ((traceFlags & 0x10) != 0) {
                    Color col = overplot.getColor();
                    Color transparentColor =
                        new Color(col.getRed(), col.getGreen(), col.getBlue(), 145);
                    
                    PlotTrace plotTrace2 = 
                        new PlotTrace(
                            overplot.getName() + " " + Localizer.translate("AMPLITUDE"),
                            transparentColor, thinStroke);
                        
                    plotTrace2.setDataWithSampleRate(data, overplot.getFs());
                    plotTrace2.setYScale(yScaleRight);
                    plotTrace2.setYReference(new float[] {yMaxRight, marginTop});
                    plotTrace2.setPlotRange(start, Math.min(end, data.length - 1));
                    plotTraces.add(plotTrace2);
                }
            }
        }
        
        // drawCurves and drawLegend run only when at least one trace exists.
        if (plotTraces.size() > 0) {
            drawCurves(g2d, plotTraces, meas.getFs());
            drawLegend(g2d, plotTraces, overplotOffset);
        }
        
        // Returns the number of traces added, which paintPlot passes to drawLegend as the legend
        // offset.
        return plotTraces.size();
    }
    
    
    /**
     * 
     * @param g2d
     * @param yValueOffset
     */
    @Override
    protected final void drawLeftAxisLabels(Graphics2D g2d, int yValueOffset) {
        //select font
        g2d.setFont(Carma4Defaults.baseFont);
        
        int numberOfStrings = horizIntervals + 1 - yValueOffset;
        
        String yString;
        
        double yStep = Math.abs(yMaxRight - yMinRight) / horizIntervals;
        
        float translateStep = (float)paintHeight / horizIntervals;
                
        for (int i = 1; i < numberOfStrings; i++) {
            
            yString = dfLeftYAxis.format(yMaxRight - yStep * i);
            
            // Right-aligned 5 px left of the plot; the +3 roughly centres the text on the grid
            // line.
            g2d.drawString(yString, marginLeft - defaultFontMetric.stringWidth(yString) - 5, 
                translateStep * i + marginTop + 3);
        }
    }
    
    
    @Override
    public final void drawRightAxisLabels(Graphics2D g, int start) {
        // Antialiasing stays off on this Graphics for everything drawn on it afterwards.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
            RenderingHints.VALUE_ANTIALIAS_OFF);
        
        g.setFont(Carma4Defaults.baseFont);
        g.setColor(axisColor); 

        String rightAxisYAxisLabel;
        
        // Labels are placed on every second grid line, so 8 intervals give 5 labels (i = 0, 2, 4,
        // 6, 8).
        int numberOfRightAxisYAxisLabels = horizIntervals + 1;
        
        float leftAxisYStep;
                
        if (phaseUnwrapped) {

            leftAxisYStep = 
                Math.abs(yMaxLeft - yMinLeft) / horizIntervals;
            
            // Below -999 degrees the fractional digit is dropped.
            if (yMinLeft > -999)
                dfRightYAxis.applyPattern("##0.#");
            else
                dfRightYAxis.applyPattern("###");
            
            for (int i = 0; i < numberOfRightAxisYAxisLabels; i+=2)  {
                float labelVal = yMaxLeft - leftAxisYStep * i;
                // The middle label is skipped when its value is below -999.
                if (labelVal < -999 && i == 4) continue;
                
                rightAxisYAxisLabel = 
                    dfRightYAxis.format(labelVal) 
                        + degreeUnit;
                
                float translateStep = 
                    (float)paintHeight / horizIntervals;
                g.drawString(rightAxisYAxisLabel, 
                        right + 10, translateStep * i + marginTop + 3);
            }
        } else {
            // Wrapped phase always uses whole degrees.
            dfRightYAxis.applyPattern("###");
            leftAxisYStep = 
                Math.abs(yMaxLeft - yMinLeft) / horizIntervals;
            
            for (int i = 0; i < numberOfRightAxisYAxisLabels; i+=2)  {
                rightAxisYAxisLabel = 
                    dfRightYAxis.format
                    (yMaxLeft - leftAxisYStep * i) 
                        + degreeUnit;
                
                float translateStep = 
                    (float)paintHeight / horizIntervals;
                g.drawString(rightAxisYAxisLabel, 
                        right + 10, translateStep * i + marginTop + 3);
            }
        }
    }
    
    
    private void drawCurves(Graphics2D g2d, List<?> plotTraces,
        int samplingRate) {
        
        g2d.setStroke(plainStroke);
        
        Analyser analyser = Analyser.getInstance();
                
        if (plotTraces.size() > 0) {
            
            for (int traceNumber = 0; traceNumber < plotTraces.size(); traceNumber++) {
                GeneralPath p = new GeneralPath();
                
                PlotTrace trace;
                trace = (PlotTrace)plotTraces.get(traceNumber);
                
                // Fractional bin positions of the visible frequency edges at this trace's sample
                // rate.
                double firstBinExact = analyser.freqToBin(xMin, trace.getSampleRate());
              
                double lastBinExact = analyser.freqToBin(xMax, trace.getSampleRate());
                
                // Pixels per decade of bin ratio. A bin maps to marginLeft + xStep × log10(bin /
                // firstBinExact). Example: xMin 20 and xMax 20000 give 3 decades, so a bin ten
                // times the first lies a third of paintWidth from the left.
                double xStep = paintWidth / 
                    Math.log10(lastBinExact / firstBinExact);
                
                double logOfFirstBin = Math.log10(firstBinExact);
                
                int firstBin = 
                    (int)Math.round(firstBinExact);
                
                // One bin past the right edge, so the line reaches the border.
                int lastBin =
                    (int)Math.ceil(lastBinExact + 1.0);
                
                double xPos = marginLeft;
                
                double[] fft = trace.getData();
                
                float fftWindowHeight = trace.getYScale();
                
                float[] yRange = trace.getYReference();
                
                int[] plotRange;
                
                // If the trace's own range starts later, the path starts at that bin's x position
                // instead of the left margin.
                if ((plotRange = trace.getPlotRange())[0] > firstBin) {
                    firstBin = plotRange[0];
                    xPos = 
                        (float)(marginLeft + 
                            xStep * (Math.log10(firstBin) - logOfFirstBin));
                }
                
                lastBin = Math.min(lastBin, plotRange[1]);
                
                // Trace fields carry the vertical mapping. getYReference holds {top value, top
                // pixel} and getYScale holds the value span, so y = marginTop + (yMax - v) *
                // paintHeight / span. Example: span 360, yMax 180, paintHeight 400 and v = 0 give
                // marginTop + 200.
                float yPos = 
                    yRange[1] + (float)(yRange[0] - fft[firstBin]) 
                        * paintHeight / fftWindowHeight
                ;
                
                p.moveTo(xPos, yPos);
                double xPosOld = xPos;
                
                // bins lie on a logarithmic axis; skip points closer than 0.1 px to the last one
                for (int i = firstBin; i < lastBin; i++) {
                    
                    xPos = marginLeft + xStep * Math.log10(i / firstBinExact);
                    
                    if ((xPos - xPosOld) > 0.1) {
                        
                        p.lineTo(xPos, yRange[1] + (yRange[0] - fft[i]) 
                            * paintHeight / fftWindowHeight);
                        xPosOld = xPos;
                    }
                }
                
                g2d.setColor(trace.getColor());
                g2d.setStroke(trace.getStroke());
                g2d.draw(p);
            }
            
            // After all traces, a vertical marker is drawn at the bin equal to the analysis window
            // length, but only if that bin is not left of the visible start. The right edge is not
            // checked.
            double firstBinExact = analyser.freqToBin(xMin, samplingRate);
            if (analyser.getWindowLength() >= 
                Math.round(firstBinExact)) {
    
                double lastBinExact = analyser.freqToBin(xMax, samplingRate);
                
                double xStep = paintWidth / 
                    (Math.log10(lastBinExact / firstBinExact));
                
                double logOfFirstBin = Math.log10(firstBinExact);
                
                drawFminLine(g2d, (float)(marginLeft 
                    + xStep * (Math.log10(analyser.getWindowLength()) - logOfFirstBin)));
            }
        }
    }
    
    
    private List<PlotTrace> createPlotTraces() {
        List<PlotTrace> plotTraces = new ArrayList<PlotTrace>();
        
        double[] freqData;
        // The EQ flag is read from MainPanelFrequency and is shared by all frequency panels.
        if (MainPanelFrequency.isEqEnabled()) {
            freqData = meas.getFreqDataWithEq(selectedChannel);
        }
        else {
            freqData = meas.getFreqData(selectedChannel);
        }
        
        double[] phaseResponse;
        // When no phase response is returned, the result is empty and nothing is drawn for the
        // measurement.
        if ((phaseResponse = meas.getPhaseResponse(freqData, phaseType, phaseUnwrapped)) != null) {
            PlotTrace phaseTrace = 
                new PlotTrace(Localizer.translate("PHASE"), secondaryPlotColor, boldStroke);
            phaseTrace.setDataWithSampleRate(phaseResponse, meas.getFs());
            
            if (phaseUnwrapped) {
                // fit the visible range to whole multiples of 180 degrees around the data
                int binLimit = (int)Math.ceil(
                    Analyser.getInstance().freqToBin(xMax, meas.getFs()) + 1.0);
                // Only bins below lastBin are scanned, up to the bin just past xMax. Both
                // extremes start at -phaseWrapRange, so the fitted range always includes that
                // value.
                int lastBin = Math.min(binLimit, phaseResponse.length - 1);
                
                double minPhase = -phaseWrapRange;
                double maxPhase = -phaseWrapRange;
                // Example: phases from -500 to -30 give floor(-2.78) = -3 and ceil(-0.17) = 0, so
                // the view becomes -540 to 0.
                for (int i = 0; i < lastBin; i++) {
                    minPhase = Math.min(minPhase, phaseResponse[i]);
                    maxPhase = Math.max(maxPhase, phaseResponse[i]);
                }
                
                int lowerMultiple = (int)Math.floor(minPhase / 180.0);
                int upperMultiple = (int)Math.ceil(maxPhase / 180.0);
                double yMin = (float)(lowerMultiple * 180);
                double yMax = (float)(upperMultiple * 180);
                
                float[] yRange = getViewRange();
                // The x range is kept; only the phase bounds change.
                setViewRangeRepaint(yRange[0], yRange[1], (float)yMin, (float)yMax, false);
            }
            
            // yScaleLeft and yMaxLeft are read only after the refit call above.
            phaseTrace.setYScale(yScaleLeft);
            phaseTrace.setYReference(new float[] {yMaxLeft, marginTop});
            // When the overlay setting is on, bins below the window length are left out of both
            // traces.
            if (Carma4Settings.enableDefaultOverlay) {
                phaseTrace.setPlotRange(Analyser.getInstance().getWindowLength(), 
                    phaseResponse.length - 1);
            }
            plotTraces.add(phaseTrace);
            
            // Bit 0x10 of traceFlags enables the magnitude trace, plotted against the magnitude
            // scale.
            if ((traceFlags & 0x10) != 0) {
                // Magnitude is taken from the same (possibly EQ'd) data as the phase, with
                // smoothing.
                double[] magnitude = meas.getLog20MagSmoothed(freqData);
                
                PlotTrace magnitudeTrace = 
                    new PlotTrace(Localizer.translate("MAGNITUDE"), primaryPlotColor, thinStroke);
                magnitudeTrace.setDataWithSampleRate(magnitude, meas.getFs());
                magnitudeTrace.setYScale(yScaleRight);
                magnitudeTrace.setYReference(new float[] {yMaxRight, marginTop});
                if (Carma4Settings.enableDefaultOverlay) {
                    magnitudeTrace.setPlotRange(Analyser.getInstance().getWindowLength(), 
                        magnitude.length - 1);
                }
                plotTraces.add(magnitudeTrace);
            }
        }
        
        return plotTraces;
    }


    @Override
    public final void paintPlot(Graphics2D g2d, boolean printMode) {
        
        // The image is rebuilt only when something changed or when printing; otherwise the cached
        // image is reused.
        if (plotImageCache == null || 
            isRebuildNeeded() || 
            meas.viewChanged() ||
            printMode) {
            
            // The cache is sized to the panel on each rebuild, so a resize takes effect once a
            // rebuild is triggered.
            plotImageCache =
                new BufferedImage(getWidth(), getHeight(),
                BufferedImage.TYPE_INT_RGB);
            
            Graphics2D g2d2 = plotImageCache.createGraphics();

            super.paintPlot(g2d2, printMode);
            
            g2d2.setColor(gridColor);
            
            drawHorizontalGrid(g2d2);
            drawVerticalGrid(g2d2);
            
            
            // Magnitude-only measurements get just the grid, axes and headline, with no traces or
            // legend.
            if (!meas.isMagnitudeDataOnly()) {
                
                List<?> plotTraces;
                
                int overplotOffset = 0;            
                
                // overplotsInBackground decides whose legend entries come first; drawLegend returns
                // the offset where the next legend block starts.
                if (overplotsInBackground) {
                    // drawOverplots returns its trace count, which is then passed on as the legend
                    // offset.
                    overplotOffset = drawOverplots(g2d2, 0);
                }

                // With only overplots requested, an empty list still goes to drawLegend so the
                // offset carries through.
                if (plotOnlyOverplotsFlag) {
                    plotTraces = new ArrayList<PlotTrace>();
                }
                else {            
                    plotTraces = createPlotTraces();
                }
                
                if (!plotOnlyOverplotsFlag) {
                    drawCurves(g2d2, plotTraces, meas.getFs());
                }
                overplotOffset = 
                    drawLegend(g2d2, plotTraces, overplotOffset);
                
                if (!overplotsInBackground) {
                    drawOverplots(g2d2, overplotOffset);
                }
            }
            
            // Margins are painted after the curves.
            paintMargins(g2d2, printMode);
            
            g2d2.setColor(printMode ? Color.BLACK : axisColor);
            
            drawLeftAxisLabels(g2d2, 1);
            drawRightAxisLabels(g2d2, 0);
            
            
            drawXAxisLabels(g2d2, 1);
            
            paintFooter(g2d2);
            
            g2d2.setColor(printMode ? Color.BLACK : headlineTextColor);
            paintAxisLabels(g2d2);
            
            drawHeadline(g2d2);
            
            paintError(g2d2);
            
            g2d2.dispose();
            // Both view flags are cleared only after a complete rebuild, so the next paint reuses
            // the image.
            meas.setViewChanged(false);
            setViewChanged(false);
        }
        
        g2d.drawImage(plotImageCache, 0, 0, 
            getWidth(), getHeight(), null);

        // The zoom rectangle is drawn over the cached image, so it can move without a rebuild.
        paintZoomRectangle(g2d);
    }
}
