/*
 * Draws one channel's measured frequency response as a plot, optionally with the channel's EQ
 * response and the measured-plus-EQ curve, and lets the user edit EQ bands by dragging handles on
 * the plot. paintPlot renders into a cached image only when a rebuild is needed, taking its traces
 * from createBandInfoList, and then notifies every registered ViewListener. startPointDrag picks
 * the handle under the pointer and sets mouseMove and mouseMoveIndex. mouseDragged turns the
 * pointer position into gain and frequency, or into Q, for that band. mouseReleased ends the drag
 * and marks the measurement changed.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class DataPanelFreqEq extends DataPanelFreqEqualizer {

    private static final long serialVersionUID = 1L;
    /**
     * List of listeners that are called when this plot is redrawn
     */
    private static List listeners = new ArrayList();

    /**
     * Lock guarding the listener list
     */
    private static Object lock = new Object();

    public DataPanelFreqEq(CarmaMeasurement meas) {
        super(meas);

        setHeadline(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE_AND_CARMA_EQ_RESPONSE"));
    }

    /**
     * Selects a channel for display
     */
    @Override
    public final void setChannelVisible(int id, boolean visible) {
        // Ids with no channel in the measurement are ignored.
        if (meas.getChannel(id) != null) {
            if (visible) {
                // Showing a channel makes it the single selected channel and hands its EQ to the
                // bottom panel, which must be a BottomPanelFreqEq or the cast fails.
                this.selectedChannel = id;
                CarmaEqChannel channel = meas.getChannel(id).getEq();
                ((BottomPanelFreqEq) bottomPanel).setEqChannel(channel);
                bottomPanel.refreshOverplot();
            }
            else {
                // Hiding only clears the visibility flag; selectedChannel keeps its value.
                this.visibleChannels[id] = visible;
            }
        }
    }

    @Override
    protected final List createBandInfoList() {
        // Traces are added in the order EQ, measured, then measured-plus-EQ, and any of them may
        // be missing.
        List lstFctRet = new ArrayList();
        double[] magTransFct = meas.getFreqData(selectedChannel);
        double[] eqTransFct = null;
        int fs = meas.getFs();
        boolean eqEnabled = MainPanelFrequency.isEqEnabled();
        if (meas.isDnxMeasWithEqOn()) {
            // Only the error text is set here; the traces below are still built, apart from the
            // measured-plus-EQ trace.
            errorMsg = Localizer.translate("PLOT_ERROR_DNX_MEAS_WITH_EQ");
        }
        PlotTrace trace;
        if (eqEnabled) {
            eqTransFct = meas.getEqResponse(selectedChannel);
            if (eqTransFct != null) {
                double[] eqMagnitude = Analyser.magnitudeDb(eqTransFct);
                // remember the maximum of the EQ response
                eqMax = 0.0;
                for (int i = 0; i < eqMagnitude.length; i++) {
                    eqMax = Math.max(eqMax, eqMagnitude[i]);
                }
                trace = new PlotTrace(Localizer.translate("EQUALIZER"),
                        accentColor, plainStroke);
                trace.setDataWithSampleRate(eqMagnitude, fs);
                trace.setYScale(yScaleRight);
                // The EQ curve uses the right-hand scale, with 0 dB placed at the y position
                // mitte.
                trace.setYReference(new float[] { 0.0f, mitte });
                lstFctRet.add(trace);
            } else {
                // Clearing the local flag skips the measured-plus-EQ trace, which needs
                // eqTransFct. It also covers the case where an enabled EQ has no response for this
                // channel.
                eqEnabled = false;
            }
        }
        // Bit 1 of traceFlags shows the measured trace and bit 2 shows the measured-plus-EQ
        // trace.
        if (magTransFct != null && (traceFlags & 1) != 0) {
            double[] magSmoothed = meas.getLog20MagSmoothed(magTransFct);
            trace = new PlotTrace(Localizer.translate("MEASURED"),
                    primaryPlotColor, plainStroke);
            trace.setDataWithSampleRate(magSmoothed, fs);
            trace.setYScale(yScaleLeft);
            trace.setYReference(new float[] { yMaxLeft, marginTop });
            if (Carma4Settings.enableDefaultOverlay) {
                // With the default overlay on, drawing starts at the bin index equal to the
                // analyser window length and runs to the last bin.
                trace.setPlotRange(Analyser.getInstance().getWindowLength(), magSmoothed.length-1);
            }
            lstFctRet.add(trace);
        }
        // For example, traceFlags 3 draws both measured traces, and 1 draws only the measured
        // trace.
        if (eqEnabled && !meas.isDnxMeasWithEqOn() &&
                (traceFlags & 2) != 0) {
            double[] magWithEq = null;
            if (magTransFct != null) {
                magWithEq = meas.getLog20MagSmoothedWithEq(magTransFct, eqTransFct);
            }
            if (magWithEq != null) {
                trace = new PlotTrace(Localizer.translate("MEASURED_AND_EQ"),
                        secondaryPlotColor, boldStroke);
                trace.setDataWithSampleRate(magWithEq, fs);
                trace.setYScale(yScaleLeft);
                trace.setYReference(new float[] { yMaxLeft, marginTop });
                if (Carma4Settings.enableDefaultOverlay) {
                    trace.setPlotRange(Analyser.getInstance().getWindowLength(), magWithEq.length-1);
                }
                lstFctRet.add(trace);
            }
        }
        return lstFctRet;
    }

    @Override
    protected final void paintFreqAxis(Graphics2D g2, Analyser analyser, int iYMapMin) {
        // Band handles are drawn only while the EQ is enabled. selectedChannel must name an
        // existing channel, because getChannel is dereferenced directly.
        if (MainPanelFrequency.isEqEnabled()) {
            CarmaEqChannel eqChannel = meas.getChannel(selectedChannel).getEq();
            paintEqBands(g2, analyser, eqChannel, iYMapMin);
        }
    }

    @Override
    public final void paintPlot(Graphics2D g2, boolean forceRedraw) {
        // Otherwise the cached image is reused, so a plain repaint does not recompute any traces.
        if (plotImageCache == null || isRebuildNeeded() || meas.viewChanged() || forceRedraw) {
            errorMsg = null;
            plotImageCache = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D imageG2 = plotImageCache.createGraphics();
            super.paintPlot(imageG2, forceRedraw);
            drawHorizontalGrid(imageG2);
            drawVerticalGrid(imageG2);

            // When only overplots are shown, the empty list leaves the legend with no data
            // entries.
            List lstDataTraces = plotOnlyOverplotsFlag ? new ArrayList() : createBandInfoList();
            // iYMapMin is passed through the calibration curve, the overplots and the legend; each
            // call returns the y position where the next legend block may start.
            int iYMapMin = drawCalCurve(imageG2, meas.getFs(), 0);
            if (overplotsInBackground) {
                iYMapMin = drawOverplots(imageG2, iYMapMin);
            }

            if (!plotOnlyOverplotsFlag) {
                paintTraces(imageG2, lstDataTraces, meas.getFs(), false);
            }

            iYMapMin = drawLegend(imageG2, lstDataTraces, iYMapMin);

            if (!overplotsInBackground) {
                drawOverplots(imageG2, iYMapMin);
            }

            // draw marker
            paintMargins(imageG2, forceRedraw);
            imageG2.setColor(forceRedraw ? Color.BLACK : axisColor);
            drawLeftAxisLabels(imageG2, 1);
            drawRightAxisLabels(imageG2, 0);
            drawXAxisLabels(imageG2, 1);
            paintFooter(imageG2);

            imageG2.setColor(forceRedraw ? Color.BLACK : headlineTextColor);
            paintAxisLabels(imageG2);
            paintError(imageG2);
            drawHeadline(imageG2);
            imageG2.dispose();
            // Clearing both view flags lets the next paint reuse the cache until something marks
            // the view as changed again.
            meas.setViewChanged(false);
            setViewChanged(false);
            // notify the listeners
            boolean dragging = this.mouseMove;
            List snapshot;
            synchronized (lock) {
                // Listeners are called on a copy outside the lock, so a listener may add or remove
                // listeners during update without disturbing this loop.
                snapshot = new ArrayList(listeners);
            }
            for (Iterator itr = snapshot.iterator(); itr.hasNext();) {
                ViewListener vl = (ViewListener) itr.next();
                vl.update(meas, selectedChannel, dragging);
            }
        }
        // The cached image is stretched to the panel's current size.
        g2.drawImage(plotImageCache, 0, 0, this.getWidth(), this.getHeight(), null);
        paintZoomRectangle(g2);
    }

    public static void addListener(ViewListener vl) {
        synchronized (lock) {
            listeners.add(vl);
        }
    }

    public static void removeListener(ViewListener vl) {
        synchronized (lock) {
            listeners.remove(vl);
        }
    }

    /**
     * Listener notified whenever the plot image was redrawn
     */
    public static interface ViewListener {

        /**
         * Called after the plot image was redrawn
         * 
         * @param meas the measurement shown
         * @param id selected channel
         * @param dragging true while an EQ band is being dragged
         */
        public void update(CarmaMeasurement meas, int id, boolean dragging);
    }

    @Override
    public void mouseMoved(MouseEvent arg0) {
        boolean found = false;
        super.mouseMoved(arg0);
        if (!MainPanel.getZoomMode() && MainPanelFrequency.isEqEnabled()) {
            // The loop stops at the first handle whose 16-by-16 box, centred on the point,
            // contains the pointer. Indices below dataCoordsEqLength are band centre handles and
            // get the move cursor; the rest are Q handles and get the resize cursor.
            for (int i = 0; i < dataCoords.size() && !found; i++) {
                Point coord = (Point) dataCoords.get(i);
                Rectangle2D.Double rect = 
                    new Rectangle2D.Double(coord.getX() - 8.0,
                            coord.getY() - 8.0,
                            16.0, 16.0);
                if (rect.contains(arg0.getX(), arg0.getY())) {
                    found = true;
                    if (i < dataCoordsEqLength) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                    else {
                        setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                    }
                }
                else {
                    setCursor(currentCursor);
                }
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent arg0) {
        // Drag editing applies only after startPointDrag has set mouseMove, and only right of the
        // left margin; all other drags go to the superclass.
        if (!MainPanel.getZoomMode() && mouseMove && arg0.getX() > marginLeft) {
            CarmaEqChannel eqChannel = meas.getChannel(selectedChannel).getEq();
            // The gain is the pixel offset above mitte as a fraction of paintHeight, times
            // yScaleRight. For example, mitte 200, y 150, paintHeight 400 and yScaleRight 24 give
            // 50/400*24 = 3.
            double newEqGainNative =
                    (float) (mitte - arg0.getY()) / paintHeight * yScaleRight;
            // The frequency axis is logarithmic. With xMin 20, xScale 3 and the pointer halfway
            // across, this gives 20*10^1.5 ≈ 632.5, which rint on the next lines turns into 632.
            double newEqFreqNative = 
                xMin * Math.pow(10.0, xScale * (arg0.getX() - marginLeft) / paintWidth);
            if (newEqFreqNative < 100.0) {
                boolean lowFreqFlag = Carma4Defaults.flag;
            }
            newEqFreqNative = Math.rint(newEqFreqNative);
            
            // Indices past the band list belong to the Q handles of the selected band.
            if (mouseMoveIndex < eqChannel.getEqBands().size()) {
                // a band's center point is dragged
                CarmaEqBand band = 
                    (CarmaEqBand) eqChannel.getEqBands().get(mouseMoveIndex);
                // Holding Shift keeps the gain and changes only the frequency; holding Ctrl keeps
                // the frequency and changes only the gain.
                if(!arg0.isShiftDown()) {
                    band.setGain(newEqGainNative);
                }
                if (!arg0.isControlDown()) {
                    band.setFreq(Math.rint(newEqFreqNative * 10) / 10);
                }
                updateEqLink(eqChannel);
            } else {
                // the Q handle of the selected band is dragged
                double f0Native = eqChannel.getSelectedEqBand().getFreq();
                double sign = (newEqFreqNative >= f0Native) ? -1 : 1;
                double deltaOctavesNativeInv = f0Native / newEqFreqNative;
                // Q is the reciprocal of the octave distance from the centre, with the sign chosen
                // so that it comes out positive on either side. For f0 1000 and f 2000: log2(0.5)
                // = -1 and sign -1, so Q is 1. For f 500: log2(2) = 1 and sign 1, so Q is again 1.
                double qNew = sign / (Math.log(deltaOctavesNativeInv) / Math.log(2));
                // A pointer exactly at f0 gives log2(1) = 0 and sign -1, so the result is negative
                // infinity and the Q is left unchanged.
                if (qNew == Double.NEGATIVE_INFINITY) {
                    // can't update at this point, would be a div. by zero
                } else {
                    // Values above 1 are rounded to tenths (2.345 becomes 2.3); smaller values are
                    // rounded to hundredths (0.456 becomes 0.46).
                    if (qNew > 1.0) {
                        // fancy rounding
                        qNew = Math.rint(qNew * 10) / 10.0;
                    } else {
                        qNew = Math.rint(qNew * 100) / 100.0;
                    }
                    eqChannel.getSelectedEqBand().setQ(qNew);
                    updateEqLink(eqChannel);
                }
            }
            this.bottomPanel.refreshOverplot();
            setViewChanged(true);
            repaint();
        }
        else {
            super.mouseDragged(arg0);
        }
    }

    @Override
    public void mouseReleased(MouseEvent arg0) {
        // A right-button release neither ends a drag nor triggers a redraw here. setChanged is
        // called only when a drag actually took place.
        if(!SwingUtilities.isRightMouseButton(arg0)) {
            if(mouseMove) {
                meas.setChanged();
            }
            mouseMove = false;
            setViewChanged(true);
            repaint();
        }
        super.mouseReleased(arg0);
    }

    @Override
    protected final void startPointDrag(MouseEvent arg0) {
        // While a drag is running, a new press does not switch to another handle.
        if(mouseMove) {
            return;
        }
        // check whether an EQ band handle was clicked
        for (int i = 0; i < dataCoords.size(); i++) {
            Point coord = (Point) dataCoords.get(i);
            Rectangle2D.Double rect =
                    new Rectangle2D.Double(coord.getX() - 8.0,
                            coord.getY() - 8.0,
                            16.0, 16.0);
            if (rect.contains(arg0.getX(), arg0.getY())) {
                CarmaEqChannel eqChannel = meas.getChannel(selectedChannel).getEq();
                // The index of the first handle hit is used both as the selected band and as
                // mouseMoveIndex. mouseDragged then compares it with the band count to choose
                // between editing gain and frequency or editing Q.
                eqChannel.setSelectedEqBand(i);
                updateEqLink(eqChannel);
                bottomPanel.refreshOverplot();
                setViewChanged(true);
                repaint();
                mouseMoveIndex = i;
                mouseMove = true;
                break;
            }
        }
    }

    @Override
    protected final void showContextMenu(MouseEvent e) {
        DataPanelMenuFactory menuFactory = new DataPanelMenuFactory(
                this, Analyser.getInstance());
        JPopupMenu pop = new JPopupMenu();
        boolean eqEnabled = MainPanelFrequency.isEqEnabled();
        // The visibility item is given the inverse of the current EQ state, and the EQ-specific
        // menus are added only while the EQ is enabled.
        DataPanelMenuFactory.addEqVisibilityItem(pop, !eqEnabled);
        pop.addSeparator();
        if (eqEnabled) {
            menuFactory.addEqMenus(pop, meas.getChannel(selectedChannel), true);
            pop.addSeparator();
        }
        menuFactory.addSmoothingMenu(pop);
        menuFactory.addFftSizeMenu(pop);
        pop.addSeparator();
        menuFactory.addZoomItems(pop);
        pop.addSeparator();
        DataPanelMenuFactory.addRecordItem(pop);
        // The menu opens at the click position on the component that received the event.
        pop.show(e.getComponent(), e.getX(), e.getY());
    }
}
