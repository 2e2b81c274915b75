/*
 * Click callback interface with a single method that receives only the clicked view.
 */
package com.ralvora.privilege3.fragments.listeners;

import android.view.View;

public interface OnPopupClickListener {

	public void onClick(View v);
}
