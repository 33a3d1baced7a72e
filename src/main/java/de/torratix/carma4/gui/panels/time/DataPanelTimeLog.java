/*
 * Plots the selected channel's impulse response and its window function on a dB axis whose
 * vertical zoom moves in 10-unit grid intervals. horizIntervals is the shared state: the Y zoom,
 * drag-zoom, reset and restore methods set it, and they keep the view span at 10 times its value
 * below a fixed top edge. drawHorizontalGrid reads horizIntervals to space its lines.
 * getChannelData and drawOverplots build traces, and drawCurves draws them within Analyser's
 * sample range and then adds markers. The zoom and grid methods are final, so subclasses inherit
 * them unchanged.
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
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Zeitverlauf als logarithmisch skaliertes Pulsbild.
 * Beinhaltet dafuer spezifische Daten und Programmabschnitte.
 */
public class DataPanelTimeLog extends DataPanelTime {
  private static final long serialVersionUID = -414101418518333961L;
  /**
   * Read only in drawCurves; a non-null list draws one marker per entry from index 1 on, shifted
   * by minus entry 10, so it needs at least 11 entries.
   */
  private int[] startIndexList;

  /**
   * @param meas the measurement to display
   */
  public DataPanelTimeLog(CarmaMeasurement meas) {
    super(meas, 0, 1);

    bottomPanel = new BottomPanelTime(this);

    //--- name of DataPanel ---
    setHeadline(Localizer.translate("IMPULSE_RESPONSE_LOG"));

    //--- a left-side scale comment ---
    setLeftAxisLabel(Localizer.translate("AMPLITUDE") + " ("+Localizer.translate("UNIT_DB")+")");

    setUnits( 
      Localizer.translate("UNIT_MS"),
      Localizer.translate("UNIT_DB")
    );

    //--- vertical resolution of grid ---
    horizIntervals = 8;

    carmaScrollBarV.getJScrollBar().setBlockIncrement(10);
  }

  /**
   * Constructor for subclasses; the bottom panel and labels are set by the subclass.
   * 
   * @param meas the measurement to display
   */
  public DataPanelTimeLog(CarmaMeasurement meas, int controlType, int gridType) {
    // Leaves the bottom panel, labels, units and horizIntervals to the subclass.
    super(meas, controlType, gridType);

    carmaScrollBarV.getJScrollBar().setBlockIncrement(10);
  }

  @Override
  public final void zoomInY() {
    float[] area = getViewRange();
    float minY = area[2];
    float maxY = area[3];

    // One interval fewer, never below 1, with the top edge fixed: maxY 0 and 8 intervals become a
    // -70 to 0 view.
    horizIntervals = Math.max(1, horizIntervals - 1);

    minY = maxY - horizIntervals * 10;
    setViewRange(area[0], area[1], minY, maxY);
  }

  @Override
  public final void zoomOutY() {
    float[] area = getViewRange();
    float minY = area[2];
    float maxY = area[3];

    // Capped at 16 intervals, a span of 160.
    horizIntervals = Math.min(16, horizIntervals + 1);

    minY = maxY - horizIntervals * 10;
    // If the widened view would drop below yMinFull while the top still has room, the window
    // slides up: with yMinFull -120, maxY -50 and 9 intervals, minY -140 becomes -120 and maxY
    // becomes -30.
    if ((minY < yMinFull) && (maxY < yMaxFull)) {
      maxY -= minY - yMinFull;
      minY = yMinFull;
    }
    setViewRange(area[0], area[1], minY, maxY);
  }

  @Override
  public final void adjustViewRange(float[] p1, float[] p2) {
    // The dragged height in steps of 10, rounded and at least 1, with p1 as the top edge: p1 at
    // -10 and p2 at -47 give 4 intervals and a -50 to -10 view.
    horizIntervals = Math.max(1, Math.round(Math.abs(p1[1] - p2[1]) / 10));

    float yMin = p1[1] - (10 * horizIntervals);
    float yMax = p1[1];
    
    if ((yMin < yMinFull) && (yMax < yMaxFull)) {
      yMax -= yMin - yMinFull;
      yMin = yMinFull;
    }

    // The dragged width per vertical interval is snapped to a grid step, so the final width is
    // xDist times vertIntervals and can differ from the drag.
    float xDist = snapXGridStep((p2[0] - p1[0])/vertIntervals);
    int  xDist2 = (int)(xDist * vertIntervals);
    
    // A Float.MIN_VALUE result ends the method without changing the scrollbar or the view, after
    // horizIntervals has already been set.
    if (xDist == Float.MIN_VALUE) {
      return;
    }

    this.carmaScrollBarH.setIncrements((int) xDist, xDist2);

    this.setViewRange(p1[0], p1[0]+xDist * vertIntervals, yMin, yMax);
  }
  
  /**
   * Setting back the view to its original resolution and intervals.
   */
  @Override
  public final void resetZoom() {
    // The parent reset runs first, then horizIntervals is taken from yMinLeftDefault: -80 gives 8.
    super.resetZoom();

    //--- resetting to original vertical resolution ---
    horizIntervals = (int)Math.abs(yMinLeftDefault / 10.0F);
  }

  /**
   * Draws lines of scaled grid
   */
  @Override
  protected final void drawHorizontalGrid(Graphics2D g2) {
    int i, j1;
    float y;

    float verticalInterval=0;
    float[] area = getViewRange();
    float yMin = area[2];
    float yMax = area[3];
    float scaledHorizIntervals = (yMax-yMin);
    
    j1 = horizIntervals;
    
    if(scaledHorizIntervals <= 40) { //5 dB steps when 40 dB or less are visible
      j1 = Math.round(scaledHorizIntervals/5);
    }
    
    // j1 bands fill paintHeight, and lines are drawn only at their inner boundaries: a 30 dB view
    // gives j1 of 6 and 5 lines. Spans under 7.5 give j1 of 1 or 0, so no line is drawn.
    verticalInterval   = (float)paintHeight/(float)j1;

    for (i = 1; i < j1; i++) {
      y = verticalInterval * i + marginTop;
      g2.draw(new Line2D.Float(marginLeft, y, right, y));
    }
  }

  @Override
  public final void restoreViewState(float[] viewState) {
    // viewState holds xMin, xMax, yMin and yMax in getViewRange order, then the X and Y grid
    // scales, so at least six entries are needed.
    setViewRange(viewState[0], viewState[1], viewState[2], viewState[3]);
    // Derived from the restored span, so later zoom steps match it: a -60 to 0 view gives 6.
    horizIntervals = Math.max(1, Math.abs(Math.round((viewState[3] - viewState[2]) / 10)));
    selectedGridScaleX = (int)viewState[4];
    selectedGridScaleY = (int)viewState[5];
  }
  
  /**
   * Returns the traces to plot for the selected channel: the impulse response and the window function.
   */
  @Override
  public List getChannelData() {
    // Not final, so a subclass can return its own traces. irMaxIndex changes only when ir is
    // non-null.
    List curves = new ArrayList();
    boolean d = Carma4Defaults.flag;
    double[] rawIr = meas.getImpulseResponse(selectedChannel);
    double[][] ir;

    ir = Analyser.getInstance().computeImpulseResponse(Analyser.IrType.LOG, rawIr);
    if (ir != null) {
      PlotTrace irCurve;

      irCurve = new PlotTrace(Localizer.translate("IMPULSE_RESPONSE"),
        primaryPlotColor, plainStroke);
      irCurve.setData(ir[0]);        
      irCurve.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
      irCurve.setYReference(new float[] { yMaxLeft, super.marginTop });
      curves.add(irCurve);

      PlotTrace windowCurve = new PlotTrace(Localizer
          .translate("WINDOW_FUNCTION"),
        secondaryPlotColor, thinStroke);
      windowCurve.setData(ir[1]);
      windowCurve.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
      windowCurve.setYReference(new float[] { yMaxLeft, super.marginTop });
      curves.add(windowCurve);
      irMaxIndex = Analyser.indexOfMax(ir[0]);
    }
    return curves;
  }


  @Override
  protected int drawOverplots(Graphics2D g2, int position) {
    List channelData = new ArrayList();
    int fs = meas.getFs();
    Iterator iterator = meas.getOverplotList().iterator();
    while (iterator.hasNext()) {
      CarmaOverplot uip = (CarmaOverplot) iterator.next();
      if (uip.isVisible() && !uip.isGraphicOverplot()) {
        // Overplots use the LOG type to match the main curve; the method returns the number of
        // traces drawn.
        double[] ir = CarmaMeasurement.getOverplotImpulseResponse(Analyser.IrType.LOG, uip);

        PlotTrace overplotTrace = new PlotTrace(uip.getName(), uip.getColor(), uip.getStroke());
        overplotTrace.setData(ir);
        overplotTrace.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
        overplotTrace.setYReference(new float[] { yMaxLeft, super.marginTop });
        channelData.add(overplotTrace);
      }
    }
    if (channelData.size() > 0) {
      drawCurves(g2, channelData, fs);
      drawLegend(g2, channelData, position);
    }
    return channelData.size();
  }


  /**
   * Draws all the impulse response curves in channelData
   * 
   * @param g2
   *          Graphics2D
   */
  @Override
  protected void drawCurves(Graphics2D g2, List channelData, int fs) {
    g2.setStroke(plainStroke);

    int startIndex = (int) Math.floor(Analyser.toSamples( xMin, fs));
    int endIndex = (int) Math.ceil(Analyser.toSamples( xMax, fs ));

    float step = 1.0F / (endIndex - startIndex) * paintWidth;

    // Only samples inside Analyser's range are drawn, from the later of range[0] and startIndex up
    // to, but not including, the earlier of range[1] and endIndex + 1.
    int[] range = Analyser.getInstance().getRange();
    if ((channelData.size() > 0) && (startIndex < Analyser.getInstance().getFftSize())) {
      double[] data;
      PlotTrace plotTrace;
      float scaledBaseLine;

      for (int traceCounter = 0; traceCounter < channelData.size(); traceCounter++) {
        plotTrace = (PlotTrace) channelData.get(traceCounter);
        data = plotTrace.getData();
        scaledBaseLine = plotTrace.getYScale();

        new GeneralPath();
        GeneralPath polygone = new GeneralPath();
        int drawXMin = Math.max(range[0], startIndex);
        int endOfDrawing = Math.min(range[1], endIndex + 1);

        float x2 = step * (drawXMin - startIndex) + marginLeft;
        // Uses yMaxLeft and marginTop directly rather than the trace's yReference; later points
        // are capped at bottom + 1, so low values stop just under the plot.
        polygone.moveTo(x2, marginTop - ((float) data[drawXMin] - yMaxLeft) * scaledBaseLine);
        float lastX = x2;

        // The last kept value, starting at 0; on coarse scales, a point less than a pixel to the
        // right is kept only when it exceeds it.
        double previousData = 0;
        for (int i = drawXMin + 1; i < endOfDrawing; i++) {
          float x = step * (i - startIndex) + marginLeft;
          // on coarse grid scales only points at least one pixel apart or rising values are drawn
          if (selectedGridScaleX < 8 ||
              x - lastX > 1.0F ||
              data[i] > previousData) {
            polygone.lineTo(x, Math.min(marginTop - ((float) data[i] - yMaxLeft) * scaledBaseLine, bottom + 1));
            lastX = x;
            previousData = data[i];
          }
        }
        // end of GeneralPath loop i ---

        g2.setStroke(plotTrace.getStroke());
        g2.setColor(plotTrace.getColor());
        g2.draw(polygone);
        // dimColor set after each trace is the colour the marker lines below are drawn with.
        g2.setColor(dimColor);

        //--- vertical marker lines for the first trace ---
        if (traceCounter == 0 && startIndexList != null) {
          int offset = -startIndexList[10];
          for (int i = 1; i < startIndexList.length; i++) {
            float x = step * (offset + startIndexList[i] - startIndex) + marginLeft;
            g2.draw(new Line2D.Float(x, marginTop, x, bottom));
          }
        }
      } // end of traceCounter Loop
    } //if (channelData.size()>0 && end index is less than complete data amount) -- overflow prevention

    // Markers are drawn even when there is no trace.
    drawMarkers(g2, range, startIndex, step);
  }
}
