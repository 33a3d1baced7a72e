package de.torratix.carma4.core.math;

import java.io.Serializable;

/**
 * Implementierung einer komplexen Zahl
 *
 */
public class Complex implements Serializable{
	private static final long serialVersionUID= 1L;
	/**
	 * Realteil
	 */
    public double r;
    /**
     * Imaginärteil
     */
    public double i;

    /**
     * Leerer Konstruktor, erzeugt einen komplexe Zahl = 0.0
     */
    public Complex(){
    	r= 0.0;
    	i= 0.0;
    }

    /**
     * Konstruktor
     * @param r Realteil
     * @param i Imaginärteil
     */
    public Complex(final double r, final double i){
        this.r= r;
        this.i= i;
    }

    /**
     * Konstruktor
     *
     * @param a Betrag
     * @param b Phase
     * @param d egal (nur zur Unterscheidung des Konstruktors)
     */
    public Complex(final double a, final double b, final byte d){
    	// Polar form; d only separates this signature from the rectangular one. For example, a=2
    	// and b=π/2 give about 0 + j2.
    	r=a * Math.cos(b);
    	i=a * Math.sin(b);
    }

    /**
     * Generiert einen String in der Art <Realteil> +/- j <Imaginärteil>: <br> 10.0 - j2.5
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString(){
    	// A negative imaginary part prints with its sign moved out: r=10 and i=-2.5 give "10.0 -
    	// j2.5".
    	return r + (i < 0 ? " - j" + (-i): " + j" + i );
    }

    /**
     * Setzt die komplexe Zahl auf = reel
     * @param reel Realteil
     */
    public final void setReal(final double reel) {
    	this.r= reel;
    	this.i= 0.0;
    }

    /**
     * Setzt die eigenen Werte auf die Werte der komplexen Zahl z
     * @param z zu kopierende komplexe Zahl
     */
    public final void copyFrom(final Complex z) {
    	setRectangular(z.r,z.i);
    }

    /**
     * Setzt die Zahl in kartesischen Koordinaten
     * @param a Realteil
     * @param b Imaginärteil
     */
    public final void setRectangular(final double a, final double b) {
    	r= a;
    	i= b;
    }

    /**
     * Setzt die Komplexe Zahl in Polaren Koordinaten
     * @param a Betrag
     * @param b Phase
     */
    public final void setPolar(final double a, final double b) {
    	r= a * Math.cos(b);
    	i= a * Math.sin(b);
    }
    /**
     * @return die Phase als Winkel im Bogenmaß
     */
    public final double getPhase() {
    	// The result lies in -π..π, so sqrt halves it into -π/2..π/2.
    	return Math.atan2(i , r);
    }

    /**
     * @return den Betrag der komplexen Zahl
     */
    public final double getMagnitude() {
    	return Math.sqrt(r * r + i * i);
    }

    /**
     * @return das Quadrat des Betrags der komplexen Zahl
     */
    public final double getMagnitudeSquared() {
    	final double b= getMagnitude();
    	return b * b;
    }

    /**
     * Bildet die Quadratwurzel der komplexen Zahl
     */
    public final void sqrt(){
    	final double a= getMagnitude();
    	final double p= getPhase();
    	// Gives the principal root: -4 has magnitude 4 and phase π, giving 2 at phase π/2, about
    	// j2.
    	setPolar(Math.sqrt(a),p *0.5);
    }

    /**
     * Addiert einen reellen Wert auf den Realteil
     * @param d zu addierender Wert
     */
    public final void addReal(final double d){
    	r += d;
    }

    /**
     * Addiert den Wert skaliert
     * @param d double-Faktor
     * @param z komplexe Zahl
     */
    public final void addScaled(final double d, final Complex z){
	    r += z.r * d;
	    i += z.i * d;
    }

    /**
     * Division durch z: derzeit ohne Polar
     *
     * @param z der Divisor
     */
    public final void divide(final Complex z){
	  	// Multiplies by the conjugate of z over |z|². If z is zero, d is zero and the result is
	  	// NaN or infinity.
	  	final double d = z.r * z.r + z.i * z.i;
	   	final double a2 = r * z.r + i * z.i;
	   	final double b2 = i * z.r - r * z.i;
	   	r = a2 / d;
	   	i = b2 / d;
    }

    /**
     * Skaliert die Zahl mit d
     * @param d double-Faktor
     */
    public final void scale(final double d) {
    	r *= d;
    	i *= d;
    }

    /**
     * Multipliziert ein komplexe Zahl z auf diese
     * @param z Multiplikator
     */
    public final void multiply(final Complex z) {
    	// The temporaries keep r from being overwritten before the imaginary part uses it.
    	final double a = r * z.r - i * z.i;
    	final double b = r * z.i + i * z.r;
    	r = a;
    	i = b;
    }
}
