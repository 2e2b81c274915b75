/*
 * Callback interface with argument-free success and failure methods for reporting an operation's
 * outcome.
 */
package com.ralvora.privilege3.fragments.listeners;

public interface TranslationListener {
    void onSuccess();

    void onFailure();
}
