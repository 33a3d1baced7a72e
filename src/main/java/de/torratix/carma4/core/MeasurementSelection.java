package de.torratix.carma4.core;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.component.CarmaTab;

/*
 * Class that handles the list of loaded CarmaMeasurements and the selected one
 *
 */
public final class MeasurementSelection extends MeasurementList
{

    private static MeasurementSelection instance;
    private CarmaMeasurement selected;

    public static MeasurementSelection getInstance()
    {
        if (instance == null)
        {
            instance = new MeasurementSelection();
        }
        return instance;
    }

    /**
     * Constructing registers the new object as the shared instance.
     */
    public MeasurementSelection()
    {
        selected = null;
        instance = this;
    }

    /**
     * Every add goes through select, so the analyser and the GUI are notified with loading set to
     * false.
     */
    @Override
    public final void add(CarmaMeasurement cm)
    {
        select(cm, false);
    }

    /**
     * Duplicates are not checked, so selecting a measurement already in the list appends it again.
     */
    public final void select(CarmaMeasurement cm, boolean loading)
    {
        super.add(cm);
        selected = cm;
        //add tab and notify analyser about the new measurement
        Analyser.getInstance().addListener(cm);
        GuiBridge.getInstance().showMeasurement(cm, loading);
    }

    public final void selectFromTab(CarmaTab tab)
    {
        // A null tab clears the selection; otherwise the tab's measurement
        // is selected only if it is still in the list of loaded measurements
        if (tab == null)
        {
            selected = null;
        }
        else
        {
            CarmaMeasurement cm = tab.getCarmaMeasurement();
            if (measurements.contains(cm))
            {
                selected = cm;
            }
        }
        // If the tab's measurement is no longer loaded, the previous selection is kept and that is
        // what gets reported.
        GuiBridge.getInstance().selectMeasurement(selected);
    }

    public final CarmaMeasurement getSelected()
    {
        return selected;
    }

}
