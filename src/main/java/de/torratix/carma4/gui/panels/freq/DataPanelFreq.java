package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.TargetCurve;
import de.torratix.carma4.core.util.TargetCurvePresets;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.FractionUtil;

import java.awt.Adjustable;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Data panel showing frequency-domain data on a logarithmic frequency axis.
 */
public class DataPanelFreq extends DataPanel
{
	private static final long 	serialVersionUID 	= 3087407028512806781L;
	public  static int 			traceFlags 		= 31;
	/** internal reference to a dotted stroke */
	protected Stroke thinDashedStroke = CarmaLineType.DASHED_THIN.createStroke();
	/** target curve to be shown in plot */
	private static TargetCurve calibration = null;
	/** index of selection for target curve */
	private static int selectedIndex = 0;

	/** Format for displaying wavelength. */
	private static DecimalFormat lambdaFormat = new DecimalFormat( "#0.00" );

	/** Frequency values (in Hz) of the positions of the vertical grid lines. */
	protected static int[] tickFrequencies = { 1, 2, 5, 10, 20, 30, 40, 50,
			60,	70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900,
			1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000,
			20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 200000};

	/** Positions of vertical grid lines. */
	protected double[] xLinesXPos = new double[ tickFrequencies.length ];

	/** X Axis decimal format, minimum value. */
	protected DecimalFormat dfXAxisMin;

	//--- ctor ------------------------------------------------------
	public DataPanelFreq( CarmaMeasurement m )
	{
		super( m );
		initLayout();
	}

	public DataPanelFreq( CarmaMeasurement m, int ch, int sc )
	{
		this( m );
		setPlotScaleTypeX( 1 );
		setPlotScaleTypeY( sc );
	}

	public DataPanelFreq()
	{
		super();
		initLayout();
	}

	private void initLayout()
	{
		carmaScrollBarH = new CarmaScrollBar( Adjustable.HORIZONTAL, DataPanelFreq.this, true, 23, 230 );
		addScrollBar( carmaScrollBarH.getJScrollBar(), 0);

		setPlotScaleTypeX( 1 );

		// Label for X axis
		setFooterText( Localizer.translate("FREQUENCY_HZ") );

		int xMinValue = Carma4Settings.frequencyDomainXmin.getFMin();

		if (meas != null)
		{
			/* set x- and y-axis in db or phon */
			if ( meas.isSplMeasurement() )
			{
				// xMax is half the sample rate and the last argument four times it; e.g. fs 48000
				// gives 24000 and 192000. The (int) cast applies before the division.
				setAxisRanges( xMinValue,		// xMin
				  (int)meas.getFs()/2,  // xMax
				   40.0f ,  	// yMinLeft
				  120.0f,  		// yMaxLeft
				    2.5f,
				  meas.getFs()<<2);

			}
			else
			{
				// Non-SPL data gets a -60 to 20 range instead of SPL's 40 to 120.
				setAxisRanges( xMinValue, 		// xMin
				   (int) meas.getFs()/2, 	// xMax
				  -60.0f ,  	// yMinLeft
				   20.0f, 		// yMaxLeft
				    2.5f,
				   meas.getFs()<<2 );
			}
			// Sample rates above 48 kHz use grid scale 11, all others 10.
			defaultGridScaleX = selectedGridScaleX = ((meas.getFs() > 48000)?11:10);
		}
		else
		{
			// Without a measurement the x axis gets the values a 48 kHz rate would give: 24000 and
			// 192000.
			setAxisRanges( xMinValue, 24000.0f,-20f, 20f, 2.5f, 192000.0f);
			defaultGridScaleX = selectedGridScaleX = 10;
		}

		// One decimal place, used for cursor frequencies below 100 Hz.
		dfXAxisMin = new DecimalFormat("##0.0");
		dfXAxisMin.setDecimalFormatSymbols( LOCALE_POINT);

	}

	/**
	* Get a float[] with [xMin, xMax, yMin, yMax, selected grid scale X, selected grid scale Y]
	*/
	@Override
	public final float[] saveViewState()
	{
    float[] gridParams = { (float)xMin, (float)xMax, yMinLeft, yMaxLeft,
                           selectedGridScaleX, selectedGridScaleY };
		return gridParams;
	}

	@Override
	public void resetXAxis(boolean applyToAllCharts)
	{
		// Reloads the default from the settings first, so a changed minimum frequency takes effect
		// on reset.
		xMinDefault = Carma4Settings.frequencyDomainXmin.getFMin();
		super.resetXAxis( applyToAllCharts );
	}

	/**
	* Return cursor values depending on cursor x position
	* @param x Curser screen X position
	* @param y Cursor/mouse screen Y position
	*/
	@Override
	public String[] getCursorLabels( int x, int y )
	{
		// default: no values
		String[] cursorValues = { "-", "-", "-", "" };

		// Outside the plot area the dashes stay.
		if( ( x >= marginLeft ) && ( x <= right ) &&
			( y >= marginTop ) && ( y <= bottom ) )
		{
			// Inverse of the log mapping in drawVerticalGrid; e.g. xMin 20, xScale 3, cursor
			// halfway across gives 20 * 10^1.5, about 632 Hz.
			double penis = xMin * Math.pow(10.0, xScale * (x - marginLeft) / paintWidth);
			String se = (penis<100.0)?dfXAxisMin.format(penis):dfXAxis.format(penis);
			cursorValues[0] = se + " " + unitXAxis + wavelengthText(penis);

			// y range is independent from index value
			cursorValues[1] = dfLeftYAxis.format(yScaleLeft * (marginTop - y) / paintHeight
              + yMaxLeft) + " " + unitYAxis;
		}

		return cursorValues;
	}

	/**
	 * Get wavelength text.
	 * @param frequency Frequency in Hz.
	 * @return Description of the wavelength, with unit (cm or m).
	 * @see #lambdaFormat
	 */
	protected static String wavelengthText( double frequency )
	{
		// Uses 343 m/s as the speed of sound; e.g. 1000 Hz gives 0.343 m, shown as 0.34 m.
		double lambda = 343.0 / frequency; // in m

		// Wavelengths under 0.1 m (above 3430 Hz) are shown in cm; e.g. 5000 Hz gives 6.86 cm.
		boolean small = lambda < 0.1;

		String text = " (\u03BB=";
		text += lambdaFormat.format( small ? 100.0 * lambda : lambda );
		text += " " + Localizer.translate( small ? "UNIT_CM" : "UNIT_METER" ) + ")";

		return text;
	}

	@Override
	public void addOverplotToMeas()
	{
		if (meas != null)
			meas.addOverplot(selectedChannel, MainPanelFrequency.isEqEnabled());
	}

	@Override
	protected void drawHeadline( Graphics2D g2 )
	{
		if (meas != null)
		{
			g2.setFont( Carma4Defaults.tinyFont );
			g2.setColor( headlineTextColor );

			Analyser aly = Analyser.getInstance();

			int frac = aly.getSmoothing();
			String strHeadline = Localizer.translate("SMOOTHING") + ": " + FractionUtil.fractionToString( frac );

			strHeadline += " | " + Localizer.translate("FFT_SIZE") + ": " + aly.getFftSize();
			g2.drawString( strHeadline, marginLeft + gap, marginTop + smallFontMetric.getHeight());
		}

		super.drawHeadline( g2 );
	}

	/**
	 * draws the target line
	 * @return the y position of the last entry (skip enough room under it)
	 */
	protected final int drawCalCurve( Graphics2D g2, int sc, int channel )
	{
		// With no target curve selected nothing is drawn and 0 is returned.
		if ( calibration == null )
			return 0;

		Analyser aly = Analyser.getInstance();
		double binIndex;

		/* this is a log scale, shift! */
		List cps = calibration.getCalPoints();

		GeneralPath gp_curve = new GeneralPath();
		double minb = aly.freqToBin( xMin, sc );
		double maxb = aly.freqToBin( xMax, sc );
		// Pixels per decade of bin index, so the curve uses the same log scale as the x axis.
		double pb = paintWidth / Math.log10( maxb / minb );

		// The path starts with moveTo at the first point that is not left of the plot.
		boolean bFirst = true;
		double xPos, yPos;
		float gain = TargetCurve.getTargetOffsetDb();

		for ( int i = 0; i < cps.size(); ++i )
		{
			CarmaCalPoint cp = (CarmaCalPoint) cps.get( i );

			binIndex = aly.freqToBin( cp.getFreq(), sc );
			xPos = marginLeft + pb * Math.log10( binIndex / minb );

			if( xPos < this.marginLeft )
				continue;

			// The target offset is added to each point's magnitude; yMaxLeft maps to marginTop.
			yPos = marginTop + ( yMaxLeft - ( cp.getMag() + gain )) * paintHeight / yScaleLeft;

			if( bFirst )
			{
				gp_curve.moveTo( xPos, yPos );
				bFirst = false;
			}
			else
				gp_curve.lineTo( xPos, yPos );
		}

		g2.setColor( TargetCurve.getTargetColor() );
		g2.setStroke( TargetCurve.getTargetStroke());
		g2.draw( gp_curve );

		return paintLegendEntry( g2, calibration.getName(),
			TargetCurve.getTargetColor(), 0 );
	}

	/**
	* draws the minimum frequency line
	*/
	protected void drawFminLine( Graphics2D g2, float fmin_pos )
	{
		/* draw fmin line */
		g2.setColor( dimColor );
		g2.setStroke( boldStroke );

		g2.draw( new Line2D.Float( fmin_pos, marginTop, fmin_pos, bottom ));

		g2.setFont( Carma4Defaults.smallFont );
		g2.drawString( "fmin", fmin_pos + 5, bottom - 5 );
	}

	/**
	 * Draw horizontal lines.
	 * @param g2 Generic graphics context.
	 */
	@Override
	protected void drawHorizontalGrid( Graphics2D g2 )
	{
		// coarse grid lines
		g2.setStroke( boldStroke );
		g2.setColor( gridColor );

		float gridY = (float)paintHeight / horizIntervals;
		float y;

		// Starts at 1 and stops before horizIntervals, so the plot's top and bottom borders are
		// not redrawn.
		for ( int i = 1; i < horizIntervals; ++i )
		{
			y = gridY * i + marginTop;
			g2.draw( new Line2D.Float( marginLeft, y, right, y ));
		}

		// fine grid lines
		if ( fineYGrid )
		{
			g2.setStroke( thinStroke );
			g2.setColor( gridColorFine );

			// Fine divisions per coarse interval depend on the y scale type and selected scale.
			int ii = ((plotScaleTypeY==1)?gridDivisorsY[selectedGridScaleY]:gridMantissas[selectedGridScaleY]);

			gridY = (float)paintHeight / ( horizIntervals * ii );
			y = 0.0f;

			for ( int i = 1; i < horizIntervals * ii; ++i )
			{
				// Skips positions that coincide with coarse lines; e.g. with ii 5, i = 5, 10, ...
				// are skipped.
				if ( i % ii == 0 )
					continue;
				y = Math.round( gridY * i ) + marginTop;
				g2.draw( new Line2D.Float( marginLeft, y, right, y ));
			}

			g2.setColor( gridColor );
		}
	}

	/**
	 * Draw vertical grid lines, and store their locations in `xLinesXPos'.
	 * @param g2 Generic graphics context.
	 */
	@Override
	public void drawVerticalGrid( Graphics2D g2 )
	{
		g2.setStroke( thinStroke );
		g2.setColor( gridColor );

		int c;
		// Ticks from 1 Hz below xMin up to xMax get a position; all others get -1.
		for ( c = 0; c < tickFrequencies.length; c++ )
		if (!((tickFrequencies[c]+1) < xMin) && !(tickFrequencies[c] > xMax))
		{
			double xPos = paintWidth / xScale *
				Math.log10( tickFrequencies[c] / (double) xMin ) + marginLeft;
			xLinesXPos[c] = xPos;

			// Ticks on or beyond the borders keep a position for labelling but are not drawn.
			if ( tickFrequencies[c] <= xMin || tickFrequencies[c] >= xMax )
				continue;

			// every decade gets a thick line
			if ((c - 3) % 9 == 0)
			{
				// display thick line
				g2.setStroke( boldStroke );
				// Indices 3, 12, 21, 30 and 39 are 10, 100, 1k, 10k and 100k Hz, so each decade
				// line is bold.
				g2.draw( new Line2D.Double( xPos, marginTop, xPos, bottom ));
				g2.setStroke( thinStroke );
			}
			else
				g2.draw( new Line2D.Double( xPos, marginTop, xPos, bottom ));
		}
		else
			xLinesXPos[c] = -1; // outside the visible range
	}


	/**
	 * Draw X axis values.
	 * @param g2 Generic graphics context.
	 */
	@Override
	public final void drawXAxisLabels( Graphics2D g2, int channel )
	{
		g2.setFont( Carma4Defaults.baseFont );

		// write label for corresponding x coord
		String label;
		// indexes into `tickFrequencies' of the labelled grid lines
		int[] indexes = { 0, 1, 2, 3, 4, 7, 12,
			13, 16, 21, 22, 25, 30, 31, 34, 39, 40 };
		float xCenter, yCenter = (float)bottom + defaultFontMetric.getHeight();

		for ( int i = 0; i < indexes.length; ++i )
		{
			// The labelled ticks follow a 1-2-5 pattern per decade, from 1 Hz to 200 kHz.
			int c = indexes[i];
			if ( xLinesXPos[c] == -1 )
				continue;
			label = Integer.toString( tickFrequencies[c] );
			// Every labelled tick of 1000 or more is a whole number of kHz; e.g. 2000 becomes
			// "2k".
			if( tickFrequencies[c] >= 1000 )
				label = Integer.toString( tickFrequencies[c] / 1000 ) + "k";
				xCenter = (float)xLinesXPos[c] - defaultFontMetric.stringWidth( label ) / 2;
			// A label is drawn only when its line lies between 2 pixels left of the plot and the
			// right edge.
			if (xLinesXPos[c] > (marginLeft-2) && xLinesXPos[c] < right)
				g2.drawString( label, xCenter, yCenter );
		}
	}

	// = MouseEventListener =======================================================

	/**  Dragging is only allowed in ZoomMode */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		// During a zoom drag only the rectangle's end point moves.
		if ( zoomStarted )
		{
			zoomEnd = e.getPoint();
			repaint();
		}
		else super.mouseDragged(e);
	}

  @Override
  public void mousePressed( MouseEvent e )
	{
    // The base class sees every press, right button included, before right presses are dropped
    // here.
    super.mousePressed( e );
    // forbid right button events
    if( SwingUtilities.isRightMouseButton( e ))
      return;

		if( MainPanel.getZoomMode() )
		{
			zoomStarted = true;
			zoomStart = e.getPoint();
			zoomEnd = zoomStart;
			repaint();
		}
		else
		{
      startPointDrag( e );
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		super.mouseReleased(e);

    // forbid right button events
    if( ! SwingUtilities.isRightMouseButton( e ))
		{
  		if( MainPanel.getZoomMode() )
  		{
  			// Applies the rectangle before zoom state is cleared.
  			zoomToRectangle();
  			zoomStarted = false;

           	zoomStart = null;
  			repaint();
  		}
  		else mouseMove = false;
		}
	}

	// = Smoothing related Popup ================================================

	/**
	 * Popup menu for frequency representation, offers many options
	 */
	@Override
	protected void showContextMenu( MouseEvent e )
	{
		Analyser aly = Analyser.getInstance();
        DataPanelMenuFactory dpmf = new DataPanelMenuFactory( this, aly );

        JPopupMenu popupMenu = new JPopupMenu();

        dpmf.addSmoothingMenu( popupMenu );
        dpmf.addFftSizeMenu( popupMenu );
        popupMenu.addSeparator();
        dpmf.addZoomItems( popupMenu );
        popupMenu.addSeparator();
        DataPanelMenuFactory.addRecordItem( popupMenu );

		popupMenu.show( e.getComponent(), e.getX(), e.getY() );
	}

	public synchronized void updateEqLink( CarmaEqChannel eq )
	{
		// Does nothing unless EQ channel linking is enabled.
		if ( Carma4Settings.linkEqChannels )
			meas.updateEqLinkChannel( selectedChannel, eq.getSelectedEqBandIndex() );
	}

	public synchronized CarmaChannel getEqLinkChannel() {
	    // Stays null when EQ channel linking is disabled.
	    CarmaChannel eq = null;
	    if ( Carma4Settings.linkEqChannels )
	        eq = meas.getEqLinkChannel( selectedChannel );
	    return eq;
	}

	public static int getSelectedIndex()
	{
		return selectedIndex;
	}

	public static void setSelectedIndex( int index )
	{
		// calibration and selectedIndex are static, so every frequency panel shows the same target
		// curve; index 0 means none.
		List presets = TargetCurvePresets.buildPresets();
		if ( index == 0 )
			calibration = null;
		else if ( index < presets.size() )
			calibration = (TargetCurve) presets.get( index );

		selectedIndex = index;
	}
}
