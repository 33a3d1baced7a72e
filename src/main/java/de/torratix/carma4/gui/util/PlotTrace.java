package de.torratix.carma4.gui.util;

import java.awt.Color;
import java.awt.Stroke;

/**
 * One plotted curve of a data panel: label, colour, stroke and data, plus the
 * vertical scale and reference position used to draw it.
 */
public class PlotTrace {

	private final String label;
	private final Color color;
	private final Stroke stroke;

	private double[] data;
	/** Sample rate of the data. */
	private int sampleRate;
	/** Vertical scale: value span over the plot height, or pixels per unit. */
	private float yScale;
	/** {reference value, pixel row of that value}. */
	private float[] yReference;
	/** First and last bin to draw; null means the whole data. */
	private int[] plotRange;

	public PlotTrace(String label, Color color, Stroke stroke) {
		this.label = label;
		this.color = color;
		this.stroke = stroke;
	}

	public String getLabel() {
		return label;
	}

	public Color getColor() {
		return color;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public double[] getData() {
		return data;
	}

	public void setData(double[] data) {
		this.data = data;
	}

	/**
	 * Sets the data together with its sample rate.
	 */
	public void setDataWithSampleRate(double[] data, int fs) {
		this.data = data;
		this.sampleRate = fs;
	}

	/**
	 * @return the sample rate given to {@link #setDataWithSampleRate(double[], int)}
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	public float getYScale() {
		return yScale;
	}

	public void setYScale(float yScale) {
		this.yScale = yScale;
	}

	public float[] getYReference() {
		return yReference;
	}

	public void setYReference(float[] yReference) {
		this.yReference = yReference;
	}

	/**
	 * @return first and last bin to draw, by default 0 and the last data index
	 */
	public int[] getPlotRange() {
		if (plotRange == null) {
			return new int[] { 0, data.length - 1 };
		}
		return plotRange;
	}

	public void setPlotRange(int firstBin, int lastBin) {
		this.plotRange = new int[] { firstBin, lastBin };
	}

}
