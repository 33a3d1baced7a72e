/*
 * Shows an image export settings dialog whose combo boxes and check boxes write straight into
 * static fields of ExportScreenshot. Every change therefore takes effect at once and is still
 * there the next time the dialog opens. Both constructors store quickMode before buildLayout,
 * which reads it to decide whether to add the three check boxes. Each control is given its
 * listener first and is then set from the current static value. The dialog returns no result
 * itself: the three buttons and closeDialog set ExportScreenshot.imageFunction to SAVE, COPY or
 * CANCEL and dispose, and the caller reads that field afterwards.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.util.ExportScreenshot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ExportScreenshotDialog extends TorratixDialog
{
	private static final long serialVersionUID = 1L;
	private JComboBox jcobx_imageType;
	private JComboBox jcobx_imageDimension;
	private JCheckBox cbx_plotLegend;
	private JCheckBox cbx_plotCurveNames;
	private JCheckBox cbx_plotOnlyOverplots;
	private JComboBox jcobx_imageFormat;
	/**
	 * buildLayout reads this, so it must be assigned before buildLayout runs. When it is true,
	 * only the type, size and format rows are built.
	 */
	private boolean quickMode;


	public ExportScreenshotDialog(TorratixFrame frame, boolean quickMode)
	{
		super(frame, Localizer.translate("IMAGE_EXPORT_SETTINGS"), true);
		this.quickMode = quickMode;
		buildLayout();
		refreshView();
	}

	/**
	 * Same setup as the frame constructor, but the dialog is owned by a CarmaMainPanelDialog.
	 */
	public ExportScreenshotDialog(CarmaMainPanelDialog carmaMainPanelDialog, boolean quickMode)
	{
		super(carmaMainPanelDialog, Localizer.translate("IMAGE_EXPORT_SETTINGS"), true);
		this.quickMode = quickMode;
		buildLayout();
		refreshView();
	}

	/**
	 * Labels go in column 0, and each combo box spans columns 1 to 3 (gridwidth 3). The check
	 * boxes start at column 0 and span all four columns, and the button row sits in
	 * BorderLayout.SOUTH. pack() at the end sizes the dialog to exactly these components, so any
	 * component added later would need another pack.
	 */
	private void buildLayout() {
		GridBagConstraints gridBagConstraints;

		this.setLayout(new BorderLayout());

		JPanel jpanel_main = new JPanel(new GridBagLayout());
		jpanel_main.setBorder(new EmptyBorder(new Insets(20, 5, 10, 5)));

		JLabel label_imageType = new JLabel(Localizer.translate("TYPE"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 5, 15, 10);
		gridBagConstraints.gridy = 0;
		jpanel_main.add(label_imageType, gridBagConstraints);

		jcobx_imageType = new JComboBox(ExportScreenshot.ExportImageType.values());
		// A change sends both a DESELECTED and a SELECTED event to this listener. Each event reads
		// getSelectedItem, so the static field ends up holding the new choice either way.
		jcobx_imageType.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				ExportScreenshot.imageType = (ExportScreenshot.ExportImageType) jcobx_imageType.getSelectedItem();
			}
		});
		// This runs after the listener is attached. A new combo box selects its first enum
		// constant, so if the stored value differs from that constant the listener fires and
		// writes the same value back. If the values are equal, no event fires and the field is
		// left as it was.
		jcobx_imageType.setSelectedItem(ExportScreenshot.imageType);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 15, 5);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		jpanel_main.add(jcobx_imageType, gridBagConstraints);

		JLabel label_image_size = new JLabel(Localizer.translate("IMAGE_SIZE"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 5, 0, 10);
		gridBagConstraints.gridy = 1;
		jpanel_main.add(label_image_size, gridBagConstraints);

		jcobx_imageDimension = new JComboBox(ExportScreenshot.ExportImageDimensions.values());
		jcobx_imageDimension.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				ExportScreenshot.imageDimensions = (ExportScreenshot.ExportImageDimensions) jcobx_imageDimension.getSelectedItem();
			}
		});
		// Same ordering as the type box: the listener is attached first, so any event this call
		// fires only writes back the stored dimensions.
		jcobx_imageDimension.setSelectedItem(ExportScreenshot.imageDimensions);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		jpanel_main.add(jcobx_imageDimension, gridBagConstraints);

		JLabel label_image_format = new JLabel(Localizer.translate("IMAGE_FORMAT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(15, 5, 0, 10);
		gridBagConstraints.gridy = 2;
		jpanel_main.add(label_image_format, gridBagConstraints);
		
		jcobx_imageFormat = new JComboBox(ExportScreenshot.ExportImageFormat.values());
		jcobx_imageFormat.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				ExportScreenshot.imageFormat = (ExportScreenshot.ExportImageFormat) jcobx_imageFormat.getSelectedItem();
			}
		});
		// A stored format that is not the first constant triggers the listener here, which writes
		// back the value it already holds.
		jcobx_imageFormat.setSelectedItem(ExportScreenshot.imageFormat);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(15, 0, 0, 5);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		jpanel_main.add(jcobx_imageFormat, gridBagConstraints);

		// In quick mode the three check box fields stay null. No other code in this class touches
		// them, so the branch needs no null handling elsewhere.
		if(!this.quickMode) {
			cbx_plotOnlyOverplots = new JCheckBox(Localizer.translate("EXPORT_IMAGE_ONLY_OVERPLOTS_TEXT"));
			cbx_plotOnlyOverplots.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// The box labelled with the only-overplots text drives
					// ExportScreenshot.transparent. The next two boxes drive withBorder and
					// autoOpen in the same way.
					ExportScreenshot.transparent = cbx_plotOnlyOverplots.isSelected();
				}
			});
			// setSelected fires itemStateChanged only when the state actually flips, and that
			// event just writes the stored flag back.
			cbx_plotOnlyOverplots.setSelected(ExportScreenshot.transparent);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(15, 0, 0, 5);
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridwidth = 4;
			jpanel_main.add(cbx_plotOnlyOverplots, gridBagConstraints);

			cbx_plotCurveNames = new JCheckBox(Localizer.translate("EXPORT_IMAGE_CURVE_NAMES_TEXT"));
			cbx_plotCurveNames.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					ExportScreenshot.withBorder = cbx_plotCurveNames.isSelected();
				}
			});
			// Initialised from withBorder after the listener is in place, so a stored true fires
			// the listener once with the same value.
			cbx_plotCurveNames.setSelected(ExportScreenshot.withBorder);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 5);
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.gridwidth = 4;
			jpanel_main.add(cbx_plotCurveNames, gridBagConstraints);

			cbx_plotLegend = new JCheckBox(Localizer.translate("EXPORT_IMAGE_LEGEND_TEXT"));
			cbx_plotLegend.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					ExportScreenshot.autoOpen = cbx_plotLegend.isSelected();
				}
			});
			// Initialised from autoOpen; as with the other boxes, any event fired here re-stores
			// the current value.
			cbx_plotLegend.setSelected(ExportScreenshot.autoOpen);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(5, 0, 0, 5);
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridwidth = 4;
			jpanel_main.add(cbx_plotLegend, gridBagConstraints);
		}

		this.add(jpanel_main, BorderLayout.CENTER);


		JPanel jpanel_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		jpanel_buttons.setBorder(new EmptyBorder(5, 10, 10, 10));

		JButton jb_ok = new JButton(Localizer.translate("SAVE"));
		// OR-ing Font.BOLD into the existing style keeps any italic bit already present. The copy
		// and cancel buttons reuse this bold font.
		jb_ok.setFont(jb_ok.getFont().deriveFont(jb_ok.getFont().getStyle() | Font.BOLD));
		jb_ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Every setting was already stored by the listeners, so this only records which
				// action the caller should perform after dispose.
				ExportScreenshot.imageFunction = ExportScreenshot.ExportImageFunction.SAVE;
				ExportScreenshotDialog.this.dispose();
			}
		});
		jpanel_buttons.add(jb_ok);

		JButton jb_copy = new JButton(Localizer.translate("COPY"));
		jb_copy.setToolTipText(Localizer.translate("COPY_TO_CLIPBOARD"));
		jb_copy.setFont(jb_ok.getFont());
		jb_copy.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ExportScreenshot.imageFunction = ExportScreenshot.ExportImageFunction.COPY;
				ExportScreenshotDialog.this.dispose();
			}
		});
		jpanel_buttons.add(jb_copy);

		JButton jb_cancel = new JButton(Localizer.translate("CANCEL"));
		jb_cancel.setFont(jb_ok.getFont());
		jb_cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ExportScreenshot.imageFunction = ExportScreenshot.ExportImageFunction.CANCEL;
				ExportScreenshotDialog.this.dispose();
			}
		});
		jpanel_buttons.add(jb_cancel);

		this.add(jpanel_buttons, BorderLayout.SOUTH);

		pack();
	}
	/**
	 * CANCEL is recorded before disposing. Because imageFunction is static, this keeps a SAVE or
	 * COPY left over from an earlier use of the dialog from being read as the current choice.
	 */
	@Override
	public final void closeDialog()
	{
		ExportScreenshot.imageFunction = ExportScreenshot.ExportImageFunction.CANCEL;
		dispose();
	}
}
