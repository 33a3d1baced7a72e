/*
 * Frequency-domain data panel that sets up the scales for the cumulative spectral decay. The
 * static fields minFrequency, maxFrequency and minLevel are shared by every instance. updateScale
 * turns them into a view range: the x range is clamped between the configured minimum frequency
 * and half the measurement's sample rate and snapped to a log grid step, and the y range runs from
 * minLevel to the default top. The Y zoom methods change horizIntervals, and with it the level
 * range, in steps of 5 units that always end at 0.
 */
package de.torratix.carma4.gui.panels.csd;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.action.ShowAcoutsticalParamsDialogAction;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Panel im Hauptfenster zur Darstellung des Cumulative Spectral Decay (CSD).
 */

public class DataPanelCSD extends DataPanelFreq
{
	private static final long serialVersionUID = 1L;

	/**
	 * A value of -1 makes updateScale use the bound from the settings or from half the sample rate
	 * instead.
	 */
	public static float minFrequency        = 20.0F;
	public static float maxFrequency        = 24000.0F;
	private static float minLevel           = -40.0F;

	protected float scaleBoxPosX;
	protected Color VU_BLUE                 = new Color( 55,  55, 225);
	protected Color VU_RED                  = new Color(225,  55,  55);
	protected Color VU_GREEN                = new Color( 55, 225,  55);
	protected Color VU_YELLOW               = new Color(225, 225,  55);
	protected Color[] colors                = new Color[] { VU_BLUE, VU_GREEN, VU_YELLOW, VU_RED };
	/**
	 * Each fraction sets where the matching colour sits in a LinearGradientPaint, so both arrays
	 * need the same length and the fractions must rise.
	 */
	protected float[] fracs                 = new float[] {0.0F, 0.3333F, 0.666F, 1.0F};
	
	public DataPanelCSD(CarmaMeasurement meas)
	{
		super(meas);
		
		defaultGridScaleY = 5;
		selectedGridScaleY = 5;
	}

	@Override
	protected final void showContextMenu(MouseEvent e)
	{
		DataPanelMenuFactory dataPanelMenuFactory = new DataPanelMenuFactory(this, Analyser.getInstance());
		JPopupMenu cm = new JPopupMenu();
		
		dataPanelMenuFactory.addQuickSettingsMenu(cm);
		cm.add(new ShowAcoutsticalParamsDialogAction());
		cm.addSeparator();
		DataPanelMenuFactory.addRecordItem(cm);

		cm.show(e.getComponent(), e.getX(), e.getY());
	}
	
	@Override
	public final void refresh()
	{
		if (bottomPanel != null)
			bottomPanel.refreshOverplot();
		setViewChanged(true);
		repaint();
	}
	
	@Override
	public final void zoomOutY()
	{
		float[] xMinMax = getViewRange();
		// For example, 8 intervals become 9 and the range becomes -45 to 0; the cap of 16 limits
		// it to -80.
		horizIntervals = Math.min(16, horizIntervals + 1);
		setViewRange(xMinMax[0], xMinMax[1], -5*horizIntervals, 0);
	}

	@Override
	public final void zoomInY()
	{
		float[] xMinMax = getViewRange();
		// At least one interval is kept, which gives a range of -5 to 0.
		horizIntervals = Math.max(1, horizIntervals - 1);
		setViewRange(xMinMax[0], xMinMax[1], -5*horizIntervals, 0);
	}
	
	/** X-Achse zurücksetzen. */
	@Override
	public final void resetZoom()
	{
		saveZoom();

		super.resetXAxis(false);
		defaultGridScaleY = 5;
		selectedGridScaleY = 5;
		
		updateScale();
		
		carmaScrollBarV.syncScrollBar();
		carmaScrollBarH.syncScrollBar();
		repaint();
	}
	
	/**
	 * Only stores the values; no panel is rescaled until its updateScale runs.
	 */
	public static void setRange(float minFreq, float maxFreq, float minMag)
	{
		minFrequency = minFreq;
		maxFrequency = maxFreq;
		minLevel = minMag;
	}
	
	public final void setRangeAndUpdate(float minFreq, float maxFreq, float minMag)
	{
		minFrequency = minFreq;
		maxFrequency = maxFreq;
		minLevel = minMag;
		updateScale();
	}
	
	public final void updateScale()
	{
		int minFreq = Carma4Settings.frequencyDomainXmin.getFMin();
		// Half the sample rate is the highest frequency that can be shown.
		int maxFreq = meas.getFs() / 2;
		float divisor;
		float xValues[];
		float xMaxCSD;
		float xMinCSD;
		
		// Graphen-Minimum
		if (minFrequency == -1.0F)
			xMinCSD = minFreq;	
		else
			xMinCSD = Math.max(minFreq, minFrequency);
		
		// Graphen-Maximum
		if (maxFrequency == -1.0F)
			xMaxCSD = maxFreq;
		else
			xMaxCSD = Math.min(maxFreq, maxFrequency);

		// The grid step is chosen from the ratio of the upper to the lower edge, for example
		// 24000/20 = 1200. A result of Float.MIN_VALUE leaves the view unchanged.
		divisor = snapXGridStep(xMaxCSD/xMinCSD);
		if (divisor == Float.MIN_VALUE)
			return;
		xValues = xGridStepsLog;
		// If the upper edge is below half the sample rate, it is moved to the lower edge times the
		// selected log grid step, so it falls on a grid line.
		if (xMaxCSD == maxFreq)
			xMaxCSD = xMaxCSD;
		else
			xMaxCSD = (float)(xMinCSD * xValues[selectedGridScaleX]);
		
		yMinLeftDefault = minLevel;
		// One interval per 5 units of level, for example minLevel -40 gives 8.
		horizIntervals = (int) Math.abs(yMinLeftDefault/5.0F);
		
		setViewRangeRepaint(xMinCSD, xMaxCSD, yMinLeftDefault, yMaxLeftDefault, false);
	}

	@Override
	protected void drawHeadline(Graphics2D g2d)
	{
		// Keine Headline
	}
}
