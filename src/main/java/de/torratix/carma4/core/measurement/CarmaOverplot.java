/*
 * Serializable record of one overlay curve: an impulse response with its sampling rate, a gain in
 * dB, display attributes and an optional calibration data set. The constructors chain through a
 * private rate-only constructor, which is the only place the plot range is created, so an object
 * made with the no-argument constructor has none. The calibration compensator is transient and is
 * rebuilt on demand from the stored data set. The transient changed flag is raised by setScaling
 * and cleared by resetChanged.
 */
package de.torratix.carma4.core.measurement;

import de.torratix.carma4.core.data.CarmaCalDataSet;

import java.awt.Color;
import java.awt.Stroke;
import java.io.Serializable;

/**
 * Holds all data of an overplot.
 * 
 */
public class CarmaOverplot implements Serializable {
	private static final long serialVersionUID = 1L;

	private double[] overplotImpulseResponse = null;
	private Color ovpColor;
	private String ovpName;
	private String ovpComment;
	private boolean ovpVisible;
	private int ovpFs;
	private int[] plotRange;
	private double ovpScaling;
	/**
	 * BasicStroke itself is not serializable, hence the CarmaStroke subclass; this default is
	 * width 1 with cap 0 (butt) and join 1 (round).
	 */
	private CarmaStroke ovpStroke = new CarmaStroke(1.0F, 0, 1);

	private CarmaCalDataSet calDataSet;
	private transient CalibrationCompensator calibration;

	/**
	 * Field initializers do not run on deserialization, so a restored overplot starts with this
	 * flag false.
	 */
	private transient boolean changed = true;

	private boolean graphicOverpolt = false;

	public CarmaOverplot() {
		ovpComment = "";
		ovpName = "";
		ovpFs = 48000;
		ovpScaling = 0;
		ovpVisible = true;

		ovpColor = new Color(0, 175, 175);
	}

	private CarmaOverplot(final int ovpFs) {
		this();
		this.ovpFs = ovpFs;
		// Two start/end pairs from 0 to half the sampling rate, for example {0, 24000, 0, 24000}
		// at 48000 Hz.
		plotRange = new int[] { 0, this.ovpFs / 2, 0, this.ovpFs / 2 };
	}

	private CarmaOverplot(final int ovpFs, final double[] overplotImpulseResponse) {
		this(ovpFs);
		this.overplotImpulseResponse = overplotImpulseResponse;
	}

	public CarmaOverplot(final int ovpFs, final double[] overplotImpulseResponse, final String ovpName,
			final Color ovpColor) {
		this(ovpFs, overplotImpulseResponse);
		this.ovpName = ovpName;
		this.ovpColor = ovpColor;
	}

	private CarmaOverplot(final int ovpFs, final boolean graphicOverpolt) {
		this(ovpFs);
		this.graphicOverpolt = graphicOverpolt;
	}

	public CarmaOverplot(final int ovpFs, final boolean graphicOverpolt, final CarmaCalDataSet calDataSet) {
		this(ovpFs, graphicOverpolt);
		this.calDataSet = calDataSet;
	}

	@Override
	public String toString() {
		return ovpName;
	}

	public final double[] getImpulseResponse() {
		return overplotImpulseResponse;
	}

	public final double[] getScaledImpulseResponse() {
		// At 0 dB the stored array itself is returned, not a copy.
		if (ovpScaling == 0) {
			return overplotImpulseResponse;
		} else {
			// scaling is given in dB
			final double gain = Math.pow(10.0, ovpScaling / 20.0);
			final double[] scaled = new double[overplotImpulseResponse.length];
			for (int i = 0; i < overplotImpulseResponse.length; i++) {
				scaled[i] = gain * overplotImpulseResponse[i];
			}
			return scaled;
		}
	}

	public final Color getColor() {
		return ovpColor;
	}

	public final void setColor(final Color ovpColor) {
		this.ovpColor = ovpColor;
	}

	public final String getComment() {
		return ovpComment;
	}

	public final void setComment(final String ovpComment) {
		this.ovpComment = ovpComment;
	}

	public final int getFs() {
		return ovpFs;
	}

	public final String getName() {
		return ovpName;
	}

	public final void setName(final String ovpName) {
		this.ovpName = ovpName;
	}

	public final double getScaling() {
		return ovpScaling;
	}

	public final void setScaling(final double ovpScaling) {
		this.ovpScaling = ovpScaling;
		// Marks the overplot changed because the scaled response now differs.
		changed = true;
	}

	public final boolean isVisible() {
		return ovpVisible;
	}

	public final void setVisible(final boolean ovpVisible) {
		this.ovpVisible = ovpVisible;
	}

	/**
	 * Only the first pair is updated; entries 2 and 3 keep their constructor values.
	 */
	public final void setPlotRange(final int start, final int end) {
		plotRange[0] = start;
		plotRange[1] = end;
	}

	public final int[] getPlotRange() {
		return plotRange;
	}

	public final Stroke getStroke() {
		return ovpStroke;
	}

	public final void setStroke(final CarmaStroke ovpStroke) {
		this.ovpStroke = ovpStroke;
	}

	public final CarmaCalDataSet getCalDataSet() {
		return calDataSet;
	}

	public final void setCalDataSet(final CarmaCalDataSet calDataSet) {
		this.calDataSet = calDataSet;
	}

	/**
	 * Returns the calibration compensator, created on first use. If no CarmaCalDataSet is present, a compensator
	 * with an empty default data set is returned.
	 * 
	 * @return a valid calibration compensator
	 */
	public final CalibrationCompensator getCalibration() {
		// The compensator is built once, so a later setCalDataSet does not replace it.
		if (calibration == null && calDataSet == null) {
			calibration = new CalibrationCompensator();
		} else if (calibration == null) {
			calibration = new CalibrationCompensator(calDataSet);
		}
		return calibration;
	}

	public final boolean isChanged() {
		return changed;
	}

	public final void resetChanged(final boolean changed) {
		this.changed = false;
	}

	public final boolean isGraphicOverplot() {
		return graphicOverpolt;
	}

	private int[] windowRange = null;

	public final int[] getWindowRange() {
		return windowRange;
	}

	public final void setWindowRange(final int[] windowRange) {
		this.windowRange = windowRange;
	}

}
