/*
 * Takes a label and an array of samples at construction, with an empty constructor body.
 */
package de.torratix.carma4.core.math;

public final class LabeledSamples
{
  public LabeledSamples(String label, double[] samples)
  {
  }
}
