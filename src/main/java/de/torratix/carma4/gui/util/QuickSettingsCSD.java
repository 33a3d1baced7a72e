package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.util.localization.Localizer;

/**
 * Quick settings for the CSD view.
 *
 * @see SpectrogramSettings
 */
public enum QuickSettingsCSD {
	
	/**
	 * Quick setting for bass analysis in a small room.
	 */
	CSD_BASS_ANALYSER_SMALL_ROOM() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			// Each call builds a new instance, so callers may change it without touching the
			// preset. The three bass presets differ only in the fourth argument: 240, 480 and 960
			// for small, medium and large rooms.
			return new SpectrogramSettings(32768, 48, 2500, 240, 50, -1.0F, 220.0F, false, -40.0F);
		}

	},
	
	/**
	 * Quick setting for bass analysis in a medium room.
	 */
	CSD_BASS_ANALYSER_MEDIUM_ROOM() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			return new SpectrogramSettings(32768, 48, 2500, 480, 50, -1.0F, 220.0F, false, -40.0F);
		}

	},
	
	/**
	 * Quick setting for bass analysis in a large room.
	 */
	CSD_BASS_ANALYSER_LARGE_ROOM() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			return new SpectrogramSettings(32768, 48, 2500, 960, 50, -1.0F, 220.0F, false, -40.0F);
		}

	},
	
	/**
	 * Quick setting for full-range analysis in a small room.
	 */
	CSD_FULL_RANGE_ANALYSER_SMALL_ROOM() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			// Same room-size step in the fourth argument as the bass presets (240, 480, 960); the
			// first three and the seventh arguments differ from the bass set.
			return new SpectrogramSettings(16384, 3, 1000, 240, 50, -1.0F, -1.0F, false, -40.0F);
		}

	},
	
	/**
	 * Quick setting for full-range analysis in a medium room.
	 */
	CSD_FULL_RANGE_ANALYSER_MEDIUM_ROOM() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			return new SpectrogramSettings(16384, 3, 1000, 480, 50, -1.0F, -1.0F, false, -40.0F);
		}

	},
	
	/**
	 * Quick setting for full-range analysis in a large room.
	 */
	CSD_FULL_RANGE_ANALYSER_LARGE_ROOM() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			return new SpectrogramSettings(16384, 3, 1000, 960, 50, -1.0F, -1.0F, false, -40.0F);
		}

	},
	
	/**
	 * This quick setting is intended for the development of loudspeakers.
	 */
	CSD_LOUDSPEAKER_DEVELOPMENT() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			// Unlike the room presets, this passes true as the eighth argument and -25.0F as the
			// last.
			return new SpectrogramSettings(4096, 24, 10, 4, 50, -1.0F, -1.0F, true, -25.0F);
		}

	},
	
	/**
	 * This quick setting is intended for tweeter measurements.
	 */
	CSD_TWEETER_MEASUREMENT() {

		/**
		 * @see de.torratix.carma4.gui.util.QuickSettingsCSD#createSettings()
		 */
		@Override
		public SpectrogramSettings createSettings() {
			// Differs from the loudspeaker preset in the first, fourth, fifth and sixth arguments.
			return new SpectrogramSettings(2048, 24, 10, 2, 75, 500.0F, -1.0F, true, -25.0F);
		}

	};

	/**
	 * Creates the associated SpectrogramSettings instance.
	 *
	 * @return The associated spectogram settings
	 */
	public abstract SpectrogramSettings createSettings();
	
	/**
	 * Returns a localized string representation.
	 *
	 * @return The localized string representation
	 */
	@Override
	public String toString() {
		// The constant name is the localization key, so renaming a constant needs a matching key.
		return Localizer.getValue(name().toString());
	}
}
