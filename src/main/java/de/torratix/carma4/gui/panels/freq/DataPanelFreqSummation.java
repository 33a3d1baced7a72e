package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CalibrationCompensator;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * sum over several channel curves
 * 
 */
public class DataPanelFreqSummation extends DataPanelFreq 
{	
	private static final long serialVersionUID = 6721363945660230861L;

	// color for each channel
	private static Color[] channelColors = 
	{
		new Color( 75,115,205), // 0, blue
		new Color(160,160,160), // 1, gray
		new Color(107,156,132), // 2, green
		new Color(150, 86,238), // 3, violet
		new Color( 25,105,105), // 4, dark cyan
		new Color(210, 60,106), // 5, red
		new Color(156,114,114), // 6, gray red
		new Color(255, 30,204)  // 7, pink
	};
	
	// stroke for the summed curve
	private static Stroke sumLineStroke = CarmaLineType.EXTRA_BOLD.createStroke();

	// stroke for all channel curves
	private static Stroke channelLineStroke = CarmaLineType.THIN.createStroke();
	
	// if true, the channel curves are not shown in this panel
	public static boolean hideChannelCurves = false;
	
	/**
	 * create panel (axis scaling, axis labels etc)
	 * 
     * @param meas  measurement object
	 */
	public DataPanelFreqSummation(CarmaMeasurement meas)
	{
		// Builds the channel summation page, whose y axis is magnitude in dBr.
		super(meas, 1, 1);
		
		// The bottom panel is given this panel, so it has to be created here rather than in the
		// base class.
		bottomPanel = new BottomPanelFreqSummation(this);
		
		// vertical carmaScrollBarV
		carmaScrollBarV = new CarmaScrollBar(1, this, true);
		this.addScrollBar(carmaScrollBarV.getJScrollBar(), 1);
		
		// the label Table
		setHeadline(Localizer.translate("CHANNEL_SUMMATION_MAGNITUDE"));
		setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" + Localizer.translate("UNIT_DBR") + ")");
		
		setHorizIntervals(8);
		setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBR") );
		setNumberFormats("#####", "##0.0", "##0.0");
		
		resetZoom();
	}

	
	/**
	 * select a channel
	 *  
	 * @param idx - index of channel to be selected
	 * @param toggleSelection - the channel is only selected if toggleSelection is true
	 */
	@Override
	final public void setChannelVisible(int idx, boolean toggleSelection)
	{
		// navigate
		if ( meas.getChannel(idx) != null )
		{
			// change the selection only when the given parameter says so. Otherwise
			// simply do nothing.
			if ( toggleSelection )
			{
				// Nothing changes when the channel does not exist or toggleSelection is false.
				selectedChannel = idx;
			}
		}
	}
		
	final public void setChannelInSum(int idx, boolean visible)
	{
		// idx must be a valid index into visibleChannels. Changing visibility only repaints; the
		// sum is rebuilt on the next paint.
		this.visibleChannels[idx] = visible;
		this.repaint();
	}
	
	
	/**
	 * add sum of channels to the plot
	 */
	@Override
	final public void addOverplotToMeas()
	{
		if (meas == null)
			return;

		// Collects "name + " for each visible channel, in channel order, for the overplot name.
		String label = "";
		double[] imp = null;
		// wie viele Punkte abgeschnitten werden
		int absSamples = Math.abs(Analyser.centimetersToSamples(meas.getMinimumDistance(), meas.getFs()));
		
		for (int i = 0; i < visibleChannels.length; i++)
		{
			if (visibleChannels[i])
			{
				CarmaChannel channel = meas.getChannel(i);
				
				double[] curImp;
				
				// if EQ is active
				if (MainPanelFrequency.isEqEnabled())
					curImp = meas.getImpulseResponseWithEq(i);
				else
					curImp = meas.getImpulseResponse(i);
												
				// The smoothed magnitude is only used as a gate here: a channel whose magnitude is
				// null adds nothing to the sum, the same rule paintPanel applies.
				double[] logMag = meas.getLog20MagSmoothed(Analyser.getInstance().applyWindow(curImp));
				if (logMag != null)
					imp = sumImpulseResponses(imp, curImp, absSamples, channel, meas.getFs());
				label += Localizer.translate(channel.getName()) + " + ";
			}
		}
		
		// No overplot is added when no visible channel produced data.
		if (imp == null)
			return;

		String overplotName = meas.getName();
		if (Carma4Settings.overplotChannelNameSuffix)			
			overplotName += " (" + label.substring(0, label.length() - 3) + ")";

		// The overplot keeps the summed impulse response without the window, unlike the summed
		// curve drawn in paintPanel.
		meas.addOverplot(overplotName, imp);
	}
	
	
	/**
	 * Creates/alters a sum of impulse responses
	 * 
	 * @param sumImp
	 *            The sum of the imp-responses
	 * @param nextImp
	 *            The imp-response that is added to sumImp
	 * @param impOffset
	 *            The left-sided offset, in samples, that is introduced in the
	 *            imp-responses
	 * @param channel
	 *            Measurement channel
	 * @param fs
	 *            Sample frequency
	 * @return imp-reponse, represented by a double-array
	 */
	private static double[] sumImpulseResponses(double[] sumImp, double[] nextImp, int impOffset, CarmaChannel channel, int fs) 
	{
		// If there is no sum yet
		if (sumImp == null)
			sumImp = new double[nextImp.length];

		// Determine virtual offset in samples
		int virtOffset = channel.getAbsolutePosition() + Analyser.centimetersToSamples(channel.getVirtualOffset(), fs);

		// Sum imp-responses
		int max = Math.min(sumImp.length - impOffset, nextImp.length) - virtOffset;
		// Writes start at impOffset + virtOffset, and max keeps the last write below
		// sumImp.length. Example: sum length 1000, impOffset 10, next length 1000, virtOffset 5
		// gives max = 990 - 5 = 985, so indices 15..999 are written.
		for (int idx = 0; idx < max; idx++)
			sumImp[idx + impOffset + virtOffset] += nextImp[idx];

		// This is the given array, changed in place, or a new one on the first call; its length is
		// fixed by the first response.
		return sumImp;
	}


	/**
	 * draws the plot curves of all visible overplots that are not graphic overplots
	 * 
	 * @param g2d
	 *            - graphic object
	 * @param wYstartPos
	 *            - start position from where to paint the next element
	 * @return number of drawn overplots
	 */
	@Override
	final protected int drawOverplots(Graphics2D g2d, int wYstartPos)
	{
		List<PlotTrace> overplotData = new ArrayList<PlotTrace>();

		for (CarmaOverplot ov : (List<CarmaOverplot>) meas.getOverplotList())
		{
			// graphic overplots are not displayed here
			if (ov.isVisible() && !ov.isGraphicOverplot())
			{
				// magnitude of overplot
				double[] logMag = CarmaMeasurement.getOverplotLogMag(ov);
				
				// construct PlotTrace
				PlotTrace pd = new PlotTrace(ov.getName(), ov.getColor(), ov.getStroke());
				// yScale carries the dB span and yReference carries {top dB value, top margin};
				// drawOverplotCurves reads them back to turn dB into pixels.
				pd.setDataWithSampleRate(logMag, ov.getFs());
				pd.setYScale(yScaleLeft);
				pd.setYReference(new float[] {yMaxLeft, marginTop});

				// set range
				int[] range = ov.getPlotRange();
				int rMin = (int)Math.round(Analyser.getInstance().freqToBin(range[0], ov.getFs()));
				int rMax = (int)Math.round(Analyser.getInstance().freqToBin(range[1], ov.getFs()));
				if (!Carma4Settings.enableAutoSave)
					rMin = Math.max(rMin, Analyser.getInstance().getWindowLength());
				// Keeps the last plotted bin inside the magnitude data.
				rMax = Math.min(rMax, logMag.length - 1);
				pd.setPlotRange(rMin, rMax);
				
				overplotData.add(pd);
			}
		}

		if (overplotData.size() > 0)
		{
			drawOverplotCurves(g2d, overplotData, meas.getFs());
			drawLegend(g2d, overplotData, wYstartPos);
		}
		
		return overplotData.size();
	}


	/**
	 * paint only the mag overplots on an individual area of the paint area.
	 * 
	 * @param graphics2
	 *            - graphic object
	 * @param list
	 *            - overplot data
	 * @param fs
	 *            - sample frequency used for the marker line
	 */
	private void drawOverplotCurves(Graphics2D graphics2, java.util.List<PlotTrace> list, int fs)
	{
		Analyser analyser = Analyser.getInstance();

		if (list.size() > 0)
		{
			// array with coordinates
			GeneralPath[] generalPathArr = new GeneralPath[list.size()];

			for (int idx = 0; idx < generalPathArr.length; ++idx)
			{
				generalPathArr[idx] = new GeneralPath();

				PlotTrace pd = list.get(idx);

				// calculate start and end index
				double startIdx_ = analyser.freqToBin(xMin, pd.getSampleRate());
				// The x axis is logarithmic in bins: x = marginLeft + widthDec * log10(bin /
				// startBin). Example: paintWidth 600 over bins 10..10000 is 3 decades, so 200 px
				// per decade, and bin 100 lands 200 px right of marginLeft.
				double endIdx_ = analyser.freqToBin(xMax, pd.getSampleRate());

				// width of a step on the screen between two frequency steps
				double widthDec = paintWidth / (Math.log10(endIdx_ / startIdx_));

				// the log10 value of the start index
				double startDec = Math.log10(startIdx_);

				int startIdx = (int) Math.round(startIdx_);
				// Runs one bin past the right edge so the curve reaches it; the plot range and the
				// data length then cap the value.
				int endIdx = (int) Math.ceil(endIdx_ + 1.0);
				double curX = marginLeft;

				// the data
				double[] data =  pd.getData();
			
				// the magnitude scale
				float yScaleL = pd.getYScale();

				float[] yReference = pd.getYReference();
				
				int[] range = pd.getPlotRange();
				if (range[0] > startIdx)
				{
					startIdx = range[0];
					// A later start bin also moves the first x position, keeping the same log
					// mapping.
					curX = (float) (marginLeft + widthDec * (Math.log10(startIdx) - startDec));
				}
				endIdx = Math.min(endIdx, range[1]);

				endIdx = Math.min(endIdx, data.length - 1);

				// y = marginTop + (topDb - value) * paintHeight / dbSpan. Example: top 10 dB,
				// value -10 dB, span 40 dB and height 400 px give 200 px below the top.
				generalPathArr[idx].moveTo(curX, yReference[1] + (float) (yReference[0] - data[startIdx]) * paintHeight / yScaleL);

				double curYPx = 0;
				double oCurX = curX; // last x position
				
				for ( int i=startIdx; i < endIdx; ++i)
				{
					curX = marginLeft + widthDec * Math.log10((double) i / (double) startIdx_);

					// only add a point if it is more than one pixel away from the last one
					if (curX - oCurX > 1)
					{
						oCurX = curX;
						curYPx = yReference[1] + (yReference[0] - data[i]) * paintHeight / yScaleL;
						generalPathArr[idx].lineTo(curX, curYPx);
					}
				}

				// paint curve
				graphics2.setColor(pd.getColor());
				graphics2.setStroke(pd.getStroke());
				graphics2.draw(generalPathArr[idx]);
			}

			// The fmin line is drawn only when the window length, taken as a bin, lies at or right
			// of the first visible bin.
			double bin = analyser.freqToBin(xMin, fs);
			// draw marker line for initial window length
			if (analyser.getWindowLength() >= bin)
			{
				double end = analyser.freqToBin(xMax, fs);
				double widthDecade = paintWidth / (Math.log10(end / bin));
				double startDecade = Math.log10(bin);

				graphics2.setColor(dimColor);
				float curXPx = (float) (marginLeft + widthDecade * (Math.log10(analyser.getWindowLength()) - startDecade));
				graphics2.draw(new Line2D.Float( curXPx, marginTop+1, curXPx, bottom-1));
				graphics2.setFont(Carma4Defaults.smallFont);
				graphics2.drawString("fmin", curXPx + 5, bottom - 5);
			}
		}
	}

	
	/**
	 * paint the panel 
	 * 
	 * @param g2d
	 *            - graphic object
	 * @param printing
	 *            - is printing
	 */
	@Override
	final public void paintPlot(Graphics2D g2d, boolean printing) {
		double[] log20mag ;
		// Draw order sets the layering: grid, calibration curve, background overplots, channel
		// curves and sum, legend, foreground overplots, then border and labels on top.
		super.paintPlot(g2d, printing);

		g2d.setColor(gridColor);
		drawVerticalGrid(g2d);
		drawHorizontalGrid(g2d);

		if (!meas.isMagnitudeDataOnly())
		{
			int yPosCurve = 0;
			
			// calibration target curve
			yPosCurve = drawCalCurve(g2d, meas.getFs(), yPosCurve) ; 

			// overplots behind the channel curves
			if (overplotsInBackground)
			{
				// yPosCurve carries the legend's vertical position from one drawing step to the
				// next.
				yPosCurve = drawOverplots(g2d, yPosCurve);
			}

			ArrayList<PlotTrace> pdList = new ArrayList<PlotTrace>();

			// plot the channel curves and their sum, unless only overplots are to be plotted
			if (!plotOnlyOverplotsFlag)
			{
				double[] imp = null;
				int fs = meas.getFs();

				// wie viele Punkte abgeschnitten werden
				int absSamples = Math.abs(Analyser.centimetersToSamples(meas.getMinimumDistance(), fs));

				for (int ch = 0; ch < visibleChannels.length; ch++)
				{
					double[] impulseResponse;
					
					if (MainPanelFrequency.isEqEnabled())
						impulseResponse = meas.getImpulseResponseWithEq(ch);
					else
						impulseResponse = meas.getImpulseResponse(ch);
					
					if (!visibleChannels[ch] || impulseResponse == null)
						continue;

					double[] windowedResponse = Analyser.getInstance().applyWindow(impulseResponse);
					
					double[] logMag = meas.getLog20MagSmoothed(windowedResponse);
										
					CarmaChannel channel = meas.getChannel(ch);
										
					// A channel counts toward the sum even when hideChannelCurves hides its own
					// curve.
					if (logMag != null) {
						// Sum up imp-responses
						imp = sumImpulseResponses(imp, impulseResponse, absSamples, channel, fs);
					}

					if (logMag == null || hideChannelCurves)
						continue;
					
					// channelColors has eight entries, so the channel index must stay below 8
					// here.
					PlotTrace pd = new PlotTrace(Localizer.translate(channel.getName()), channelColors[ch], channelLineStroke);
					pd.setDataWithSampleRate(logMag, fs);
					pd.setYScale(yScaleLeft);
					pd.setYReference(new float[] {yMaxLeft, marginTop});
					pdList.add(pd);
					
					if (Carma4Settings.enableDefaultOverlay)
						pd.setPlotRange(Analyser.getInstance().getWindowLength(), logMag.length - 1);
				}

				// Calculate summed curve
				if (imp != null)
				{
					// The impulse responses are added in the time domain and windowed once
					// afterwards, so the delays between channels shape the summed magnitude.
					imp = Analyser.getInstance().applyWindow(imp);
					CalibrationCompensator cc = new CalibrationCompensator(meas.getCalibrationDataSet());
					// Smooth
					log20mag = Analyser.getInstance().smoothWithCorrection(imp, cc, fs);
					
					PlotTrace pd = new PlotTrace(Localizer.translate("SUM"), secondaryPlotColor, sumLineStroke);
					pd.setDataWithSampleRate(log20mag, fs);
					pd.setYScale(yScaleLeft);
					pd.setYReference(new float[] {yMaxLeft, marginTop});

					if (Carma4Settings.enableDefaultOverlay)
						pd.setPlotRange(Analyser.getInstance().getWindowLength(), log20mag.length - 1);

					pdList.add(pd);
				}
			}

			if (!plotOnlyOverplotsFlag)
				drawOverplotCurves(g2d, pdList, meas.getFs());

			yPosCurve = drawLegend(g2d, pdList, yPosCurve);
			if (!overplotsInBackground)
			{
				drawOverplots(g2d, yPosCurve);
			}
		}

		paintMargins(g2d, printing);
		g2d.setColor (printing ? Color.BLACK : axisColor);
		drawLeftAxisLabels(g2d, 1);
		drawXAxisLabels(g2d, 1);
		paintFooter(g2d);
		g2d.setColor (printing ? Color.BLACK : headlineTextColor);
		drawHeadline(g2d);
		paintAxisLabels(g2d);
		paintError(g2d);
		paintZoomRectangle(g2d);
	}
	

}
