/*
 * Draws a two-channel level meter: setDecibelLevels turns a left and right dB value into display
 * text and a bar fraction, then asks for a repaint, and paintComponent draws from those stored
 * values. The left bar sits in the top half and the right bar in the bottom half, with the dB
 * scale labels in the gap between them. Each bar is drawn in layers: a faded colour gradient
 * across the full width, the same gradient at full opacity up to the level fraction, a vertical
 * dark-edge shading, and an outline. dbToLinear places the scale marks so each tick in linePos
 * lands at its labelled dB value.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.gui.util.CarmaLineType;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.DecimalFormat;

import javax.swing.JPanel;

public class CarmaVuMeter extends JPanel {

	private static final long serialVersionUID = 1L;

	// Bar level colors
	private Color VU_BLUE = new Color(30, 30, 250);
	private Color VU_RED = new Color(180, 20, 20);
	private Color VU_GREEN = new Color(20, 180, 20);
	private Color VU_YELLOW = new Color(240, 240, 20);

	/**
	 * Gradient stops across the bar width: blue at the left, green at 40%, yellow at 80%, red at
	 * the right end.
	 */
	Color[] colors = { VU_BLUE, VU_GREEN, VU_YELLOW, VU_RED };
	private float[] fracs = { 0.0f, 0.4f, 0.8f, 1.0f };
	private Font vuMeterFont = new Font("Arial", Font.BOLD, 10);

	// level
	float dBLeftLinear;
	/**
	 * Fractions of the bar width from dbToLinear: 0 at -70 dB or below and 1.0 at 0 dB.
	 */
	float dBRightLinear;

	String dBLeftText = "";
	String dBRightText = "";

	/**
	 * Black at the top and bottom edges and transparent in the middle; drawn at 30% alpha over a
	 * bar, this darkens its edges.
	 */
	Color[] colors2 = { Color.BLACK, new Color(0F, 0F, 0F, 0F), Color.BLACK };
	private float[] fracs2 = { 0f, 0.5f, 1.0f };

	private FontMetrics vuMeterFontMetric;
	/**
	 * Parallel to linePosString; each fraction equals dbToLinear of its label, for example -20
	 * gives 0.5 and -5 gives 0.875.
	 */
	private float[] linePos = { 0.075f, 0.15f, 0.3f, 0.5f, 0.625f, 0.75f, 0.875f };
	private String[] linePosString = { "-50", "-40", "-30", "-20", "-15", "-10", "-5" };
	private int border = 8;
	private float vuBarMarginLeft = 0f;
	private float vuBarMarginRight = 0f;
	private int fontHeight;

	DecimalFormat vuMeterdecimalFormat = new DecimalFormat("####,##0.0");

	private boolean drawBoarder = true;
	private boolean showText = true;

	public CarmaVuMeter() {
		this(10, true, true);
	}

	public CarmaVuMeter(int border, boolean drawBoarder, boolean showText) {
		this.border = border;
		this.vuMeterFontMetric = getFontMetrics(vuMeterFont);

		this.putClientProperty("substancelaf.colorizationFactor", 1.0);
		this.drawBoarder = drawBoarder;
		this.showText = showText;

		fontHeight = this.vuMeterFontMetric.getAscent();
		int letterWidth = this.vuMeterFontMetric.stringWidth("L");

		// The left margin holds the "L"/"R" letter with border space on each side; the right
		// margin reserves room for a sample reading the width of "-36.6 dB" when text is shown.
		this.vuBarMarginLeft = border == 0 ? letterWidth + 5 : letterWidth + 2 * border;
		if (showText)
			this.vuBarMarginRight = this.vuMeterFontMetric.stringWidth("-36.6 dB") + 2 * border;
		else
			this.vuBarMarginRight = 2 * border;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		// Turn on antialiasing
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (drawBoarder) {
			RoundRectangle2D.Float rect = new RoundRectangle2D.Float(1, 1, this.getWidth() - 2, this.getHeight() - 2,
					5, 5);
			g2.setColor(Carma4Defaults.selectionColor);
			g2.fill(rect);
			g2.setStroke(new BasicStroke(2));
			g2.setColor(Carma4Defaults.darkColor);
			g2.draw(rect);
		}

		// The height is split at halfHeight, truncated to an int, and each bar loses the font
		// ascent and border from its half. For example, height 60, border 10 and ascent 8 give
		// halfHeight 30, barHeight 12, a top bar at y 10 and a bottom bar at y 38.
		float barWith = this.getWidth() - (this.vuBarMarginLeft + this.vuBarMarginRight);
		float effectiveHeight = this.getHeight();
		float halfHeight = (int) effectiveHeight / 2;
		float barHeight = halfHeight - fontHeight - border;

		float rightY = this.getHeight() - border - barHeight;

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));

		// The gradient spans the whole bar width rather than the level width, so a partly filled
		// bar shows the colours at their fixed scale positions.
		Point2D.Float startP = new Point2D.Float(this.vuBarMarginLeft, 0);
		Point2D.Float endP = new Point2D.Float(this.vuBarMarginLeft + barWith, 0);

		LinearGradientPaint vuBarGradientPaint = new LinearGradientPaint(startP, endP, fracs, colors);
		g2.setPaint(vuBarGradientPaint);

		Rectangle2D.Float bar1 = new Rectangle2D.Float(this.vuBarMarginLeft, border, barWith, barHeight);
		Rectangle2D.Float bar2 = new Rectangle2D.Float(this.vuBarMarginLeft, rightY, barWith, barHeight);

		g2.fill(bar1);
		g2.fill(bar2);

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		// The fill is drawn opaque over the faded background, so the lit part of each bar stands
		// out by contrast.
		Rectangle2D.Float bar1Level = new Rectangle2D.Float(this.vuBarMarginLeft, border, dBLeftLinear * barWith,
				barHeight);
		Rectangle2D.Float bar2Level = new Rectangle2D.Float(this.vuBarMarginLeft, rightY, dBRightLinear * barWith,
				barHeight);

		g2.fill(bar1Level);
		g2.fill(bar2Level);

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));

		Point2D.Float startV1 = new Point2D.Float(0, border);
		Point2D.Float endV1 = new Point2D.Float(0, border + barHeight);

		LinearGradientPaint vuBarGradientPaint2 = new LinearGradientPaint(startV1, endV1, fracs2, colors2);
		g2.setPaint(vuBarGradientPaint2);

		g2.fill(bar1);

		Point2D.Float startV2 = new Point2D.Float(0, rightY);
		Point2D.Float endV2 = new Point2D.Float(0, rightY + barHeight);

		LinearGradientPaint vuBarGradientPaint3 = new LinearGradientPaint(startV2, endV2, fracs2, colors2);
		g2.setPaint(vuBarGradientPaint3);

		g2.fill(bar2);

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2.setColor(Color.BLACK);
		g2.setStroke(CarmaLineType.PLAIN.createStroke());

		g2.draw(bar1);
		g2.draw(bar2);
		g2.setColor(Carma4Defaults.foregroundColor);
		g2.setFont(this.vuMeterFont);

		float lineY = halfHeight;
		// Scale labels are centred vertically on halfHeight, in the gap between the two bars.
		int textY = Math.round(lineY + fontHeight / 2 - 1f);

		for (int i = 0; i < this.linePos.length; i++) {
			float left = this.vuBarMarginLeft + this.linePos[i] * barWith;
			// Short ticks hang just below the top bar and just above the bottom bar, at the same x
			// as each label.
			g2.draw(new Line2D.Float(left, this.border + barHeight - 1, left, this.border + barHeight + 2));
			g2.draw(new Line2D.Float(left, rightY - 3, left, rightY - 1));

			int charlen = this.vuMeterFontMetric.stringWidth(this.linePosString[i]);
			g2.drawString(this.linePosString[i], left - ((charlen + 2) / 2), textY);
		}

		float halfTextY = (barHeight - fontHeight) / 2;

		// The channel letter and the dB text are vertically centred in their bar, using the ascent
		// to position and the descent to correct the baseline.
		int bar1textY = Math.round(border + halfTextY + fontHeight) - vuMeterFontMetric.getDescent();
		int bar2textY = Math.round(rightY + halfTextY + fontHeight) - vuMeterFontMetric.getDescent();

		g2.drawString("L", border, bar1textY);

		int dBTextLength = this.vuMeterFontMetric.stringWidth(this.dBLeftText);

		// The reading is right-aligned against the border, inside the space reserved by
		// vuBarMarginRight.
		if (showText)
			g2.drawString(this.dBLeftText, this.getWidth() - border - dBTextLength, bar1textY);

		dBTextLength = this.vuMeterFontMetric.stringWidth(this.dBRightText);

		g2.drawString("R", border, bar2textY);

		if (showText)
			g2.drawString(this.dBRightText, this.getWidth() - border - dBTextLength, bar2textY);

		// Restore default antialiasing
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		// Resetting the hints stops them carrying over to later drawing done with this Graphics.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);

	}

	/**
	 * Both the text and the bar fractions are replaced before repaint, so the next paint shows a
	 * matching pair.
	 */
	public final void setDecibelLevels(double dBlevelLeft, double dBlevelRight) {
		this.dBLeftText = this.vuMeterdecimalFormat.format(dBlevelLeft) + " dB";
		this.dBRightText = this.vuMeterdecimalFormat.format(dBlevelRight) + " dB";

		this.dBLeftLinear = dbToLinear(dBlevelLeft);
		this.dBRightLinear = dbToLinear(dBlevelRight);

		this.repaint();
	}

	private static float dbToLinear(double dB) {
		double linearLevel;

		// piecewise linear mapping of the dB level onto the scale marks
		if (dB > -20) {
			linearLevel = 0.5 + (dB + 20) / 40;
		} else if (dB > -30) {
			linearLevel = 0.3 + (dB + 30) / 50;
		} else if (dB > -40) {
			linearLevel = 0.15 + (dB + 40) / 65;
		} else if (dB > -50) {
			linearLevel = 0.075 + (dB + 50) / 133;
		} else if (dB > -60) {
			linearLevel = 0.05 + (dB + 60) / 400;
		} else {
			// From -70 dB down, the result is clamped at 0; -60 dB gives 0.05, which joins the
			// segment above.
			linearLevel = Math.max(0, (dB + 70) / 200);
		}

		return (float) linearLevel;

	}

}
