package de.torratix.carma4.gui.component;

import de.torratix.carma4.core.measurement.CarmaOverplot;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One entry of the overplot strip: a box that shows and sets the overplot's visibility, and its
 * name in the overplot's colour. The owner adds the listeners.
 */
public class OverplotItem extends JPanel
{
	private static final long	serialVersionUID	= 1L;
	private JCheckBox			jcbx_visible;
	private JLabel				jl_name;

	/**
	 * @param overplot the overplot shown by this item
	 * @param index position of the overplot in the measurement's list (not needed for the display)
	 */
	public OverplotItem(CarmaOverplot overplot, int index)
	{
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		jcbx_visible = new JCheckBox();
		jcbx_visible.setSelected(overplot.isVisible());
		add(jcbx_visible);
		jl_name = new JLabel(overplot.getName());
		jl_name.setForeground(overplot.getColor());
		add(jl_name);
	}

	public final JCheckBox getVisibilityCheckBox()
	{
		return jcbx_visible;
	}

	public final JLabel getNameLabel()
	{
		return jl_name;
	}
}
