package de.torratix.carma4;

import de.torratix.carma4.core.CarmaApp;
import de.torratix.tools.gui.TorratixSplashWindow;

import javax.swing.SwingWorker;

/** Worker that waits briefly while the splash screen is shown and then continues the application start */
final class SplashScreenWorker extends SwingWorker<Void, Void> {

	private final TorratixSplashWindow splashWindow;

	SplashScreenWorker(final TorratixSplashWindow splashWindow) {
		this.splashWindow = splashWindow;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// wait a moment before the application start continues
		try {
			// Runs off the event dispatch thread, so the splash window stays responsive during the
			// pause.
			Thread.sleep(1000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * SwingWorker calls done() on the event dispatch thread. The start continues even if the sleep
	 * was interrupted.
	 */
	@Override
	protected void done() {
		// continue the application start
		CarmaApp.getInstance().start2(splashWindow);
	}

}
