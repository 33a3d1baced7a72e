/*
 * Holds one calibration file's points as a raw list, plus a free-text comment, and derives display
 * and path strings from the file reference.
 */
package de.torratix.carma4.core.data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarmaCalData implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file;

	private String comment = "";

	/**
	 * Untyped list; only the no-argument constructor guarantees it is non-null, the others store
	 * whatever list is passed.
	 */
	private List calPoints;

	public CarmaCalData() {
		calPoints = new ArrayList();
	}

	public CarmaCalData(File file, List calPoints) {
		setFile(file);
		setCalPoints(calPoints);
	}

	public CarmaCalData(File file, List calPoints, String comment) {
		this(file, calPoints);
		this.comment = comment;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public List getCalPoints() {
		return calPoints;
	}

	public void setCalPoints(List calPoints) {
		this.calPoints = calPoints;
	}

	public String getName() {
		String name = "";
		if (file != null) {
			name = file.getName();
			// Drops the last four characters; a file name under four characters makes substring
			// throw.
			name = name.substring(0, name.length() - 4);
			// Example: 46 characters left exceed 42, so the first 39 plus "..." give 42.
			if (name.length() > 42) {
				name = name.substring(0, Math.min(name.length(), 39)) + "...";
			}
		}
		return name;
	}

	public String getFullFilename() {
		String name = "";
		if (file != null) {
			name = file.getAbsolutePath();
		}
		return name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
