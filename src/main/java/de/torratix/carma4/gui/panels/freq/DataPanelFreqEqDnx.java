package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.PlotTrace;
import de.torratix.rcp.core.remote.Input;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Panel for magnitude plot with DNX response.
 */
public class DataPanelFreqEqDnx extends DataPanelFreqEqualizer {

	private static final long serialVersionUID = 1L;

	/**
	 * Text to display if no DNX channel available
	 */
	private static String noDnxErrorText;
	// line style for bass manager response
	private Stroke dottedStroke;
	// 32767: no valid DNX channel
	private int selectedDnxChannel;

	/**
	 * Constructs a new panel to show amplitude plots
	 */
	public DataPanelFreqEqDnx(CarmaMeasurement meas) {
		super(meas);
		dottedStroke = CarmaLineType.DOTTED.createStroke();
		setHeadline(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE_AND_DNX_EQ_RESPONSE"));
		// The field is static, so every new panel overwrites the text shared by all panels.
		noDnxErrorText = Localizer.translate("ERROR_NO_VALID_DNX_CHANNEL");
	}

	/**
	 * Sets a new channel to display
	 * 
	 * @param selectedChannel New channel to view
	 * @param setChannel      True if channel should be accepted for display, false
	 *                        to mark it as not visible.
	 */
	@Override
	public final void setChannelVisible(int selectedChannel, boolean setChannel) {
		CarmaChannel meChannel;
		if ((meChannel = meas.getChannel(selectedChannel)) != null) {
			CarmaChannel dnxChannel;
			CarmaEqChannel eqChannel;
			Input dnxInput;

			String name = meas.getChannel(selectedChannel).getName();
			dnxChannel = (dnxInput = CarmaMeasurement.getSelectedDnxInput()) != null
					? dnxInput.getChannelByName(name)
					: null;
			// 32767 means "no DNX channel". Every other method checks for it before indexing into
			// the DNX input, and it is updated even when the channel is only being hidden.
			selectedDnxChannel = dnxInput != null ? Input.indexOfName(name) : 32767;

			if (setChannel) {
				// make this channel the selected one
				this.selectedChannel = selectedChannel;

				if (dnxChannel != null) {
					eqChannel = dnxChannel.getEq();
					((BottomPanelFreqEq) bottomPanel).setEqChannel(eqChannel);
					((BottomPanelFreqEq) bottomPanel).setSettingsEnabled(true);
				} else {
					((BottomPanelFreqEq) bottomPanel).setSettingsEnabled(false);
				}

				// update bottom panel with settings of new channel
				bottomPanel.refreshOverplot();
			} else {
				// hide channel
				visibleChannels[selectedChannel] = setChannel;
			}
		}
	}

	/**
	 * Compiles the plot data for overlay plot traces and stores it in new
	 * <code>PlotTrace</code> objects, later to be shown on a plot canvas.
	 * 
	 * @return List of traces
	 */
	@Override
	protected final List createBandInfoList() {
		List<PlotTrace> traces = new ArrayList<PlotTrace>();
		// 48000 is used only while no measured trace sets the sample rate. The bass manager and EQ
		// curves then use this value.
		int fs = 48000;

		PlotTrace trace;
		double[] freqData = null;
		double[] logMagData = null;
		Analyser ana = Analyser.getInstance();

		if (meas != null) {
			// Each trace is enabled by one bit of traceFlags: bit 0 for the measured curve, bit
			// 1 for measured with EQ, and bit 2 for the bass manager.
			if (selectedDnxChannel != 32767) {
				// get selected measurement channel and create trace
				fs = meas.getFs();
				freqData = meas.getFreqData(selectedChannel);
				logMagData = meas.getLog20MagSmoothed(freqData);

				// bit 0: measured curve
				if (logMagData != null && (traceFlags & 1) != 0) {
					trace = new PlotTrace(Localizer.translate("MEASURED"), primaryPlotColor, plainStroke);
					trace.setDataWithSampleRate(logMagData, fs);
					trace.setYScale(yScaleLeft);
					trace.setYReference(new float[] { yMaxLeft, marginTop });

					// With the default overlay, plotting starts at the analyser window length and
					// ends at the last data point.
					if (Carma4Settings.enableDefaultOverlay)
						trace.setPlotRange(Analyser.getInstance().getWindowLength(), logMagData.length - 1);

					traces.add(trace);
				}
			}
		}

		Input dnxInput;
		if ((dnxInput = CarmaMeasurement.getSelectedDnxInput()) != null) {
			if (selectedDnxChannel != 32767) {
				ArrayList<CarmaEqBand> bmBands, dnxEqBands;

				double bmOffset = 0.0f; // offset for bass manager EQ
				int bmConfig = dnxInput.getBassManagerConfig();
				int speakerConfig = dnxInput.getSpeakerSize();
				int speakerChan = selectedDnxChannel;

				// The bass manager counts as active only for configurations 1 to 3. Its curve is
				// drawn for speaker size 1 or for channels above 1.
				boolean bmOn = (bmConfig > 0 && bmConfig < 4) && speakerConfig == 1;
				boolean dnxEqOn = (bmConfig > 0 && bmConfig < 4) && speakerChan > 1;

				double[] bmEq = null, bmEqCombined = null, dnxEq = null;
				bmBands = new ArrayList<CarmaEqBand>();
				dnxEqBands = new ArrayList<CarmaEqBand>();

				// Channel 2 uses the first sub level offset, and every channel above 2 uses the
				// second one.
				if (speakerChan > 1) {
					if (speakerChan == 2) {
						bmOffset = dnxInput.getVolOffsetSub1();
					} else {
						bmOffset = dnxInput.getVolOffsetSub2();
					}
				}

				// compute bass manager frequency response for curve
				if (dnxEqOn || bmOn) {
					bmEq = ana.computeEqResponse(dnxInput.getChannel(speakerChan).getBassManger().getEqBands(), fs,
							bmOffset);
					// bmEqCombined is the same array as bmEq, so whatever multiplyComplex writes
					// into its first argument also shows in bmEq.
					bmEqCombined = bmEq;
				}

				// compute DNX EQ response for curve
				if (dnxInput.isEqOn()) {
					dnxEq = ana.computeEqResponse(dnxInput.getChannel(selectedDnxChannel).getEq().getEqBands(), fs);

					// multiply with bass manager response if necessary
					if (bmEq != null) {
						Analyser.multiplyComplex(bmEqCombined, dnxEq);
					}
				}

				// bit 1: measured curve with EQ
				if (meas != null && dnxInput.isEqOn() && (traceFlags & 2) != 0) {
					double[] logMagEqOn = null;

					// measured data with DNX EQ applied
					if (freqData != null)
						logMagEqOn = meas.getLog20MagSmoothedWithEq(freqData, dnxEq);

					// A measurement taken with the DNX EQ already active would apply the EQ twice,
					// so only a warning is set and the EQ curve is left out.
					if (meas.isDnxMeasWithEqOn()) {
						// create warning for DNX measurement with busy EQ
						errorMsg = Localizer.translate("PLOT_ERROR_DNX_MEAS_WITH_EQ");
					}

					// show curve only if set for curve and measurement has EQ
					// off
					if (logMagEqOn != null && !meas.isDnxMeasWithEqOn() && MainPanelFrequency.isEqEnabled()) {
						trace = new PlotTrace(Localizer.translate("MEASURED_AND_EQ"), secondaryPlotColor,
								boldStroke);
						trace.setDataWithSampleRate(logMagEqOn, fs);
						trace.setYScale(yScaleLeft);
						trace.setYReference(new float[] { yMaxLeft, marginTop });

						if (Carma4Settings.enableDefaultOverlay) {
							trace.setPlotRange(ana.getWindowLength(), logMagEqOn.length - 1);
						}

						traces.add(trace);
					}
				}

				// check if EQ curve should be drawn
				if (MainPanelFrequency.isEqEnabled() && dnxEq != null) {
					// add eq resp to list of traces
					double[] logMagDnxEq = Analyser.magnitudeDb(dnxEq);

					// The maximum starts at 0 dB, so a response that only cuts still reports eqMax
					// as 0.
					eqMax = 0.0;
					// maximum of the EQ response
					for(int i = 0; i < logMagDnxEq.length; i++) {
						eqMax	= Math.max(eqMax, logMagDnxEq[i]);
					}
					
					// create plot trace
					trace = new PlotTrace(Localizer.translate("EQUALIZER"), accentColor, plainStroke);
					trace.setDataWithSampleRate(logMagDnxEq, fs);
					trace.setYScale(yScaleRight);
					trace.setYReference(new float[] { 0.0f, mitte });
					traces.add(trace);
				}

				// check if bass manager curve should be drawn (bit 2)
				if ((dnxEqOn || bmOn) && bmEq != null && (traceFlags & 4) != 0) {
					double[] dbData = Analyser.magnitudeDb(bmEqCombined);
					trace = new PlotTrace(Localizer.translate("BASS_MANAGER"),
							Carma4Defaults.accentColor, dottedStroke);
					trace.setDataWithSampleRate(dbData, fs);
					trace.setYScale(yScaleLeft);
					trace.setYReference(new float[] { 0.0f, mitte });
					traces.add(trace);
				}
			}
		}
		return traces;
	}

	/**
	 * Paints overplot curves and selected channel
	 * 
	 * @param g          Graphics2D context
	 * @param traces     List of traces to plot
	 * @param offset     Offset to start plot
	 * @param clipBorder True if clipping border is to be drawn
	 */
	@Override
	protected final void paintTraces(Graphics2D g, List traces, int offset, boolean clipBorder) {
		// draw curves
		super.paintTraces(g, traces, offset, clipBorder);

		// if DNX channel not available show error message
		if (selectedDnxChannel == 32767) {
			g.setFont(Carma4Defaults.smallFont);
			g.setColor(errorColor);

			int textHeight = smallFontMetric.getHeight();
			int textWidth = smallFontMetric.stringWidth(noDnxErrorText);
			int x, y;

			// The message is centred in the plot area. With marginLeft 50, paintWidth 600 and
			// textWidth 200, x is 250.
			x = marginLeft + (paintWidth - textWidth) / 2;
			y = marginTop + textHeight;
			g.drawString(noDnxErrorText, x, y);
		}
	}

	/**
	 * Paints the EQ bands of the selected DNX channel.
	 * 
	 * @param g         Graphics2D context
	 * @param ana       Object of type <code>Analyser</code>
	 * @param illuminID Illumination ID of label
	 */
	@Override
	protected final void paintFreqAxis(Graphics2D g, Analyser ana, int illuminID) {
		CarmaEqChannel eq;
		CarmaChannel dnxChannel;
		Input dnxInput = CarmaMeasurement.getSelectedDnxInput();

		if (MainPanelFrequency.isEqEnabled() && dnxInput != null && dnxInput.isEqOn()
				&& selectedDnxChannel != 32767) {
			// get selected EQ
			dnxChannel = dnxInput.getChannel(selectedDnxChannel);
			eq = dnxChannel.getEq();
			paintEqBands(g, ana, eq, illuminID);
		}
	}

	/**
	 * Renders plot to internal plot image.
	 * 
	 * @param g2       Graphics2D context
	 * @param monoMode Mode for printing on white background
	 */
	@Override
	public final void paintPlot(Graphics2D g2, boolean monoMode) {
		List traces;
		int offset = 0;
		int dnxIndex = 32767;
		Input dnxInput;
		Graphics2D g;

		// The cached image is rebuilt only when it is missing, marked dirty, the view changed, or
		// a mono print is requested. Otherwise the old image is copied.
		if (plotImageCache == null || isRebuildNeeded() || (meas != null && meas.viewChanged()) || monoMode) {
			String selectedName = meas.getChannel(selectedChannel).getName();
			dnxIndex = (dnxInput = CarmaMeasurement.getSelectedDnxInput()) != null ? Input.indexOfName(selectedName)
					: 32767;
			// This must be set before createBandInfoList and paintOverplotCurves, because both
			// depend on it.
			selectedDnxChannel = dnxIndex;
			// The message is cleared before the traces are built, because building them may set a
			// new warning.
			errorMsg = null;

			// store plot image
			plotImageCache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			g = plotImageCache.createGraphics();

			// draw plot background
			super.paintPlot(g, monoMode);

			g.setColor(gridColor);
			drawVerticalGrid(g);
			drawHorizontalGrid(g);

			traces = createBandInfoList();

			// offset carries the next free legend position through the calibration curve, the top
			// legend and the curve labels, so their order decides the layout.
			offset = drawCalCurve(g, meas.getFs(), 0);
			if (overplotsInBackground) {
				offset = drawOverplots(g, offset);
			}
			paintTraces(g, traces, meas.getFs(), false);
			offset = drawLegend(g, traces, offset);
			if (!overplotsInBackground) {
				drawOverplots(g, offset);
			}
			paintMargins(g, monoMode);
			// write labels
			g.setColor(monoMode ? Color.BLACK : axisColor);
			drawLeftAxisLabels(g, 1);
			drawRightAxisLabels(g, 0);
			drawXAxisLabels(g, 1);
			paintFooter(g);

			// write information on axis
			g.setColor(monoMode ? Color.BLACK : headlineTextColor);
			paintAxisLabels(g);
			paintError(g);
			drawHeadline(g);

			// release allocated resources
			g.dispose();
			// Clearing these flags makes the next repaint reuse the cached image.
			meas.setViewChanged(false);
			setViewChanged(false);
		}
		g2.drawImage(plotImageCache, 0, 0, getWidth(), getHeight(), null);

		paintZoomRectangle(g2);
	}

	/**
	 * Method invoked from mouse action events
	 * 
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		Shape s;
		Point p;
		Input dnxInput = CarmaMeasurement.getSelectedDnxInput();
		final int RECT_SIZE = 16;

		super.mouseMoved(e);

		if (!MainPanel.getZoomMode() && dnxInput != null && dnxInput.isEqOn()) {
			for (int i = 0; i < dataCoords.size(); i++) {
				p = (Point) dataCoords.get(i);

				// check if mouse pointer ist on a filter
				s = new Rectangle2D.Double(p.getX() - RECT_SIZE / 2, p.getY() - RECT_SIZE / 2, RECT_SIZE, RECT_SIZE);
				if (s.contains(e.getX(), e.getY())) {
					// cursor depends on whether the point is one of the first five
					if (i < 5) {
						setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					} else {
						setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
					}
					return;
				} else {
					// A miss resets the cursor, so a point checked after a hit never undoes that
					// hit.
					setCursor(currentCursor);
				}
			}
		} else
			return;
	}

	/**
	 * Method invoked when mouse button is pressed and mouse position is changed
	 * (drag)
	 * 
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		CarmaEqChannel eq;
		CarmaEqBand eqBand;
		double gain, freq, q;
		double qSign;
		List<CarmaEqBand> filters;
		Input dnxInput = CarmaMeasurement.getSelectedDnxInput();

		if (dnxInput != null && !MainPanel.getZoomMode() && mouseMove
				&& e.getX() > marginLeft && dnxInput.isEqOn()) {
			// get EQ band to modify
			eq = dnxInput.getChannel(selectedDnxChannel).getEq();

			filters = eq.getEqBands();

			// This maps the pointer height to gain in dB around the middle line. With mitte 200, y
			// 150, paintHeight 400 and yScaleRight 40, the gain is 50/400*40 = 5.
			gain = (float) (mitte - e.getY()) / paintHeight * yScaleRight;
			// The frequency axis is logarithmic. With xMin 20 and xScale 3, half the plot width
			// gives 20*10^1.5, about 632 Hz.
			freq = xMin * Math.pow(10.0, xScale * (e.getX() - marginLeft) / paintWidth);
			freq = Math.rint(freq);

			// Handles 0 to 4 move a band's frequency and gain. Higher handles change the Q of the
			// currently selected band.
			if (mouseMoveIndex < 5) {
				// get selected EQ
				eqBand = (CarmaEqBand) filters.get(mouseMoveIndex);
				// change gain if shift key is not pressed
				if (!e.isShiftDown()) {
					eqBand.setGain(gain);
				}
				// change frequency if ctrl key is not pressed
				if (!e.isControlDown()) {
					freq = Math.rint(freq * 10.0) / 10.0;
					eqBand.setFreq(freq);
				}

				// update EQ link (if enabled)
				updateEqLink(eq);
			} else {
				// Q is changed
				eqBand = eq.getSelectedEqBand();

				double oldFreq = eqBand.getFreq();

				qSign = (freq >= oldFreq) ? -1 : 1;
				// Q is ±1/log2(oldFreq/freq), and the sign makes it positive on both sides. With
				// oldFreq 1000 a drag to 2000 gives -1/-1 = 1, a drag to 500 gives 1/1 = 1, and a
				// drag to 1414 gives -1/-0.5 = 2, so dragging closer raises Q.
				q = qSign / (Math.log(oldFreq / freq) / Math.log(2.0));

				// avoid infinity Q values
				if (q != Double.NEGATIVE_INFINITY) {
					// Q above 1 keeps one decimal and Q up to 1 keeps two, so 3.456 becomes 3.5
					// and 0.456 becomes 0.46.
					if (q > 1.0) {
						q = Math.rint(q * 10.0) / 10.0; // one digit precision
						// if Q > 1
					} else {
						q = Math.rint(q * 100.0) / 100.0; // two digit
						// precision if Q <= 1
					}

					eqBand.setQ(q);

					// update EQ link (if enabled)
					updateEqLink(eq);
				}
			}

			// update bottom panel settings
			bottomPanel.refreshOverplot();

			// repaint this panel
			setViewChanged(true);
			repaint();
		} else {
			// call method in parent class
			super.mouseDragged(e);
		}
	}

	/**
	 * Method called when mouse button is released
	 * 
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// Right clicks are left alone so that opening the context menu does not end a drag or mark
		// the measurement changed.
		if (!SwingUtilities.isRightMouseButton(e)) {
			// The measurement is marked changed only if a band was actually being dragged.
			if (mouseMove) {
				meas.setChanged();
			}

			mouseMove = false;
			setViewChanged(true);
			repaint();
		}

		// call method in parent class
		super.mouseReleased(e);
	}

	/**
	 * Mouse button is pressed, select band if within range
	 * 
	 * @param e
	 */
	@Override
	protected final void startPointDrag(MouseEvent e) {
		// A new band is not picked while a drag is still in progress.
		if (mouseMove)
			return;

		for (int i = 0; i < dataCoords.size(); i++) {
			final int SIZE = 16;
			Point p = (Point) dataCoords.get(i);

			// check if mouse pointer on filter
			Shape s = new Rectangle2D.Double(p.getX() - SIZE / 2, p.getY() - SIZE / 2, SIZE, SIZE);

			if (s.contains(e.getX(), e.getY())) {
				// set indizes for mouse move
				CarmaChannel dnxChannel;
				CarmaEqChannel eq;

				// get selected EQ
				Input dnxInput = CarmaMeasurement.getSelectedDnxInput();
				dnxChannel = dnxInput.getChannel(selectedDnxChannel);
				eq = dnxChannel.getEq();

				// select EQ band
				eq.setSelectedEqBand(i);

				// update EQ link (if enabled)
				updateEqLink(eq);
				// update bottom panel
				bottomPanel.refreshOverplot();
				// repaint panel
				setViewChanged(true);
				repaint();

				// store index of eq band
				mouseMoveIndex = i;
				// This is set last, and mouseDragged edits a band only while it is true.
				mouseMove = true;
				return;
			}
		}
	}

	/**
	 * Method invoked to show the context menu.
	 * 
	 * @param e <code>MouseEvent</code> to fetch coordinates from.
	 */
	@Override
	protected final void showContextMenu(MouseEvent e) {
		DataPanelMenuFactory dmf;
		CarmaChannel dnxChannel;
		boolean isPlotEqOn;
		JPopupMenu menu;

		// Create menu factory
		dmf = new DataPanelMenuFactory(this, Analyser.getInstance());

		// create context menu
		menu = new JPopupMenu();

		if (selectedDnxChannel != 32767) {
			isPlotEqOn = MainPanelFrequency.isEqEnabled();

			// add menu items
			DataPanelMenuFactory.addEqVisibilityItem(menu, !isPlotEqOn);

			// add menu separator
			menu.addSeparator();

			Input dnxInput = CarmaMeasurement.getSelectedDnxInput();

			// The EQ menus are added only when the EQ curve is shown and the DNX EQ is on.
			if (isPlotEqOn && dnxInput.isEqOn()) {
				// add EQ menus
				dnxChannel = dnxInput.getChannel(selectedDnxChannel);
				dmf.addEqMenus(menu, dnxChannel, false);
				// add menu separator
				menu.addSeparator();
			}
		}

		// add menu items
		dmf.addSmoothingMenu(menu);
		dmf.addFftSizeMenu(menu);

		// add menu separator
		menu.addSeparator();

		dmf.addZoomItems(menu);

		// add menu separator
		menu.addSeparator();

		DataPanelMenuFactory.addRecordItem(menu);

		// display popup menu
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Updates EQ link if enabled.
	 */
	@Override
	public final void updateEqLink(CarmaEqChannel eq) {
		if (Carma4Settings.linkEqChannels) {
			String name = meas.getChannel(selectedChannel).getName();
			int dnxIndex;
			Input dnxInput;

			// The index is derived again from the channel name here instead of reusing
			// selectedDnxChannel.
			dnxIndex = (dnxInput = CarmaMeasurement.getSelectedDnxInput()) != null ? Input.indexOfName(name)
					: 32767;

			if (dnxIndex != 32767) {
				dnxInput.copyEqBandToLinked(dnxIndex, eq.getSelectedEqBandIndex());
			}
		}
	}

	/**
	 * Gets the Equalizer info to be linked as DNX channel.
	 * 
	 * @return Channel info
	 */
	@Override
	public final CarmaChannel getEqLinkChannel() {
		CarmaChannel eqChannel = null;
		String selectedName;
		Input dnxInput;

		// This returns null when linking is off or the selected channel has no DNX counterpart.
		if (Carma4Settings.linkEqChannels) {
			selectedName = meas.getChannel(selectedChannel).getName();

			// find index of selected channel
			int dnxIndex = (dnxInput = CarmaMeasurement.getSelectedDnxInput()) != null ? Input.indexOfName(selectedName)
					: 32767;

			if (dnxIndex != 32767) {
				// DNX channel of the selected channel
				eqChannel = dnxInput.getChannel(dnxIndex);

				// linked EQ channel of the DNX input
				eqChannel = dnxInput.getChannelByName(TorratixChannelFactory
						.getEqLinkChannel(eqChannel.getName()));
			}
		}
		return eqChannel;
	}

	/**
	 * Adds dara to the overplot function of measurement.
	 * 
	 */
	@Override
	public final void addOverplotToMeas() {
		if (meas != null) {
			List<CarmaEqBand> filters;
			CarmaEqChannel eq;
			Input dnxInput;

			// The band list goes into the overplot only when the EQ is both shown and active.
			// Otherwise only the channel is stored.
			if (MainPanelFrequency.isEqEnabled()
					&& ((dnxInput = CarmaMeasurement.getSelectedDnxInput()) != null && dnxInput.isEqOn())
					&& selectedDnxChannel != 32767) {
				eq = dnxInput.getChannel(selectedDnxChannel).getEq();
				filters = eq.getEqBands();
				meas.addOverplot(selectedChannel, filters);
			} else {
				meas.addOverplot(selectedChannel);
			}
		}
	}
}
