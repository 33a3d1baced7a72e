/*
 * Builds the plugin list and holds the currently selected plugin in a static field. getPlugins()
 * creates new instances on each call, in a fixed order, and adds PluginAmplify only when
 * Carma4Defaults.enablePluginAmplify is set. The shown plugins keep their settings in static
 * fields, so new instances still carry the last settings.
 */
package de.torratix.carma4.core.plugin;

import de.torratix.carma4.Carma4Defaults;

import java.util.ArrayList;
import java.util.List;

/** PluginRegistry.
 *
 */
public final class PluginRegistry
{
	private static Plugin currentPlugin = null;

	public
	static List getPlugins()
	{
		List plugins = new ArrayList();

		plugins.add( new PluginNormalize() );
		boolean amplifyEnabled = Carma4Defaults.enablePluginAmplify;
		if ( amplifyEnabled )
			plugins.add( new PluginAmplify() );
		plugins.add( new PluginInvert() );
		plugins.add( new MovePlugin() );
		plugins.add( new PluginIirFilter() );

		return plugins;
	}

	public
	static Plugin getCurrentPlugin() {
		return currentPlugin;
	}

	public
	static void setCurrentPlugin( Plugin plugin ) {
		currentPlugin = plugin;
	}
}
