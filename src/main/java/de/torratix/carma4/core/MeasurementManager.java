/*
 * Holds the open measurements, using storage inherited from MeasurementList, together with a
 * pointer to the current one. add appends a measurement, makes it current, registers it as an
 * Analyser listener and shows it through GuiBridge. setCurrentFromTab keeps current in step with
 * the selected tab. The singleton is created lazily, or by the constructor, which overwrites it.
 */
package de.torratix.carma4.core;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.component.CarmaTab;

public final class MeasurementManager extends MeasurementList {
    private static MeasurementManager instance;
    private CarmaMeasurement current = null;

    public static MeasurementManager getInstance() {
        if (MeasurementManager.instance == null)
            MeasurementManager.instance = new MeasurementManager();
        return MeasurementManager.instance;
    }

    public MeasurementManager() {
        MeasurementManager.instance = this;
    }

    // Adds a measurement and makes it the current one
    @Override
    public final void add(CarmaMeasurement carmaMeasurement) {
        super.add(carmaMeasurement);
        // Current is set before the GUI call, so code reacting to showMeasurement already sees the
        // new measurement through getCurrent.
        this.current = carmaMeasurement;
        Analyser.getInstance().addListener(carmaMeasurement);
        GuiBridge.getInstance().showMeasurement(carmaMeasurement, false);
    }

    // makes the tab's measurement current if it is in the list
    public final void setCurrentFromTab(CarmaTab carmaTab) {
        if (carmaTab == null) {
            this.current = null;
        } else {
            CarmaMeasurement tabsCarmaMeasurement = carmaTab.getCarmaMeasurement();
            // A tab whose measurement is not in the list leaves current unchanged, and that
            // earlier measurement is selected again. A null tab clears it.
            if (this.measurements.contains(tabsCarmaMeasurement)) {
                this.current = tabsCarmaMeasurement;
            }
        }
        // show the current measurement
        GuiBridge.getInstance().selectMeasurement(this.current);
    }

    // returns currently selected measurement
    public final CarmaMeasurement getCurrent() {
        return this.current;
    }

}
