package de.torratix.tools.gui.lookandfeel;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * Look-and-feel that installs TorratixDarkSkin under the same label as that skin's display name.
 */
public final class TorratixDarkLookAndFeel
    extends SubstanceLookAndFeel
{
  private static final long serialVersionUID = 1L;

  public TorratixDarkLookAndFeel()
  {
    super(new TorratixDarkSkin());
  }

  @Override
  public final String getID()
  {
    return "Torratix Dark";
  }

  @Override
  public final String getName()
  {
    return "Torratix Dark";
  }
}
