// Stand-in for MPAndroidChart's Legend (not served here): keeps its form.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
	private LegendForm form = LegendForm.SQUARE;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	public LegendForm getForm() {
		return form;
	}

	public enum LegendForm {
		NONE, SQUARE, CIRCLE, LINE
	}
}
