/*
 * Adapts a list of CarmaEqBand objects to a five-column Swing table showing band index, type,
 * frequency, Q and gain. Edits to the three numeric columns are parsed and written into the band.
 * After each edit the cell is refreshed, the loudspeaker receives the changed band if one was
 * given, and the frequency panel redraws. The panel reference is static, so every instance shares
 * it.
 */
package de.torratix.carma4.core.data.ksd;

import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.ksd.KsdFinalFrDialog;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqKsdEq;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

public class KsdTableModelEq extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	
	private KsdLoudspeaker ksdLoudspeaker;
	/**
	 * Raw list whose elements are cast to CarmaEqBand on every read and write; its size is the row
	 * count.
	 */
	protected List eqBandList;
	/**
	 * Static, so setting it through any instance makes every model of this class refresh the same
	 * panel after an edit.
	 */
	private static DataPanelFreqKsdEq dataPanelFreqKsdEq;
	/**
	 * Set only by the constructors; when false, isCellEditable rejects every cell.
	 */
	private boolean isEditable = true;

    public KsdTableModelEq() {
        eqBandList = new ArrayList<>(5);
    }

	public KsdTableModelEq(KsdLoudspeaker ksdLoudspeaker, List eqBandList) {
		this.eqBandList = eqBandList;
		this.ksdLoudspeaker = ksdLoudspeaker;
	}

    public KsdTableModelEq(List eqBandList, boolean isEditable) {
        this.eqBandList = eqBandList;
        this.isEditable = isEditable;
    }

    public KsdTableModelEq(KsdFinalFrDialog ksdFinalFrDialog, List eqBandList, boolean isEditable) {
        this.eqBandList = eqBandList;
        this.isEditable = isEditable;
    }

    public void setDataPanelFreqKsdEq(DataPanelFreqKsdEq dataPanelFreqKsdEq) {
        KsdTableModelEq.dataPanelFreqKsdEq = dataPanelFreqKsdEq;
    }
	
	@Override
	public boolean isCellEditable(int row, int col)
	{
        // The band index column is never editable, whatever isEditable holds.
        if (col == 0 || !isEditable)
        {
			return false;
		}
		return true;
	}

    @Override
	public int getRowCount()
	{
		return eqBandList.size();
	}
	
	@Override
	public int getColumnCount()
	{
		return 5;
	}
	
	@Override
	public String getColumnName(int columnIndex)
	{
		switch (columnIndex)
		{
			case 0:
				return Localizer.translate("EQ");
			case 1:
				return Localizer.translate("TYPE");
			case 2:
				return Localizer.translate("FREQUENCY_HZ");
			case 3:
				return Localizer.translate("EQ_Q");
			case 4:
				return Localizer.translate("GAIN_DB");
		}
		return null;
	}
	
	@Override
	public Class getColumnClass(int column)
	{
		if (column == 1)
		{
			return JComboBox.class;
		}
		return String.class;
	}
	
	@Override
	public Object getValueAt(int row, int col)
	{
		Object ret = null;
		CarmaEqBand carmaEqBand = (CarmaEqBand) eqBandList.get(row);
		
		switch (col)
		{
			case 0:
			{
				ret = carmaEqBand.getBandIndex();
				break;
			}
			case 1:
			{
				ret = Localizer.translate(carmaEqBand.getType().toString());
				break;
			}
			case 2:
			{
				// The cast drops the fraction, so a band at 1234.7 Hz is shown as "1234".
				ret = String.valueOf((int) carmaEqBand.getFreq());
				break;
			}
			case 3:
			{
				// Bands without a Q show "-" instead of a number.
				ret = carmaEqBand.hasQ() ? Double.valueOf(carmaEqBand.getQ()) : "-";
				break;
			}
			case 4:
			{
				ret = carmaEqBand.getGain();
				break;
			}
		}
		return ret;
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int col)
	{
		CarmaEqBand carmaEqBand = (CarmaEqBand) eqBandList.get(row);
		// NaN stays when the value is not a String or fails to parse, and the check below then
		// rejects the edit before the band is touched.
		double value = Double.NaN;
		if (col > 1 && aValue instanceof String)
		{
			try
			{
				// A comma is accepted as the decimal separator, so "1,5" becomes 1.5.
				value = Double.valueOf(((String) aValue).replace(",", "."));
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		// numeric columns ignore input that could not be parsed
		if (col > 1 && Double.isNaN(value))
		{
			return;
		}
		switch (col)
		{
			case 2:
			{
				carmaEqBand.setFreq(value);
				break;
			}
			case 3:
			{
				carmaEqBand.setQ(value);
				break;
			}
			case 4:
			{
				carmaEqBand.setGain(value);
				break;
			}				
		}
		// The cell is updated first, then the loudspeaker, if set, gets the band, then the shared
		// panel, if set, redraws.
		fireTableCellUpdated(row, col);
		if (ksdLoudspeaker != null) {
		    ksdLoudspeaker.setEqSettings(carmaEqBand);
		}
		if (dataPanelFreqKsdEq != null){
		    dataPanelFreqKsdEq.refresh();
        }
	}

    /**
     * Replaces the backing list without copying it and notifies listeners that all data changed,
     * because the row count may differ.
     */
    public void setEqBandList(List eqBandList) {
        this.eqBandList = eqBandList;
        this.fireTableDataChanged();
    }

}
