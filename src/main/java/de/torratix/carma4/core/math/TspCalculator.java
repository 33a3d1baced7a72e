/*
 * Derives loudspeaker driver parameters from two impedance-magnitude curves and formats them as a
 * multi-line text report. setOverplots must be called first; buildReport then takes each
 * overplot's calibration points, finds the resonance peak, the minimum above it and the two
 * frequencies where the curve crosses a level between them, and turns these into Q factors. The
 * second curve, measured with an added mass or a closed volume depending on the static mode,
 * yields moving mass, compliance, volume, force factor and efficiency. All settings are static, so
 * every instance shares them.
 */
package de.torratix.carma4.core.math;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;

import java.text.DecimalFormat;
import java.util.List;

public final class TspCalculator {

    /**
     * Chooses whether the second curve yields mass or volume first; toString uses the constant
     * name as the localizer's lookup key.
     */
    public enum TspCalculatorMode {
        TSP_ADDED_MASS,
        TSP_CLOSED_VOLUME;

        public final String toString() {
            return Localizer.translate(this.name().toString());
        }
    }

    /**
     * These settings are read on every buildReport call, so changing one affects every later
     * report from any instance.
     */
    private static TspCalculatorMode calcMode = TspCalculatorMode.TSP_ADDED_MASS;
    /**
     * Divides the impedance values into the ratios r0 and r1, so it must be nonzero.
     */
    private static double voiceCoilResistance = 3.6;
    /**
     * Used squared in the volume and efficiency terms, printed as Sd, and the basis of the printed
     * diameter.
     */
    private static double effectiveArea = 471;
    /**
     * Read only in added-mass mode, where it is divided by the relative shift between the curves
     * to give Mms.
     */
    private static double addedMass = 13.5;
    /**
     * Read only in closed-volume mode, as the scale of the volume computed from the shift between
     * the curves.
     */
    private static double closedVolumeFactor = 20;

    private CarmaOverplot overplotA;
    private CarmaOverplot overplotB;
    /**
     * Both patterns give two decimals with the default locale's symbols, so 2.656 prints as 2.66.
     */
    private DecimalFormat smallValueFormat = new DecimalFormat("0.00");
    private DecimalFormat valueFormat = new DecimalFormat("0.00");
    /**
     * True when both overplots are equal; the report then leaves out the Vas to Lp block.
     */
    private boolean singleOverplot;

    public final void setOverplots(CarmaOverplot overplotA, CarmaOverplot overplotB) {
        this.overplotA = overplotA;
        this.overplotB = overplotB;
        // Calls equals on the first argument, so a null overplotA throws NullPointerException.
        this.singleOverplot = overplotA.equals(overplotB);
    }

    public static TspCalculatorMode getCalcMode() {
        return calcMode;
    }

    public static void setCalcMode(TspCalculatorMode mode) {
        calcMode = mode;
    }

    public static double getVoiceCoilResistance() {
        return voiceCoilResistance;
    }

    public static void setVoiceCoilResistance(double resistance) {
        voiceCoilResistance = resistance;
    }

    public static double getEffectiveArea() {
        return effectiveArea;
    }

    public static void setEffectiveArea(double area) {
        effectiveArea = area;
    }

    public static double getAddedMass() {
        return addedMass;
    }

    public static void setAddedMass(double mass) {
        addedMass = mass;
    }

    public static double getClosedVolumeFactor() {
        return closedVolumeFactor;
    }

    public static void setClosedVolumeFactor(double factor) {
        closedVolumeFactor = factor;
    }

    /**
     * Walks points in list order and stops at the first one above maxFreq, so it relies on
     * ascending frequency, then returns a copy of the highest-magnitude point seen. Starting from
     * Float.MIN_VALUE, the smallest positive float, means non-positive magnitudes never win and
     * index 0 is returned; an empty list throws IndexOutOfBoundsException.
     */
    private CarmaCalPoint findPeakPoint(CarmaCalData data, float maxFreq) {
        List calPoints = data.getCalPoints();
        float maxMag = Float.MIN_VALUE;
        int peakIndex = 0;

        for(int i = 0; i < calPoints.size(); ++i) {
            CarmaCalPoint point = (CarmaCalPoint)calPoints.get(i);
            if (!(point.getFreq() > maxFreq)) {
                if (point.getMag() > maxMag) {
                    peakIndex = i;
                    maxMag = point.getMag();
                }
            } else {
                break;
            }
        }

        CarmaCalPoint peak = (CarmaCalPoint)calPoints.get(peakIndex);
        return new CarmaCalPoint(peak.getFreq(), peak.getMag());
    }

    /**
     * Unlike the peak search it scans the whole list, keeping the first lowest-magnitude point at
     * or above minFreq; with none it falls back to index 0.
     */
    private static CarmaCalPoint findMinimumAbove(CarmaCalData data, double minFreq) {
        List calPoints = data.getCalPoints();
        float minMag = Float.MAX_VALUE;
        int minIndex = 0;

        for(int i = 0; i < calPoints.size(); ++i) {
            CarmaCalPoint point = (CarmaCalPoint)calPoints.get(i);
            if (!(point.getFreq() < minFreq)) {
                if (point.getMag() < minMag) {
                    minIndex = i;
                    minMag = point.getMag();
                }
            }
        }

        CarmaCalPoint minimum = (CarmaCalPoint)calPoints.get(minIndex);
        return new CarmaCalPoint(minimum.getFreq(), minimum.getMag());
    }

    /**
     * Returns {lower, upper}: where the curve first rises to level and where it next falls below
     * it, each interpolated with the previous point. Points (40 Hz, 5), (50, 12), (60, 20), (70,
     * 9) at level 10 give 47.14 Hz and 69.09 Hz. If the first point is already at or above level,
     * get(-1) throws; if the curve never falls back, the upper edge stays 0.
     */
    private double[] findBandEdges(CarmaCalData data, double level) {
        List calPoints = data.getCalPoints();
        double[] edges = new double[]{0.0, 0.0};
        boolean searchingLower = true;

        for(int i = 0; i < calPoints.size(); ++i) {
            CarmaCalPoint point = (CarmaCalPoint)calPoints.get(i);
            if (!searchingLower || !(point.getMag() < level)) {
                // The point that ends the lower search is at or above level, so the upper check
                // cannot fire in that same iteration.
                if (searchingLower) {
                    edges[0] = interpolateFrequency((CarmaCalPoint)calPoints.get(i - 1), point, level);
                    searchingLower = !searchingLower;
                }

                if (point.getMag() < level) {
                    edges[1] = interpolateFrequency((CarmaCalPoint)calPoints.get(i - 1), point, level);
                    return edges;
                }
            }
        }

        return edges;
    }

    /**
     * Linear interpolation, freq = from.freq + (level - from.mag) / slope; equal magnitudes make
     * the slope 0 and the result infinite.
     */
    private static double interpolateFrequency(CarmaCalPoint from, CarmaCalPoint to, double level) {
        double slope = (to.getMag() - from.getMag()) / (to.getFreq() - from.getFreq());
        double offset = (level - from.getMag()) / slope;
        return from.getFreq() + offset;
    }

    public final String buildReport() {
        CarmaCalData calDataA = this.overplotA.getCalDataSet().getMicCalData();
        CarmaCalData calDataB = this.overplotB.getCalDataSet().getMicCalData();

        // measurement A: resonance and Q factors from the impedance curve
        CarmaCalPoint peakA = this.findPeakPoint(calDataA, 500.0F);
        double zMaxA = peakA.getMag();
        double fsA = peakA.getFreq();
        CarmaCalPoint minA = findMinimumAbove(calDataA, fsA);
        double zMinA = minA.getMag();
        // r0 is the peak relative to the resistance setting, e.g. 36 Ohm over 3.6 Ohm gives 10.
        double r0A = zMaxA / voiceCoilResistance;
        // The crossing level is 0.62 times peak plus minimum, e.g. 0.62 * (36 + 4) = 24.8 Ohm, so
        // r1 = 6.889.
        double z1A = 0.62 * (zMaxA + zMinA);
        double r1A = z1A / voiceCoilResistance;
        double[] edgesA = this.findBandEdges(calDataA, z1A);
        // Scales fs over the bandwidth by sqrt((r0^2 - r1^2) / (r1^2 - 1)); with fs 50 Hz, edges
        // 20 Hz apart and the numbers above, Qms = 2.5 * 1.063 = 2.66. It is NaN unless r1 exceeds
        // 1 and r0 is at least r1, and infinite when both edges coincide.
        double qmsA = fsA / (edgesA[1] - edgesA[0]) * Math.sqrt((r0A * r0A - r1A * r1A) / (r1A * r1A - 1.0));
        // Qes = 2.66 / 9 = 0.295, and Qts combines both as Qes * Qms / (Qes + Qms) = 0.266.
        double qesA = qmsA / (r0A - 1.0);
        double qtsA = qesA * qmsA / (qesA + qmsA);

        // measurement B: same with added mass or closed volume
        CarmaCalPoint peakB = this.findPeakPoint(calDataB, 500.0F);
        double zMaxB = peakB.getMag();
        double fsB = peakB.getFreq();
        CarmaCalPoint minB = findMinimumAbove(calDataB, fsB);
        double zMinB = minB.getMag();
        double r0B = zMaxB / voiceCoilResistance;
        double z1B = 0.62F * (zMaxB + zMinB);
        double r1B = z1B / voiceCoilResistance;
        double[] edgesB = this.findBandEdges(calDataB, z1B);
        // Of the second curve's Q values only Qes is used below.
        double qmsB = fsB / (edgesB[1] - edgesB[0]) * Math.sqrt((r0B * r0B - r1B * r1B) / (r1B * r1B - 1.0));
        double qesB = qmsB / (r0B - 1.0);
        double deltaFs;
        double mms;
        double cms;
        double bl;
        double rms;
        double vas;
        // The mode picks whether mass or volume comes from the shift between the curves; the other
        // then follows from the first resonance.
        if (calcMode == TspCalculatorMode.TSP_ADDED_MASS) {
            // Percent drop of the resonance, e.g. fsA 50 and fsB 40 give 20 %; with equal Qes the
            // ratio below is 1.25, so Mms = 13.5 / 0.25 = 54.
            deltaFs = 100.0 * (1.0 - fsB / fsA);
            mms = addedMass / (fsA * qesB / (fsB * qesA) - 1.0);
            // Compliance from the first resonance, 1e6 / (mms * (2 * pi * fsA)^2).
            cms = 1.0E6 / (mms * (2.0 * Math.PI * fsA) * (fsA * (2.0 * Math.PI)));
            bl = Math.sqrt(fsA * (2.0 * Math.PI) * 1000.0 * mms * voiceCoilResistance / qesA) / 1000.0;
            rms = fsA * (2.0 * Math.PI) * mms / qmsA / 1000.0;
            vas = 0.14044949999999998 * effectiveArea * effectiveArea * cms / 100.0;
        } else {
            // Measured against the raised second resonance, e.g. fsA 50 and fsB 60 give 16.67 %.
            deltaFs = 100.0 * (1.0 - fsA / fsB);
            vas = closedVolumeFactor * (fsB * qesB / (fsA * qesA) - 1.0);
            // Inverts the area-squared relation the added-mass branch uses for vas; mms then
            // follows from cms through the first resonance.
            cms = vas * 100.0 / (0.14044949999999998 * effectiveArea * effectiveArea);
            mms = 1.0E6 / (cms * (2.0 * Math.PI * fsA) * (fsA * (2.0 * Math.PI)));
            bl = Math.sqrt(fsA * (2.0 * Math.PI) * 1000.0 * mms * voiceCoilResistance / qesA) / 1000.0;
            rms = fsA * (2.0 * Math.PI) * mms / qmsA / 1000.0;
        }

        // eta is printed as a percentage; lp maps it logarithmically, so eta 1 gives 112.1 - 20 =
        // 92.1 dB, while zero or negative eta makes lp infinite or NaN.
        double eta = 0.0005443560372418449 * (effectiveArea * effectiveArea) * (bl * bl) / (voiceCoilResistance * mms * mms);
        double lp = 112.1 + 10.0 * Math.log10(eta / 100.0);
        String report = "Zmax_A = " + this.valueFormat.format(zMaxA) + " Ohm | Fso_A = " + this.valueFormat.format(fsA) + " Hz | Zmin_A = " + this.valueFormat.format(zMinA) + " Ohm\n";
        report = report + "Zmax_B = " + this.valueFormat.format(zMaxB) + " Ohm | Fso_B = " + this.valueFormat.format(fsB) + " Hz | Zmin_B = " + this.valueFormat.format(zMinB) + " Ohm\n";
        report = report + "=> Delta_Fso = " + this.smallValueFormat.format(deltaFs) + " %\n";
        report = report + "------------------------------------------\n";
        // The fs2 and fs12 lines show the squared first resonance and the product of its band
        // edges, both in Hz squared.
        report = report + "fs2  = " + this.smallValueFormat.format(fsA * fsA) + " Hz" + (char)178 + "\n";
        report = report + "fs12 = " + this.smallValueFormat.format(edgesA[1] * edgesA[0]) + " Hz" + (char)178 + "\n";
        report = report + "z1A  = " + this.smallValueFormat.format(z1A) + " Ohm\n";
        report = report + "------------------------------------------\n";
        report = report + "fs  = " + this.smallValueFormat.format(fsA) + " Hz\n";
        report = report + "Qms = " + this.valueFormat.format(qmsA) + "\n";
        report = report + "Qes = " + this.valueFormat.format(qesA) + "\n";
        report = report + "Qt  = " + this.valueFormat.format(qtsA) + "\n";
        report = report + "Sd  = " + this.valueFormat.format(effectiveArea) + " cm" + (char)178 + "\n";
        // Diameter of a circle with area Sd: 471 gives 2 * sqrt(149.9) = 24.49.
        report = report + "D   = " + this.valueFormat.format(Math.sqrt(effectiveArea / Math.PI) * 2.0) + " cm\n";
        // The block is computed either way; it is printed only for two distinct overplots.
        if (!this.singleOverplot) {
            report = report + "Vas = " + this.valueFormat.format(vas) + " l\n";
            report = report + "Bl  = " + this.valueFormat.format(bl) + " N/A\n";
            report = report + "Rms = " + this.valueFormat.format(rms) + " kg/s\n";
            report = report + "Mms = " + this.valueFormat.format(mms) + " g\n";
            report = report + "Cms = " + this.valueFormat.format(cms) + " mm/N\n";
            report = report + "ETA = " + this.valueFormat.format(eta) + " %\n";
            report = report + "Lp = " + this.valueFormat.format(lp) + " dB\n";
        }

        return report;
    }
}
