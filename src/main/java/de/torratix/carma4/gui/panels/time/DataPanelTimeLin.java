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
 * Zeitverlauf im linearen Pulsbild. Beinhaltet dafuer spezifische Daten und Programmabschnitte.
 */
public class DataPanelTimeLin extends DataPanelTime {

  private static final long serialVersionUID = -7310750442837958529L;

  /**
   * @param meas the measurement to display
   */
  public DataPanelTimeLin(final CarmaMeasurement meas) {
    super(meas, 0, 0);
    
    defaultGridScaleY = 13;
    selectedGridScaleY = 13;
    
    bottomPanel = new BottomPanelTime(this);

    //--- name of DataPanel ---
    setHeadline(Localizer.translate("IMPULSE_RESPONSE_LIN"));
    
    //--- a left-side scale comment ---
    setLeftAxisLabel(Localizer.translate("AMPLITUDE") + " (" + Localizer.translate("UNIT_PERCENT") + ")");

    setUnits(Localizer.translate("UNIT_MS"), Localizer.translate("UNIT_PERCENT"));
  }

  /**
   * Returns the traces to plot for the selected channel: the impulse response and the window function.
   */
  @Override
  public final List getChannelData() {
    double[] rawIr;
    List curveData = new ArrayList();
    boolean d = Carma4Defaults.flag;
    rawIr = meas.getImpulseResponse(selectedChannel);
    double[][] ir;

    ir = Analyser.getInstance().computeImpulseResponse(Analyser.IrType.LINEAR, rawIr);
    if ( ir != null ) {

      PlotTrace irCurve;
        
      irCurve = new PlotTrace(
        Localizer.translate("IMPULSE_RESPONSE"),
        primaryPlotColor, plainStroke);
      irCurve.setData(ir[0]);        
      irCurve.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
      irCurve.setYReference(new float[] {
        yMaxLeft, super.marginTop
      });
      curveData.add(irCurve);

      PlotTrace windowCurve = new PlotTrace(
        Localizer.translate("WINDOW_FUNCTION"),
        secondaryPlotColor, thinStroke);
      // Unlike the log panel, the window data goes through scaleToPeak with 100 before plotting on
      // the percent axis.
      windowCurve.setData(Analyser.scaleToPeak(ir[1], 100));
      windowCurve.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
      windowCurve.setYReference(new float[] {
        yMaxLeft, super.marginTop
      });
      curveData.add(windowCurve);
      // The peak is found by absolute value because the linear response swings both positive and
      // negative.
      irMaxIndex = Analyser.indexOfMaxAbs(ir[0]);
    }
    return curveData;
  }


  @Override
  protected final int drawOverplots(Graphics2D g2, int position) {
    List channelData = new ArrayList();
    int fs = meas.getFs();
    Iterator iterator = meas.getOverplotList().iterator();
    while (iterator.hasNext()) {
      CarmaOverplot uip = (CarmaOverplot) iterator.next();
      if (uip.isVisible() && !uip.isGraphicOverplot()) {
        double[] ir = CarmaMeasurement.getOverplotImpulseResponse(Analyser.IrType.LINEAR, uip);

        PlotTrace overplotData = new PlotTrace(
            uip.getName(),
            uip.getColor(), uip.getStroke());
        overplotData.setData(ir);
        overplotData.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
        overplotData.setYReference(new float[] { yMaxLeft, super.marginTop });
        channelData.add(overplotData);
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
  protected final void drawCurves(Graphics2D g2, List channelData, int fs) {
    int startIndex;
    int endIndex;
    float step = 0;

    g2.setStroke(plainStroke);

    startIndex = (int) Math.floor(Analyser.toSamples( xMin, fs));
    endIndex = (int) Math.ceil(Analyser.toSamples( xMax, fs ));

    step = 1.0F / (endIndex - startIndex) * paintWidth;

    // Traces are drawn only inside range[0]..range[1], intersected with the visible sample span.
    int[] range = Analyser.getInstance().getRange();

    if ( ( channelData.size() > 0 ) && ( startIndex < Analyser.getInstance().getFftSize() ) ) {

      double[] data;
      PlotTrace plotTrace;
      float scaledBaseLine;

      for (int traceCounter = 0; traceCounter < channelData.size(); traceCounter++) {
        plotTrace = (PlotTrace) channelData.get(traceCounter);
        data = plotTrace.getData();
        scaledBaseLine = plotTrace.getYScale();
        float[] d = plotTrace.getYReference();

        new GeneralPath();
        GeneralPath polygone = new GeneralPath();
        int drawXMin = Math.max(range[0], startIndex);
        int drawXMax = Math.min(range[1], endIndex+1);

        float x1 = step * (drawXMin - startIndex) + marginLeft;
        // y is mapped from the trace's yReference: d[0] is the top axis value and d[1] the top
        // margin, as set when the trace was built.
        polygone.moveTo(x1, d[1] - ((float) data[drawXMin] - d[0]) * scaledBaseLine);
        float lastX = x1;

        double previousAbs = 0;
        for (int i = drawXMin + 1; i < drawXMax; i++) { // painting time curve from left to right
          float x2 = step * (i - startIndex) + marginLeft;

          // on coarse grid scales only points at least one pixel apart or growing magnitudes are drawn
          if(selectedGridScaleX < 8 ||
             x2 - lastX > 1.0F ||
             Math.abs(data[i]) > previousAbs) {
            float datum = d[1] - ((float) data[i] - d[0]) * scaledBaseLine;
            //--- clip to twice the plot height in both directions ---
            float clipped = Math.min(datum, 2 * paintHeight);
            polygone.lineTo(x2, Math.max(clipped, -2 * paintHeight));
            lastX = x2;
            previousAbs = Math.abs(data[i]);
          }
        } //--- end time drawing loop ---

        //--- draw curve now ---
        g2.setStroke(plotTrace.getStroke());
        g2.setColor(plotTrace.getColor());
        g2.draw(polygone);
      } // end of traceCounter Loop
    } // if (channelData.size()>0 && end index is less than complete data amount) -- overflow prevention
    // Range markers are drawn even when no trace was drawn.
    drawMarkers(g2, range, startIndex, step);
  }

}
