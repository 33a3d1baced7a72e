package de.torratix.carma4.core.util;

/**
 * Stores the dimensions of the listening room (or rectangular space) in which the
 * loudspeaker system is standing. Values are kept in cm and set in m; default values
 * are provided.
 */
public final class RoomDimensions {

	private int length;
	private int width;
	private int height;
	
	public RoomDimensions(int length_, int width_, int height_) {
        length = length_;
        width = width_;
        height = height_;
	}
	
	/**
	 * Ids 0 to 2 give length, width and height in m, 3 the volume in m³ and 4 the surface area in
	 * m²; any other id gives "". With 550, 450 and 250 cm the output is "5.5", "61.9" and "99.5",
	 * using the default locale's separators.
	 */
	public final String formatValue(int id) {
        String val = "";
        switch(id) {
            case 0:
                val = String.format("%1$,.1f", length / 100.);
                break;
            case 1:
                val = String.format("%1$,.1f", width / 100.);
                break;
            case 2:
                val = String.format("%1$,.1f", height / 100.);
                break;
            case 3:
                val = String.format("%1$,.1f", getVolume());
                break;
            case 4:        
                val = String.format("%1$,.1f", (2 * length * width + 2 * width * height + 2 * length * height) / 10000.);
        }
        return val;
    }
	
	private double computeVolume() {
        // This is a long product in cm³: 550 * 450 * 250 = 61,875,000. It does not overflow
        // past 2,147,483,647.
        long volume = (long) length * width * height;
        return volume;
    }
	
	public final double getVolume() {
        double vol = computeVolume() / 1000000.;
        return vol; 
    }
	
	/**
	 * For example, "550|450|250", which parse reads back.
	 */
	public final String serialize() {
		return String.valueOf(length) + '|' + String.valueOf(width) + '|' + String.valueOf(height);
	}
	
	/**
	 * Anything but three fields is ignored. On a bad number, fields parsed before it stay changed:
	 * "600|x|250" sets only the length.
	 */
	public final void parse(String values) {
		if (values == null || values.length() == 0)
			return;
		String[] lines = values.split("\\|");
		if (!(lines.length == 3))
			return;
		try {
			length = Integer.parseInt(lines[0]);
			width = Integer.parseInt(lines[1]);
			height = Integer.parseInt(lines[2]);
		} catch (NumberFormatException e) {
			return;
		}
	}
	
	/**
	 * Metres are rounded to whole cm, e.g. 4.25 becomes 425.
	 */
	public final void setDimensions(double l, double w, double h) {
        length = (int) Math.round(l * 100);
        width = (int) Math.round(w * 100);
        height = (int) Math.round(h * 100);
    }
}
