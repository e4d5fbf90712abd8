// Stand-in for MPAndroidChart's LineDataSet (not served here): keeps its entries, label, axis,
// colour and formatters; the drawing options do nothing, as nothing is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
	private final String label;
	private List<Entry> values;
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	private int color = 0xFF8CEAFF;
	private IFillFormatter fillFormatter;
	private ValueFormatter valueFormatter;

	public LineDataSet(List<Entry> values, String label) {
		this.values = values;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public List<Entry> getValues() {
		return values;
	}

	public void setValues(List<Entry> values) {
		this.values = values;
	}

	public int getEntryCount() {
		return values.size();
	}

	public void notifyDataSetChanged() {
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setCircleColor(int color) {
	}

	public void setLineWidth(float width) {
	}

	public void setCircleRadius(float radius) {
	}

	public void setDrawCircleHole(boolean enabled) {
	}

	public void setDrawIcons(boolean enabled) {
	}

	public void setDrawFilled(boolean enabled) {
	}

	public void setFormLineWidth(float width) {
	}

	public void setFormSize(float size) {
	}

	public void setValueTextSize(float size) {
	}

	public void setFillFormatter(IFillFormatter formatter) {
		fillFormatter = formatter;
	}

	public IFillFormatter getFillFormatter() {
		return fillFormatter;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
