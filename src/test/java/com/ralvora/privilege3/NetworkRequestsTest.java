/*
 * Sends two network requests straight from a test, with no screen involved, and checks the decoded
 * response fields. Each test launches a new device located in Great Britain and waits until the
 * splash has routed to a screen. Only then does it pass the request to Harness.send and cast the
 * result to that request's Response type. tearDown shuts down the launched app after every test,
 * so each test begins from a fresh launch.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;

import com.ralvora.privilege3.fragments.RedeemMoviesFragment;
import com.ralvora.privilege3.network.data.AutomaticVoucherRedemptionRequest;
import com.ralvora.privilege3.network.data.GetLanguageOptionsAvailableRequest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The network layer's public calls that no screen sends. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestsTest {
    /**
     * Kept in a field so that tearDown can shut down whichever app the test launched.
     */
    private ActivityController<PMMainActivity> app;

    @After
    public void tearDown() {
        Harness.shutDown(app);
    }

    @Test
    public void automaticVoucherRedemptionGivesTheCreditsOfTheWaitingVoucherOnce() {
        app = Harness.launchNewDevice("gb");
        Harness.logIn(app.get(), "ben@example.com", "quiet555");
        Harness.awaitScreen(app.get(), RedeemMoviesFragment.class);

        // The first call uses up the account's waiting voucher: the reply is 10000 with 3
        // downloads, and the account held by the service then has 5 credits.
        AutomaticVoucherRedemptionRequest.Response first =
                (AutomaticVoucherRedemptionRequest.Response) Harness.send(new AutomaticVoucherRedemptionRequest(app.get()));
        assertEquals(10000, first.mResponseCode);
        assertEquals(3, first.mAvailableDownloads);
        assertEquals(5, Harness.service.account("ben@example.com").optInt("credits"));

        // Nothing is waiting any more, so the same request now gets 40027 instead of success.
        AutomaticVoucherRedemptionRequest.Response second =
                (AutomaticVoucherRedemptionRequest.Response) Harness.send(new AutomaticVoucherRedemptionRequest(app.get()));
        assertEquals(40027, second.mResponseCode);
    }

    @Test
    public void languageOptionsListTheAppAndMovieLanguagesOffered() {
        app = Harness.launchNewDevice("gb");
        Harness.awaitScreen(app.get(), com.ralvora.privilege3.fragments.HowItWorksFragment.class);

        GetLanguageOptionsAvailableRequest.Response options =
                (GetLanguageOptionsAvailableRequest.Response) Harness.send(new GetLanguageOptionsAvailableRequest(app.get()));
        assertEquals(10000, options.mResponseCode);
        // assertEquals compares the lists element by element, so both the three codes and their
        // order must match.
        assertEquals(Arrays.asList("EN", "DE", "FR"), options.mAppLanguages);
        assertEquals(Arrays.asList("EN", "DE", "FR"), options.mMovieLanguages);
    }
}
