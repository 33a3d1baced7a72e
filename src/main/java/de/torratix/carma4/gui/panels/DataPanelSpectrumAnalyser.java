/*
 * Draws the magnitude spectrum of a spectrum-analyser measurement on a logarithmic frequency axis,
 * and offers smoothing, FFT size and window function choices in a context menu. The constructor
 * registers the panel as the measurement's change listener, so each update only triggers a
 * repaint. paintPlot draws the grid, optional band bars, overplots and the live traces built by
 * buildTraces, which also passes distortion data to the bottom panel. drawTraces maps FFT bins to
 * pixels with one log10 scale shared by live and overplot traces, and labels harmonics 2, 3 and 5
 * of tonal signals. Each inner action writes one setting to the measurement and refreshes the
 * panel.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.action.DataPanelAction;
import de.torratix.carma4.core.data.CarmaFreqBand;
import de.torratix.carma4.core.data.CarmaFreqBandFactory;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.DistortionCalculator;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.Measurement2;
import de.torratix.carma4.core.measurement.OverplotHolder;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.SplModeSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.carma4.gui.util.PlotTrace;
import de.torratix.tools.TorratixPrefs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Frequency panel whose view range, margins, scales and legend drawing come from DataPanelFreq; it
 * overrides painting, vertical zoom, the right axis and the context menu for a spectrum display.
 */
public class DataPanelSpectrumAnalyser extends DataPanelFreq 
implements Measurement2.MeasChangedListener {
	
	private static final long serialVersionUID = -3007742258558580916L;
	/**
	 * Span in degrees for the right-axis labels; divided by 4 it gives steps of 90 from 180 down
	 * to -180.
	 */
	private float phaseRangeScale = 360f;
	/**
	 * Static, so each constructor call overwrites it with the localized abbreviation; it prefixes
	 * the harmonic number in labels drawn by drawTraces.
	 */
	private static String distortionAbbr = "k"; 

	private SpectrumAnalyser spectrumMeasurement;
	/**
	 * Set in buildTraces and read by drawTraces to place the harmonic labels.
	 */
	private DistortionCalculator distInfo;
	
	// trace visibility bits: 1 current spectrum, 2 averaged spectrum, 4 frequency bands
	public static int traceMask = 31;

	/**
	 * Passed to computeSpectrum on every paint.
	 */
	private SplModeSettings splMode;
 	
	/**
	 * The argument is cast to SpectrumAnalyser, so any other Measurement2 raises
	 * ClassCastException. The listener is registered before the bottom panel and scroll bar exist.
	 */
	public DataPanelSpectrumAnalyser(Measurement2 spectrumMeasurement) {
		super(null, 1, 1);

		this.spectrumMeasurement = (SpectrumAnalyser)spectrumMeasurement;
		this.spectrumMeasurement.setOnMeasChangedListener(this);
			
		bottomPanel = new BottomPanelSpectrumAnalyser(this);
		
		carmaScrollBarV = new CarmaScrollBar(1, this, true);
		addScrollBar(carmaScrollBarV.getJScrollBar(), 1);

		setHeadline(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE"));
		setHorizIntervals(8);
		setNumberFormats("#####", "##0.0", "##0.0");
		resetZoom();
		
		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
		prefs.getBoolean("SPL_MODE", false);
		prefs.getInt("MEASUREMENT_MODE", CarmaMeasurement.MeasurementMode.LOUDSPEAKER_MEASUREMENT.ordinal());
		boolean splModeDefault = Carma4Defaults.splMode;
		// The first four arguments give the visible frequency span of 20 to 24000 Hz and the level
		// span of -140 to 20 dBFS.
		setAxisRanges(20f, 24000f, -140f, 20f, 2.5f, 192000f);
		setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" + Localizer.translate("UNIT_DBFS") + ")");
		setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBFS"));
		// Index into yGridStepsLog; selected and default are set together so a zoom reset returns
		// to this step.
		selectedGridScaleY = 7;
		defaultGridScaleY = 7;
		distortionAbbr = Localizer.translate("DISTORTION_ABBR");	
	}

	/**
	 * Steps to the next finer grid step (never below index 0) and recentres the view on the
	 * current midpoint, so the new window is eight grid steps tall.
	 */
	@Override
	public final void zoomInY() {
		float[] yRanges = getViewRange();

		selectedGridScaleY = Math.max(selectedGridScaleY - 1, 0);
		// A lower bound of exactly 2*min - max means the view reaches one full default span below
		// the default; with -140..20 that is -300. It is snapped back to the default minimum
		// before the midpoint is taken.
		if (yRanges[2] == 2f * yMinLeftDefault - yMaxLeftDefault) yRanges[2] = yMinLeftDefault;
		// Midpoint of the range. For -140..20: (20 + 140) / 2 - 140 = -60. Interval 10 then gives a
		// window of -100..-20, eight intervals tall.
		float yCenter = (yRanges[3] - yRanges[2]) / 2f;
		float yMid = yCenter + yRanges[2];
		float interval = yGridStepsLog[selectedGridScaleY];
		setViewRange(yRanges[0], yRanges[1], yMid - 4f * interval, yMid + 4f * interval);

		// The scroll bar works in integers, so the step is scaled: interval 10 with plotScaleTypeY
		// 1 gives a block increment of 100.
		int scale = plotScaleTypeY == 1 ? 10 : 10000;
		carmaScrollBarV.getJScrollBar().setBlockIncrement(Math.round(scale * interval));
	}

	/**
	 * Same recentring as zoomInY, but moves to the next coarser step, capped at the last table
	 * entry.
	 */
	@Override
	public final void zoomOutY() {
		float[] yRanges = getViewRange();

		selectedGridScaleY = Math.min(selectedGridScaleY + 1, yGridStepsLog.length - 1);
		float yCenter = (yRanges[3] - yRanges[2]) / 2f;
		float yMid = yCenter + yRanges[2];
		float interval = yGridStepsLog[selectedGridScaleY];
		setViewRange(yRanges[0], yRanges[1], yMid - 4f * interval, yMid + 4f * interval);

		int scale = plotScaleTypeY == 1 ? 10 : 10000;
		carmaScrollBarV.getJScrollBar().setBlockIncrement(Math.round(scale * interval));		
	}

	/**
	 * Stacks the text lines by font height: smoothing and FFT size, then window, then the
	 * high-pass line only when getEqFreq is non-zero.
	 */
	@Override
	protected final void drawHeadline(Graphics2D g) {
		g.setFont(Carma4Defaults.tinyFont);
		g.setColor(headlineTextColor);
		String headline = Localizer.translate("SMOOTHING") + ": "
			+ FractionUtil.fractionToString(spectrumMeasurement.getSmoothing());
		headline += " | " + Localizer.translate("FFT_SIZE") 
			+ ": " + spectrumMeasurement.getFftSize();

		int h = smallFontMetric.getHeight();
		g.drawString(headline, marginLeft + gap, marginTop + h);
		g.drawString(Localizer.translate("WINDOW_FUNCTION") + ": " + Localizer.translate(spectrumMeasurement.getWindowType().name()),
			marginLeft + gap, marginTop + 2 * h);
		double eqFreq = SpectrumAnalyser.getEqFreq();
		if (eqFreq != 0) {
			g.drawString(Localizer.translate("HIGH_PASS_FILTER") + ": "
				+ eqFreq + " " + Localizer.translate("UNIT_HZ"),
				marginLeft + gap, marginTop + 3 * h);
		}
		// errorMsg holds the average-counter text set in buildTraces; it is centred horizontally
		// using smallFontMetric's width.
		if (errorMsg != null) {
			g.setFont(Carma4Defaults.boldFont);
			g.setColor(headlineTextColor);
			int wcentered = (paintWidth - smallFontMetric.stringWidth(errorMsg)) / 2;
			g.drawString(errorMsg, marginLeft + wcentered, bottom - 2 * gap);
		}
		
	    // Restores the default antialiasing hints once the text is drawn.
	    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT );
	    g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		
	}

	public final SpectrumAnalyser getSpectrumMeasurement() {
		return spectrumMeasurement;
	}

	/**
	 * Only schedules a repaint; the data itself is read again from the measurement when
	 * buildTraces runs during painting.
	 */
	@Override
	public final void onMeasChanged(Measurement2 meas) {
		repaint();
	}

	/**
	 * The measurement also serves as the overplot holder.
	 */
	@Override
	public final OverplotHolder getOverplotData() {
		return spectrumMeasurement;
	}
	
	/**
	 * Synchronized, so two painting threads cannot interleave updates to distInfo, errorMsg and
	 * the bottom panel. distMode records the last trace added: 0 none, 1 live, 2 averaged. This
	 * choice decides which spectrum the distortion readout comes from.
	 */
	private synchronized List buildTraces() {
		List traces = new ArrayList();
		int distMode = 0;
		
		double[] spectrum = spectrumMeasurement.computeSpectrum(splMode);
		if (spectrum != null) {
			// Bit 1 of traceMask turns the live trace on.
			if ((traceMask & 1) != 0) {
				double[] spectrumDb = Analyser.toDecibels(spectrum);
				PlotTrace trace = new PlotTrace(Localizer.translate("MAGNITUDE"), 
						primaryPlotColor, plainStroke);
				// Only the live trace is given its sample rate; the averaged trace gets its values
				// through setData alone.
				trace.setDataWithSampleRate(spectrumDb, spectrumMeasurement.getFs());
				trace.setYScale(yScaleLeft);
				// Vertical reference pair of top level and top pixel; drawTraces maps a level v to
				// y = lim[1] + (lim[0] - v) * paintHeight / yScale.
				float[] lim = new float[2];
				lim[0] = yMaxLeft;
				lim[1] = marginTop;
				trace.setYReference(lim);
				traces.add(trace);
				distMode = 1;
			}
		}
		double[] avgSpectrum = spectrumMeasurement.computeAveragedSpectrum();
		if (avgSpectrum != null) {
			// The averaged trace needs averaging switched on and bit 2 of traceMask.
			if (spectrumMeasurement.isAveraging() && (traceMask & 2) != 0) {
				double[] avgSpectrumDb = Analyser.toDecibels(avgSpectrum);
				PlotTrace trace = new PlotTrace(spectrumMeasurement.getAverageType().toString(), secondaryPlotColor, plainStroke);
				trace.setData(avgSpectrumDb);
				trace.setYScale(yScaleLeft);
				float[] lim = new float[2];
				lim[0] = yMaxLeft;
				lim[1] = marginTop;
				trace.setYReference(lim);
				traces.add(trace);
				distMode = 2;
				
				distInfo = spectrumMeasurement.createSpectrum(avgSpectrum);
				
				((BottomPanelSpectrumAnalyser)this.bottomPanel).setDistortion(distInfo);
			}
		}
		
		// With no trace drawn, the bottom panel's distortion readout is cleared rather than left
		// stale.
		if (distMode == 0) {
			((BottomPanelSpectrumAnalyser)this.bottomPanel).clearDistortion();
		} else if (distMode == 1 && spectrum != null) {
			distInfo = spectrumMeasurement.createSpectrum(spectrum);
			((BottomPanelSpectrumAnalyser)this.bottomPanel).setDistortion(distInfo);			
		} else if (distMode == 2 && avgSpectrum != null) {
			distInfo = spectrumMeasurement.createSpectrum(avgSpectrum);
			((BottomPanelSpectrumAnalyser)this.bottomPanel).setDistortion(distInfo);
		}

		// Read every paint so drawHeadline shows the current average counter.
		errorMsg = spectrumMeasurement.getAverageCounterText();
		return traces;
	}
	
	/**
	 * Draws each visible overplot that has a spectrum and returns how many it drew, so the caller
	 * can stack later legend entries below them.
	 */
	@Override
	protected final int drawOverplots(Graphics2D g, int traceCount) {
		List traces = new ArrayList();
		Iterator iter = spectrumMeasurement.getOverplotList().iterator();
		while (iter.hasNext()) {
			CarmaOverplot overplot = (CarmaOverplot)iter.next();
			if (overplot.isVisible()) {
				double[] spectrum = spectrumMeasurement.getOverplotSpectrum(overplot);
				if (spectrum != null) {
					PlotTrace trace = new PlotTrace(overplot.getName(), overplot.getColor(), overplot.getStroke());
					trace.setDataWithSampleRate(spectrum, overplot.getFs());
					trace.setYScale(yScaleLeft);
					float[] lim = new float[2];
					lim[0] = yMaxLeft;
					lim[1] = marginTop;
					trace.setYReference(lim);
					int[] plotRange = overplot.getPlotRange();
					// Each overplot's plot range in Hz is turned into bins with its own sample
					// rate; the upper bin is clamped to the last array index.
					int rangeMin = (int)Math.round(spectrumMeasurement.freqToBin(plotRange[0], overplot.getFs()));
					int rangeMax = (int)Math.round(spectrumMeasurement.freqToBin(plotRange[1], overplot.getFs()));
					boolean enableDefaultOverlay = Carma4Settings.enableDefaultOverlay;
					trace.setPlotRange(rangeMin, Math.min(rangeMax, spectrum.length - 1));
					traces.add(trace);
				}
				
			}
		}

		if (traces.size() > 0) {
			double[] freqlim = spectrumMeasurement.freqRangeToBins(xMin, xMax);
			// overplot=true suppresses the harmonic labels for these traces.
			drawTraces(g, traces, freqlim[0], freqlim[1], true);
			drawLegend(g, traces, traceCount);
		}
		return traces.size();
	}
	
	/**
	 * Maps bin j to x = marginLeft + paintWidth * log10(j / rangeMin) / log10(rangeMax /
	 * rangeMin). With rangeMin 10, rangeMax 1000 and paintWidth 600, bin 100 lands at marginLeft +
	 * 300.
	 */
	private void drawTraces(Graphics2D g, List traces, double rangeMin, double rangeMax, boolean overplot) {
		double yScaleX = paintWidth / Math.log10(rangeMax / rangeMin);
		double startX = Math.log10(rangeMin);
		if (traces.size() > 0) for (int i = 0; i < traces.size(); i++) {
			GeneralPath path = new GeneralPath();
			// The drawn bins run from the rounded start up to one past rangeMax, then are narrowed
			// by the trace's own plot range.
			int commtStart = (int)Math.round(rangeMin);
			int commtEnd = (int)Math.round(rangeMax + 1);
			double x = marginLeft;
			double y;
			PlotTrace trace = (PlotTrace)traces.get(i);
			double[] data = trace.getData();
			float xscale = trace.getYScale();
			float[] lim = trace.getYReference();
			
			int[] range = trace.getPlotRange();
			// When the trace begins later than the view, the start x is moved to that bin so the
			// path does not start at the left margin.
			if (range[0] > commtStart) {
				commtStart = range[0];
				x = (float)(marginLeft + yScaleX * (Math.log10(commtStart) - startX));
			}
			commtEnd = Math.min(commtEnd, range[1]);
			y = lim[1] + ((float)(lim[0] - data[commtStart]) * paintHeight) / xscale;
			path.moveTo(x, y);
			// last drawn x position and level; a point is added when x advances by more than a pixel or the level rises
			double lastX = x;
			double lastLevel = data[commtStart];
			for (int j = commtStart; j < commtEnd; j++) {
				x = marginLeft + yScaleX * (Math.log10(j / rangeMin));
				if (x - lastX > 1 || data[j] > lastLevel) {
					y = lim[1] + ((lim[0] - data[j]) * paintHeight) / xscale;
					// Screen y grows downward, so taking the minimum caps points just below the
					// axis line.
					y = Math.min(y, bottom + 1);	//	don't draw below X axis
					path.lineTo(x, y);
					lastX = x;
					lastLevel = data[j];
				}
			}
			
			g.setColor(trace.getColor());
			g.setStroke(trace.getStroke());
			g.draw(path);

			g.setFont(Carma4Defaults.microFont);
			// Only the first trace in the list gets harmonic labels, and only when bit 1 or 2 of
			// traceMask is set.
			boolean showInfo = (traceMask & (2 | 1)) != 0 && i == 0;
			if (distInfo != null && showInfo) {
				// Harmonic bins are multiples of the fundamental bin: a fundamental at bin 100
				// places labels at bins 200, 300 and 500. Labels need the second harmonic above
				// bin 10.
				int idx = 2 * distInfo.getFundamentalBin();
				if (spectrumMeasurement.isTonalSignal() && idx > 10 && !overplot) {
					x = marginLeft + yScaleX * Math.log10(idx / rangeMin);
					// Each label sits 20 pixels above the highest level within five bins of the
					// harmonic, so it clears a slightly offset peak.
					y = lim[1] + ((lim[0] - peakLevelNear(data, idx)) * paintHeight) / xscale;
					g.drawString(distortionAbbr + "2", Math.round(x - 5), Math.round(y - 20));
					idx = 3 * distInfo.getFundamentalBin();
					x = marginLeft + yScaleX * Math.log10(idx / rangeMin);
					y = lim[1] + ((lim[0] - peakLevelNear(data, idx)) * paintHeight) / xscale;
					g.drawString(distortionAbbr + "3", Math.round(x - 5), Math.round(y - 20));
					idx = 5 * distInfo.getFundamentalBin();
					x = marginLeft + yScaleX * Math.log10(idx / rangeMin);
					y = lim[1] + ((lim[0] - peakLevelNear(data, idx)) * paintHeight) / xscale;
					g.drawString(distortionAbbr + "5", Math.round(x - 5), Math.round(y - 20));
				}
			}
		}
	}

	/**
	 * Order matters for layering: grid first, then band bars, overplots and live traces, with
	 * labels, legend, cursor and headline last so they paint on top. overplotsInBackground
	 * decides whether overplots go under or over the live traces. traceCount is passed along so
	 * legend entries stack.
	 */
	@Override
	public final void paintPlot(Graphics2D g, boolean isPrint) {
		super.paintPlot(g, isPrint);
		g.setColor(gridColor);
		drawVerticalGrid(g);
		drawHorizontalGrid(g);
		
		int traceCount = 0;
		// Band bars appear only when a band type is selected and bit 4 of traceMask is set.
		if (spectrumMeasurement.getFreqBands() != CarmaFreqBandFactory.FreqBands.BAND_NONE && (traceMask & 4) != 0) {
			double rangeMin = xMin;
			double rangeMax = xMax;
			double fdecades_corr = rangeMax / rangeMin;
			double yScaleX = paintWidth / Math.log10(fdecades_corr);
			ArrayList bandlist = spectrumMeasurement.getFreqBandList();
			float[] lim = new float[2];
			lim[0] = yMaxLeft;
			lim[1] = marginTop;
			// Translucent fill (alpha 100) with an opaque outline of the same hue.
			Color color1 = new Color(0, 80, 80, 100);
			Color color = new Color(0, 80, 80, 255);
			g.setStroke(plainStroke);

			Iterator iter = bandlist.iterator();
			while (iter.hasNext()) {
				CarmaFreqBand band = (CarmaFreqBand)iter.next();
				// Skips bands lying wholly below the view start and bands centred above 20000 Hz.
				if (!(band.fmax < rangeMin) && !(band.fcenter > 20000.0)) {
					// Band levels are treated as power ratios: a level of 0.01 becomes -20 dB.
					double level = 10.0d * Math.log10(band.level);
					double xscale = marginLeft + yScaleX * Math.log10(band.fmin / rangeMin);
					double wscale = marginLeft + yScaleX * Math.log10(band.fmax / rangeMin) - xscale;
					// Same level-to-pixel mapping as the traces, so bars line up with them.
					double yscale = lim[1] + ((lim[0] - level) * paintHeight) / yScaleLeft;
					
					g.setColor(color1);
					g.fill(new Rectangle2D.Double(xscale, yscale, wscale, bottom - yscale));
					
					g.setColor(color);					
					Rectangle2D rect = new Rectangle2D.Double(xscale, yscale, wscale, bottom - yscale);
					g.draw(rect);
				}
			}
			List traces = new ArrayList();
			traces.add(new PlotTrace(spectrumMeasurement.getFreqBands().toString(), color, plainStroke));
			drawLegend(g, traces, 0);
			// One legend slot is taken by the band entry, so trace legends start below it.
			traceCount = 1;
		}

		// Overplots drawn first end up under the live traces; their count shifts the live legend
		// entries down.
		if (overplotsInBackground) traceCount += drawOverplots(g, traceCount);
		spectrumMeasurement.getFs();
		List traces = buildTraces();
		double[] freqlim = spectrumMeasurement.freqRangeToBins(xMin, xMax);

		drawTraces(g, traces, freqlim[0], freqlim[1], false);
		// drawLegend returns the running entry count, passed on so foreground overplots continue
		// the legend.
		traceCount = drawLegend(g, traces, traceCount);

		if (!overplotsInBackground) {
			drawOverplots(g, traceCount);
		}
		
		paintMargins(g, isPrint);
		g.setColor(isPrint ? Color.BLACK : axisColor);
		drawLeftAxisLabels(g, 1);
		drawXAxisLabels(g, 1);
		paintFooter(g);
		g.setColor(isPrint ? Color.BLACK : headlineTextColor);
		paintAxisLabels(g);
		paintError(g);
		paintZoomRectangle(g);
		drawHeadline(g);
	}

	@Override
	public final void addOverplotToMeas() {
		spectrumMeasurement.addSpectrumOverplot();
	}
	
	/**
	 * Returns the maximum of data from idx-5 up to, but not including, min(length-1, idx+5), or
	 * -160 when that window is empty. Callers pass idx above 10, so the start index is never
	 * negative.
	 */
	private static double peakLevelNear(double[] data, int idx) {
		double level = -160;
		int srange = 5;
		int lim = Math.min(data.length - 1, idx + srange);
		for (int i = idx - srange; i < lim; i++) level = Math.max(level, data[i]);
		return level;
	}
	
	/**
	 * Draws five labels, 180, 90, 0, -90 and -180 degrees, at every second horizontal grid
	 * interval, offset 3 pixels for the text baseline.
	 */
	@Override
	public final void drawRightAxisLabels(Graphics2D g, int traceCount) {
		g.setFont(Carma4Defaults.baseFont);
		g.setColor(axisColor);

		float fscaleY = phaseRangeScale / 4f;
		String unit = Localizer.translate("UNIT_DEGREE");
		for (int i = 0; i <= 4; i++) {
			float phase = 180f - i * fscaleY;
			float yscale = (float)paintHeight / horizIntervals;
			yscale *= 2f;
			g.drawString((int)phase + unit, right + 10, i * yscale + marginTop + 3f);
		}		
	}
	
	/**
	 * Builds three radio submenus whose entries for the current smoothing, FFT size and window are
	 * preselected, then adds the zoom items and shows the menu at the mouse position.
	 */
	@Override
	protected final void showContextMenu(MouseEvent e) {
		DataPanelMenuFactory menuFactory = 
			new DataPanelMenuFactory(this, Analyser.getInstance());
		{
			JPopupMenu menu = new JPopupMenu();
			{
				JMenu subMenu = new JMenu(Localizer.translate("SMOOTHING"));
				String[] fractions = Carma4Defaults.smoothingFractions;
				int currentFraction = spectrumMeasurement.getSmoothing();
				for (int i = 0; i < fractions.length; i++) {
					// Each fraction string is parsed to the same integer form that getSmoothing
					// returns, so the current choice can be marked.
					int smoothing = FractionUtil.stringToFraction(fractions[i]);
					JRadioButtonMenuItem fractionItem = new JRadioButtonMenuItem(new SpectrumAnalyserSmoothingAction(this, fractions[i], smoothing));
					if (currentFraction == smoothing) fractionItem.setSelected(true);
					subMenu.add(fractionItem);
				}
				menu.add(subMenu);
			}
			{
				JMenu subMenu = new JMenu(Localizer.translate("FFT_SIZE"));
				String[] fftSizes = Carma4Defaults.fftSizes;
				String currentFftSize = Integer.toString(spectrumMeasurement.getFftSize());
				// The last two entries of fftSizes are left out of the menu.
				for (int i = 0; i < fftSizes.length - 2; i++) {
					JRadioButtonMenuItem item = new JRadioButtonMenuItem(new SpectrumAnalyserFftSizeAction(this, fftSizes[i]));
					// The current size is compared as text against the menu strings.
					if (currentFftSize.equals(fftSizes[i])) item.setSelected(true);
					subMenu.add(item);
				}
				menu.add(subMenu);
			}
			{
				JMenu subMenu = new JMenu(Localizer.translate("WINDOW_FUNCTION"));
				WindowFunction.WindowType[] windowTypes = WindowFunction.allWindowTypes();
				WindowFunction.WindowType currentWindowType = spectrumMeasurement.getWindowType();
				for (int i = 0; i < windowTypes.length; i++) {
					JRadioButtonMenuItem item = new JRadioButtonMenuItem(new SpectrumAnalyserWindowAction(this, windowTypes[i]));
					if (currentWindowType == windowTypes[i]) item.setSelected(true);
					subMenu.add(item);
				}
				menu.add(subMenu);
			}
			menu.addSeparator();
			menuFactory.addZoomItems(menu);
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Refreshes the bottom panel's overplot list before the view itself.
	 */
	@Override
	public final void refresh() {
		this.bottomPanel.refreshOverplot();
		refreshView(true);
	}
	
	/**
	 * Each action writes one setting to the enclosing panel's measurement and then calls
	 * refreshDataPanel so the plot is recomputed.
	 */
	class SpectrumAnalyserSmoothingAction extends DataPanelAction {
		private static final long serialVersionUID = 1L;
			
			public SpectrumAnalyserSmoothingAction(DataPanelSpectrumAnalyser dataPanel, String fractionString, int smoothing) {
				super(dataPanel, Localizer.translate(fractionString));
				this.smoothing = smoothing;				
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				spectrumMeasurement.setSmoothing(smoothing);
				refreshDataPanel();
			}

			private int smoothing;
			
	}
	
	class SpectrumAnalyserFftSizeAction extends DataPanelAction {
		private static final long serialVersionUID = 1L;
			
			public SpectrumAnalyserFftSizeAction(DataPanelSpectrumAnalyser dataPanel, String fftSize) {
				super(dataPanel, Localizer.translate(fftSize));
				this.fftSize = fftSize;				
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Menu strings are parsed on use; a non-numeric entry throws
				// NumberFormatException.
				int size = Integer.parseInt(fftSize);
				spectrumMeasurement.setFftSize(size);
				refreshDataPanel();
			}

			private String fftSize;
			
	}
	
	class SpectrumAnalyserWindowAction extends DataPanelAction {
		private static final long serialVersionUID = 1L;
			
			public SpectrumAnalyserWindowAction(DataPanelSpectrumAnalyser dataPanel, WindowFunction.WindowType windowType) {
				super(dataPanel, windowType.toString());
				this.windowType = windowType;				
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				spectrumMeasurement.setWindowType(windowType);
				refreshDataPanel();
			}

			private WindowFunction.WindowType windowType;
			
	}

}
