package de.torratix.carma4.gui.panels.time;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * abstract Type of a DataPanel for the time domain
 * It provides the time axis 
 */
public abstract class DataPanelTime extends DataPanel{


	
	private static final long serialVersionUID = 3087407028512806781L;
	
	// formats for the x axis labels and the marker values
	protected DecimalFormat dfXAxisMarker, dfXAxis2;
	protected DecimalFormat dfDelay = new DecimalFormat();
	
	
	
	
	/**
	 * Index of the highest peak in the impulse response
	 */
	protected int irMaxIndex = 0;
	
	/**
	 * Shared setup for the public constructor. The two marker points here are the only entries
	 * drawMarkers overwrites by index, so a range longer than two would fail.
	 */
	private DataPanelTime(CarmaMeasurement meas){
		super(meas);
		
		defaultGridScaleX = 3;
		selectedGridScaleX = 3;
		
		// scroll bars and initial marker positions
		carmaScrollBarH = new CarmaScrollBar(0, this, true);
		addScrollBar(carmaScrollBarH.getJScrollBar(), 0);
		carmaScrollBarV = new CarmaScrollBar(1, this, true);
		addScrollBar(carmaScrollBarV.getJScrollBar(), 1);
		
		dataCoords.add(new Point(60,0));
		dataCoords.add(new Point(300,0));
		this.setHorizIntervals(10);
		setVertIntervals(5);
		
		// labels
		setFooterText(Localizer.translate("TIME_MS"));
	}

	/**
	 * 
	 * @param meas
	 * @param dataStyle Mag, Phase or Rel
	 * @param yScaleAmp ABS LIN
	 */
	public DataPanelTime(CarmaMeasurement meas, int dataStyle, int yScaleAmp){
		this(meas);
		
		setPlotScaleTypeX(dataStyle);
		setPlotScaleTypeY(yScaleAmp);
		
		// yScaleAmp 1 gives a y range of -80 to 0 with one decimal. Any other value gives -100 to
		// 100 with up to three decimals.
		if(yScaleAmp == 1){	
			setAxisRanges(0.0f, 2500.0f, -80.0f, 0.0f, 0.0f, 25000.0f);	
			setAxisFormats("#0.0", "#0.0");
		} else {

			setAxisRanges(0.0f, 2500.0f, -100.0f, 100.0f, 0.0f, 25000.0f);
			setAxisFormats("#0.0", "#0.###");
		}
		// Runs after the ranges are set. The override replaces the default X scale of 3 with the
		// stored zoom setting.
		this.resetZoom();
		
		dfXAxis2 = new DecimalFormat("#0.###");
		dfXAxisMarker = new DecimalFormat("#0.00");
		// The marker and delay formats use LOCALE_POINT symbols. dfXAxis2 keeps the default locale
		// symbols.
		dfXAxisMarker.setDecimalFormatSymbols(LOCALE_POINT);
		
		dfDelay = new DecimalFormat("#0.##");
		
		dfDelay.setDecimalFormatSymbols(LOCALE_POINT);
		
		
	}
	
	@Override
	public void resetZoom(){
		defaultGridScaleX = Carma4Settings.timeDomainZoom.getSingleGridIndex();
		super.resetZoom();
	}		


	/**
	 * Draw the X axis labels according position
	 */
	@Override
	protected final void drawXAxisLabels(Graphics2D g, int markerRender) {
			
			
			g.setFont(Carma4Defaults.baseFont);
			
							
			int n_horizontalRaster = vertIntervals+1;	
			
			// One label per interval, starting at i = 1, so xMin gets no label and xMax does.
			// Example: 0..2500 with 10 intervals gives labels 250, 500, …, 2500.
			int numLabels = n_horizontalRaster - 1;
			
			// get width of a grid step for dividing the container 
			float incrx = (xMax-xMin)/vertIntervals;			
			float x_axisLegendY = (float)(bottom + defaultFontMetric.getHeight());	
			
			for(int i=1; i<=numLabels;i++){
				String strValue =  dfXAxis2.format(xMin+(incrx*i));
				float deltaX = (paintWidth/(float)vertIntervals);
				// Centres each label on its grid line.
				float x_Pos = (float)marginLeft - (defaultFontMetric.stringWidth(strValue)/2) + (deltaX*i);
				g.drawString(strValue, x_Pos, x_axisLegendY);
					
			}				
	}

	
	/**
	 * returns the coordinate texts for the mouse position and shows the distance to the IR peak in the bottom panel 
	 */
	@Override
	public final String[] getCursorLabels(int x, int y) {
		String[] xyCoords = {"-", "-", "-", ""};
		// Outside the plot area the bottom panel time text is cleared.
		if (x < marginLeft || x > right || y < marginTop || y > bottom){
			if (bottomPanel != null)
				((BottomPanelTime) bottomPanel).setTimeInfo("");
			return xyCoords;
		}
		
		// Falls back to 48000 when there is no measurement.
		int fs = meas != null? meas.getFs() : 48000;
		float deltaX = xScale * (x - marginLeft) / paintWidth;
		double xValMs = xMin + deltaX;		
		double xValS = xValMs /1000.0;
		int xValSamps = Math.round(Analyser.toSamples((float) xValMs, fs));
		
		
		// Above 1000 ms the position is shown in seconds with two decimals.
		if(xValMs > 1000.0) {
			xyCoords[0] =dfXAxisMarker.format(xValS) + " " + Localizer.translate("UNIT_SECONDS");
		} else {
			xyCoords[0] = dfXAxis.format(xValMs) + " " + unitXAxis;
		}

		xyCoords[0] += " ("+ xValSamps +")";
		xyCoords[1] = dfLeftYAxis.format(yMaxLeft + (yScaleLeft * (marginTop - y) / paintHeight)) + " " + unitYAxis;
		
		double timeMax =  Analyser.toMilliseconds(irMaxIndex, fs);
		
		
		// Mouse time minus peak time, in milliseconds. 0.343 m per ms is 343 m/s, so 10 ms gives
		// 3.43 m.
		float deltaTime = xScale * (x - marginLeft) / paintWidth + xMin - (float)timeMax ;
		float deltaDistanceM = 0.343F * deltaTime;
		int deltaDistanceS = Math.round(Analyser.toSamples(deltaTime, fs));
		
		
		
		String title1 = Localizer.translate("DELTA_MAX")+" ";
		if(xValMs > 1000.0) {
			title1 += dfXAxisMarker.format(deltaTime / 1000.0F)+ " "+Localizer.translate("UNIT_SECONDS");
		} else {
			title1 += dfXAxis.format(deltaTime)+ " "+unitXAxis;
		}
		
		title1 += " = "+deltaDistanceS+ " "+Localizer.translate("SAMPLES")+ " = ";
		title1 += dfXAxisMarker.format(deltaDistanceM)+ " "+Localizer.translate("UNIT_METER");
		
		if (bottomPanel != null)
			((BottomPanelTime) bottomPanel).setTimeInfo(title1);
		return xyCoords;
	}
	
	
	
	/**
	 * shows the channel delay in the bottom panel, then draws the headline
	 */
	@Override
	protected final void drawHeadline(Graphics2D g) {
		if ( meas!= null) {
			// display delay
			String outputDelayText = "";
							
			if (meas.isMagnitudeDataOnly()) {
				// Magnitude-only data sets an error message and leaves the delay text empty.
				errorMsg = Localizer.translate("AVERAGE_DATA_FREQUENCY_WARINING");
			} else {
				int fs = meas.getFs();
				
				// delay in samples
				int delaySamples = meas.getChannel(selectedChannel).getDistance();
							
				// A single channel with zero distance shows no delay. With several channels the
				// delay is relative to channel 0, so channel 0 itself shows 0.
				if ( !(delaySamples == 0 && meas.getChannelCount() <= 1) ) {
					// if there are 2 channels, calculate the delay between them
					if(meas.getChannelCount() > 1)
						delaySamples -= meas.getChannel(0).getDistance();
					
					// Float division keeps fractions. Example: 48 samples at 48000 Hz gives 0.001
					// s, shown as "1 ms" and 0.343 m shown as "0.34".
					float delaySec = (float) delaySamples / fs;
					float delayDist = delaySec * 343;
					
					outputDelayText = Localizer.translate("DELAY") + ": ";
					outputDelayText += dfDelay.format(delaySec*1000) + " ms";
					outputDelayText += " = " + delaySamples + " " + Localizer.translate("SAMPLES");
					outputDelayText += " = " + dfDelay.format(delayDist) + " " + Localizer.translate("UNIT_METER");
					
				}
			}
			
			// show the delay numerically 
			if (bottomPanel != null)
				((BottomPanelTime) bottomPanel).setDelayInfo(outputDelayText);
			
		
		}
		// The delay text is set before the headline is drawn.
		super.drawHeadline(g);
	}


	
	/**
	 * draw some marker and delta signs in the graph
	 */
	public final void drawMarkers(Graphics2D g, int[] range, int lengthKeyDist, float xScaleKeyDist) {
		g.setStroke(boldStroke);
		g.setFont(Carma4Defaults.microFont);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		float h = bottom ;
		for(int i = 0; i < range.length; i ++) {
			// range holds sample positions, since they are shown in ms via toMilliseconds with fs.
			// A non-null meas is required.
			float markerX = marginLeft + (range[i] - lengthKeyDist) * xScaleKeyDist ;
			

			dataCoords.set(i, new Point((int)markerX, mitte));
				
			// draw line
			g.setColor(dimColor);
			g.draw(new Line2D.Float(markerX, marginTop, markerX, h));
			

			double dval = Analyser.toMilliseconds(range[i], meas.getFs());
			
			if(i == 0){
				g.drawString(dfXAxisMarker.format(dval)+" ms / ("+range[i]+")", markerX+5, h-5);
			}else {
				double delta = Analyser.toMilliseconds(range[1] - range[0], meas.getFs());
				String strDelta = dfXAxisMarker.format(delta);
				
				delta  *= 0.343;
				FontMetrics fm = getFontMetrics(Carma4Defaults.microFont);
				float deltax;
				deltax = markerX;
				
				
				
				String str = dfXAxisMarker.format(dval)+" ms / ("+range[i]+")";
				// Labels of markers right of the middle are moved left so they stay inside the
				// panel.
				if(markerX > getWidth()/2)
					deltax -= fm.stringWidth(str)+10;
					
				
				str = "delta: "+strDelta+" ms / ("+(range[1] - range[0])+")";
				if(markerX > getWidth()/2)
					deltax = markerX - (fm.stringWidth(str)+10);
				
				g.drawString(str, deltax+5, h-5);
				
				str = "= "+dfXAxisMarker.format(delta)+"m @ 343m/s";
				if(markerX > getWidth()/2)
					deltax -= fm.stringWidth(str);
				
				g.drawString(str, deltax+5, h-5-fm.getHeight());
				
			}
			
			
			
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	}
	
	/**
	 * must provide a list of data curves to draw 
	 *
	 */
	protected abstract List getChannelData();
	
	/**
	 * draw the curves in the Data panel
	 */
	protected abstract void drawCurves(Graphics2D g, List channelData, int fs);

	@Override
	public final void paintPlot(Graphics2D gFront, boolean isPrint) {
		
		// meas must be non-null. Printing always rebuilds the cached image.
		if ( plotImageCache == null || isRebuildNeeded() || meas.viewChanged() || isPrint) {
			
			// A new opaque image the size of the panel is made on each rebuild.
			plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = plotImageCache.createGraphics();

			super.paintPlot(g, isPrint);

			// lowerGridY line color
			g.setColor(gridColor);
			
			// lowerGridX
			drawVerticalGrid(g);
			
			// LowerGridY draw grid y1 of channel 1 
			drawHorizontalGrid(g);

			if (!meas.isMagnitudeDataOnly()) {

				int legGaps = 0;
				int vertOffset = 0;
				
				if (overplotsInBackground)
					legGaps = drawOverplots(g, vertOffset);

				// In overplots-only mode an empty list is passed on, so no own curves are drawn.
				List list = plotOnlyOverplotsFlag? new ArrayList(): getChannelData();
				
				//draw curves of plot data
				if(!plotOnlyOverplotsFlag)
					drawCurves(g, list, meas.getFs());
				

				// draw overplots
				int vertOffsetAll = drawLegend(g, list, legGaps);

				// When the legend follows the curves, it starts below the offset the overplots
				// returned.
				if (!overplotsInBackground)
					legGaps = drawOverplots(g, vertOffsetAll);

				
			}
			
			//draw UpperGridY
			paintMargins(g, isPrint);
			
			// upper ruler color
			g.setColor(isPrint? Color.BLACK : axisColor );
			
			// draw UpperGridX  time ruler (axis & labels)
			drawLeftAxisLabels(g, 0);
			drawXAxisLabels(g, 1);

			// draw zeropoint
			paintFooter(g);
			
			// SetHeadline color
			g.setColor(isPrint ? Color.BLACK : headlineTextColor);

			// color legend
			paintAxisLabels(g);

			paintError(g);

			// draw headline text
			drawHeadline(g);
			
			// cleanup
			g.dispose();
			
			// Clearing both flags lets later paints reuse the cached image.
			setViewChanged(false);
			meas.setViewChanged(false);
		}

		// DRAW plot image on front buffer
		gFront.drawImage(plotImageCache, 0, 0, getWidth(), getHeight(), null);
		
		// DRAW lower plot buttons
		paintZoomRectangle(gFront);
		
	}

	/**
	 * handle all mouse moves on the data panel for <b>TIME DOMAIN</b>
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		// checks the areas around the marker lines

		// nur wenn gerade kein Zoom gestartet wird
		if (!zoomStarted) {
			// Returns on the first marker hit. A miss resets the cursor, but a later hit still
			// sets the resize cursor.
			for (int i = 0; i < dataCoords.size(); i++) {
	
				// mark the marker point under the mouse
				Point p = (Point) dataCoords.get((int) i);
				double x1 = p.getX();
				int size = 16;
				int halfSize = size/2;
				// Hit area is 16 px wide, centred on the marker line.
				Rectangle2D.Double r = new Rectangle2D.Double(x1-halfSize, marginTop, size, bottom);
	
				if (r.contains(e.getX(), e.getY())) {
					
					setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
					return;
	
				}
				setCursor(currentCursor);
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (zoomStarted) {
			zoomEnd = e.getPoint();
			repaint();
		}else if (mouseMove) {
			
			int markerNumber = mouseMoveIndex;
			int x = e.getX(), y = e.getY();
			
			// The dragged x is converted like the markers and rounded to an integer range
			// position.
			int frequency = Math.round(Analyser.toSamples((xScale * (x - marginLeft)) / paintWidth + xMin, meas.getFs()));

			
			int[] range = Analyser.getInstance().getRange();
			if(markerNumber == 0){	
				// Marker 0 is clamped at 0. Marker 1 is accepted only while it stays greater than
				// marker 0.
				range[0] = Math.max(0, frequency);
			}else if(markerNumber == 1){
				if(frequency > range[0])
					range[1] = frequency;
			}
			
			Analyser.getInstance().setRange(range);
			// update window immediately
			repaint();

			String coordinatesString[] = getCursorLabels(e.getX(), e.getY());
			
			// output in screen display				
			updateValuePanel(coordinatesString);
			return;
		}else
		super.mouseDragged(e);	
	}	

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		// Right clicks are left to the popup handling.
		if (SwingUtilities.isRightMouseButton(e))
			return;

		// if zoom mode enable
		if (MainPanel.getZoomMode()) {
			zoomStarted = true;
			zoomStart = e.getPoint(); // pressed mouse button coordinates
			zoomEnd = zoomStart;
			repaint();
			return;
		}else {
			startPointDrag(e);
			return;
		}
	}
	
	/**
	 * Handle Mouse release events on <b>TIME DOMAIN</b>
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
	
		// do not affect popup menu mouse events
		if (SwingUtilities.isRightMouseButton(e))
			return;
	
		if (MainPanel.getZoomMode()) {
			zoomToRectangle();
			zoomStart = null;
			zoomStarted = false;
			repaint();
			return;
		} else {			
			// After a marker move the tab is notified and the cache is rebuilt, since it would
			// otherwise be reused.
			MainWindowController.getInstance().getCurrentTab().updateOtherPanels(this);
			setViewChanged(true);
			repaint();
			
		}
		// Only the non-zoom path reaches this reset.
		mouseMove = false;
	}

	/**
	 * Provide the popup menu of the time domain
	 */
    @Override
    protected void showContextMenu(final MouseEvent e) {
    	DataPanelMenuFactory builder = new DataPanelMenuFactory(this, Analyser.getInstance());
    	JPopupMenu popup = new JPopupMenu();
    	
    	float markerX = (xScale * (e.getX() - marginLeft)) / paintWidth + xMin;
    	int t = Math.round(Analyser.toSamples(markerX, meas.getFs()));
    	double[] td = meas.getImpulseResponse(selectedChannel);

    	
		int tEnd = td.length - 1;
    	
    	// Passes the click position, the index of the largest absolute sample over the whole
    	// response, and the last sample index.
    	builder.addTimeRangeItems(popup, t, Math.round(Analyser.indexOfMaxAbsUpTo(td, td.length)), tEnd);
		
		popup.addSeparator();		
    	builder.addWindowFunctionMenu(popup);
    	builder.addFftSizeMenu(popup);
		popup.addSeparator();
		
		builder.addZoomItems(popup);
		popup.addSeparator();
		DataPanelMenuFactory.addRecordItem(popup);

		popup.show(e.getComponent(), e.getX(), e.getY());
    }	


}
