package de.torratix.carma4.core.math;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.OverplotHolder;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.CarmaLineType;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.awt.Color;

/**
 * A class for calculating overplots of measurements. An overplot editor is
 * associated with a {@link de.torratix.carma4.core.measurement.OverplotHolder}
 * to which the result is added. The {@link #setOverplots(CarmaOverplot,
 * CarmaOverplot) base overplots} for calculation are set separately.
 * 
 * 
 */
public class OverplotEditor
{
    /**
     * Enums describing different overplot modes.
     * 
     */
    public enum OverplotEditorMode
    {
        OVP_ADD, OVP_SUB, OVP_MULTIPLY, OVP_DIV, OVP_MAG_ADD, OVP_MAG_SUB, OVP_SPLICE
    }

    /** The current mode for overplot arithmetic. */
    private static OverplotEditorMode editorMode = OverplotEditorMode.OVP_ADD;

    /**
     * The current crossover frequency. Only used if the editor mode is set to
     * {@link OverplotEditorMode#OVP_SPLICE}.
     */
    private static int spliceFreq = 400;

    private OverplotHolder measurementSet;

    /** Reference to the first overplot determining the basic length of the result. */
    private CarmaOverplot overplotA;

    private CarmaOverplot overplotB;

    /**
     * Construct a new overplot editor. The editor will only make sense if used
     * with two {@link #setOverplots(CarmaOverplot, CarmaOverplot) assigned
     * overplots}.
     * 
     * @param measurementSet
     *            an overplot holder that receives the result
     */
    public OverplotEditor(OverplotHolder measurementSet)
    {
        this.measurementSet = measurementSet;
    }

    /**
     * Sets the two overplots to compute the arithmetic with. The overplots
     * should be of the same channel.
     * 
     * @param ovpA
     *            the first operand for the arithmetic
     * @param ovpB
     *            the second operand for the arithmetic
     */
    public final void setOverplots(CarmaOverplot ovpA, CarmaOverplot ovpB)
    {
        this.overplotA = ovpA;
        this.overplotB = ovpB;
    }

    /**
     * Retrieve the current cross-over frequency.
     * 
     * @return the current cross over frequency
     */
    public static int getSpliceFreq()
    {
        return spliceFreq;
    }

    /**
     * Set the cross-over frequency. Will be used only in mode {@link
     * OverplotEditorMode#OVP_SPLICE}.
     * 
     * @param spliceFreq
     *            a cross-over frequency
     */
    public static void setSpliceFreq(int spliceFreq)
    {
        OverplotEditor.spliceFreq = spliceFreq;
    }

    /**
     * Retrieve the current overplot editor mode.
     * 
     * @return the current editor mode
     */
    public static OverplotEditorMode getEditorMode()
    {
        return OverplotEditor.editorMode;
    }

    /**
     * Configure the overplot editor.
     * 
     * @param P_editorMode
     *            an editor mode
     * @param P_spliceFreq
     *            a splice frequency
     */
    public static void configure(OverplotEditorMode P_editorMode,
            int P_spliceFreq)
    {
        OverplotEditor.editorMode = P_editorMode;
        OverplotEditor.spliceFreq = P_spliceFreq;
    }

    /**
     * Apply a windowing based on a {@link CarmaOverplot} to a time domain
     * signal array.
     * 
     * @param overplot
     *            a CarmaOverplot
     * @param in
     *            an input array
     * @return a windowed signal array
     * @throws NullPointerException
     *             if either parameter references null
     */
    private static double[] applyWindow(CarmaOverplot overplot, double[] in)
    {
        Analyser a = Analyser.getInstance();
        int[] window = overplot.getWindowRange();
        double[] w;
        if (Carma4Settings.enableAutoSave && window != null)
        {
            // Range ends are clamped to the signal, so a stored range longer than the data cannot
            // index past it.
            w = WindowFunction.computeWindow(Math.max(0, window[0]), Math.min(
                    window[1], in.length), in.length, a.getWindowType());
        }
        else // use simple window function
        {
            w = WindowFunction.makeWindow(in.length, a.getWindowType());
        }
        // The output is twice the window length, and its upper half stays zero.
        double[] out = new double[2 * w.length];
        int len = Math.min(in.length, w.length);

        for (int i = 0; i < len; i++)
        {
            out[i] = w[i] * in[i];
        }

        return out;
    }

    /**
     * This is the active command in the editor.
     */
    public final void computeOverplot()
    {
        // The sample rate of A is used for the result and for the splice bin.
        int fs = this.overplotA.getFs();
        // get data
        double[] overplotADataLong = this.overplotA.getScaledImpulseResponse();
        double[] overplotBDataLong = this.overplotB.getScaledImpulseResponse();

        // check for length and add zeros if necessary
        if (overplotADataLong.length < overplotBDataLong.length)
        {
            double[] tempPadded = new double[overplotBDataLong.length];
            System.arraycopy(overplotADataLong, 0, tempPadded, 0,
                    overplotADataLong.length);
            overplotADataLong = tempPadded;
        }
        else if (overplotBDataLong.length < overplotADataLong.length)
        {
            double[] tempPadded = new double[overplotADataLong.length];
            System.arraycopy(overplotBDataLong, 0, tempPadded, 0,
                    overplotBDataLong.length);
            overplotBDataLong = tempPadded;
        }

        // fft length is the length before windowing
        int overplotLen = overplotADataLong.length;

        overplotADataLong = OverplotEditor.applyWindow(this.overplotA,
                overplotADataLong);
        overplotBDataLong = OverplotEditor.applyWindow(this.overplotB,
                overplotBDataLong);

        DoubleFFT_1D fft = Analyser.getFft(overplotLen);
        
        // forward fft
        fft.realForward(overplotADataLong);
        fft.realForward(overplotBDataLong);

        // Sized like the windowed arrays; DIV and SPLICE write into it directly.
        double[] resultLong = new double[2 * overplotLen];
        // add, subtract, multiply, etc
        switch (OverplotEditor.editorMode)
        {
            case OVP_ADD:
                resultLong = Analyser.add(overplotADataLong,
                        overplotBDataLong);
                break;
            case OVP_SUB:
                resultLong = Analyser.subtract(overplotADataLong,
                        overplotBDataLong);
                break;
            case OVP_MULTIPLY:
                resultLong = Analyser.multiplyComplex(
                        overplotADataLong, overplotBDataLong);
                break;
            case OVP_DIV:
                System.arraycopy(overplotADataLong, 0, resultLong, 0,
                        overplotADataLong.length);
                resultLong = Analyser.divideComplex(resultLong,
                        overplotBDataLong);
                break;
            case OVP_MAG_ADD:
                resultLong = Analyser.addComplex(
                        overplotADataLong, overplotBDataLong);
                break;
            case OVP_MAG_SUB:
                resultLong = Analyser.subtractComplex(
                        overplotADataLong, overplotBDataLong);
                break;
            case OVP_SPLICE:
                // Gives the packed index of the crossover bin. With spliceFreq 400, array length
                // 131072 and fs 48000: 400 * 131072 / 48000 = 1092.27, rounded to 1092.
                int cutoffFreqIndex = Math.round((float) OverplotEditor.spliceFreq
                        * overplotADataLong.length
                        / this.overplotA.getFs());
                // Real parts sit at even indices, so an odd index is moved up by one.
                if (cutoffFreqIndex % 2 != 0)
                {
                    cutoffFreqIndex++;
                }
                Complex a = new Complex(overplotADataLong[cutoffFreqIndex],
                        overplotADataLong[cutoffFreqIndex + 1]);
                Complex b = new Complex(overplotBDataLong[cutoffFreqIndex],
                        overplotBDataLong[cutoffFreqIndex + 1]);
                // Scales A so that its value at the cutoff bin matches B in magnitude and phase,
                // which joins the two without a step. If A is zero at that bin, the gain is
                // infinite.
                double gain = b.getMagnitude() / a.getMagnitude();
                double phase = b.getPhase() - a.getPhase();
                double[] gainedA = Analyser.applyComplexGain(
                        overplotADataLong, gain, phase);
                System.arraycopy(gainedA, 0, resultLong, 0,
                        cutoffFreqIndex);
                // From the cutoff index upward, the result is B unchanged.
                System.arraycopy(overplotBDataLong, cutoffFreqIndex,
                        resultLong, cutoffFreqIndex, overplotBDataLong.length
                                - cutoffFreqIndex);
                break;
            default:
                break;
        }

        DoubleFFT_1D ifft = new DoubleFFT_1D(overplotLen);

        // The true flag scales the inverse by 1/overplotLen, so a forward and inverse round trip
        // returns the original values.
        ifft.realInverse(resultLong, true);

        CarmaCalDataSet cal = this.overplotA.getCalibration().getCalDataSet();
        Color color = this.measurementSet.getOverplotColor();
        CarmaOverplot ovp = new CarmaOverplot(fs, resultLong,
                Localizer.translate("RESULT"), color);
        ovp.setStroke(CarmaLineType.values()[Carma4Settings.overplotLineType]
                .createStroke());
        ovp.setCalDataSet(new CarmaCalDataSet(cal.getMicCalData(), cal
                .getSoundcardCalData()));
        int[] windowRange = new int[2];
        windowRange[0] = 0;
        // The window spans the whole result array.
        windowRange[1] = resultLong.length;
        ovp.setWindowRange(windowRange);

        this.measurementSet.addOverplot(ovp);
    }
}
