package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CalibrationCompensator;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the calibration curve in the frequency domain
 */
public class DataPanelCalibration extends DataPanelFreq
{
	private static final long serialVersionUID = -3007742258558580916L;
	/**
	 * Vertical span in degrees that the phase trace covers over paintHeight. The cursor readout
	 * and the right axis labels read it, so it must match the scale given to the phase trace.
	 */
	private float    phaseRangeScale         = 360.0f;	// The full range of the displayed phase Range, which is mapped to a range of 360 degree
	private int      calType;		//0=mic
	private int      samplingRateCal;
	
	/**
	 * calType 0 selects the microphone headline, and calType is passed on to getCalData.
	 */
	public DataPanelCalibration(int calType)
	{
		super();
		this.calType = calType;

		// Components
		carmaScrollBarV = new CarmaScrollBar(1, this, false);

		// Settings
		setHorizIntervals(8);
		setHeadline((calType==0)?Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE_MIC"):Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE"));
		setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" + Localizer.translate("UNIT_DB") + ")");
		setRightAxisLabel(Localizer.translate("PHASE") + "(" + Localizer.translate("UNIT_DEGREE") + ")");
		setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DB"));	// AXIS UNITS
		setNumberFormats("#####", "##0.0", "##0.0");	// AXIS LABELS FORMAT
		selectedGridScaleY = 3;
		
		// Sampling rate from the application preferences
		samplingRateCal = Carma4Settings.getInstance().getApplicationPrefs().getInt("SAMPLING_RATE", 48000);

		//-- Initialize the ranges for the axes
		setAxisRanges(
				20.0f, samplingRateCal / 2,				// x
				-8.0f, 8.0f, 2.5f, samplingRateCal / 2 << 2		// y						
			);
	}

	// PUBLIC METHODS //////////////////////////////////////////////////////////
	
	// OVERRIDDEN ZOOM METHODS /////////////////////////////////////////////////

	
	@Override
	public final void resetXAxis(boolean custom)
	{
		super.resetXAxis(custom);
		// Returns to the same Y grid step index the constructor sets.
		selectedGridScaleY = 3;
	}

	@Override
	public final void zoomInY()
	{ 
		float[] ranges = getViewRange();
		// Clamped at 0 so repeated zooming in cannot index below yGridStepsLog.
		selectedGridScaleY = Math.max(selectedGridScaleY - 1, 0);	   
		// A lower bound of exactly 2*yMinLeftDefault-yMaxLeftDefault (-24 with defaults of -8..8)
		// is pulled back to the default before the centre is taken.
		if (ranges[2] == 2*yMinLeftDefault-yMaxLeftDefault)
			ranges[2] = yMinLeftDefault;
		// Centre = min + (max-min)/2; for -8..8 this is -8 + 8 = 0. The new range is centre ±
		// 4 grid steps, so it spans 8 grid intervals.
		float mittel = ((ranges[3]-ranges[2])/2);	
		mittel = ranges[2] + mittel;
        setViewRange(ranges[0], ranges[1], mittel-(4*yGridStepsLog[selectedGridScaleY]), mittel+(4*yGridStepsLog[selectedGridScaleY]));
	}

	
	@Override
	public final void zoomOutY()
	{ 
		float [] ranges = getViewRange();
		// Clamped at the last index so repeated zooming out stays inside yGridStepsLog.
		selectedGridScaleY = Math.min(selectedGridScaleY + 1, yGridStepsLog.length - 1);
		float mittel = ((ranges[3]-ranges[2])/2);
		mittel = ranges[2] + mittel;
        setViewRange(ranges[0], ranges[1], mittel-(4*yGridStepsLog[selectedGridScaleY]), mittel+(4*yGridStepsLog[selectedGridScaleY]));
	}

	// OVERRIDDEN VIRTUAL METHODS /////////////////////////////////////////////////
	
	@Override
	public final String[] getCursorLabels(int x, int y)
	{
		String [] labels = super.getCursorLabels(x, y);
		// Phase is added only inside the plot area; outside, the base labels are returned
		// unchanged.
		if (x>=marginLeft &&x <=right && y>=marginTop && y<=bottom)
		{
			// phase range is midpoint-y relative to 0
			String phaseVal = dfLeftYAxis.format(phaseRangeScale * (mitte - y) / paintHeight);
			String [] labelNew = { labels[0], labels[1], phaseVal + Localizer.translate("UNIT_DEGREE") };
			return labelNew;
		}
		else
			return labels;
	}

	
	@Override
	public final void paintPlot(Graphics2D g, boolean toPrint)
	{
		super.paintPlot(g, toPrint);
		g.setColor(gridColor);
		drawHorizontalGrid(g);
		drawVerticalGrid(g);
		
		// The rate comes from the preferences, not from a measurement.
		int fs = samplingRateCal;
		List<PlotTrace> plotTraces = new ArrayList<PlotTrace>();

		double[] logMagni;
		double[] phase;
		CarmaCalData calData = Analyser.getInstance().getCalDataSet().getCalData(calType);
		int fftSize = Analyser.getInstance().getFftSize();
		PlotTrace pt;
		// Phase is interpolated only when magnitude succeeds. If magnitude is null, no traces are
		// drawn, but grid and labels still are.
		if ((logMagni = CalibrationCompensator.interpolateMagnitude(calData, false, fftSize, fs)) != null)
		{
				pt = new PlotTrace(Localizer.translate("MAGNITUDE"), secondaryPlotColor, plainStroke); // get fresh trace
				pt.setData(logMagni);
				pt.setYScale(yScaleLeft);
				// yReference is {value at offset, pixel offset}: y = offsets[1] + (offsets[0] - v) *
				// paintHeight / scale. Here yMaxLeft sits at marginTop.
				pt.setYReference(new float[] { yMaxLeft, marginTop });
				plotTraces.add(pt);

				phase = CalibrationCompensator.interpolatePhase(calData, false, fftSize, fs);
				pt = new PlotTrace(Localizer.translate("PHASE"), primaryPlotColor, plainStroke); // get fresh trace
				pt.setData(phase);
				// Reset to 360 so 0 degrees sits at mitte and ±180 spans paintHeight. The cursor
				// labels and axis labels read this same field.
				phaseRangeScale = 360.0f;
				pt.setYScale(phaseRangeScale);
				pt.setYReference(new float[] { 0.0f, mitte });	// phase is drawn relative to the vertical middle
				plotTraces.add(pt);
		}
		

		// Draw data into this panel (logarithmic frequency axis)
		Analyser analyser = Analyser.getInstance();
		double startBin = analyser.freqToBin(xMin, fs);
		double endBin = analyser.freqToBin(xMax, fs);
		// Pixels per decade of bins. For example, bins 20..20000 span 3 decades, so a 900 px width
		// gives 300 px per decade.
		double pixelsPerDecade = paintWidth / Math.log10(endBin / startBin);
		double logStart = Math.log10(startBin);
		if (plotTraces.size() > 0)
		{
			for (int i = 0; i < plotTraces.size(); i++)
			{
				GeneralPath path = new GeneralPath();
				int firstBin = (int) Math.round(startBin);
				int lastBin = (int) Math.round(endBin);
				double startX = marginLeft;
				PlotTrace trace = plotTraces.get(i);
				double[] data = trace.getData();
				float scale = trace.getYScale();
				float[] offsets = trace.getYReference();
				int[] range = trace.getPlotRange();
				// A plot range starting past the visible start moves both the first bin and the
				// start x.
				if (range[0] > firstBin)
				{
					firstBin = range[0];
					startX = (float) (marginLeft + pixelsPerDecade * (Math.log10(firstBin) - logStart));
				}
				// End index is exclusive, and the first bin is read directly, so data must be
				// longer than firstBin.
				int endIndex = Math.min(lastBin, range[1]);
				path.moveTo(startX, offsets[1] + (float) (offsets[0] - data[firstBin]) * paintHeight / scale);
				double lastX = startX;
				for (int bin = firstBin; bin < endIndex; bin++)
				{
					double binX;
					// skip points closer than one pixel to the previous one
					if ((binX = marginLeft + pixelsPerDecade * Math.log10(bin / startBin)) - lastX > 1.0)
					{
						path.lineTo(binX, offsets[1] + (offsets[0] - data[bin]) * paintHeight / scale);
						lastX = binX;
					}
				}
				g.setColor(trace.getColor());
				g.setStroke(trace.getStroke());
				g.draw(path);
			}
		}
		drawLegend(g, plotTraces, 0);

		// Draw cursors
		paintMargins(g, toPrint);

		// Axis labels
		g.setColor(toPrint ? Color.BLACK : axisColor);
		drawLeftAxisLabels(g, 1);
		drawRightAxisLabels(g, 0);
		drawXAxisLabels(g, 1);

		// Axes
		paintFooter(g);

		// Axis description
		g.setColor(toPrint ? Color.BLACK : headlineTextColor);
		paintAxisLabels(g);

		// Display additional data fields
		paintError(g);
		paintZoomRectangle(g);
		
		drawHeadline(g);
	}
	

	@Override
	public final void drawRightAxisLabels(Graphics2D g, int axisSide)
	{
		g.setFont(Carma4Defaults.baseFont);
		// phase ############################
		{

			// begin the phase axis at 180 degrees and end at -180
			float phaseRangePerStep = phaseRangeScale / 4.0f;
			String degreeLabel = Localizer.translate("UNIT_DEGREE");

			g.setColor(axisColor);
			// Five labels from 180 down. With 360 they read 180, 90, 0, -90, -180. The last one
			// reaches the bottom only when horizIntervals is 8.
			for 	(int step = 0; step <= 4; step++)
			{
					int phaseThisStep = (int) ( 180.0f - step * phaseRangePerStep );
					g.drawString(phaseThisStep + degreeLabel, right+10,(float)paintHeight/horizIntervals*2*step + marginTop + 3);
			}
		}
	}
	
}
