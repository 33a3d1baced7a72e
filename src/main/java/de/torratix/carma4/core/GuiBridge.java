/*
 * Forwards core-side updates, such as channel tab state, main panel mode, measurement display,
 * selection and status text, to one MainWindowController, each through a single delegating call.
 * The shared instance is created lazily from MainWindowController.getInstance; the public
 * constructor does not register the object it builds, so only the instance obtained through
 * getInstance is shared.
 */
package de.torratix.carma4.core;

import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.MainWindowController;

/**
 * The GuiBridge wraps the calls from the core to the GUI component.
 *
 */
public final class GuiBridge
{

    private MainWindowController carmaGui;
    private static GuiBridge instance;

    public static GuiBridge getInstance()
    {
        if (instance == null)
        {
            instance = new GuiBridge(MainWindowController.getInstance());
        }
        return instance;
    }

    public GuiBridge(MainWindowController carmaGUI)
    {

        carmaGui = carmaGUI;
    }

    public final void setTabEnabled(int index, boolean enable)
    {
        carmaGui.updateChannel(index, enable);
    }

    public final void setMode(int index)
    {
        carmaGui.setMainPanelIndex(index);
    }

    public final void showMeasurement(CarmaMeasurement cm, boolean loading)
    {
        carmaGui.onMeasurementUpdate(cm, loading);
    }

    public final void selectMeasurement(CarmaMeasurement cm)
    {
        carmaGui.updateTabTitle(cm);
    }

    public final void setStatus(String msg, int percent)
    {
        carmaGui.setTabStatus(msg, percent);
    }
}
