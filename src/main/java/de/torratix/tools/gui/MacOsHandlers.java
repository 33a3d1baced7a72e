package de.torratix.tools.gui;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

/**
 * Routes the macOS application menu entries (Quit, About, Preferences) to a method without
 * arguments on a target object.
 */
public class MacOsHandlers {

	/**
	 * The quit is cancelled when the method returns, so the method itself has to end the program.
	 */
	public static void setQuitHandler(final Object target, final Method method) {
		Desktop.getDesktop().setQuitHandler(new QuitHandler() {
			@Override
			public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
				invoke(target, method);
				response.cancelQuit();
			}
		});
	}

	public static void setAboutHandler(final Object target, final Method method) {
		Desktop.getDesktop().setAboutHandler(new AboutHandler() {
			@Override
			public void handleAbout(AboutEvent e) {
				invoke(target, method);
			}
		});
	}

	public static void setPreferencesHandler(final Object target, final Method method) {
		Desktop.getDesktop().setPreferencesHandler(new PreferencesHandler() {
			@Override
			public void handlePreferences(PreferencesEvent e) {
				invoke(target, method);
			}
		});
	}

	private static void invoke(Object target, Method method) {
		try {
			method.invoke(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
