/*
 * Shows the selected channel's equalizer response in dB on the right axis and lets the user drag
 * EQ handles to edit bands. A drag runs in order: startPointDrag picks the handle under the mouse
 * and sets mouseMoveIndex and mouseMove. mouseDragged turns the pointer position into gain and
 * frequency for band points, or into Q for width handles. mouseReleased marks the measurement
 * changed and hands the edited band to KsdLoudspeaker.setEqSettings, so meas must be a
 * KsdLoudspeaker. Each rebuild of the cached plot image ends by calling every registered
 * Refreshable.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.util.PlotTrace;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class DataPanelFreqKsdEq extends DataPanelFreqEqualizer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and guarded by lock. paintPlot copies the list under the lock and
	 * calls the copy outside it, so callbacks may register or unregister without affecting the
	 * running loop.
	 */
	private static List< Refreshable > refreshables = new ArrayList<>();

	private static Object lock = new Object();

	/**
	 * The band changed by the current drag. mouseDragged sets it, and mouseReleased stores it in
	 * the measurement and clears it.
	 */
	CarmaEqBand eqBand;

	public DataPanelFreqKsdEq( final CarmaMeasurement meas )
	{
		super( meas );
		setHeadline( Localizer.translate( "FREQUENCY_RESPONSE_MAGNITUDE_AND_CARMA_EQ_RESPONSE" ) );

		// Layout und Config
		marginTop = 10;
		marginBottom = 30;
		marginX = 50;
		marginLeft = 8;
	}

	/**
	 * Do not draw fMin-line in KsdEq.
	 */
	@Override
	protected final void drawFminLine( final Graphics2D g, final float fmin )
	{
	}

	@Override
	public final void setChannelVisible( final int channel, final boolean isEQ )
	{
		// Unknown channel indices are ignored.
		CarmaChannel chan = meas.getChannel( channel );

		if( chan != null )
		{
			// true selects the channel for EQ editing; false hides the channel, since the stored
			// value is then always false.
			if( isEQ )
			{
				selectedChannel = channel;
				CarmaEqChannel eqChan = meas.getChannel( channel ).getEq();
				( ( BottomPanelFreqEq )bottomPanel ).setEqChannel( eqChan );
				bottomPanel.refreshOverplot();
			}
			else
			{
				visibleChannels[channel] = isEQ;
			}
		}
	}

	@Override
	protected final List createBandInfoList()
	{
		double[] real;
		List< PlotTrace > bandInfoList = new ArrayList< PlotTrace >();

		// draw here band-information
		int fs = meas.getFs();

		// plot the equalizer response of the selected channel
		real = meas.getEqResponse( selectedChannel );
		if( real != null )
		{
			real = Analyser.magnitudeDb( real );
		}
		else
		{
			// Without an EQ response the list is empty and eqMax keeps its previous value.
			return bandInfoList;
		}

		// find eqMax for use in the label of the bottom bar
		eqMax = 0.0;
		for( int s = 0; s < real.length; ++s )
		{
			eqMax = Math.max( eqMax, real[s] );
		}

		PlotTrace plotTrace = new PlotTrace( Localizer.translate( "EQUALIZER" ), accentColor, plainStroke );
		plotTrace.setDataWithSampleRate( real, fs );
		plotTrace.setYScale( yScaleRight );
		// 0 dB is anchored at the middle row mitte, so boosts draw above it and cuts below.
		plotTrace.setYReference( new float[]{ 0f, mitte } );
		bandInfoList.add( plotTrace );
		return bandInfoList;
	}

	@Override
	protected final void drawRightAxisLabels( final Graphics2D g, final int xShift )
	{
		// draw labels in yZoomRight
		g.setFont( Carma4Defaults.baseFont );
		// number of interval lines
		int endLine = horizIntervals + 1;
		// spacing between interval lines
		double range = Math.abs( yMaxRight - yMinRight ) / horizIntervals;
		// initial space from up-border
		float yOffset = ( float )paintHeight / horizIntervals;

		// draw Labels on right axis (equalizer band information)
		float x, y;
		for( int i = 0; i < endLine; i = i + 2 )
		{
			String s = dfXAxis.format( yMaxRight - ( range * i ) );
			x = right + 10;
			y = yOffset * i + marginTop + 3.0f;
			g.drawString( s + " dB", x, y );
		}
	}

	@Override
	protected final void paintFooter( final Graphics2D g )
	{
		g.setFont( Carma4Defaults.smallFont );
		g.setStroke( boldStroke );
		g.setColor( frameColor );
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g.drawRoundRect( marginLeft - 1, marginTop - 1, paintWidth + 2, paintHeight + 2, 6, 6 );
	}

	@Override
	protected final void paintFreqAxis( final Graphics2D g, final Analyser analyser, final int yShift )
	{
		// In place of the frequency axis, the EQ bands of the selected channel are painted.
		CarmaEqChannel eq = meas.getChannel( selectedChannel ).getEq();
		paintEqBands( g, analyser, eq, yShift );
	}

	@Override
	public final void paintPlot( final Graphics2D g, final boolean /*black*/blackOut )
	{
		// paint background image if necessary
		if( plotImageCache == null || isRebuildNeeded() || meas.viewChanged() || blackOut )
		{
			// Cleared on each rebuild so an old error is not shown again.
			errorMsg = null;
			plotImageCache = new BufferedImage( this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics2D gg = ( Graphics2D )plotImageCache.createGraphics();

			super.paintPlot( gg, blackOut );

			drawVerticalGrid( gg );
			drawHorizontalGrid( gg );

			List< PlotTrace > bandProp;
			if( plotOnlyOverplotsFlag )
			{
				bandProp = new ArrayList<>();
			}
			else
			{
				bandProp = createBandInfoList();
			}

			int nrOfOverplotCurves = 0;
			// The calibration curve takes the first legend slots, and its count offsets the
			// overplot legends.
			nrOfOverplotCurves = drawCalCurve( gg, meas.getFs(), nrOfOverplotCurves );

			// paint the overplots first if they belong in the background
			if( overplotsInBackground )
			{
				nrOfOverplotCurves = drawOverplots( gg, nrOfOverplotCurves );
			}

			// Paint overplot traces and equalizer filters
			if( !plotOnlyOverplotsFlag )
			{
				paintTraces( gg, bandProp, meas.getFs(), false );
			}

			if( !overplotsInBackground )
			{
				drawOverplots( gg, nrOfOverplotCurves );
			}

			paintMargins( gg, blackOut );

			gg.setColor( blackOut ? Color.black : axisColor );

			drawRightAxisLabels( gg, 0 );

			drawXAxisLabels( gg, 1 );

			gg.setColor( blackOut ? Color.black : headlineTextColor );

			paintFooter( gg );

			gg.dispose();
			meas.setViewChanged( false );
			setViewChanged( false );
			// Callbacks run only when the image was rebuilt, after the view flags are cleared, on
			// the painting thread.
			List< Refreshable > snapshot;
			synchronized( lock )
			{
				snapshot = new ArrayList<>( refreshables );
			}
			for( Refreshable refreshable : snapshot )
			{
				refreshable.refresh();
			}
		}

		g.drawImage( plotImageCache, 0, 0, this.getWidth(), this.getHeight(), null );

		// painting cursor position info
		paintZoomRectangle( g );
	}

	/**
	 * Callback notified after the plot image was repainted.
	 */
	public interface Refreshable
	{
		public void refresh();
	}

	public static void registerRefreshable( final Refreshable refreshable )
	{
		synchronized( lock )
		{
			refreshables.add( refreshable );
		}
	}

	public static void unregisterRefreshable( final Refreshable refreshable )
	{
		synchronized( lock )
		{
			refreshables.remove( refreshable );
		}
	}

	@Override
	public void mouseMoved( final MouseEvent e )
	{
		super.mouseMoved( e );
		Rectangle2D.Double rect;
		Point pos;
		// The first point hit wins. Indices below dataCoordsEqLength are band points and get the
		// move cursor; later ones are width handles and get the resize cursor.
		for( int i = 0; i < dataCoords.size(); ++i )
		{
			pos = ( Point )dataCoords.get( i );
			// 16 x 16 pixel hit box around the point
			rect = new Rectangle2D.Double( pos.getX() - 8.0, pos.getY() - 8.0, 16.0, 16.0 );
			if( rect.contains( e.getX(), e.getY() ) )
			{
				if( i < dataCoordsEqLength )
				{
					setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
				}
				else
				{
					setCursor( Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR ) );
				}
				return;
			}
			else
			{
				setCursor( currentCursor );
			}
		}
	}

	@Override
	public void mouseDragged( final MouseEvent e )
	{
		double newQ, newFreq;
		// Editing runs only outside zoom mode, while a drag started on a handle, and right of the
		// left margin. Otherwise the base class handles the drag.
		if( !MainPanel.getZoomMode() && mouseMove && e.getX() > marginLeft )
		{
			CarmaEqChannel eqChannel = meas.getChannel( selectedChannel ).getEq();

			// new Gain in dB
			double newGain = ( float )( mitte - e.getY() ) / paintHeight * yScaleRight;

			// new frequency in Hz
			newFreq = xMin * Math.pow( 10.0 , xScale * ( e.getX() - marginLeft ) / paintWidth );

			if( newFreq < 100 )
			{
				boolean fractional = Carma4Defaults.flag;
			}
			newFreq = Math.rint( newFreq );

			// Band points move gain and frequency: holding Shift keeps the gain and holding Ctrl
			// keeps the frequency.
			if( mouseMoveIndex < eqChannel.getEqBands().size() )
			{
				// change Gain eq types
				eqBand = ( CarmaEqBand )eqChannel.getEqBands().get( mouseMoveIndex );
				if( !e.isShiftDown() )
				{
					eqBand.setGain( newGain );
				}
				if( !e.isControlDown() )
				{
					eqBand.setFreq( Math.rint( newFreq * 10 ) / 10 );
				}
				updateEqLink( eqChannel );
			}
			else
			{
				eqBand = eqChannel.getSelectedEqBand();
				double frequencyOfBand = eqBand.getFreq();
				double octaveDistanceToEqFreq = newFreq >= frequencyOfBand ? -1 : 1;
				// Q is 1 divided by the octave distance from the band frequency, and is positive
				// on both sides. For example, at a band of 1000 Hz, a handle at 500 or 2000 Hz
				// gives Q 1, and one at about 707 Hz gives Q 2.
				octaveDistanceToEqFreq /= Math.log( frequencyOfBand / newFreq ) / Math.log( 2 );
				// When the pointer sits exactly on the band frequency, -1 is divided by 0.0,
				// giving negative infinity, and Q stays unchanged.
				if( octaveDistanceToEqFreq != Double.NEGATIVE_INFINITY )
				{
					// Q above 1 is rounded to 0.1 and smaller values to 0.01; for example, 3.333
					// becomes 3.3.
					if( octaveDistanceToEqFreq > 1 )
					{
						newQ = Math.rint( octaveDistanceToEqFreq * 10 ) / 10;
						eqChannel.getSelectedEqBand().setQ( newQ );
					}
					else
					{
						newQ = Math.rint( octaveDistanceToEqFreq * 100 ) / 100;
						eqChannel.getSelectedEqBand().setQ( newQ );
					}

					updateEqLink( eqChannel );
				}
			}

			bottomPanel.refreshOverplot();

			setViewChanged( true );
			repaint();

			// Returning skips the base class drag handling while a handle is edited.
			return;
		}

		super.mouseDragged( e );
	}

	@Override
	public void mouseReleased( final MouseEvent e )
	{
		// Right-button releases go straight to the base class.
		if( !SwingUtilities.isRightMouseButton( e ) )
		{
			if( mouseMove )
			{
				meas.setChanged();
				if( eqBand != null )
				{
					(( KsdLoudspeaker )meas).setEqSettings( eqBand );
					eqBand = null;
				}
			}
			mouseMove = false;

			setViewChanged( true );
			repaint();
		}

		super.mouseReleased( e );
	}

	@Override
	protected final void startPointDrag( final MouseEvent e )
	{
		// do not enter loop if mouse is already moving
		if( mouseMove )
		{
			return;
		}

		Rectangle2D.Double rect;
		Point pos;
		for( int i = 0; i < dataCoords.size(); i++ )
		{
			pos = ( Point )dataCoords.get( i );
			rect = new Rectangle2D.Double( pos.getX() - 8.0, pos.getY() - 8.0, 16.0, 16.0 );
			if( rect.contains( e.getX(), e.getY() ) )
			{
				CarmaEqChannel eqChannel = meas.getChannel( selectedChannel ).getEq();
				eqChannel.setSelectedEqBand( i );
				updateEqLink( eqChannel );

				bottomPanel.refreshOverplot();

				setViewChanged( true );
				repaint();
				// mouseMoveIndex later decides in mouseDragged whether the handle is a band point
				// (below the band count) or a width handle.
				mouseMoveIndex = i;
				mouseMove = true;
				break;
			}
		}
	}

	/**
	 * Left empty, so this panel shows no context menu.
	 */
	@Override
	protected final void showContextMenu( final MouseEvent e )
	{
	}

}
