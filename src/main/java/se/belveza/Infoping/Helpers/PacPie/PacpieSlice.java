/*
 * Holds one pie slice's count, color (white unless set) and label, each public and also set by a
 * void method.
 */
package se.belveza.Infoping.Helpers.PacPie;

import android.graphics.Color;

public class PacpieSlice {
	public float count;
	public int color = Color.WHITE;
	public String label;
	
	public void count(float count) {
		this.count = count;
	}
	public void color(int color) {
		this.color = color;
	}
	public void label(String label) {
		this.label = label;
	}
}
