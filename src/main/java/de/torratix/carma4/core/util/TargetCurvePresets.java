/*
 * Builds the built-in list of target curves offered for selection: a hidden entry and three point
 * tables. Each table is a fresh list of CarmaCalPoint pairs added in ascending order of the first
 * argument. Names come from Localizer, so a locale should be set first; otherwise the raw keys
 * such as "HIDE" appear.
 */
package de.torratix.carma4.core.util;

import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.util.localization.Localizer;

import java.util.ArrayList;
import java.util.List;

public final class TargetCurvePresets {

	public static List buildPresets() {
		List<TargetCurve> targets = new ArrayList<TargetCurve>();

		// empty entry used to hide the target curve
		ArrayList<CarmaCalPoint> flat = new ArrayList<CarmaCalPoint>();
		targets.add(new TargetCurve(Localizer.translate("HIDE"), flat));

		// A new list for each preset keeps the curves from sharing points, since TargetCurve
		// stores the list it is given.
		flat = new ArrayList<CarmaCalPoint>();
		// House curve A starts at 2.5 at 20, holds 3 from 32 to 80, crosses 0 at 2000 and ends at
		// -3.7 at 24000.
		flat.add(new CarmaCalPoint(20, 2.5f));
		flat.add(new CarmaCalPoint(25, 2.7f));
		flat.add(new CarmaCalPoint(32, 3f));
		flat.add(new CarmaCalPoint(80, 3f));
		flat.add(new CarmaCalPoint(200, 2.5f));
		flat.add(new CarmaCalPoint(315, 2.1f));
		flat.add(new CarmaCalPoint(630, 1.4f));
		flat.add(new CarmaCalPoint(1000, .85f));

		flat.add(new CarmaCalPoint(2000, 0f));
		flat.add(new CarmaCalPoint(4000, -1));
		flat.add(new CarmaCalPoint(8000, -2));
		flat.add(new CarmaCalPoint(16000, -3));
		flat.add(new CarmaCalPoint(20000, -3.4f));
		flat.add(new CarmaCalPoint(24000, -3.7f));

		// The name is the translated key with " A" appended, e.g. "HOUSE_CURVE A" when no bundle
		// is loaded.
		targets.add(new TargetCurve(Localizer.translate("HOUSE_CURVE") + " A", flat));

		flat = new ArrayList<CarmaCalPoint>();
		// Curve B is steeper than A: 5 from 32 to 80, down to -6 at 24000.
		flat.add(new CarmaCalPoint(20, 3f));
		flat.add(new CarmaCalPoint(25, 4f));
		flat.add(new CarmaCalPoint(32, 5f));
		flat.add(new CarmaCalPoint(80, 5f));
		flat.add(new CarmaCalPoint(200, 3.0f));
		flat.add(new CarmaCalPoint(315, 2.1f));

		flat.add(new CarmaCalPoint(1000, -.3f));
		flat.add(new CarmaCalPoint(2000, -1.8f));
		flat.add(new CarmaCalPoint(4000, -3f));
		flat.add(new CarmaCalPoint(8000, -4.2f));
		flat.add(new CarmaCalPoint(16000, -5.4f));
		flat.add(new CarmaCalPoint(20000, -5.7f));
		flat.add(new CarmaCalPoint(24000, -6f));

		targets.add(new TargetCurve(Localizer.translate("HOUSE_CURVE") + " B", flat));

		flat = new ArrayList<CarmaCalPoint>();
		// The third table has the most points: it holds 10 up to 50, falls to 0 by 3150, stays
		// flat through 8000 and drops to -5.7 at 24000.
		flat.add(new CarmaCalPoint(20, 10f));
		flat.add(new CarmaCalPoint(32, 10f));
		flat.add(new CarmaCalPoint(40, 10f));

		flat.add(new CarmaCalPoint(50, 10f));
		flat.add(new CarmaCalPoint(63, 9.8f));
		flat.add(new CarmaCalPoint(80, 9.5f));
		flat.add(new CarmaCalPoint(100, 9f));
		flat.add(new CarmaCalPoint(125, 8.2f));
		flat.add(new CarmaCalPoint(200, 6.4f));
		flat.add(new CarmaCalPoint(315, 4.5f));
		flat.add(new CarmaCalPoint(400, 3.5f));
		flat.add(new CarmaCalPoint(500, 2.8f));
		flat.add(new CarmaCalPoint(630, 2.2f));
		flat.add(new CarmaCalPoint(800, 1.6f));
		flat.add(new CarmaCalPoint(1000, 1f));

		flat.add(new CarmaCalPoint(1250, .7f));
		flat.add(new CarmaCalPoint(2000, .1f));
		flat.add(new CarmaCalPoint(3150, 0f));
		flat.add(new CarmaCalPoint(4000, 0f));
		flat.add(new CarmaCalPoint(5000, 0f));
		flat.add(new CarmaCalPoint(6300, 0f));
		flat.add(new CarmaCalPoint(8000, 0f));
		flat.add(new CarmaCalPoint(10000, -.5f));
		flat.add(new CarmaCalPoint(12500, -1.3f));
		flat.add(new CarmaCalPoint(16000, -2.3f));
		flat.add(new CarmaCalPoint(20000, -3.7f));
		flat.add(new CarmaCalPoint(24000, -5.7f));

		// Insertion order is the order of the returned list, with the hidden entry always at index
		// 0.
		targets.add(new TargetCurve(Localizer.translate("CAR_HIFI_CURVE"), flat));

		// end of presets
		return targets;
	}

}
