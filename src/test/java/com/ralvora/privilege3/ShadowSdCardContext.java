/*
 * Adds the static card directory, when one is set, after the directories Robolectric reports and
 * creates it on each call so the app can write there. With card null the list is returned
 * unchanged.
 */
package com.ralvora.privilege3;

import java.io.File;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The device's removable SD card: once a test inserts one, it is the second external files dir. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSdCardContext extends ShadowContextImpl {
    static File card;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] dirs = super.getExternalFilesDirs(type);
        if (card == null)
            return dirs;
        File[] withCard = Arrays.copyOf(dirs, dirs.length + 1);
        withCard[dirs.length] = card;
        card.mkdirs();
        return withCard;
    }
}
