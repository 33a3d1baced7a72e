/*
 * Draws the smoothed magnitude responses of the measurements held by a MeasurementAverager into
 * one plot with a logarithmic frequency axis. The constructor ties the base panel to the
 * averager's first measurement. paintPlot renders the whole plot into a cached image that is
 * rebuilt only when flagged. buildPlotTraces turns each enabled entry into a trace that carries
 * its own sample rate, so each trace is mapped to pixels with its own bin range.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.MeasurementAverager;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Used to display the magnitude responses of the averaged measurements together
 */
public class DataPanelFreqAveraging extends DataPanelFreq
{
	private static final long serialVersionUID = 1L;
	
	// ATTRIBUTES /////////////////////////////////////////////////////////////
	
	private MeasurementAverager averager;
	
	/**
	 * Colors are chosen by entry index modulo the array length, so with 8 colors the entry at
	 * index 8 reuses the first. Disabled entries still use up their index, so a measurement keeps
	 * its color when others are switched off.
	 */
	public static Color plotColors[] = { new Color(75, 115, 205), new Color(160, 160, 160), new Color(107, 156, 132), new Color(150, 86, 238), new Color(25, 105, 105), new Color(210, 60, 106),
			new Color(156, 114, 114), new Color(255, 30, 204) };

	// PUBLIC METHODS //////////////////////////////////////////////////////////

	public DataPanelFreqAveraging(MeasurementAverager averager)
	{
		// The first measurement becomes the base class's meas, which paintPlot uses for the
		// fallback sample rate and for its view-changed flag.
		super(averager.getFirstMeasurement(), 1, 1);
		this.averager = averager;
		
		// Custom settings
		bottomPanel = null;
		
		// Components
		carmaScrollBarV = new CarmaScrollBar(1, this, true);
		addScrollBar(carmaScrollBarV.getJScrollBar(), 1);

		// Settings
		setHeadline(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE"));
		setLeftAxisLabel(Localizer.translate("MAGNITUDE") + " (" + Localizer.translate("UNIT_DBR") + ")");
		setHorizIntervals(8);
		setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBR"));
		setNumberFormats("#####", "##0.0", "##0.0"); // Axis labels format
		
		resetZoom();
	}
	
	// Overridden
	
	@Override
	public final void setChannelVisible(int dataChannel,  boolean store)
	{
		// Only records the channel; the traces change on the next cache rebuild, when
		// buildPlotTraces reads selectedChannel.
		selectedChannel = dataChannel;
	}

	@Override
	public final void paintPlot(Graphics2D g, boolean toPrint)
	{
		// The cached image is rebuilt if none exists, if a rebuild is flagged, if the
		// measurement's view changed, or when printing, because a print uses black labels.
		if ((plotImageCache == null) || (isRebuildNeeded()) || ((meas != null) && (meas.viewChanged())) || toPrint)
		{
			errorMsg = null; // Reset error message
			plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = plotImageCache.createGraphics();
			super.paintPlot(g2, toPrint);
			g2.setColor(gridColor);
			drawHorizontalGrid(g2);
			drawVerticalGrid(g2);
			
			// Without a measurement, 48000 Hz is assumed for the calibration curve and the fmin
			// marker.
			int fs = (meas != null) ? meas.getFs() : 48000;

			drawCalCurve(g2, fs, 0);

			// Create plot traces of the measurements
			List<PlotTrace> plotTraces = buildPlotTraces();

			// Draw the traces (logarithmic frequency axis)
			Analyser analyser = Analyser.getInstance();
			if (plotTraces.size() > 0)
			{
				for (int i = 0; i < plotTraces.size(); i++)
				{
					GeneralPath path = new GeneralPath();
					PlotTrace trace = plotTraces.get(i);
					// Each trace is mapped with its own sample rate, so measurements taken at
					// different rates line up on the same frequency axis.
					double startBin = analyser.freqToBin(xMin, trace.getSampleRate());
					double endBin = analyser.freqToBin(xMax, trace.getSampleRate());
					double pixelsPerDecade = paintWidth / Math.log10(endBin / startBin);
					double logStart = Math.log10(startBin);
					int firstBin = (int) Math.round(startBin);
					// endBin is rounded up and one more bin is added so the line reaches the right
					// edge. endIndex then clamps this to data.length - 1 so the data index stays
					// in range.
					int lastBin = (int) Math.ceil(endBin + 1.0);
					double startX = marginLeft;
					// With the default overlay on, bins up to the window length are left out. The
					// path then starts further right, by pixelsPerDecade * log10(firstBin /
					// startBin) pixels.
					if (analyser.getWindowLength() >= firstBin && Carma4Settings.enableDefaultOverlay)
					{
						firstBin = analyser.getWindowLength();
						startX = (float) (marginLeft + pixelsPerDecade * (Math.log10(firstBin) - logStart));
					}
					double[] data = trace.getData();
					float scale = trace.getYScale();
					float[] offsets = trace.getYReference();
					int endIndex = Math.min(lastBin, data.length - 1);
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
					g2.setColor(trace.getColor());
					g2.setStroke(trace.getStroke());
					g2.draw(path);
				}

				// Mark the lowest displayed frequency
				double startBin = analyser.freqToBin(xMin, fs);
				// The marker is drawn only when the window-length bin is at or above startBin, so
				// its x position is not left of marginLeft.
				if (analyser.getWindowLength() >= startBin)
				{
					double endBin = analyser.freqToBin(xMax, fs);
					double pixelsPerDecade = paintWidth / Math.log10(endBin / startBin);
					double logStart = Math.log10(startBin);
					g2.setColor(dimColor);
					float fminX = (float) (marginLeft + pixelsPerDecade * (Math.log10(analyser.getWindowLength()) - logStart));
					g2.draw(new Line2D.Float(fminX, marginTop + 1, fminX, bottom - 1));
					g2.setFont(Carma4Defaults.smallFont);
					g2.drawString("fmin", fminX + 5.0f, bottom - 5);
				}
			}

			paintMargins(g2, toPrint);
			
			// Axis labels
			g2.setColor(toPrint ? Color.BLACK : axisColor);
			drawLeftAxisLabels(g2, 1);
			drawRightAxisLabels(g2, 0);
			drawXAxisLabels(g2, 1);

			// Axes
			paintFooter(g2);

			// Axis description
			g2.setColor(toPrint ? Color.BLACK : headlineTextColor);
			paintAxisLabels(g2);

			// Display additional data fields
			paintError(g2);
			
			drawHeadline(g2);

			g2.dispose();
			
			// Both flags are cleared so later repaints only copy the cached image.
			if (meas != null)
				meas.setViewChanged(false);
			setViewChanged(false); // Turn off recalculation flag
		}
		
		// The cache is drawn scaled to the current size, so a resize without a rebuild stretches
		// the old image.
		g.drawImage(plotImageCache, 0, 0, getWidth(), getHeight(), null);
		if (toPrint)
			plotImageCache = null; // A print-styled image is not kept for screen display
		// The zoom rectangle is painted over the cached image on every repaint, so dragging it
		// does not force a rebuild.
		paintZoomRectangle(g);
	}
	
	// PRIVATE METHODS //////////////////////////////////////////////////////////
	
	private List<PlotTrace> buildPlotTraces()
	{
		List<PlotTrace> plotTraces = new ArrayList<PlotTrace>();
		int fs = -1;
		PlotTrace pt;
		int plotColorsLength = plotColors.length;
		
		List<MeasurementAverager.AveragerEntry> entries = averager.getEntries();
		for (int i = 0; i < entries.size(); i++)
		{
			MeasurementAverager.AveragerEntry entry = entries.get(i);
			if  (entry.isEnabled() == false)
				continue;
			
			CarmaMeasurement meas = entry.getMeasurement();
			double[] freqr = meas.getFreqData(this.selectedChannel);
			// Measurements with no data for the selected channel add no trace, but they still use
			// up their color index.
			if (freqr != null)
			{
				fs = meas.getFs();
				
				double[] logMagni = meas.getLog20MagSmoothed(freqr);
				pt = new PlotTrace("", plotColors[i % plotColorsLength], plainStroke); // get fresh trace
				pt.setDataWithSampleRate(logMagni, fs);
				pt.setYScale(yScaleLeft);
				pt.setYReference(new float[] { yMaxLeft, marginTop });
				if (Carma4Settings.enableDefaultOverlay)
					pt.setPlotRange(Analyser.getInstance().getWindowLength(), logMagni.length-1);
				plotTraces.add(pt);
			}
		}
		
		return plotTraces;
	}

	@Override
	protected final void showContextMenu(MouseEvent e)
	{
		// The menu is built fresh on each right-click, so it reflects the current smoothing and
		// FFT settings.
		DataPanelMenuFactory popupFactory = new DataPanelMenuFactory(this, Analyser.getInstance());
		JPopupMenu pop = new JPopupMenu();
		popupFactory.addSmoothingMenu(pop);
		popupFactory.addFftSizeMenu(pop);
		
		// Common functions
		popupFactory.addZoomItems(pop);
		pop.addSeparator();
		DataPanelMenuFactory.addRecordItem(pop);
		
		pop.show(e.getComponent(), e.getX(), e.getY());
	}
}
