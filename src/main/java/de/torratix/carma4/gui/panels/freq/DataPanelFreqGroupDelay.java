/*
 * Plots the selected channel's group delay in milliseconds against a logarithmic frequency axis,
 * optionally with its smoothed magnitude on the right axis, together with visible overplots. The
 * vertical zoom moves along the fixed gridScales ladder: resetZoom, zoomInY, zoomOutY and
 * snapYGridStep all update selectedGridScaleY and derive the view as plus or minus
 * horizIntervals/2 grid steps around a centre. paintPlot rebuilds a cached image only when the
 * view changed, then copies it to the screen. Measurement and overplot traces both pass through
 * drawTraces, which maps FFT bins to pixels logarithmically. phaseType is static, so setPhaseType
 * affects every instance on its next paint.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaScrollBar;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DataPanelFreqGroupDelay extends DataPanelFreq
{
	private static final long serialVersionUID = -2120324395787660202L;

	/**
	 * Shared by all instances. Every group delay computed here uses it, and refresh passes its
	 * ordinal to the bottom panel.
	 */
	private static AnalyserMath.PhaseType phaseType = AnalyserMath.PhaseType.MEASURED_PHASE;

	/**
	 * Milliseconds per horizontal grid interval, indexed by defaultGridScaleY and
	 * selectedGridScaleY. With 8 intervals, index 6 (100 ms) gives the initial left range of -400
	 * to 400 ms.
	 */
	private static float[] gridScales = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000 };

	/**
	 * Constructor.
	 */
	public DataPanelFreqGroupDelay( final CarmaMeasurement meas )
	{
		super( meas, 1, 0 );

		// add scrollbar
		carmaScrollBarV = new CarmaScrollBar( 1, this, true, 1, 10 );
		addScrollBar( carmaScrollBarV.getJScrollBar(), 1 );

		// Bottom-Panel
		bottomPanel = new BottomPanelFreqGroupDelay( this );

		// layout configuration
		setHorizIntervals( 8 );

		// infos, labels and axes configuration
		setHeadline( Localizer.translate( "GROUP_DELAY" ) );
		setLeftAxisLabel( Localizer.translate( "TIME" ) + " (" + Localizer.translate( "UNIT_MS" ) + ")" );
		setUnits( Localizer.translate( "UNIT_HZ" ), Localizer.translate( "UNIT_MS" ) );
		setNumberFormats( "#####", "##0.0", "##0.0" );
		// Index 6 is 100 ms per interval. The resetZoom call at the end of the constructor
		// replaces it with the value from the settings.
		defaultGridScaleY = 6;
		selectedGridScaleY = 6;

		// meas.getFs() << 2 is four times the sample rate. The x range starts at 20 Hz and ends at
		// Nyquist, and the left range of plus or minus 400 ms matches gridScales[6] times 4
		// intervals.
		setAxisRanges( 20f, meas.getFs() / 2, -400f, 400f, 2.5f, meas.getFs() << 2, -4000f, 4000f );
		// SPL measurements get an absolute dB SPL right axis from 40 to 120. All others get a
		// relative axis from -60 to 20 dB.
		if( meas != null && meas.isSplMeasurement() )
		{
			setRightAxisLabel( Localizer.translate( "MAGNITUDE" ) + " (" + Localizer.translate( "UNIT_DBSPL" ) + ")" );
			setRightYRange( 40, 120 );
		}
		else
		{
			setRightAxisLabel( Localizer.translate( "MAGNITUDE" ) + " (" + Localizer.translate( "UNIT_DBR" ) + ")" );
			setRightYRange( -60, 20 );
		}
		resetZoom();
	}

	@Override
	public final void resetZoom()
	{
		super.resetZoom();

		// The x bounds come from super.resetZoom and are kept; only the y range is recomputed.
		float[] minmax = getViewRange();

		// use values given in settings
		defaultGridScaleY = Carma4Settings.groupDelayZoom.getGridScale();
		selectedGridScaleY = defaultGridScaleY;

		// set default y-range
		float range = gridScales[defaultGridScaleY];
		int t = horizIntervals / 2;
		// The y range is always symmetric around 0. For example, with 8 intervals t is 4, and
		// settings index 6 (100 ms) gives -400 to 400.
		setViewRange( minmax[ 0 ], minmax[ 1 ], -t * range, t * range );
		// One scrollbar page equals one grid interval, rounded to whole milliseconds.
		carmaScrollBarV.getJScrollBar().setBlockIncrement( Math.round( range ) );
	}

	@Override
	public final void zoomInY()
	{
		float[] minmax = getViewRange();
		int t = horizIntervals / 2;

		// get y center value
		float range = gridScales[selectedGridScaleY];
		// The centre is the bottom plus half the span. For example, a view from -100 to 300 at 50
		// ms per step gives a centre of 100.
		float center = minmax[ 2 ] + t * range;

		// get new range and set y account to center value
		selectedGridScaleY = Math.max( selectedGridScaleY - 1, 0 );
		range = gridScales[selectedGridScaleY];
		setViewRange( minmax[ 0 ], minmax[ 1 ], center - t * range, center + t * range );
		carmaScrollBarV.getJScrollBar().setBlockIncrement( Math.round( range ) );
	}

	@Override
	public final void zoomOutY()
	{
		float[] minmax = getViewRange();
		int t = horizIntervals / 2;

		// get y center value
		float range = gridScales[selectedGridScaleY];
		float center = minmax[ 2 ] + t * range;
		float min, max;

		// get new range and set y account to center value
		selectedGridScaleY = Math.min( selectedGridScaleY + 1, gridScales.length - 1 );
		range = gridScales[selectedGridScaleY];
		min = center - t * range;
		max = center + t * range;
		// if max of the new axis exceeds our upper limit of the default range (preset in the settings), set the axis to its max value and adapt min value
		// if min of the new axis exceeds our lower limit of the default range (preset in the settings), set the axis to its min value and adapt max value
		float selectedRange = t * gridScales[Carma4Settings.groupDelayZoom.getGridScale()];
		carmaScrollBarV.getJScrollBar().setBlockIncrement( Math.round( range ) );
		// If the new range passes the limit on both sides, neither branch runs and the view stays
		// centred.
		if( max > selectedRange && min > -selectedRange )
		{
			min -= max - selectedRange;
			max = selectedRange;
		}
		else if( min < -selectedRange && max < selectedRange )
		{
			max -= min + selectedRange;
			min = -selectedRange;
		}
		setViewRange( minmax[ 0 ], minmax[ 1 ], min, max );
	}

	@Override
	public final float snapYGridStep( final double range )
	{
		// Float.MIN_VALUE, the smallest positive float, is returned when range lies outside 1 to
		// 1000. In that case selectedGridScaleY is left unchanged.
		float resultRange = Float.MIN_VALUE;

		for( int i = 0; i < gridScales.length - 1; ++i )
		{
			// The first bracket that contains range wins, so a value of exactly 2 matches [1,2]
			// and snaps to 2.
			if( range <= gridScales[i + 1] && range >= gridScales[i] )
			{
				// Ties go to the lower step. For example, 3 snaps to 2 (distance 1 against 2), and
				// 7.5 snaps to 5 because both distances are 2.5.
				if( Math.abs( range - gridScales[i + 1] ) < Math.abs( range - gridScales[i] ) )
				{
					selectedGridScaleY = i + 1;
					resultRange = gridScales[i + 1];
				}
				else
				{
					selectedGridScaleY = i;
					resultRange = gridScales[i];
				}
				break;
			}
		}

		return resultRange;
	}

	@Override
	public final int[] getYRangeAsInts()
	{
		int[] minmax = { 0, 0, 0, 0 };
		// The array holds the negated top of the view, the current span, the negated default top
		// and the negated default bottom. For example, the view -400 to 400 with the same default
		// gives {-400, 800, -400, 400}.
		minmax[ 0 ] = Math.round( -1f * getViewRange()[3] );
		minmax[ 1 ] = Math.round( 1f * ( yMaxLeft - yMinLeft ) );
		minmax[ 2 ] = Math.round( -1f * yMaxLeftDefault );
		minmax[ 3 ] = Math.round( -1f * yMinLeftDefault );
		return minmax;
	}

	@Override
	public final void setYRangeFromInts( final int[] limits )
	{
		// limits[0] and limits[1] are taken as the new bottom and top directly. Marking the view
		// changed forces paintPlot to rebuild its cached image.
		yMinLeft = limits[ 0 ];
		yMaxLeft = limits[ 1 ];
		setViewChanged( true );
		repaint();
	}

	public static void setPhaseType( final AnalyserMath.PhaseType pt )
	{
		phaseType = pt;
	}

	@Override
	public final void refresh()
	{
		( ( BottomPanelFreqGroupDelay )bottomPanel ).selectPhaseType( phaseType.ordinal() );
		super.refresh();
	}

	@Override
	protected final int drawOverplots( final Graphics2D g, final int yShift )
	{
		double[] realData;
		int startIdx;
		int endIdx;
		String str;
		List< PlotTrace > res = new ArrayList< PlotTrace >();

		// loop over all visible overplots
		for( Object item : meas.getOverplotList() )
		{
			CarmaOverplot overplot = ( CarmaOverplot )item;
			// Only visible overplots that carry data are drawn; graphic overplots are skipped.
			if( overplot.isVisible() && !overplot.isGraphicOverplot() )
			{
				realData = CarmaMeasurement.getOverplotGroupDelay( overplot, phaseType );

				str = overplot.getName() + " " + Localizer.translate( "GROUP_DELAY" );
				PlotTrace plotTrace = new PlotTrace( str, overplot.getColor(), overplot.getStroke() );
				plotTrace.setDataWithSampleRate( realData, overplot.getFs() );
				plotTrace.setYScale( yScaleLeft );
				// The reference pairs the value at the top of the plot with its pixel row.
				// drawTraces maps a value v to marginTop + (yMaxLeft - v) * paintHeight /
				// yScaleLeft.
				plotTrace.setYReference( new float[]{ yMaxLeft, marginTop } );
				int[] plotrange = overplot.getPlotRange();
				// The overplot's range is stored in Hz and is turned into bins at the overplot's
				// own sample rate.
				startIdx = ( int )Math.round( Analyser.getInstance().freqToBin( plotrange[0], overplot.getFs() ) );
				endIdx = ( int )Math.round( Analyser.getInstance().freqToBin( plotrange[1], overplot.getFs() ) );
				if( !Carma4Settings.enableAutoSave )
				{
					// With enableAutoSave off, bins below the analyser window length are cut from
					// the start.
					startIdx = Math.max( startIdx, Analyser.getInstance().getWindowLength() );
				}
				// The end is clamped to the last array index.
				plotTrace.setPlotRange( startIdx, Math.min( endIdx, realData.length - 1 ) );
				res.add( plotTrace );

				// add amplitude response
				double[] magnitudeData = CarmaMeasurement.getOverplotLogMag( overplot );
				// Bit 0x10 of traceFlags switches on the magnitude traces. The same test gates
				// them in createGroupDelayTraces.
				if( magnitudeData != null && ( traceFlags & 0x10 ) != 0 )
				{
					Color magColor = overplot.getColor();
					// The same RGB as the overplot at alpha 145 of 255, so the magnitude trace
					// appears fainter than the group delay.
					Color fadedMagColor = new Color( magColor.getRed(), magColor.getGreen(), magColor.getBlue(), 145 );
					str = overplot.getName() + " " + Localizer.translate( "AMPLITUDE" );
					plotTrace = new PlotTrace( str, fadedMagColor, thinStroke );
					plotTrace.setDataWithSampleRate( magnitudeData, overplot.getFs() );
					plotTrace.setYScale( yScaleRight );
					plotTrace.setYReference( new float[]{ yMaxRight, marginTop } );
					// The magnitude trace reuses the group delay's bin range, clamped to its own
					// length.
					plotTrace.setPlotRange( startIdx, Math.min( endIdx, magnitudeData.length - 1 ) );
					res.add( plotTrace );
				}
			}
		}

		if( res.size() > 0 )
		{
			// The measurement's sample rate positions the fmin line that drawTraces draws after
			// the traces.
			drawTraces( g, res, meas.getFs() );
			drawLegend( g, res, yShift );
		}

		// The count includes magnitude traces. paintPlot uses it as the legend offset for the
		// traces drawn after these.
		return res.size();
	}

	private void drawTraces( final Graphics2D g, final List< PlotTrace > plotTraceList, final int fs )
	{
		g.setStroke( plainStroke );
		Analyser analyser = Analyser.getInstance();
		double xMinIdx, xMaxIdx, logSpan;
		double xStart;
		int xi, endIdx, startIdx;
		double pixel;
		double xPlot;

		// in this case, we got a Vector of PlotTraces, which we plot one after another
		if( plotTraceList.size() > 0 )
		{
			for( int t = 0; t < plotTraceList.size(); ++t )
			{
				GeneralPath gp = new GeneralPath();

				PlotTrace trace = plotTraceList.get( t );
				// Bins are computed at each trace's own sample rate, so overplots recorded at
				// another rate still line up in Hz.
				xMinIdx = analyser.freqToBin( xMin, trace.getSampleRate() );
				xMaxIdx = analyser.freqToBin( xMax, trace.getSampleRate() );
				logSpan = Math.log10( xMaxIdx / xMinIdx );
				// Pixels per decade of bins. A bin i is drawn at marginLeft + pixel * log10(i /
				// xMinIdx); for example, 20 Hz to 20 kHz on 600 px gives 200 px per decade.
				pixel = paintWidth / logSpan;
				startIdx = ( int )Math.round( xMinIdx );
				endIdx = ( int )Math.ceil( xMaxIdx + 1 );
				xStart = marginLeft;
				double[] realData = trace.getData();
				float traceHeight = trace.getYScale();
				float[] yReference = trace.getYReference();
				int[] plotRange = trace.getPlotRange();

				// If the trace starts right of the view, the path begins at that bin's own x
				// position. Otherwise it begins at the left margin with bin round(xMinIdx).
				if( plotRange[0] > startIdx )
				{
					startIdx = plotRange[0];
					xStart = ( float )( marginLeft + pixel * ( Math.log10( startIdx ) - Math.log10( xMinIdx ) ) );
				}
				// The loop excludes endIdx, so the bin at plotRange[1] itself is not drawn.
				endIdx = Math.min( endIdx, plotRange[1] );
				gp.moveTo( xStart, yReference[1] + ( float )( yReference[0] - realData[startIdx] ) * paintHeight / traceHeight );
				double xLast = xStart;
				double dataMax = 0;

				// skip points closer than one pixel unless their magnitude grows
				for( xi = startIdx; xi < endIdx; ++xi )
				{
					xPlot = marginLeft + pixel * Math.log10( xi / xMinIdx );
					// Thinning: a bin is drawn only if it lies more than 1 px right of the last
					// drawn point, or if its absolute value exceeds that of the last drawn point.
					// Dense high-frequency bins with falling values are therefore dropped.
					if( xPlot - xLast > 1.0 || Math.abs( realData[xi] ) > dataMax )
					{
						gp.lineTo( xPlot, yReference[1] + ( yReference[0] - realData[xi] ) * paintHeight / traceHeight );
						xLast = xPlot;
						dataMax = Math.abs( realData[xi] );
					}
				}

				g.setColor( trace.getColor() );
				g.setStroke( trace.getStroke() );
				g.draw( gp );
			}

			double minIdx = analyser.freqToBin( xMin, fs );
			// After all traces, a single fmin line is drawn at the analyser window length bin, but
			// only when that bin is not left of the view.
			if( analyser.getWindowLength() >= Math.round( minIdx ) )
			{
				double maxIdx = analyser.freqToBin( xMax, fs );
				double spanIdx = Math.log10( maxIdx / minIdx );
				double pixels = paintWidth / spanIdx;
				xPlot = marginLeft + pixels * ( Math.log10( analyser.getWindowLength() ) - Math.log10( minIdx ) );
				drawFminLine( g, ( float )xPlot );
			}

		}
	}

	private List< PlotTrace > createGroupDelayTraces()
	{
		List< PlotTrace > traces = new ArrayList< PlotTrace >();
		double[] freqData;
		// When the EQ is enabled, the EQ-corrected spectrum feeds both traces.
		if( MainPanelFrequency.isEqEnabled() )
		{
			freqData = meas.getFreqDataWithEq( selectedChannel );
		}
		else
		{
			freqData = meas.getFreqData( selectedChannel );
		}
		// With no spectrum the list stays empty and paintPlot draws only grid, labels and
		// overplots.
		if( freqData != null )
		{
			double[] groupDelay = meas.getGroupDelay( freqData, phaseType );
			PlotTrace groupDelayTrace = new PlotTrace( Localizer.translate( "GROUP_DELAY" ), secondaryPlotColor, boldStroke );
			groupDelayTrace.setDataWithSampleRate( groupDelay, meas.getFs() );
			groupDelayTrace.setYScale( yScaleLeft );
			groupDelayTrace.setYReference( new float[]{ yMaxLeft, marginTop } );
			if( Carma4Settings.enableDefaultOverlay )
			{
				// With enableDefaultOverlay, bins below the window length are not plotted.
				groupDelayTrace.setPlotRange( Analyser.getInstance().getWindowLength(), groupDelay.length - 1 );
			}
			traces.add( groupDelayTrace );

			if( ( traceFlags & 0x10 ) != 0 )
			{
				// The smoothed dB magnitude is drawn on the right axis, under the same 0x10 flag
				// as the overplot magnitudes.
				double[] magnitude = meas.getLog20MagSmoothed( freqData );
				PlotTrace magnitudeTrace = new PlotTrace( Localizer.translate( "MAGNITUDE" ), primaryPlotColor, thinStroke );
				magnitudeTrace.setDataWithSampleRate( magnitude, meas.getFs() );
				magnitudeTrace.setYScale( yScaleRight );
				magnitudeTrace.setYReference( new float[]{ yMaxRight, marginTop } );
				if( Carma4Settings.enableDefaultOverlay )
				{
					magnitudeTrace.setPlotRange( Analyser.getInstance().getWindowLength(), magnitude.length - 1 );
				}
				traces.add( magnitudeTrace );
			}
		}
		return traces;
	}

	@Override
	public final void paintPlot( final Graphics2D g, final boolean /*black*/blackOut )
	{
		// paint background image if necessary
		if( plotImageCache == null || isRebuildNeeded() || meas.viewChanged() || blackOut )
		{
			// A fresh image at the current panel size is made on each rebuild, so resizing is
			// handled there.
			plotImageCache = new BufferedImage( this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics2D gg = ( Graphics2D )plotImageCache.createGraphics();

			// Counts legend entries already used, so later legends are drawn below them.
			int nrOfOverplotCurves = 0;

			// background, scales, grid, axis labels, etc.
			super.paintPlot( gg, blackOut );
			gg.setColor( gridColor );
			// grid lines
			drawHorizontalGrid( gg );
			drawVerticalGrid( gg );

			// group delay and magnitude traces
			if( !meas.isMagnitudeDataOnly() )
			{
				if( overplotsInBackground )
				{
					// Background overplots are drawn first, so the measurement traces cover them.
					// Their count offsets the measurement legend.
					nrOfOverplotCurves = drawOverplots( gg, 0 );
				}

				List<PlotTrace> plotTraces = plotOnlyOverplotsFlag ? new ArrayList<>() : createGroupDelayTraces();
				if( !plotOnlyOverplotsFlag )
				{
					// draw the traces of the measurement
					drawTraces( gg, plotTraces, meas.getFs() );
				}

				// The returned value becomes the legend offset for overplots drawn in front.
				nrOfOverplotCurves = drawLegend( gg, plotTraces, nrOfOverplotCurves );
				if( !overplotsInBackground )
				{
					drawOverplots( gg, nrOfOverplotCurves );
				}
			}

			paintMargins( gg, blackOut );

			// grid description lines
			gg.setColor( blackOut ? Color.black : axisColor );

			// Starting at 1 leaves out the top label.
			drawLeftAxisLabels( gg, 1 );
			drawRightAxisLabels( gg, 0 );
			drawXAxisLabels( gg, 1 );

			paintFooter( gg );

			gg.setColor( blackOut ? Color.black : headlineTextColor );

			paintAxisLabels( gg );

			paintError( gg );

			// infos in plot like domain etc.
			drawHeadline( gg );

			// Clearing both flags lets later paints reuse the cache until something marks the view
			// changed again.
			gg.dispose();
			meas.setViewChanged( false );
			setViewChanged( false );
		}

		// paint image
		g.drawImage( plotImageCache, 0, 0, this.getWidth(), this.getHeight(), null );

		// painting cursor position info
		paintZoomRectangle( g );
	}

	@Override
	public final String[] getCursorLabels( final int x, final int y )
	{
		String[] str = super.getCursorLabels( x, y );
		// Inside the plot area, the third label is replaced by the right-axis value in dB. At y =
		// marginTop this is yMaxRight, and at the bottom edge it is yMaxRight - yScaleRight.
		if( x >= marginLeft && x <= right && y >= marginTop && y <= bottom )
		{
			String mousePositionRightValue = dfLeftYAxis.format( yScaleRight * ( marginTop - y ) / paintHeight + yMaxRight );
			str = new String[]{ str[ 0 ], str[ 1 ], mousePositionRightValue + Localizer.translate( "UNIT_DB" ) };
		}
		return str;
	}

	@Override
	public final void drawLeftAxisLabels( final Graphics2D g, final int startLine )
	{
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
		g.setFont( Carma4Defaults.baseFont );
		g.setColor( axisColor );
		int endLine = horizIntervals + 1 - startLine;
		double range = Math.abs( yMaxLeft - yMinLeft ) / horizIntervals;
		for( int i = startLine; i < endLine; ++i )
		{
			String str = dfLeftYAxis.format( yMaxLeft - ( range * i ) );
			int strWidth = defaultFontMetric.stringWidth( str );
			// Labels are right-aligned 5 px left of the plot and moved 3 px down toward the grid
			// line.
			g.drawString( str, marginLeft - strWidth - 5, ( ( float )paintHeight / horizIntervals ) * i + marginTop + 3.0f );
		}
	}

	@Override
	protected final void drawRightAxisLabels( final Graphics2D g, final int startLine )
	{
		g.setFont( Carma4Defaults.baseFont );
		int endLine = horizIntervals + 1;
		double range = Math.abs( yMaxRight - yMinRight ) / horizIntervals;
		float yOffset = ( float )paintHeight / horizIntervals;
		for( int i = 1; i < endLine - 1; ++i )
		{
			g.drawString( dfLeftYAxis.format( yMaxRight - ( range * i ) ), right + 10, yOffset * i + marginTop + 3.0f );
		}
	}

}
