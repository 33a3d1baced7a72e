/*
 * Runs a short background pause of about one second off the event thread, then in done(), which
 * Swing runs on the event thread, hands the splash window to CarmaController.start2 so that
 * startup continues.
 */
package de.torratix.carma4;

import de.torratix.carma4.core.CarmaController;
import de.torratix.tools.gui.TorratixSplashWindow;

import javax.swing.SwingWorker;

final class StartupWorker extends SwingWorker
{

    private CarmaApp owner;
    private final TorratixSplashWindow splash;
    
    StartupWorker(CarmaApp owner, TorratixSplashWindow screen)
    {
        this.owner = owner;        
        splash = screen;
    }

    private static Void sleepBriefly()
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected Object doInBackground() throws Exception
    {
       return sleepBriefly();
    }

    @Override
    protected void done()
    {
        CarmaController.getInstance().start2(splash);
    }
       
}
