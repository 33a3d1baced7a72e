package de.torratix.tools.gui.lookandfeel;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * Look-and-feel that installs TorratixLightSkin, labelled the same as that skin's display name.
 */
public final class TorratixLightLookAndFeel
    extends
    SubstanceLookAndFeel
{
  private static final long serialVersionUID = 1L;

  public TorratixLightLookAndFeel()
  {
    super(new TorratixLightSkin());
  }

  @Override
  public final String getID()
  {
    return "Torratix Light";
  }

  @Override
  public final String getName()
  {
    return "Torratix Light";
  }
}
