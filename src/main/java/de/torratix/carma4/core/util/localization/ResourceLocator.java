package de.torratix.carma4.core.util.localization;

import java.net.URL;

public final class ResourceLocator {

	/**
	 * A relative name resolves against this class's package, where the CARMA-400 bundle also
	 * lives.
	 */
	public final URL findResource(String str) {
		return getClass().getResource(str);
	}

}
