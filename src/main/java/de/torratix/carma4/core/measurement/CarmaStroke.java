/*
 * Serializable BasicStroke: writeReplace hands serialization a nested proxy that writes the six
 * stroke parameters by hand. On reading, the proxy rebuilds a CarmaStroke, and readResolve returns
 * that stroke in its place. Invalid stored values surface as InvalidObjectException rather than
 * IllegalArgumentException.
 */
package de.torratix.carma4.core.measurement;

import java.awt.BasicStroke;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/** BasicStroke information augmented with serialization method
 */
public class CarmaStroke extends BasicStroke implements Serializable {
    public CarmaStroke() {
        super();
    }

    public CarmaStroke(final float width) {
        super(width);
    }

    public CarmaStroke(final float width, final int cap, final int join) {
        super(width, cap, join);
    }

    public CarmaStroke(final float width, final int cap, final int join, final float miterlimit, final float[] dash,
	    final float dash_phase) {
        super(width, cap, join, miterlimit, dash, dash_phase);
    }

    /** Method to serialize the BasicStroke object
     * 
     * @return the serializable replacement of this stroke
     * @throws ObjectStreamException
     */
    private Object writeReplace() throws ObjectStreamException {
	// BasicStroke is not serializable, so the stream holds this proxy instead of the stroke.
	return new Serial(this);
    }

    /** Class defined for serialization method
     * 
     */
    private static class Serial implements Serializable {
	private static final long serialVersionUID = 4541912919999295758L;
	
	/**
	 * Transient, so default serialization writes nothing for it; writeObject and readObject carry
	 * its state instead.
	 */
	private transient CarmaStroke replacement;

	Serial(final CarmaStroke replacement) {
	    this.replacement = replacement;
	}

	/**
	 * The write order must match the argument order in readObject.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
	    out.writeFloat(replacement.getLineWidth());
	    out.writeInt(replacement.getEndCap());
	    out.writeInt(replacement.getLineJoin());
	    out.writeFloat(replacement.getMiterLimit());
	    // The dash array is null for a solid line, and writeUnshared stores it as a unique object.
	    out.writeUnshared(replacement.getDashArray());
	    out.writeFloat(replacement.getDashPhase());
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
	    try {
		// Java evaluates arguments left to right, so the reads follow the written order.
		replacement = new CarmaStroke(	in.readFloat(), 
				in.readInt(), 
				in.readInt(), 
				in.readFloat(), 
				(float[]) in.readUnshared(),
				in.readFloat());
	    } catch (final IllegalArgumentException ex) {
		final InvalidObjectException io = new InvalidObjectException(ex.getMessage());
		io.initCause(ex);
		throw io;
	    }
	}

	private Object readResolve() throws ObjectStreamException {
	    return replacement;
	}
    }
}
