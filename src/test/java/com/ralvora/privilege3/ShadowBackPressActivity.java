/*
 * Replaces Robolectric's back handling for every Activity with the platform's own onBackPressed.
 * The call goes through a reflector, so the real method body runs instead of coming back into this
 * shadow.
 */
package com.ralvora.privilege3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's Back: Robolectric's own shadow only finishes the activity, where a device pops the
 * fragment back stack first (Activity.onBackPressed). This runs the platform's real code.
 */
@Implements(Activity.class)
public class ShadowBackPressActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        reflector(ActivityReflector.class, activity).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
