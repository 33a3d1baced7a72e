/*
 * Paints the CSD as a colour spectrogram with frequency on a log x axis and time running upward,
 * plus a level colour scale to the right of the plot. paintPlot rebuilds an off-screen image only
 * when needed. One pixel row is rendered per CSD time slice, each bin level is mapped into a
 * 400-colour gradient, and the image is stretched over the plot area. Margins, grid, scale box,
 * labels, footer and headline are then drawn on top. After a rebuild it clears the view-changed
 * flags and hides the glass pane. The time axis labels and the cursor readout both come from the
 * Analyser's SFFT range.
 */
package de.torratix.carma4.gui.panels.csd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.RangeMaxFinder;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.util.ColorGradient;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Panel im Hauptfenster zur Darstellung des Cumulative Spectral Decay (CSD).
 */

public class DataPanelCSDSpectrogram extends DataPanelCSD
{
	private static final long serialVersionUID = 3087407028512806781L;
	
	private BufferedImage bufferedImage;
	/**
	 * 400 colours interpolated from blue through green and yellow to red; a higher index means a
	 * higher level.
	 */
	private Color[] colorsCSD = ColorGradient.buildGradient(
			new Color[] { VU_BLUE, VU_GREEN, VU_YELLOW, VU_RED }, 400);

	/**
	 * The time axis is split into this many parts by both drawLeftAxisLabels and
	 * drawHorizontalGrid.
	 */
	int yAxisIntervals = 5;
	
	public DataPanelCSDSpectrogram(CarmaMeasurement meas)
	{
		super(meas);
		carmaScrollBarV = new CarmaScrollBar(1, this, false);
		bottomPanel = new BottomPanelCSD(this);
		setPlotScaleTypeY(4);
		
		setHeadline(Localizer.translate("CUMULATIVE_SPECTRAL_DECAY"));
		setLeftAxisLabel(Localizer.translate("TIME") + " (" + Localizer.translate("UNIT_MS") + ")");
		setUnits(Localizer.translate("UNIT_HZ"), Localizer.translate("UNIT_DBR"));
		// meas.getFs() << 2 is four times the sample rate.
		setAxisRanges(20.0F, meas.getFs()/2, -40.0F, 0.0F,
				2.5F,
				meas.getFs() << 2);
		
		setNumberFormats("#####",
				"###",
				"###.0");
	}
	
	@Override
	protected final void updateLayout()
	{
		bottom = getHeight() - marginBottom;
		// The right edge is pulled in by 2 * marginX to leave room for the scale box, which starts
		// 30 pixels past it.
		right = getWidth() - 2 * marginX;
		paintWidth = right - marginLeft;
		paintHeight = bottom - marginTop;
		mitte = marginTop + (bottom - marginTop) / 2;
		yScaleLeft = Math.abs(yMaxLeft - yMinLeft);
		updateXScale();
		scaleBoxPosX = right + 30;
	}

	// Paint-Routinen ------------------------------------------------------------------------------

	@Override
	protected final void paintMargins(Graphics2D g2d, boolean print)
	{
		g2d.setColor(print ? Color.WHITE : backgroundColor);
		g2d.fillRect(0, 0, getSize().width, marginTop);
		g2d.fillRect(0, bottom + 1, getSize().width, marginBottom);
		g2d.fillRect(0, marginTop, marginLeft - 1, getSize().height);
		// The right strip is 2 * marginX wide and later holds the scale box and its labels.
		g2d.fillRect(right + 1, marginTop, 2 * marginX, getSize().height);
	}
	
	// Paint-Routinen ------------------------------------------------------------------------------
	
	@Override
	public final void paintPlot(Graphics2D g2d, boolean print)
	{
		// Printing always rebuilds, so print colours never come from an on-screen cache.
		if (plotImageCache == null || isRebuildNeeded() || meas.viewChanged() || print)
		{	
			int w = getWidth();
			int h = getHeight();
			
			plotImageCache = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D plotCache = plotImageCache.createGraphics();
			
			super.paintPlot(plotCache, print);
			
			// bei reinen Magnitudendaten kein CSD zeichnen
			if (!meas.isMagnitudeDataOnly())
			{
				boolean drawWhite = Carma4Defaults.flag;
				
				Analyser analyser = Analyser.getInstance();
				// The visible frequency range is converted to fractional bin positions, which act
				// as the log axis ends.
				double bottomMin = analyser.sampleToFreqBin(xMin, meas.getFs());
				double topMax = analyser.sampleToFreqBin(xMax, meas.getFs());
				
				// Pixel pro Dekade der Frequenzachse
				double widthLn = Math.log10(topMax / bottomMin);
				// Pixels per decade, for example bins 1 to 1000 span 3 decades, so 900 pixels give
				// 300 per decade.
				double step =  (double) paintWidth/widthLn;
				
				// One extra bin is taken on each side, clamped at 0 below, so the edges of the
				// plot are covered.
				int firstIndex = (int) Math.round(Math.max(0,bottomMin - 1));
				int endIndex = (int) Math.ceil(topMax + 1);
				
				RangeMaxFinder rangeMaxFinder = 
					new RangeMaxFinder(firstIndex, endIndex, yMinLeft - 1.0F);
				
				double[][] cumData = meas.getCSD(selectedChannel, false, rangeMaxFinder);
				
				// Rows are flipped with U - timeIndex, so the first time slice ends up at the
				// bottom of the image.
				int U = cumData.length-1;

				// The image is one pixel high per time slice and is stretched to the plot height
				// when drawn.
				bufferedImage = new BufferedImage(paintWidth, cumData.length, BufferedImage.TYPE_INT_ARGB);
				Graphics2D renderGraphics = bufferedImage.createGraphics();
				
				if (print)
				{
					renderGraphics.setColor(Color.WHITE);
					renderGraphics.fillRect(0, 0, paintWidth, cumData.length);
				}
				
				Color latestColor = null;
				float R = yMinLeft * 11.0f;
				double L = (colorsCSD.length - 1) / R;
				// Levels are scaled to colour indices. With yMinLeft -40: factor = 399/440 ≈
				// 0.907. A level of -20 gives t = -181, which is colour 399 - 181 = 218; a level
				// of 0 gives the top colour, 399; a level of -40 gives t = -363, which is colour
				// 36.
				double factor = L < 0 ? -L : L;
				// Bins below yMinLeft get this background colour instead of a gradient colour.
				Color gradientStartColor = Carma4Defaults.darkMode ? new Color(35, 45, 65, 90) : new Color(200, 200, 200, 250);
				if (print)
					gradientStartColor = Color.WHITE;
				Color color = gradientStartColor;
				for (int timeIndex = 0; timeIndex < cumData.length; timeIndex++)
				{
					// Each row blends in from the background colour at its left edge.
					color = print ? Color.WHITE : gradientStartColor;
					int freqIndex = firstIndex;
					int firstX = 0;
					// endIndex only shrinks across rows, so no row is read beyond the shortest row
					// seen so far.
					endIndex = Math.min(endIndex, cumData[timeIndex].length - 1);
					while (freqIndex < endIndex)
					{
						int currentX = (int) Math.round(step * Math.log10((freqIndex) / (bottomMin)));
						// A bin is painted only when it is more than one pixel past the last
						// painted one, or when it is the first bin. At 300 pixels per decade, bins
						// 1000 and 1001 lie about 0.13 pixels apart, so crowded high-frequency
						// bins are skipped.
						if (currentX - firstX > 1 || freqIndex == firstIndex)
						{
							// Pegel auf Farbindex abbilden
							if (cumData[timeIndex][freqIndex] < yMinLeft)
							{
								latestColor = gradientStartColor;
							}
							else
							{
								long t = Math.round(cumData[timeIndex][freqIndex]  * 10.0 * factor);
								int index = Math.abs((int) t);

								latestColor = colorsCSD[colorsCSD.length - 1 - index];
							}
							
							// Wide gaps between widely spaced low-frequency bins are filled with a
							// horizontal gradient from the previous colour to this one.
							if (currentX - firstX > 1)
							{
								int length2 = (currentX - firstX);
								GradientPaint gradientPaint = new GradientPaint(firstX, timeIndex,
										color, currentX, timeIndex, latestColor);
								renderGraphics.setPaint(gradientPaint);
								renderGraphics.fillRect(firstX, U - (timeIndex), length2, 1);
							}
							else
							{
								renderGraphics.setPaint(latestColor);
								renderGraphics.fillRect(firstX, U - (timeIndex), 1, 1);
							}
							firstX = currentX;
							color = latestColor;
						}
						freqIndex++;
					}
				}
			}
			
			plotCache.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			plotCache.setRenderingHint(RenderingHints.KEY_DITHERING, 
			   		 RenderingHints.VALUE_DITHER_ENABLE);
			// The image is drawn with bicubic interpolation into the area between the margins.
			if (bufferedImage != null)
				plotCache.drawImage(bufferedImage, marginLeft + 1, marginTop + 1, right, bottom, 0, 0,
						bufferedImage.getWidth(), bufferedImage.getHeight(), null);
			
			// The margins are painted after the image, over the base plot drawn by the superclass,
			// so the plot area keeps its contents while the edges are cleared.
			paintMargins(plotCache, print);

			// Gitterlinien
			plotCache.setColor(gridColor);
			drawVerticalGrid(plotCache);
			drawHorizontalGrid(plotCache);

			// create scale box
			float scaleBoxHeight = paintHeight * 1.0F;
			// The gradient runs from the bottom of the box (blue, fraction 0) to the top (red).
			Point2D.Float p0 = new Point2D.Float(0, marginTop + scaleBoxHeight);
			Point2D.Float p1 = new Point2D.Float(0, marginTop);
			LinearGradientPaint lgp = new LinearGradientPaint(p0, p1, fracs, colors);
			Rectangle2D.Float scale = new Rectangle2D.Float(scaleBoxPosX, marginTop, 25, scaleBoxHeight);
			plotCache.setPaint(lgp);
			plotCache.fill(scale);
			plotCache.setStroke(plainStroke);
			plotCache.setPaint(axisColor);
			plotCache.draw(scale);
			
			// create ticks
			int ticks = horizIntervals + 1;
			float diff = scaleBoxHeight / horizIntervals;
			plotCache.setColor(axisColor);
			for (int i = 0; i < ticks; i++)
			{
				float x = scaleBoxPosX + 25;
				float y = marginTop + diff * i;
				plotCache.draw(new Line2D.Float(x - gap, y, x, y));
			}

			// Text zeichnen
			if (print)
				plotCache.setColor(Color.BLACK);
			else
				plotCache.setColor(axisColor);

			plotCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			plotCache.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			
			// creates text for the level scale next to the scale box
			ticks = horizIntervals + 1;
			float scaleHeight = paintHeight * 1.0F;
			double ticksLeft = yScaleLeft / horizIntervals;
			FontMetrics fontMetrics = getFontMetrics(Carma4Defaults.smallFont);
			int yAdditional = fontMetrics.getDescent() - 1;
			diff = scaleHeight / horizIntervals;
			int i = 0;
			int inc = 1;
			// With yMinLeft -40 there are 8 intervals of 5, and an inc of 2 labels i = 0, 2, 4, 6
			// and 8, that is 0, -10, -20, -30 and -40.
			if (yMinLeft < -30 && yMinLeft % 10 == 0)
				inc = 2;
			while (i < ticks)
			{
				double label = yMaxLeft - ticksLeft * i;
				String labelText = dfLeftYAxis.format(label);
				float x = scaleBoxPosX + 25;
				float y = marginTop + diff * i;
				if (i == 0)
					y += 2.0F;
				plotCache.setFont(Carma4Defaults.smallFont);
				plotCache.drawString(labelText + " " + unitYAxis, x + gap, y + yAdditional);
				i += inc;
			}
			plotCache.setFont(Carma4Defaults.baseFont);
			
			// creates text for the time axis
			drawLeftAxisLabels(plotCache, 1);

			drawXAxisLabels(plotCache, 1);

			paintFooter(plotCache);

			plotCache.setColor(print ? Color.BLACK : headlineTextColor);
			paintAxisLabels(plotCache);
			
			paintError(plotCache);
			
			drawHeadline(plotCache);
			plotCache.dispose();
			// Clearing the flags lets the next paint reuse the cache; the glass pane shown when a
			// quick setting was chosen is hidden here.
			meas.setViewChanged(false);
			setViewChanged(false);
			MainWindowController mainWindowController = MainWindowController.getInstance();
			mainWindowController.setGlassPaneVisible(false);
		}
		g2d.drawImage(plotImageCache, 0, 0, getWidth(), getHeight(), null);
	}

	@Override
	protected final void drawLeftAxisLabels(Graphics2D g2dRightStatic, int countOverlays)
	{
		g2dRightStatic.setFont(Carma4Defaults.baseFont);

		// The local meas holds the SFFT range, with index 0 as the start and index 1 as the end;
		// this.meas is the measurement.
		float[] meas = Analyser.getInstance().getSfftRange(this.meas.getFs());

		float yAxisTicks = (meas[1] - meas[0]) / yAxisIntervals; 
		
		// Decimals are shown only when the range top is below 10.
		if (meas[1] < 10)
			dfRightYAxis.applyPattern("##0.##");
		else
			dfRightYAxis.applyPattern("###");
		
		for (int i = 0; i < yAxisIntervals; i++)
		{
			// Labels count down from the top. For a range of 0 to 250 they read 250, 200, 150, 100
			// and 50; the bottom edge, 0, gets no label because the loop stops one short.
			float label = meas[1] - i * yAxisTicks - meas[0];
			String text = dfRightYAxis.format(label > 100.0F ? Math.floor(label) : label);
			g2dRightStatic.drawString(text, marginLeft - defaultFontMetric.stringWidth(text) - 5,
					(float) paintHeight / yAxisIntervals * i + marginTop + 3.0F);
		}
	}
	
	@Override
	public final void drawRightAxisLabels(Graphics2D g2d, int countOverlays)
	{
		// bleibt leer
	}
	
	@Override
	protected final void drawHorizontalGrid(Graphics2D g2d)
	{
				float gridxDiff = (float) paintHeight / yAxisIntervals;
				// Only the inner lines are drawn, since the top and bottom edges are already
				// there.
				for (int i = 1; i < yAxisIntervals; i++)
				{
					float gridLineY = gridxDiff * i + marginTop;
					g2d.draw(new Line2D.Float(marginLeft, gridLineY, right, gridLineY));
				}
	}
	
	@Override
	public final String[] getCursorLabels(int x, int y)
	{
		String[] labels = super.getCursorLabels(x, y);
		
		if (x >= marginLeft && x <= right && y >= marginTop && y <= bottom)
		{

			float[] meas = Analyser.getInstance().getSfftRange(this.meas.getFs());

			// Time per pixel. As on the axis labels, marginTop maps to meas[1] - meas[0] and the bottom
			// edge to 0.
			float factor = (meas[1] - meas[0]) / paintHeight;

				// At y = marginTop this gives meas[1] - meas[0]; at y = bottom it gives factor *
				// -paintHeight + meas[1] - meas[0] = 0.
				labels[1] = dfLeftYAxis.format(factor * (marginTop - y) + meas[1] - meas[0]) + " "
						+ Localizer.translate("UNIT_MS");

			// The third label is replaced by "-" inside the plot.
			return new String[] { labels[0], labels[1], "-" };
		}
		return labels;
	}
}
