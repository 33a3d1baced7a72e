/*
 * Maps each named line style to a factory that builds a new CarmaStroke, so every createStroke
 * call returns a fresh instance. The solid styles pass only a width, from 0.75 to 2.5. The
 * patterned ones also pass two BasicStroke join and cap constants, a miter limit of 10, a dash
 * array of alternating drawn and blank lengths, and a dash phase of 0, so each pattern starts with
 * a drawn segment.
 */
package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.measurement.CarmaStroke;

import java.awt.BasicStroke;

/**
 * Defines the linetypes for plotting.
 * 
 */
public enum CarmaLineType {
	THIN {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(0.75f);
		}
	},
	PLAIN {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(1f);
		}
	}, 
	BOLD {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(1.75f);
		}
	}, 
	EXTRA_BOLD {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(2.5f);
		}
	}, 
	DOTTED_THIN {
		@Override
		public final CarmaStroke createStroke() {
			// Dots of 1 unit with 3-unit gaps, repeating every 4 units.
			return new CarmaStroke(0.75f, BasicStroke.JOIN_ROUND, BasicStroke.CAP_BUTT, 10f, new float[] {1f, 3f} , 0f);
		}
	}, 
	DOTTED {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(1.25f, BasicStroke.JOIN_ROUND, BasicStroke.CAP_BUTT, 10f, new float[] {1.25f, 4f} , 0f);
		}
	}, 
	DOTTED_BOLD {
		@Override
		public final CarmaStroke createStroke() {
			// Dots and gaps grow with the width: 2 drawn and 5 blank at width 2.
			return new CarmaStroke(2f, BasicStroke.JOIN_ROUND, BasicStroke.CAP_BUTT, 10f, new float[] {2f, 5f} , 0f);
		}
	}, 
	DASHED_THIN {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(0.75f, BasicStroke.JOIN_MITER, BasicStroke.CAP_BUTT, 10f, new float[] {6f, 6f} , 0f);			
		}
	}, 
	DASHED {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(1.25f, BasicStroke.JOIN_MITER, BasicStroke.CAP_BUTT, 10f, new float[] {8f, 6f} , 0f);
		}
	},
	DASHED_BOLD {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(2f, BasicStroke.JOIN_MITER, BasicStroke.CAP_BUTT, 10f, new float[] {12f, 8f} , 0f); 
		}
	}, 
	DOTTED_DASHED {
		@Override
		public final CarmaStroke createStroke() {
			// Four entries give dot, gap, dash, gap: 1 + 5 + 8 + 5 = 19 units per period.
			return new CarmaStroke(1f, BasicStroke.JOIN_MITER, BasicStroke.CAP_BUTT, 10f, new float[] {1f, 5f, 8f, 5f} , 0f);
		}
	}, 
	DOTTED_DASHED_BOLD {
		@Override
		public final CarmaStroke createStroke() {
			return new CarmaStroke(1.5f, BasicStroke.JOIN_MITER, BasicStroke.CAP_BUTT, 10f, new float[] {1.5f, 7.5f, 10f, 7.5f} , 0f);
		}
	}; 
	
		
	/**
	 * Creates a stroke of this line type with the default paramters
	 * @return the new stroke
	 */
	public abstract CarmaStroke createStroke();
}
