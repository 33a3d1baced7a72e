/*
 * Keeps an ordered list of measurements for subclasses such as MeasurementSelection, with append,
 * remove, reorder, lookup, copy and a filter that picks files not yet loaded. add, removeAt and
 * move synchronise on the protected lock, while getMeasurements, get and filterNewFiles read the
 * list without taking it.
 */
package de.torratix.carma4.core;

import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MeasurementList
{

    protected List measurements;
    /** Lock for modifications. */
    protected Object lock;

    public MeasurementList()
    {
        measurements = new ArrayList();
        lock = new Object();
    }

    public void add(CarmaMeasurement meas)
    {
        synchronized (lock)
        {
            measurements.add(meas);
        }
    }

    public final void removeAt(int index)
    {
        synchronized (lock)
        {
            measurements.remove(index);
        }
    }

    /**
     * Inserts first and then removes the old entry. When moving toward the front, the insert
     * shifts the original one place right, hence fromIndex + 1. Example: [A,B,C,D] with move(3,1)
     * gives [A,D,B,C,D], then removing index 4 leaves [A,D,B,C]. Equal indices take the second
     * branch and leave the list unchanged.
     */
    public final void move(int fromIndex, int toIndex)
    {
        synchronized (lock)
        {
            if (toIndex < fromIndex)
            {
                CarmaMeasurement meas = (CarmaMeasurement) measurements.get(fromIndex);
                measurements.add(toIndex, meas);
                measurements.remove(fromIndex + 1);
            }
            else
            {
                CarmaMeasurement meas = (CarmaMeasurement) measurements.get(fromIndex);
                measurements.add(toIndex, meas);
                measurements.remove(fromIndex);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate over it or change it without affecting this list; the
     * measurement objects themselves are shared.
     */
    public final List getMeasurements()
    {
        return new ArrayList(measurements);
    }

    /**
     * An index at or past the end gives null instead of throwing; a negative index still reaches
     * List.get and throws.
     */
    public final CarmaMeasurement get(int index)
    {
        if (index < measurements.size())
        {
            return (CarmaMeasurement) measurements.get(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * Given a list of potential measurement files, this method will return an
     * array of new files which are not in the list measurements
     *
     * @param files
     * @return
     */
    public final File[] filterNewFiles(File[] files)
    {
        List validFileList = new ArrayList();
        for (File ff : files)
        {
            boolean isnew = true;
            for (CarmaMeasurement mm : (List<CarmaMeasurement>) measurements)
            {
                File fileName = mm.getFile();
                // Measurements without a file are skipped, so they never mark an input file as
                // already loaded.
                if (fileName == null)
                {
                    continue;
                }
                // File.equals compares abstract pathnames, not canonical paths, so the same file
                // reached through a different path counts as new.
                if (fileName.equals(ff))
                {
                    isnew = false;
                    break;
                }
            }

            if (isnew)
            {
                validFileList.add(ff);
            }
        }
        return (File[]) validFileList.toArray(new File[validFileList.size()]);
    }
}
