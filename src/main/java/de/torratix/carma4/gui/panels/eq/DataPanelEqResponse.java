/*
 * Abstract plot for an equalizer impulse response. Subclasses supply the traces and the time
 * offset of the response peak. The public constructor chooses log or linear y limits, then resets
 * zoom. paintPlot draws into a cached image that is rebuilt when the cache is missing, a rebuild
 * is needed, or an export is requested. The traces are stepped sample by sample across the x range
 * in milliseconds. Cursor labels turn the mouse x into milliseconds, samples and metres relative
 * to that offset and write the text to the bottom panel.
 */
package de.torratix.carma4.gui.panels.eq;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.time.BottomPanelTime;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Panels showing the impulse response of an equalizer
 * on a linear or logarithmic amplitude scale.
 */
public abstract class DataPanelEqResponse extends DataPanel {
	private static final long serialVersionUID = 6587082995461506767L;

	/**
	 * x axis marker.
	 */
	protected DecimalFormat dfXAxisMarker;

	/**
	 * When non-null, getCursorLabels measures times relative to this data's peak through
	 * getEqIrOffset.
	 */
	protected double[] eqIrData = null;

	/**
	 * Creates a new {@code DataPanel}.
	 *
	 * @param meas Data to display. May be null.
	 */
	private DataPanelEqResponse(final CarmaMeasurement meas) {
		super(meas);

		defaultGridScaleX = 5;
		selectedGridScaleX = 5;
		carmaScrollBarH = new CarmaScrollBar(Adjustable.HORIZONTAL, this, true);
		addScrollBar(carmaScrollBarH.getJScrollBar(), 0);
		carmaScrollBarV = new CarmaScrollBar(Adjustable.VERTICAL, this, true);
		addScrollBar(carmaScrollBarV.getJScrollBar(), 1);

		dataCoords.add(new Point(60, 0));
		dataCoords.add(new Point(300, 0));
		setHorizIntervals(10);
		setVertIntervals(5);
		setFooterText(Localizer.translate("TIME_MS"));
	}

	/**
	 * yScaleMode 1 selects the log setup with y from -160 to 0; any other value selects the linear
	 * setup with y from -100 to 100.
	 */
	public DataPanelEqResponse(final CarmaMeasurement meas, final int bottomPanelID, final int yScaleMode) {
		this(meas);
		setPlotScaleTypeX(0);
		setPlotScaleTypeY(yScaleMode);
		if (yScaleMode == 1) {
			setAxisRanges(0, 2500, -160.f, 0.f, 0.f, 25000.f, -640.f, 0.f);
			defaultGridScaleY = 7;
			setAxisFormats("#0.0", "#0.0");
		} else {
			defaultGridScaleY = 13;
			selectedGridScaleY = 13;
			setAxisRanges(0, 2500, -100.f, 100.f, 0.f, 25000.f);
			setAxisFormats("#0.0", "#0.###");
		}
		dfXAxisMarker = new DecimalFormat("#0.00");
		dfXAxisMarker.setDecimalFormatSymbols(LOCALE_POINT);

		// resetZoom runs last so it uses the axis limits just set.
		resetZoom();
	}

	@Override
	protected final int drawOverplots(final Graphics2D g, final int x) {
		return 0;
	}

	/* ****************
	 * Event handling *
	 */

	@Override
	public final void setChannelVisible(final int channelID, final boolean setOnly) {
		// Without a measurement there is no channel to check, so the call does nothing.
		if (meas == null)
			return;

		final CarmaChannel ch = meas.getChannel(channelID);
		if (ch != null) {
			// The channel is switched only when setOnly is true, but any valid channel marks the
			// view changed so the cached image is rebuilt.
			if (setOnly)
				selectedChannel = channelID;
			setViewChanged(true);
		}
	}

	@Override
	public final String[] getCursorLabels(final int xCoordinate, final int yCoordinate) {
		final String[] retValues = super.getCursorLabels(xCoordinate, yCoordinate);
		// Outside the plot area the time info is cleared and only the base labels are returned.
		if (xCoordinate < marginLeft || xCoordinate > right || yCoordinate < marginTop || yCoordinate > bottom) {
			if (bottomPanel != null)
				((BottomPanelTime)bottomPanel).setTimeInfo("");
			return retValues;
		}

		// Falls back to 48000 when there is no measurement.
		final int fs = meas != null ? meas.getFs() : 48000;
		final float eqIrOffset = eqIrData != null ? getEqIrOffset(fs) : 0.0f;
		// Maps pixels to milliseconds. Example: marginLeft 60, paintWidth 600, xScale 25, xMin 0
		// and no offset put cursor x 300 at 240 * 25 / 600 = 10 ms, which gives a distance of 3.43
		// m.
		final float xVal = (xCoordinate - marginLeft) * xScale / paintWidth + xMin - eqIrOffset;
		// sound travels 0.343 m per millisecond
		final float distance = 0.343f * xVal;

		final int sample = Math.round(Analyser.toSamples(xVal, fs));

		String timeText = Localizer.translate("DELTA_MAX") + " "
				+ dfXAxis.format(xVal) + " ms = ";
		timeText += sample + " " + Localizer.translate("SAMPLES") + " = ";
		timeText += dfXAxisMarker.format(distance) + " " + Localizer.translate("UNIT_METER");
		if (bottomPanel != null)
			((BottomPanelTime)bottomPanel).setTimeInfo(timeText);

		return retValues;
	}

	@Override
	public final void paintPlot(final Graphics2D g, final boolean export) {
		// Export always rebuilds, so exported images never reuse the screen cache.
		if (plotImageCache == null || isRebuildNeeded() || export) {
			plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D mainTemp = plotImageCache.createGraphics();

			// The layout is updated first because the margins, paintWidth and bottom used below
			// come from it.
			updateLayout();
			paintBackground(mainTemp, export);
			mainTemp.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			mainTemp.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			mainTemp.setColor(gridColor);

			drawHorizontalGrid(mainTemp);

			drawVerticalGrid(mainTemp);

			final List curves = getPlotCurves(); // normalized ir data
			final int fs = meas != null ? meas.getFs() : 48000;

			mainTemp.setStroke(plainStroke);
			// xStep is pixels per sample. Example: if the x range spans 100 samples over a
			// paintWidth of 600, each sample advances 6 px.
			final int firstSample = (int)Math.floor(Analyser.toSamples(xMin, fs));
			final float xStep = 1.0f / ((int)Math.ceil(Analyser.toSamples(xMax, fs)) - firstSample) * paintWidth;
			// Nothing is drawn when there are no traces or the first visible sample lies at or
			// beyond the FFT size.
			if (curves.size() > 0 && firstSample < Analyser.getInstance().getFftSize()) {
				for (int i = 0; i < curves.size(); i++) {
					final PlotTrace pt = (PlotTrace)curves.get(i);
					final double[] data = pt.getData();
					final float yScale = pt.getYScale();
					final GeneralPath path = new GeneralPath();
					// start is clamped to the last index so that data[start] stays inside the
					// array.
					final int start = Math.min(data.length - 1, firstSample);
					final int length = data.length;
					final float startX = xStep * (start - firstSample) + marginLeft;
					// yMaxLeft maps to marginTop. yScale is pixels per y unit, taken from the
					// trace yScale set in getPlotCurves.
					path.moveTo(startX, marginTop - ((float)data[start] - yMaxLeft) * yScale);
					float lastX = startX;
					// A point is added when it is more than one pixel past the last drawn point or
					// higher than the last drawn value, so peaks within one pixel survive while
					// lower values are skipped.
					double lastValue = 0.0;
					// only add points that advance at least one pixel or rise above the last value
					for (int k = start + 1; k < length; k++) {
						final float x = xStep * (k - firstSample) + marginLeft;
						if (x - lastX > 1.0f || data[k] > lastValue) {
							path.lineTo(x,
									Math.min(marginTop - ((float)data[k] - yMaxLeft) * yScale, bottom + 1));
							lastX = x;
							lastValue = data[k];
						}
					}
					mainTemp.setStroke(pt.getStroke());
					mainTemp.setColor(pt.getColor());
					mainTemp.draw(path);
				}
			}

			drawLegend(mainTemp, curves, 0);

			paintMargins(mainTemp, export);

			// Export renders text in black instead of the screen axis color.
			final Color c = export ? Color.BLACK : axisColor;
			mainTemp.setColor(c);
			drawLeftAxisLabels(mainTemp, 0);
			drawXAxisLabels(mainTemp, 1);
			paintFooter(mainTemp);

			mainTemp.setColor(export ? Color.BLACK : headlineTextColor);
			paintAxisLabels(mainTemp);
			paintError(mainTemp);
			drawHeadline(mainTemp);
			mainTemp.dispose();

			// Marks the cache current so later paints reuse it.
			setViewChanged(false);
		}
		// Each paint copies the cached image, then draws the zoom rectangle on top without caching
		// it.
		g.drawImage(plotImageCache, 0, 0, this.getWidth(), this.getHeight(), null);
		paintZoomRectangle(g);
	}

	/**
	 * Subclasses return the time in milliseconds that getCursorLabels subtracts when eqIrData is
	 * set.
	 */
	protected abstract float getEqIrOffset(int fs);

	protected abstract List getPlotCurves();
}
