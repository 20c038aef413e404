/*
 * Returns the width of text in the given font as AWT FontMetrics sums it; the one shared Canvas
 * only supplies the metrics. A null text throws NullPointerException.
 */
package com.meldaria.util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;

@SuppressWarnings("serial")
public class TextMeasurer {

	private static Canvas canvas = new Canvas();
	
	public static int getTextLenght(String text, Font font){
		
		FontMetrics fm = canvas.getFontMetrics(font);
		
		return fm.charsWidth(text.toCharArray(), 0, text.length());
		
	}
	
}
