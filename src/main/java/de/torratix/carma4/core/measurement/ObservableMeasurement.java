/*
 * Adds change tracking, a single optional listener and a sample rate to an overplot manager. The
 * changed flag starts true, and raising it notifies the listener.
 */
package de.torratix.carma4.core.measurement;

public abstract class ObservableMeasurement extends OverplotManager
{
    protected ChangeListener2 listener;
    protected boolean changed = true;
    protected int fs;

    public final void setListener(ChangeListener2 listener)
    {
        this.listener = listener;
    }

    public final void setChanged() {
        setChanged(true);
    }

    public void setChanged(boolean flag) {
        // The listener runs before the flag is stored, so inside onChanged hasChanged still
        // returns the previous value; clearing the flag never notifies.
        if ((flag) && (null != this.listener)) {
            this.listener.onChanged(this);
        }
        this.changed = flag;
    }

    public final boolean hasChanged() {
        return this.changed;
    }

    public final int getFs() {
        return this.fs;
    }

    public final void setFs(int v) {
        this.fs = v;
    }

    public static abstract interface ChangeListener2
    {
        public abstract void onChanged(ObservableMeasurement measurement);
    }
}
