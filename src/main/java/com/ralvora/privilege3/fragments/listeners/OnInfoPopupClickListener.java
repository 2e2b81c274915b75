/*
 * Click callback interface that passes the clicked view plus one extra string from the caller.
 */
package com.ralvora.privilege3.fragments.listeners;

import android.view.View;

public interface OnInfoPopupClickListener {
    void onClick(View v, String extra);
}
