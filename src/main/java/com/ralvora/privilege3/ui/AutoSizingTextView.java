/*
 * Shrinks a TextView's font so its text fits within the available width, starting again from the
 * original size each time the text or the view size changes. setText records the first nonzero
 * text size as the base size, and both setText and onSizeChanged rerun the fitting, which does
 * nothing until the view has a measured width.
 */
package com.ralvora.privilege3.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoSizingTextView extends TextView {

	// No initializer: TextView's constructor calls setText before one would run.
	private float mBaseSize;
	
	public AutoSizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoSizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSizingTextView(Context context) {
		super(context);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Only the first call records the size, so a shrunken size is never taken as the base.
		if (mBaseSize == 0f) {
			mBaseSize = getTextSize();
		}
		adjustTextSize();
	}

	/**
	 * Starting from the base size, shrinks the text size one pixel at a time
	 * until the text fits into the available width.
	 */
	@SuppressWarnings("null")
	private void adjustTextSize() {
		if (!getText().equals(""))
		{
			// Resetting to the base size first lets shorter text regain its size after longer text
			// shrank it.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBaseSize);
			TextPaint paint = this.getPaint();
			String strFinalSize = getText().toString();
			// Width left for text after the compound padding on both sides, which includes any
			// drawable space.
			int available = this.getMeasuredWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
			int desiredWidth = available ;
			// Not measured yet: the base size stays until the width is known.
			if (available <= 0) {
				return;
			}
			int suggestedSize = (int)getTextSize();
			int initialWidth = (int)paint.measureText(strFinalSize);
			
			// Stops at the first size whose width is strictly less than the available width: with
			// 300 px available, text measuring 299 px fits but 300 px does not. If no size fits,
			// the loop ends with the text at 1 px.
			for (; suggestedSize > 0; suggestedSize--) {
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, suggestedSize);
				if ((int)paint.measureText(strFinalSize) < desiredWidth) {
					return;
				}
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reruns the fitting once layout provides a width, which covers text set before the view
		// was measured.
		adjustTextSize();
	}

}
