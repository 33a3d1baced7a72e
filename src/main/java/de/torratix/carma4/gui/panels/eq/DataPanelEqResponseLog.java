package de.torratix.carma4.gui.panels.eq;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.PlotTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays an equalizer's impulse response on a logarithmic amplitude scale.
 */
public class DataPanelEqResponseLog extends DataPanelEqResponse {
	private static final long serialVersionUID = -7310750442837958529L;

	/**
	 * Creates a new {@code DataPanelEqResponseLog}
	 * with the specified data.
	 *
	 * @param meas Data to display. May be null.
	 */
	public DataPanelEqResponseLog(final CarmaMeasurement meas) {
		// Scale mode 1 gives the dB axis from -160 to 0.
		super(meas, 0, 1);

		bottomPanel = new BottomPanelEqResponse(this);

		setHeadline(Localizer.translate("EQ_IMPULSE_RESPONSE_LOG"));
		setLeftAxisLabel(Localizer.translate("AMPLITUDE") + " (" + Localizer.translate("UNIT_DB") + ")");
		setUnits(Localizer.translate("UNIT_MS"), Localizer.translate("UNIT_DB"));
		setHorizIntervals(8);
	}

	@Override
	public final List getPlotCurves() {
		final List curves = new ArrayList();
		// With no measurement there are no curves, and paintPlot draws only the frame.
		if (meas == null) return curves;

		final CarmaChannel filter;
		PlotTrace pt;

		final int fftSize = Analyser.getInstance().getFftSize();
		// The log-scaled response is drawn against the dB limits set in the constructor. eqIrData
		// takes precedence when set.
		final double[] fftData = Analyser.normalizedLogSpectrum(meas.getEqImpulseResponse(selectedChannel, fftSize), 20.0, -1e8);
		filter = meas.getChannel(selectedChannel);
		pt = new PlotTrace(
				Localizer.translate(filter.getName()),
				primaryPlotColor, plainStroke);
		pt.setData(eqIrData == null ? fftData : eqIrData);
		// The trace yScale carries pixels per dB. Example: paintHeight 400 over 160 dB gives 2.5 px
		// per dB.
		pt.setYScale(paintHeight / (yMaxLeft - yMinLeft));
		pt.setYReference(new float[] { yMaxLeft, marginTop });
		curves.add(pt);

		return curves;
	}

	@Override
	protected final float getEqIrOffset(final int fs) {
		// The peak is the plain maximum here, unlike the linear panel, which uses the maximum
		// absolute value.
		final int irOffsetIndex = Analyser.indexOfMax(eqIrData);
		final float irOffset = Analyser.toMilliseconds(irOffsetIndex, fs);

		return irOffset;
	}
}
