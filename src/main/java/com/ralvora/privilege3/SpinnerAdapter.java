/*
 * Builds spinner rows from a list of strings and forces one pixel text size on them. Both the
 * closed spinner view and each drop-down row come from ArrayAdapter and pass through the same
 * resizing step before being returned.
 */
package com.ralvora.privilege3;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each string in the given layout's text view at the given text size (px), both in the
 * spinner and in its drop-down.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    private final int textViewId;
    private final float textSize;

    public SpinnerAdapter(Context context, int layout, int textViewId, List<String> options, float textSize) {
        super(context, layout, textViewId, options);
        this.textViewId = textViewId;
        this.textSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return sized(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return sized(super.getDropDownView(position, convertView, parent));
    }

    /**
     * Runs on every row, recycled ones too, so a reused view never keeps a different size. The row
     * layout must contain textViewId, or the lookup returns null and the cast call fails.
     */
    private View sized(View view) {
        ((TextView) view.findViewById(textViewId)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return view;
    }
}
