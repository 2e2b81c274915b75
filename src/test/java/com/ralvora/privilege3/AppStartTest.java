/*
 * Checks the state right after launch. The splash is the first screen with the header hidden, and
 * the menu button opens a popup menu that is already built before anyone logs in.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvora.privilege3.fragments.SplashFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<PMMainActivity> app;

    @After
    public void tearDown() {
        Harness.shutDown(app);
    }

    @Test
    public void startsOnTheSplashWithTheDropDownMenuBuilt() {
        app = Harness.launch();
        PMMainActivity activity = app.get();

        assertTrue(Harness.screen(activity) instanceof SplashFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.header_layout).getVisibility());

        activity.findViewById(R.id.menu_button).performClick();
        PopupWindow menu = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ViewGroup items = (ViewGroup) menu.getContentView();
        // Seven items in all. Because the menu exists before login, the item shared by logging in
        // and out shows its logged-out label.
        assertEquals(7, items.getChildCount());
        assertEquals("Log in", ((TextView) items.findViewById(R.id.logout_nav_text)).getText().toString());
        assertEquals("My collection", ((TextView) items.findViewById(R.id.browse_nav_text)).getText().toString());
    }
}
