/*
 * Single-method callback interface with no arguments, which implementers use to react to a
 * dismissal.
 */
package com.ralvora.privilege3.fragments.listeners;

public interface OnDismissedListener {
    public void onDismissed();
}
