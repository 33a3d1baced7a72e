/*
 * Callbacks for measurement activity, completion and each delivered result.
 */
package de.torratix.carma4.core.audio;

public interface MeasurementListener {
	public void setActive(boolean b);
	public void onComplete();
	public void onResult(ResponseData rData);
}
