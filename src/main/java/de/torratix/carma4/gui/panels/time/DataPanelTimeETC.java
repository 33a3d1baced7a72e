/*
 * Plots the selected channel's energy time curve on a dB axis, with an optional regression line
 * and an optional Schroeder integral. All three come from one Analyser.toMagnitudeAndPhase result,
 * filtered to the chosen octave band. getChannelData builds the traces, and drawOverplots turns
 * visible overplots into traces the same way; both lists are drawn by drawCurves. The regression
 * type and the Schroeder toggle are static, so they are shared by every panel of this class. Zoom,
 * grid and view-state handling are inherited from DataPanelTimeLog.
 */
package de.torratix.carma4.gui.panels.time;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Zeitverlauf als Echo-Diagramm.
 * Beinhaltet dafuer spezifische Daten und Programmabschnitte
 */
public class DataPanelTimeETC extends DataPanelTimeLog {
	private static final long serialVersionUID = -2641861032222553310L;
	/**
	 * Static, so this toggle is shared by every ETC panel; getChannelData reads it again on each
	 * call.
	 */
	private static boolean schroederEnabled = true;
  /**
   * -1 means no octave band is selected, and setOctaveBand then leaves octaveBandType at its last
   * value. Both fields go to toMagnitudeAndPhase for the main curve and for every overplot.
   */
  public int octaveBandFreq = -1;
  public int octaveBandType = 0;
  
  /**
   * Each constant pairs a Localizer key, used by toString, with a range that getChannelData passes
   * to estimateDecayParameters after the -5 start value. No fit is made for OFF, so its range is
   * not read here.
   */
  public enum LinearRegressionType {
	  OFF("HIDE", 5),
	  T30("T30", 30),
	  T20("T20", 20),
	  T10("T10", 10);
	  
	  private String name;
	  private int range;
	  
	  LinearRegressionType(String name, int range) {
		  this.name = name;
		  this.range = range;
	  }
	  
	  @Override
	  public final String toString() {
		  return Localizer.translate(name);
	  }
	  
	  public final int getRange() {
		  return range;
	  }
  };
  
  /**
   * Static like schroederEnabled, so a choice made on one panel applies to all ETC panels.
   */
  private static LinearRegressionType regressionType = LinearRegressionType.OFF;
  
  /**
   * @param meas the measurement to display
   */
  public DataPanelTimeETC(CarmaMeasurement meas) {
    // The three-argument parent constructor sets none of the impulse-response headline, labels or
    // bottom panel, so only the settings below apply.
    super(meas, 0, 1);

    bottomPanel = new BottomPanelTimeETC(this);

    //--- name of DataPanel ---
    setHeadline(Localizer.translate("ENERGY_TIME_CURVE"));
    
    //--- a left-side scale comment ---
    setLeftAxisLabel(Localizer.translate("AMPLITUDE")+" ("+Localizer.translate("UNIT_DB")+")");
  
    setUnits(
    		Localizer.translate("UNIT_MS"),
            Localizer.translate("UNIT_DB")
    	);
    
    //--- vertical resolution of grid ---
    horizIntervals = 8;
    carmaScrollBarV.getJScrollBar().setBlockIncrement(10);
  }

  public static LinearRegressionType getRegressionType() {
	  return regressionType;
  }
  
  public static void setRegressionType(LinearRegressionType type) {
	  regressionType = type;
  }
  
  public static boolean isSchroederEnabled() {
    return schroederEnabled;
  }

  public static void setSchroederEnabled(boolean enabled) {
    schroederEnabled = enabled;
  }

  public final void setOctaveBand(boolean bandSelected, int freq, int type) {
    if (bandSelected) {
      octaveBandFreq = freq;
      octaveBandType = type;
    } else {
      octaveBandFreq = -1;
    }
  }

  /**
   * Returns the traces to plot for the selected channel: the energy time curve,
   * the optional regression line and the optional Schroeder integral.
   */
  @Override
  public final List getChannelData() {
    double[] rawIr;

    List retVal = new ArrayList();
    boolean d = Carma4Defaults.flag;

    // When the channel has no impulse response, or the transform yields null, an empty list is
    // returned and irMaxIndex is left unchanged.
    if ((rawIr = meas.getImpulseResponse(selectedChannel)) != null) {
      double[][] etc;

      // etc[0] is the plotted curve; etc[1] feeds the decay fit, the threshold search and the
      // Schroeder integral.
      if ((etc = Analyser.getInstance().toMagnitudeAndPhase(rawIr, octaveBandType, octaveBandFreq, meas.getFs())) != null) {
    	  PlotTrace curve;
        
        curve = new PlotTrace(Localizer.translate("ENERGY_TIME_CURVE"), primaryPlotColor, plainStroke);
        curve.setData(etc[0]);        
        // yScale is pixels per axis unit: a paintHeight of 400 over an 80-unit axis gives 5.
        // yReference carries the top axis value and the top margin.
        curve.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
        curve.setYReference(new float[] {
            yMaxLeft, super.marginTop
        });
        retVal.add(curve);
        // The regression trace is added only when a fit type is chosen and some etc[1] sample
        // falls below dbLevel.
        if(regressionType != LinearRegressionType.OFF) {
	        // result[2] is used as the line's value at firstBelow and result[3] as its change per
	        // sample.
	        double[] result = Analyser.estimateDecayParameters(etc[1], meas.getFs(), -5d, (double)regressionType.getRange());
	        double dbLevel = Math.pow(10, -0.5);
	
	        //--- the regression line starts at the first sample below 10^-0.5 ---
	        int firstBelow = -1;
	        // Stops at the first index under dbLevel (about 0.316); if no sample is that low,
	        // firstBelow stays -1 and no line is built.
	        for (int i = 0; i < etc[1].length; i++) {
	            if (etc[1][i] < dbLevel) {
	                firstBelow = i;
	                break;
	            }
	        }
	        if (firstBelow >= 0) {
	          // Sized to the samples after firstBelow but filled from index 0, so index i holds
	          // result[2] + (i - firstBelow) * result[3]; with firstBelow 100, result[2] -5 and
	          // result[3] -0.01, index 0 holds -4 and index 100 holds -5.
	          double[] regressionCurve = new double[etc[0].length - firstBelow - 1];
	          int limit = 0;
	          for (int i = 0; i < regressionCurve.length; i++) {
	              regressionCurve[i] = result[2] + (-firstBelow + limit++) * result[3];
	
	              // limit is already incremented here, so the first value below yMinLeft is kept
	              // and the line runs to the clamped bottom edge; if no value gets that low, limit
	              // ends at the full length.
	              if (regressionCurve[i] < yMinLeft) {
	                  break;
	              }
	          }
	          double[] displayRegressionCurve = new double[limit];
	          System.arraycopy(regressionCurve, 0, displayRegressionCurve, 0, limit);
	
	          final String n = Localizer.translate("REGRESSION_LINE") + " (" + regressionType.toString() + ")";
	          PlotTrace regressionTrace = new PlotTrace(n,
	                  accentColor, plainStroke);
	          regressionTrace.setData(displayRegressionCurve);        
	          regressionTrace.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
	          regressionTrace.setYReference(new float[] {
	              yMaxLeft, super.marginTop
	          });
	          retVal.add(regressionTrace);
	        }
        }

        // The integral is taken from etc[1], not from the plotted etc[0], and uses the same y
        // mapping as the curve.
        if (DataPanelTimeETC.schroederEnabled) {
          PlotTrace schroederTrace = new PlotTrace(
        		  Localizer.translate("SCHROEDER_INTEGRAL"),
        		  secondaryPlotColor, boldStroke);
          schroederTrace.setData(Analyser.normalizedPowerDb(etc[1]));
          schroederTrace.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
          schroederTrace.setYReference(new float[] {
              yMaxLeft, super.marginTop
          });
          retVal.add(schroederTrace);
        }

        // Updated on every call that gets a transform result.
        irMaxIndex = Analyser.indexOfMax(etc[0]);
      }
    }

    return retVal;
  }


  /**
   * Each visible non-graphic overplot is filtered to the same octave band, using its own sample
   * rate, and is then drawn with the measurement's fs. Overplots whose transform returns null are
   * skipped and not counted in the returned number of traces.
   */
  @Override
  protected final int drawOverplots(Graphics2D g2, int position) {
    List channelData = new ArrayList();
    int fs = meas.getFs();
    Iterator iterator = meas.getOverplotList().iterator();
    while (iterator.hasNext()) {
      CarmaOverplot uip = (CarmaOverplot) iterator.next();
      if (uip.isVisible() && !uip.isGraphicOverplot()) {
        double[] res = uip.getScaledImpulseResponse();
        double[][] etc = Analyser.getInstance().toMagnitudeAndPhase(res,
                octaveBandType, octaveBandFreq, uip.getFs());
        if (etc == null) continue;

        PlotTrace overplotTrace = new PlotTrace(
              uip.getName(), uip.getColor(), uip.getStroke());
        overplotTrace.setData(etc[0]);
        overplotTrace.setYScale(((float) paintHeight/(yMaxLeft-yMinLeft)));
        overplotTrace.setYReference(new float[] {
            yMaxLeft, super.marginTop
        });
        channelData.add(overplotTrace);
      }
    } //---end while(iterator)...
    if (channelData.size() > 0) {
      drawCurves(g2, channelData, fs);
      drawLegend(g2, channelData, position);
    }
    return channelData.size();
  }


  /**
   * Draws all the ETC curves in channelData
   *
   * @param g2 Graphics2D
   */
  @Override
  protected final void drawCurves(final Graphics2D g2, List channelData, int fs) {
    int startIndex;
    int endIndex;
    float step = 0;

    //--- sample range of the visible time axis ---
    startIndex = (int) Math.floor(Analyser.toSamples(xMin, fs));
    endIndex = (int) Math.ceil(Analyser.toSamples(xMax, fs));

    // Pixels per sample: 1000 visible samples over a paintWidth of 500 give 0.5.
    step = 1.0F / (endIndex - startIndex) * paintWidth;

    // Nothing is drawn when the view starts at or beyond the FFT size.
    if ((channelData.size() > 0) && (startIndex < Analyser.getInstance().getFftSize())) {
      PlotTrace plotTrace;
      for (int traceCounter = 0; traceCounter < channelData.size(); traceCounter++) {
          plotTrace = (PlotTrace) channelData.get(traceCounter);
          double[] displayArray = plotTrace.getData();
          // Traces that end before the view starts, such as a short regression line, are skipped.
          // endOfDrawing also stops before each trace's last sample.
          if (displayArray.length <= startIndex) continue;
          float scale = plotTrace.getYScale();

          new GeneralPath();
          GeneralPath polygone = new GeneralPath();
          int endOfDrawing = Math.min(displayArray.length-1, endIndex+1);
          float x = step * 0.0F + marginLeft;
          // A value equal to yMaxLeft lands on marginTop; with a scale of 5, a value 20 lower
          // lands 100 pixels down. Later points are capped at bottom + 1, but this first one is
          // not.
          polygone.moveTo(x, marginTop - ((float) displayArray[startIndex] - yMaxLeft) * scale);
          float lastX = x;

          // Holds the last kept value, starting at 0, which the thinning test below compares
          // against.
          double yMax = 0;
          for (int n = startIndex+1; n < endOfDrawing; n++) {
            x = step * (n - startIndex) + marginLeft;
            // on coarse grid scales only points at least one pixel apart or rising values are drawn
            if (selectedGridScaleX < 8 ||
                x - lastX > 1.0F ||
                displayArray[n] > yMax) {
              polygone.lineTo(x, Math.min(marginTop - ((float) displayArray[n] - yMaxLeft) * scale, bottom + 1));
              lastX = x;
              yMax = displayArray[n];
            }
          }

          //--- draw curve now ---
          g2.setStroke(plotTrace.getStroke());
          g2.setColor(plotTrace.getColor());
          g2.draw(polygone);
      }
    }
  }

@Override
public void mouseMoved(MouseEvent e) {
    updateValuePanel(getCursorLabels(e.getX(), e.getY()));
}

@Override
public void mouseClicked(MouseEvent e) {
    // Right click to pull up the context menu
    if (SwingUtilities.isRightMouseButton(e)) {
      showContextMenu(e);
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
      String[] v = getCursorLabels(e.getX(), e.getY());
      updateValuePanel(v);

      // no hand scrolling while only the right button is held
      if (e.getModifiersEx() != MouseEvent.BUTTON3_DOWN_MASK) {
        dragHandScroll(e);
      }
  }

  @Override
  public void mousePressed(MouseEvent e) {
      // Right presses keep the previous start point and view range, since a right click opens the
      // context menu instead.
      if (!SwingUtilities.isRightMouseButton(e)) {
          handScollStart  = pixelToLogCoordinates(e.getX(), e.getY());
          handScollStartPoints = this.getViewRangeScaled();
      }
  }

  @Override
  protected final void showContextMenu(MouseEvent e) {
    DataPanelMenuFactory dpmf = new DataPanelMenuFactory(this, Analyser.getInstance());
    JPopupMenu contextMenu = new JPopupMenu();
    
    dpmf.addZoomItems(contextMenu);
    contextMenu.addSeparator();    
    DataPanelMenuFactory.addRecordItem(contextMenu);
    contextMenu.show(e.getComponent(), e.getX(), e.getY());    
  }  
}
