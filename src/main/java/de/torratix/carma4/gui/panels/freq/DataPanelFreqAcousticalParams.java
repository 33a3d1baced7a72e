/*
 * Draws one room-acoustic parameter per frequency band, together with visible overplots, optional
 * reverberation-time tolerance limits and dynamic-range warnings. Which parameter is shown lives
 * in a static field, so every instance of the panel shares it. setAcousticalParameter and refresh
 * apply that choice to the left-axis label, units, number format and scale. paintPlot renders the
 * grid, overplots and the measurement's curve into a cached image, and rebuilds it only when a
 * view-changed or rebuild flag is set. It then draws the tolerance limits, axes, headline and
 * warnings on top on every paint. Legend positions carry on from overplots to the main trace, and
 * offSet passes the last one to the tolerance drawing.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.AcousticalParameter;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class DataPanelFreqAcousticalParams extends DataPanelFreq {

	private static final long serialVersionUID = -2120324395787660202L;
	/**
	 * Selektierter Messwert
	 */
	private static AcousticalParameter selectedAcousticalParam = AcousticalParameter.REV_TIME_T30;
	/**
	 * Parameter whose scale was last applied; refresh compares it with the shared static choice to
	 * see when another panel or the bottom panel changed it.
	 */
	private AcousticalParameter activeAcouticalParam;
	/**
	 * Set from drawLegend's return value in drawOverplots and used as the legend start index for
	 * the tolerance limits; it keeps its previous value when no overplots are drawn.
	 */
	private int offSet; // für Farbreihenfolge
	
	/**
	 * The fixed range of -60 to 20 is replaced right away, because setAcousticalParameter below
	 * calls updateYAxisScale.
	 */
	public DataPanelFreqAcousticalParams(CarmaMeasurement meas) {
		super(meas, 1, 0);
		
		setLeftYRange(-60.0F, 20.0F);
		
		carmaScrollBarV = new CarmaScrollBar(JScrollBar.VERTICAL, this, false);

		bottomPanel = new BottomPanelFreqAcousticalParams(this);	
		((BottomPanelFreqAcousticalParams) bottomPanel).selectParameter(selectedAcousticalParam);		
		
		setHorizIntervals(10);
		setHeadline(Localizer.translate("ACOUSTICAL_PARAMETERS_ISO3382"));
		setAcousticalParameter(selectedAcousticalParam);
		setNumberFormats( "#####", "#0.000" , "##0.##");
		
	}
	
	/**
	 * Writes the shared static selection, so a panel constructed later starts from the parameter
	 * chosen here.
	 */
	public final void setAcousticalParameter(AcousticalParameter param) {

		selectedAcousticalParam = param;
		setLeftAxisLabel(Localizer.translate(AcousticalParameter.getUnitKey(selectedAcousticalParam.ordinal())));
		setUnits(Localizer.translate("UNIT_HZ"), AcousticalParameter.getUnit(selectedAcousticalParam.ordinal()));
		
		dfLeftYAxis.applyPattern(AcousticalParameter.getFormat(selectedAcousticalParam.ordinal()));
		
		yMaxLeftDefault = AcousticalParameter.getScale(selectedAcousticalParam.ordinal());
		updateYAxisScale();
		activeAcouticalParam = selectedAcousticalParam;
	}
	
	/**
	 * Doubles the third and fourth view-range values and leaves the first two unchanged.
	 */
	@Override
	public final void zoomInY() {
		float[] zr = getViewRange();		
		setViewRange( zr[0], zr[1], zr[2] * 2, zr[3] * 2);		
	}

	/**
	 * Halves the third and fourth view-range values, the inverse of zoomInY.
	 */
	@Override
	public final void zoomOutY() {
		float[] zr = getViewRange();
		setViewRange( zr[0], zr[1], zr[2]/2, zr[3]/2);
	}
	
	/**
	 * The exact comparison with 20 picks a range symmetric around zero, for example -20 to 20. Any
	 * other scale, such as 2, gives the range 0 to 2 with a grid scale of 6.
	 */
	private void updateYAxisScale() {
		if (yMaxLeftDefault == 20.f) {
			setLeftYRange(-yMaxLeftDefault, yMaxLeftDefault);
		} else {
			defaultGridScaleY = 6;
			selectedGridScaleY = 6;
			
			setLeftYRange(0, yMaxLeftDefault);
		}
	}

	/**
	 * Ignores forceRedraw and only marks the view as changed, so the next paintPlot rebuilds the
	 * cached image.
	 */
	@Override
	public final void refreshView(boolean forceRedraw) {
		setViewChanged(true);
	}


	@Override
	public void mouseEntered(MouseEvent evt) {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		
	}

	/**
	 * Right-button presses start no drag.
	 */
	@Override
	public void mousePressed(MouseEvent evt) {
		if (!SwingUtilities.isRightMouseButton(evt)) {			
			startPointDrag(evt);
		}
	}
	
	@Override
	public void mouseDragged(MouseEvent evt) {}

	/**
	 * Only a non-right-button release clears mouseMove, which mirrors the check in mousePressed.
	 */
	@Override
	public void mouseReleased(MouseEvent evt) {
		if (!SwingUtilities.isRightMouseButton(evt)) {
			mouseMove = false;
		}
	}
		
	@Override
	public final void refresh() {
		super.refresh();
		((BottomPanelFreqAcousticalParams) bottomPanel).selectParameter(selectedAcousticalParam);
		// Skalierung nur
		if (activeAcouticalParam != selectedAcousticalParam) {
			// Only the default scale and the active marker are updated here; the axis range itself
			// is not recomputed in this method.
			yMaxLeftDefault = AcousticalParameter.getScale(selectedAcousticalParam.ordinal());
			activeAcouticalParam = selectedAcousticalParam;
		}
		// super.refresh runs a second time, now with the updated yMaxLeftDefault in place.
		super.refresh();
	}
	
	/**
	 * Returns the number of overplot traces drawn, which paintPlot uses as the next legend index.
	 */
	@Override
	protected final int drawOverplots(Graphics2D g, int index) {
		int overplots = 0;
		List<PlotTrace> traces = new ArrayList<PlotTrace>();
		meas.getFs();
		List<CarmaOverplot> overplotList = meas.getOverplotList();
		String suffix = " - " + AcousticalParameter.getShortLabel(selectedAcousticalParam.ordinal());
		for(CarmaOverplot overplot: overplotList){
			// Graphic overplots and hidden ones are skipped; each remaining overplot adds one
			// trace labelled with its name and the short label of the parameter.
			if(overplot.isVisible()&&!overplot.isGraphicOverplot()) {
				
				double[] data = CarmaMeasurement.getOverplotAcousticalParameter(overplot, selectedAcousticalParam);
				PlotTrace trace = new PlotTrace(overplot.getName()+suffix, overplot.getColor(), overplot.getStroke());
				trace.setData(data);
				trace.setYScale(yScaleLeft);
				trace.setYReference(new float[]{yMaxLeft,marginTop});
				traces.add(trace);
			}
		}
		// When no overplot qualifies, neither curves nor a legend are drawn and offSet is left
		// unchanged.
		overplots = traces.size();
		if (overplots > 0) {
			drawCurves(g, traces, true);
			offSet = drawLegend(g, traces, index); 
		}
		return overplots;
	}
	
	//	for filled rectangle curve
	private static double[] getBandFrequencies() {
		Analyser analyser = Analyser.getInstance();
		final int[] dataPoints = analyser.getOctaveBandFrequencies();
		// More than 8 band centres are treated as third-octave bands with an edge factor of
		// 2^(±1/6); otherwise octave bands with 2^(±1/2) are assumed.
		double halfWidthFactor = dataPoints.length > 8 ? Math.pow(2.0, -1.0/6.0) : Math.pow(2.0, -1/2.0);
		double halfWidthFactorUpper = dataPoints.length > 8 ? Math.pow(2.0, 1.0/6.0) : Math.pow(2.0, 1/2.0);
		// For octave bands 250, 500 and 1000 Hz the result is [176.8, 353.6, 353.6, 707.1, 707.1,
		// 1414.2]. Each inner lower edge appears twice, so a curve can rise or fall vertically at
		// that edge.
		double[] freqs =  new double[(dataPoints.length << 1)];
		
		freqs[0] = (dataPoints[0] * halfWidthFactor);
		for (int i = 1; i < dataPoints.length; i++) {
			freqs[(i << 1) - 1] = dataPoints[i] * halfWidthFactor;
			freqs[i << 1] = dataPoints[i] * halfWidthFactor;
		}
		// Only the last entry uses the upper factor, which closes the final band at its upper
		// edge.
		freqs[freqs.length - 1] = (dataPoints[dataPoints.length - 1] * halfWidthFactorUpper);

		return freqs;
	}
	
	/**
	 * Traces are drawn from last to first, so the trace at index 0 is painted on top.
	 */
	private void drawCurves(Graphics2D g, List<PlotTrace> traces, boolean drawOverplot) {

		PlotTrace trace;
		g.setStroke(plainStroke);
		if (traces.size() > 0) {
			for (int i = traces.size() - 1; i >= 0; i--) {
				trace = traces.get(i);
				// Paired lower/upper data is assumed only for non-overplot traces beyond index 2
				// (first parameter) or beyond index 1 (any other parameter); every other trace
				// takes the stepped-band branch.
				if (!drawOverplot 
					&& 	((i > 2 && selectedAcousticalParam.ordinal() == 0)
					 || (i > 1 && selectedAcousticalParam.ordinal() != 0))) {
	
					// two lines: data holds a lower and an upper value per band
					GeneralPath path = new GeneralPath();
					GeneralPath path2 = new GeneralPath();
					int idx;
					float markerScale = trace.getYScale();
					float[] markerReference = trace.getYReference();
					double[] data = trace.getData();
					
					int[] pointFrequencies = Analyser.octaveFrequencies;
					// x is logarithmic in frequency. With paintWidth 600, xScale 3, xMin 20 and
					// marginLeft 50, a 200 Hz point lands at x = 250.
					double x = paintWidth / xScale * Math.log10((double) pointFrequencies[0] / xMin) + marginLeft; 		
					path.moveTo(x, markerReference[1] + (float) (markerReference[0] - data[0]) * paintHeight / markerScale);
					path2.moveTo(x, markerReference[1] + (float) (markerReference[0] - data[1]) * paintHeight / markerScale);
					for (int pointNo = 1; pointNo < pointFrequencies.length; pointNo++) {
						
						x = paintWidth / xScale * Math.log10((double) pointFrequencies[pointNo] / xMin) + marginLeft; 						
						// data holds two values per band, so band k reads data[2k] for the first
						// line and data[2k+1] for the second.
						idx = 2*pointNo;
						path.lineTo(x, markerReference[1] + (float) (markerReference[0] - data[idx]) * paintHeight / markerScale);
						path2.lineTo(x, markerReference[1] + (float) (markerReference[0] - data[idx + 1]) * paintHeight / markerScale);
					}
					g.setColor(trace.getColor());
					g.setStroke(trace.getStroke());
					g.draw(path);
					g.draw(path2);

				} else {
					float markerScale = trace.getYScale();
					float[] markerReference = trace.getYReference();
					double[] data = trace.getData();

					// The edge pairs from getBandFrequencies turn each band value into a
					// horizontal segment across its band.
					double[] pFreqs = getBandFrequencies();
					
					double x = paintWidth / xScale * Math.log10(pFreqs[0] / xMin) + marginLeft; 		
					// The yReference array carries {yMaxLeft, marginTop} and the yScale carries
					// yScaleLeft. With yMaxLeft 2, yScaleLeft 2, paintHeight 400 and marginTop 30,
					// a value of 1.5 maps to y = 130.
					double y = markerReference[1] + (float) (markerReference[0] - data[0]) * paintHeight / markerScale;
					GeneralPath p;
					p = new GeneralPath();	    		
					p.moveTo(x, y);	// links 
					for (int pointNo = 1; pointNo < pFreqs.length; pointNo++) {
						x = paintWidth / xScale * Math.log10(pFreqs[pointNo] / xMin) + marginLeft;				
						// pointNo 1, 2, 3, 4, 5 map to data index 0, 1, 1, 2, 2, so each value
						// covers one band width and then steps at the shared edge; data needs at
						// least as many values as there are bands.
						int idx = (int) Math.ceil((pointNo-1f)/2f);
		                p.lineTo(x, markerReference[1] + (float) (markerReference[0] - data[idx]) * paintHeight / markerScale);
					}
					g.setColor(trace.getColor());
					g.setStroke(trace.getStroke());
					g.draw(p);
				}
			}		
		}
	}
	
	/**
	 * The cached image holds the grid, overplots and main curve. The tolerance limits, margins,
	 * labels and warnings are drawn straight onto g on every call.
	 */
	@Override
	public final void paintPlot(Graphics2D g, boolean forceOrigin) {

		// forceOrigin always forces a rebuild, as do a missing cache, a requested rebuild or a
		// changed measurement view.
		if (plotImageCache == null || isRebuildNeeded() || meas.viewChanged() || forceOrigin) {
			plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = plotImageCache.createGraphics();
			super.paintPlot(g2, forceOrigin);
			g2.setColor(gridColor);
			drawVerticalGrid(g2);
			drawHorizontalGrid(g2);
			int overplots = 0;
			if (!meas.isMagnitudeDataOnly()) {
				// Background overplots are drawn first with legend index 0, so the measurement's
				// own curve is painted over them.
				if (overplotsInBackground) {
					overplots = drawOverplots(g2, 0);
				}
				// The measurement's parameter curve is built only when the dynamic range is above
				// 24; below 24, paintError shows the insufficient-range warning instead.
				if (meas.getDynamicRange() > 24f) {		
					List<PlotTrace> traces = new ArrayList<PlotTrace>();
					if (MainPanelFrequency.isEqEnabled()) {
						boolean flag = Carma4Defaults.flag;
					}
					double[] acousticalParameter = meas.getAcousticalParameter(selectedChannel, selectedAcousticalParam, false);
					if (acousticalParameter != null) {
						PlotTrace trace = new PlotTrace(Localizer.translate(selectedAcousticalParam.name()),
								bWhiteBackground ? Color.BLACK : secondaryPlotColor, boldStroke);
						trace.setData(acousticalParameter);
						trace.setYScale(yScaleLeft);
						trace.setYReference(new float[]{yMaxLeft,marginTop});
						traces.add(trace);
					}
					// With plotOnlyOverplotsFlag set the curve is not drawn, but its legend entry
					// is still added below.
					if (!plotOnlyOverplotsFlag) {
						meas.getFs();
						drawCurves(g2, traces, false);
					}
					// The legend continues after the overplot entries, and the returned index
					// becomes the start for foreground overplots.
					overplots = drawLegend(g2, traces, overplots);
				}
				if (!overplotsInBackground) {
					drawOverplots(g2, overplots);
				}
				
			}
			g2.dispose();
			// Both view-changed flags are cleared only after a rebuild, so later paints reuse the
			// cache until something sets them again.
			meas.setViewChanged(false);
			setViewChanged(false);
			MainWindowController.getInstance().setGlassPaneVisible(false);
		}
		// Scales the cache to the current size; the cache is rebuilt at the new size only when one
		// of the rebuild conditions holds.
		g.drawImage(plotImageCache, 0, 0, getWidth(), getHeight(), null);

		int index;

		index = offSet;

		List<PlotTrace> traces = new ArrayList<PlotTrace>();
		
		Analyser analyser = Analyser.getInstance();
		AnalyserMath.RevTimeToleraceRange tolerance = analyser.getRevTimeToleranceRange();

		double[] filter;
		PlotTrace trace;
		
		// tolerance range: lower and upper limit per band
		if (selectedAcousticalParam.ordinal() < 6 && tolerance.ordinal() > 0) {
		
			// Drawn only for the first six parameters and a tolerance range other than the first
			// one. The filter holds a lower and an upper limit per band, laid out in pairs like
			// the paired branch of drawCurves.
			filter = analyser.getRevTimeFilter();
			trace = new PlotTrace("", bWhiteBackground ? Color.GRAY : headlineTextColor, boldStroke);
			trace.setData(filter);
			trace.setYScale(yScaleLeft);
			trace.setYReference(new float[]{yMaxLeft,marginTop});
			
			GeneralPath path = new GeneralPath();
			GeneralPath path2 = new GeneralPath();
			int idx;
			float markerScale = trace.getYScale();
			float[] markerReference = trace.getYReference();
			double[] data = trace.getData();
			
			// Limits are joined at band centre frequencies, not at band edges, so they appear as
			// sloped lines rather than steps.
			int[] pointFrequencies = Analyser.octaveFrequencies;
			double x = paintWidth / xScale * Math.log10((double) pointFrequencies[0] / xMin) + marginLeft; 		
			path.moveTo(x, markerReference[1] + (float) (markerReference[0] - data[0]) * paintHeight / markerScale);
			path2.moveTo(x, markerReference[1] + (float) (markerReference[0] - data[1]) * paintHeight / markerScale);
			for (int pointNo = 1; pointNo < pointFrequencies.length; pointNo++) {
				
				x = paintWidth / xScale * Math.log10((double) pointFrequencies[pointNo] / xMin) + marginLeft; 						
				idx = 2*pointNo;
				path.lineTo(x, markerReference[1] + (float) (markerReference[0] - data[idx]) * paintHeight / markerScale);
				path2.lineTo(x, markerReference[1] + (float) (markerReference[0] - data[idx + 1]) * paintHeight / markerScale);
			}
			g.setColor(trace.getColor());
			g.setStroke(trace.getStroke());
			g.draw(path);
			g.draw(path2);

			drawLegend(g, traces, index);
		}
		// Margins and labels are drawn after the plot content, so they cover curve parts that
		// extend past the plot area.
		paintMargins(g, forceOrigin);
	    g.setColor(forceOrigin ? Color.BLACK : axisColor);
		drawLeftAxisLabels(g, 1);
		drawXAxisLabels(g, 1);	
		drawHeadline(g);
		paintFooter(g);
		paintAxisLabels(g);
		paintError(g);

	}



	/**
	 * Draws the tolerance description at the top left and any dynamic-range warning near the
	 * bottom, then resets antialiasing to its default.
	 */
	@Override
	protected final void paintError(Graphics2D g) {
		final int highlightOffsetY = gap;

		Analyser analyser = Analyser.getInstance();

		AnalyserMath.RevTimeToleraceRange tolerance = analyser.getRevTimeToleranceRange();
		
		// The tolerance text is limited to the first three parameters, a narrower set than the six
		// that get tolerance lines in paintPlot.
		if (selectedAcousticalParam.ordinal() < 3 && tolerance.ordinal() > 0) {

			String rt = Localizer.translate("REV_TIME_TOLERANCE") + ": ";
			rt += Localizer.translate(tolerance.toString());
			
			// The room volume is shown with one decimal and grouping separators, for example
			// "1,234.5".
			rt += " (V=" + String.format("%1$,.1f", analyser.getRoomDimensions().getVolume()) + " " + Localizer.translate("UNIT_METER3") + ")";
			
			g.setFont(Carma4Defaults.tinyFont);
			g.setColor(this.headlineTextColor);
			// The text baseline sits one small-font line height below the top margin.
			int sumOffset = smallFontMetric.getHeight();
			int yy = marginTop + sumOffset;
			g.drawString(rt, marginLeft + gap, yy);
		}
		
		String warnText = null;
		// Below 24 the warning applies to every parameter; between 24 and 32 it appears only for
		// the first parameter.
		if (meas.getDynamicRange() < 24f) {
			warnText = Localizer.translate("REV_TIME_DYNAMIC_RANGE_INSUFFICIENT");
		} else if (selectedAcousticalParam.ordinal() == 0 && meas.getDynamicRange() < 32f) {
			warnText = Localizer.translate("REV_TIME_DYNAMIC_RANGE_LOW");
		}
		if ( warnText != null) {
			int x;
			int y;
				g.setFont(Carma4Defaults.smallFont);
				g.setColor(warningColor);
				int w = smallFontMetric.stringWidth(warnText);
				// Centred in the plot width: with paintWidth 600, text width 200 and marginLeft
				// 50, x is 250.
				x = marginLeft + ((paintWidth - w) / 2);
				y = bottom  - (highlightOffsetY << 1);
				g.drawString(warnText, x, y);
		}
		
		// Restores the antialiasing defaults after drawLeftAxisLabels has turned antialiasing off
		// during the same paint.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);				
	}
	
	/**
	 * Labels run from yMaxLeft downward, evenly spaced over paintHeight, and are right-aligned
	 * left of the plot with a 5-pixel tick gap.
	 */
	@Override
	protected final void drawLeftAxisLabels(Graphics2D g, int index) {
		final int tickLength = 5;
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(Carma4Defaults.baseFont);

		// index drops labels at both ends. With index 1 and 10 intervals, only i = 1 to 9 are
		// drawn; for a range of 0 to 2 that gives 1.8 down to 0.2.
		int yTicks = horizIntervals + 1 - index;

		String label;
		double yOffset;
		yOffset = Math.abs(yMaxLeft - yMinLeft) / horizIntervals;
		
		for (int i = index; i < yTicks; i++) {
			label = dfLeftYAxis.format(yMaxLeft - (yOffset * i));
			float yOffs = (float) paintHeight / horizIntervals;			
			// The 3-pixel shift lowers each baseline so the text sits roughly centred on its grid
			// line.
			float yy = yOffs * i + marginTop + 3.0F;
					
			g.drawString(label, marginLeft - defaultFontMetric.stringWidth(label) - tickLength, yy);
		}
	}
	
	/**
	 * Unlike the left axis, all horizIntervals + 1 labels are drawn, left-aligned 10 pixels right
	 * of the plot.
	 */
	@Override
	protected final void drawRightAxisLabels(Graphics2D g, int indx) {
		g.setFont(Carma4Defaults.baseFont);

		int yTicks = horizIntervals + 1;

		String label;
		double yOffset;
		yOffset = Math.abs(yMaxRight - yMinRight) / horizIntervals;
		
		for (int i = 0; i < yTicks; i++) {
			label = dfRightYAxis.format(yMaxRight - (yOffset * i));
			float yOffs = (float) paintHeight / horizIntervals;					
			float yy = yOffs * i + marginTop + 3.0F;	
			g.drawString(label, right + 10, yy);
		}
	}	
	

	/**
	 * Draws the zoom selection in white and stores it in zoomRect. Its left and right edges follow
	 * the drag, and its top reaches at least up to marginTop.
	 */
	@Override
	public final void paintMirroredZoomRectangle(Graphics2D g) {
		if (zoomStarted) {
			g.setStroke(thinStroke);
			g.setPaint(Color.WHITE);
			// The top is at most marginTop, so the rectangle always includes the top edge of the
			// plot area.
			Point p = new Point(Math.min(zoomStart.x, zoomEnd.x), Math.min(zoomStart.y, marginTop));
			
			int maxWidth = (Math.max(zoomStart.x, zoomEnd.x));
			int maxHeight = (Math.max(zoomStart.y, zoomEnd.y));
			
			int height = Math.abs(maxHeight - p.y);
            // The width includes both end columns: a drag from x 100 to x 300 gives 201. A drag
            // from y 200 to 250 with marginTop 30 gives a top of 30 and a height of 220.
            int width = (maxWidth - p.x) + 1;
			zoomRect = new Rectangle2D.Float(p.x, p.y, width, height);
			g.draw(zoomRect);
		}
	}	
	
  /**
   * Builds a new menu on each request, with band-range, zoom and record items separated into three
   * groups, and opens it at the click position.
   */
  @Override
  protected final void showContextMenu(MouseEvent evt) {
    DataPanelMenuFactory menuFactory = new DataPanelMenuFactory(this, Analyser.getInstance());
    JPopupMenu menu = new JPopupMenu();
    menuFactory.addOctaveBandRangeMenu(menu);
    menu.addSeparator();
    menuFactory.addZoomItems(menu);
    menu.addSeparator();
    DataPanelMenuFactory.addRecordItem(menu);
    
    menu.show(evt.getComponent(), evt.getX(), evt.getY());
  }

}
