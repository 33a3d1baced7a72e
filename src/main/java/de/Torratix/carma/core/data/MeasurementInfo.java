/*
 * Keeps a measurement's descriptive data: a date that defaults to the moment of construction,
 * comments that start empty, and the channel combination and signal source fixed by the
 * constructor.
 */
package de.Torratix.carma.core.data;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * Describing data of a CARMA 2/3 measurement: date, comments, channel combination and signal
 * generation ("internal" or "external").
 */
public class MeasurementInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private GregorianCalendar measDate = new GregorianCalendar();
	private String comments = "";
	private String measurementType;
	private String measurementSignal;

	public MeasurementInfo(String measurementType, String measurementSignal) {
		this.measurementType = measurementType;
		this.measurementSignal = measurementSignal;
	}

	/**
	 * Uses the default locale's medium date and time styles, so the text changes with the locale
	 * in effect.
	 */
	public String getMeasDateAsString() {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		return df.format(measDate.getTime());
	}

	/**
	 * Stored as given; a null calendar makes getMeasDateAsString throw NullPointerException.
	 */
	public void setMeasDate(GregorianCalendar measDate) {
		this.measDate = measDate;
	}

	public String getComments() {
		return comments;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public String getMeasurementSignal() {
		return measurementSignal;
	}
}
