package de.torratix.carma4.gui.panels.eq;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.PlotTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays an equalizer's impulse response on a linear amplitude scale.
 */
public class DataPanelEqResponseLin extends DataPanelEqResponse {
	private static final long serialVersionUID = -7310750442837958529L;

	/**
	 * Creates a new {@code DataPanelEqResponseLin}
	 * with the specified data.
	 *
	 * @param meas Data to display. May be null.
	 */
	public DataPanelEqResponseLin(final CarmaMeasurement meas) {
		// Scale mode 0 gives the linear percent axis.
		super(meas, 0, 0);

		bottomPanel = new BottomPanelEqResponse(this);

		setHeadline(Localizer.translate("EQ_IMPULSE_RESPONSE_LIN"));
		setLeftAxisLabel(Localizer.translate("AMPLITUDE") + " (" + Localizer.translate("UNIT_PERCENT") + ")");
		setUnits(Localizer.translate("UNIT_MS"), Localizer.translate("UNIT_PERCENT"));
		setHorizIntervals(10);
	}

	@Override
	public final List getPlotCurves() {
		final List curves = new ArrayList();
		// With no measurement there are no curves, and paintPlot draws only the frame.
		if (meas == null) return curves;

		final CarmaChannel filter;
		PlotTrace pt;

		final int fftSize = Analyser.getInstance().getFftSize();
		// The response is scaled to a peak of 100 to fit the ±100 percent axis. eqIrData takes
		// precedence when set.
		final double[] fftData = Analyser.scaleToPeak(meas.getEqImpulseResponse(selectedChannel, fftSize), 100);
		filter = meas.getChannel(selectedChannel);
		pt = new PlotTrace(
				Localizer.translate(filter.getName()),
				primaryPlotColor, plainStroke);
		pt.setData(eqIrData == null ? fftData : eqIrData);
		// The trace yScale carries pixels per percent. Example: paintHeight 400 over 200 percent
		// gives 2 px per percent.
		pt.setYScale(paintHeight / (yMaxLeft - yMinLeft));
		pt.setYReference(new float[] { yMaxLeft, marginTop });
		curves.add(pt);

		return curves;
	}

	@Override
	protected final float getEqIrOffset(final int fs) {
		// The largest absolute value marks the peak, so a negative-going peak is found too.
		final int irOffsetIndex = Analyser.indexOfMaxAbs(eqIrData);
		final float irOffset = Analyser.toMilliseconds(irOffsetIndex, fs);

		return irOffset;
	}
}
