/*
 * Abstract click callback that receives the clicked view and a URI string. It is Serializable,
 * with a fixed serialVersionUID so serialized instances stay compatible.
 */
package com.ralvora.privilege3.fragments.listeners;

import android.view.View;

import java.io.Serializable;

public abstract class OnEditClickListener implements Serializable {

	private static final long serialVersionUID = 146504848893285757L;

	public abstract void onClick(View v, String aUri);
}
