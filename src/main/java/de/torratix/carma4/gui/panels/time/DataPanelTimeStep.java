/*
 * Computes the step response of the selected channel's impulse response through Analyser and plots
 * it, with the second row of the result drawn as a thinner window-function trace, on a percent
 * axis over time in milliseconds. getChannelData and drawOverplots build PlotTrace objects that
 * all share one vertical mapping, the scale paintHeight / (yMaxLeft - yMinLeft) and the reference
 * pair {yMaxLeft, marginTop}. drawCurves turns each trace into one path over the visible sample
 * window and then draws the markers with the same x mapping. Overplots add their own step
 * responses when they are visible and not graphic.
 */
package de.torratix.carma4.gui.panels.time;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data panel of the time domain perspective that shows the step response of the selected channel.
 */
public class DataPanelTimeStep extends DataPanelTime {
	
	private static final long serialVersionUID = -7310750442837958529L;
	
	public DataPanelTimeStep(CarmaMeasurement meas) {
		super(meas, 0, 0);
		defaultGridScaleY = 13;
		selectedGridScaleY = 13;
		bottomPanel = new BottomPanelTime(this);
		setHeadline(Localizer.translate("STEP_RESPONSE"));	
		setLeftAxisLabel(Localizer.translate("AMPLITUDE") + " (" + Localizer.translate("UNIT_PERCENT") + ")");		
		setUnits(Localizer.translate("UNIT_MS"), Localizer.translate("UNIT_PERCENT"));	
	}
	
	@Override
	public final List getChannelData() {

		List list = new ArrayList();
		boolean debug = Carma4Defaults.debug;
		// Fetched from the measurement on every call, so a change of selectedChannel shows up at
		// the next data request.
		double[] ir = meas.getImpulseResponse(selectedChannel);
		double[][] step;

		// When the analyser returns null the list stays empty, nothing is plotted and irMaxIndex
		// keeps its previous value; otherwise row 0 is the step curve and row 1 the window.
		if ((step = Analyser.getInstance().computeImpulseResponse(Analyser.IrType.STEP, ir)) != null) {
			PlotTrace trace1 = new PlotTrace(Localizer.translate("STEP_RESPONSE"), primaryPlotColor, plainStroke);
			trace1.setData(step[0]);			
			// Pixels per amplitude unit: with paintHeight 400, yMaxLeft 110 and yMinLeft -20 the
			// scale is 400 / 130 ≈ 3.08, so 110 lands at marginTop and -20 at marginTop + 400.
			trace1.setYScale(paintHeight / (yMaxLeft - yMinLeft));
			// This array carries the vertical mapping, not a dash pattern: drawCurves draws the
			// value yMaxLeft at marginTop, and every other value is offset from there by setYScale.
			trace1.setYReference(new float[] {yMaxLeft, marginTop});
			list.add(trace1);
			PlotTrace trace2 = new PlotTrace(Localizer.translate("WINDOW_FUNCTION"), secondaryPlotColor, thinStroke);

			// The window row is rescaled with a peak argument of 100 to suit the percent axis,
			// then gets the same scale and reference as the step trace.
			trace2.setData(Analyser.scaleToPeak(step[1], 100));
			trace2.setYScale(paintHeight / (yMaxLeft - yMinLeft));
			trace2.setYReference(new float[] {yMaxLeft, marginTop});
			list.add(trace2);

			// Taken from the step curve, not the impulse response, as the index of its largest
			// absolute sample.
			irMaxIndex = Analyser.indexOfMaxAbs(step[0]);
		}
		return list;	
	}
	

	/**
	 * Drawing filter curves of imported filters (overplots).
	 */
	@Override
	protected final int drawOverplots(Graphics2D g, int maxLabelLength) {
		// Traces are collected first so that curves and legend are each drawn in one pass and the
		// count can be returned.
		List overplotList = new ArrayList();
		int fs = meas.getFs();
		
		for (Iterator it = meas.getOverplotList().iterator();
		it.hasNext();) {
			CarmaOverplot op = (CarmaOverplot)it.next();
			// Each remaining overplot keeps its own name, colour and stroke but uses this panel's
			// vertical mapping.
			if (op.isVisible() && !op.isGraphicOverplot()) {				
				double[] ir = (CarmaMeasurement.getOverplotImpulseResponse(Analyser.IrType.STEP, op));

				PlotTrace opetc = new PlotTrace(op.getName(), op.getColor(), op.getStroke());
				opetc.setData(ir);			
				opetc.setYScale(paintHeight / (yMaxLeft - yMinLeft));
				opetc.setYReference(new float[] {yMaxLeft, marginTop});

				overplotList.add(opetc);
			}
		}
		
		// With no eligible overplot nothing is drawn and 0 is returned.
		if (overplotList.size() > 0) {
			drawCurves(g, overplotList, fs);
			drawLegend(g, overplotList, maxLabelLength);						
		}
		
		return overplotList.size();
	}
	
	/**
	 * Draws the impulse- or stepresponse.
	 */
	@Override
	protected final void drawCurves(Graphics2D g, List traceList, int fs) {
		// Thinning applies only at horizontal grid scales of 8 or more; distMin is the horizontal
		// gap in pixels a point must exceed to be drawn in that mode.
		final int skipLimit = 8;		
		float distMin = 1f;
		
		g.setStroke(plainStroke);
				
		// floor and ceil widen the visible time span to whole samples, so partly visible samples
		// at both edges are included.
		int firstSampleIndex = (int) Math.floor(Analyser.toSamples(xMin, fs));
		int lastSampleIndex = (int) Math.ceil(Analyser.toSamples(xMax, fs));
		float plotXDivisor = (lastSampleIndex - firstSampleIndex); 
		// Pixels per sample: samples 0 to 480 on a paintWidth of 960 give 2 px per sample.
		float plotXFactor = 1f / plotXDivisor * paintWidth; 
		int[] irRange = Analyser.getInstance().getRange();		

		// Curves are skipped when the window starts beyond the FFT size, but the markers below are
		// still drawn.
		if (traceList.size() > 0 && firstSampleIndex < Analyser.getInstance().getFftSize()) {
			for (int ti = 0; ti < traceList.size(); ti++) {
				PlotTrace pt = ((PlotTrace)traceList.get(ti));
				double[] data = pt.getData();
				float yScale = pt.getYScale();
				float[] yReference = pt.getYReference();
				float xp, yp;
				new GeneralPath();
				GeneralPath gp = new GeneralPath();
				
				// The drawn span is the overlap of the analyser range and the visible window;
				// lastx is exclusive, so the +1 keeps lastSampleIndex itself, e.g. range {0, 4096}
				// and visible samples 100 to 480 give 100..480.
				int firstx = Math.max(irRange[0], firstSampleIndex);
				int lastx = Math.min(irRange[1], lastSampleIndex + 1);
				// x is measured from firstSampleIndex, not firstx, so a curve whose range starts
				// inside the window begins right of marginLeft.
				xp = marginLeft +  (firstx - firstSampleIndex) * plotXFactor;						
				yp = yReference[1] - ((float) data[firstx] - yReference[0]) * yScale;
				gp.moveTo(xp, yp);
				float lastXp = xp;
				// Starting at 0 means the next sample passes the magnitude test whenever it is
				// nonzero.
				double lastValue = 0f;
				for (int sampleIndex = firstx + 1; sampleIndex < lastx; sampleIndex++) {

					xp = marginLeft +  (sampleIndex - firstSampleIndex) * plotXFactor;					

					// when zoomed out, samples that are close to the last drawn one and not larger are skipped
					if (selectedGridScaleX < skipLimit || (xp - lastXp > distMin) || Math.abs(data[sampleIndex]) > lastValue) {

						yp = yReference[1] - ((float) data[sampleIndex] - yReference[0]) * yScale;
							// Clamping to twice the paint height on either side keeps extreme
							// values from giving huge coordinates while the line still leaves the
							// plot in the right direction.
							yp = Math.min(yp, 2*paintHeight);
							yp = Math.max(yp, -2*paintHeight);
						gp.lineTo(xp, yp);
						lastXp = xp;
						lastValue = Math.abs(data[sampleIndex]);
					}							
				}
				
				// Stroke and colour come from the trace, so the last trace's settings are still
				// active when drawMarkers runs.
				g.setStroke(pt.getStroke());
				g.setColor(pt.getColor());
				g.draw(gp);
			}	
		}
		// Markers get the same range, first sample and pixel factor, so they line up with the
		// curves.
		drawMarkers(g, irRange, firstSampleIndex, plotXFactor);	
	}	
	
}
