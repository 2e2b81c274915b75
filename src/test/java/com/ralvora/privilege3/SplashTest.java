/*
 * Covers how the splash routes at start. It checks which country it settles on (from the SIM, a
 * location fix or the IP location), the key and language pack it fetches, a country that is
 * refused, and where a stored session leads. Some tests launch the app as a new device. Others
 * first call Harness.startServices and set up the SIM, location and IP answers themselves before
 * Harness.launch. tearDown shuts down whatever app the field holds last.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvora.privilege3.fragments.HowItWorksFragment;
import com.ralvora.privilege3.fragments.MoviesFragment;
import com.ralvora.privilege3.fragments.RedeemMoviesFragment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private ActivityController<PMMainActivity> app;

    @After
    public void tearDown() {
        Harness.shutDown(app);
    }

    @Test
    public void firstStartWithASimGetsTheRegionKeyAndLanguagePackThenShowsRegistration() {
        app = Harness.launchNewDevice("gb");
        PMMainActivity activity = app.get();
        HowItWorksFragment registration = Harness.awaitScreen(activity, HowItWorksFragment.class);

        // The key, location and campaign stored for a Great Britain SIM; the EN file in the cache
        // must be non-empty, so the language pack was written.
        assertEquals("GB7A41C2", DataManager.getStringPreference(activity, "pm.LOCAL_API_KEY"));
        assertEquals("gb", DataManager.getStringPreference(activity, "pm.ISO_LOCATION"));
        assertEquals(3, DataManager.getIntegerPreference(activity, "pm.CAMPAIGN_ID"));
        assertTrue(new File(activity.getCacheDir(), "EN").length() > 0);
        assertTrue(Harness.texts(registration.getView()).contains("Create account"));
    }

    @Test
    public void withoutSimOrLocationFixTheIpLocationGivesTheCountry() {
        // With no location fix and an empty SIM country, only the IP location is left to give the
        // country.
        Harness.noLocationFix();
        app = Harness.launchNewDevice("");
        PMMainActivity activity = app.get();
        Harness.awaitScreen(activity, HowItWorksFragment.class);

        assertEquals("DE", DataManager.getStringPreference(activity, "pm.ISO_LOCATION"));
        assertEquals("DE19F0B7", DataManager.getStringPreference(activity, "pm.LOCAL_API_KEY"));
    }

    @Test
    public void aCountryThatIsNotServedShowsTheTerritoryPopupAndClosesTheApp() throws Exception {
        // Services are started by hand so that the IP location can answer US before launch,
        // together with a US SIM and no location fix.
        Harness.startServices();
        Harness.outside.locate("127.0.0.1", "US");
        Harness.setSimCountry("us");
        Harness.noLocationFix();
        app = Harness.launch();
        PMMainActivity activity = app.get();

        android.view.View popup = Harness.awaitPopup(activity);
        assertTrue(Harness.texts(popup).toString(), Harness.texts(popup).contains("This service is not available in your country. (40010: InvalidCountryCode)"));
        Harness.tap(popup.findViewById(R.id.popup_positive_text));
        Harness.idleUntil("the app to close", activity::isFinishing);
        // The test expects no key to have been kept for the refused country.
        assertEquals("", DataManager.getStringPreference(activity, "pm.LOCAL_API_KEY"));
    }

    @Test
    public void aStartAfterAGpsFixInTheSameProcessAsksTheGpsAgain() throws Exception {
        Harness.startServices();
        Harness.outside.locate("127.0.0.1", "US");
        Harness.setSimCountry("");
        app = Harness.launch();
        // The first launch gets a US fix and is refused. The second launch runs in the same
        // process, and the test shows it takes the new GB fix rather than the earlier US one.
        Harness.locationFix("US");
        Harness.answerPopup(app.get(), "40010: InvalidCountryCode", R.id.popup_positive_text);
        Harness.close(app);

        app = Harness.launch();
        Harness.locationFix("GB");
        Harness.awaitScreen(app.get(), HowItWorksFragment.class);
        assertEquals("GB", DataManager.getStringPreference(app.get(), "pm.ISO_LOCATION"));
    }

    @Test
    public void aStoredSessionChecksTheCreditsAndRoutesToCollectionOrRedeem() {
        app = Harness.launchNewDevice("gb");
        Harness.logIn(app.get(), "ann@example.com", "harbour7");
        Harness.awaitScreen(app.get(), MoviesFragment.class);
        // Closing and relaunching keeps the stored session, so the second start checks credits
        // instead of showing a login.
        Harness.close(app);

        app = Harness.launch();
        Harness.awaitScreen(app.get(), MoviesFragment.class);
        assertTrue(Harness.service.received().contains("GetAvailableCredits"));

        // The service now holds credits for the account: the next start offers the redeem screen.
        try {
            // Changes the account object that the service answers from: two credits, and owned
            // replaced by a list holding only title 101.
            Harness.service.account("ann@example.com").put("credits", 2).put("owned", new org.json.JSONArray().put(101));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        Harness.close(app);
        app = Harness.launch();
        Harness.awaitScreen(app.get(), RedeemMoviesFragment.class);
        // The two credits set above reach the activity as its available downloads.
        assertEquals(2, app.get().getAvailableDownloads());
    }
}
