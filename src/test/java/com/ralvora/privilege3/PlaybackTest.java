/*
 * Checks playback from every place that offers a play button: the collection grid, a title's
 * details, the download list and a series' episode rows. It covers a finished download, a download
 * still under way, and a download with a track file deleted. The helpers are used in order. logIn
 * launches a new device and logs in. download confirms the download popup and waits for the
 * download list. awaitComplete waits for the files and for one licence attempt. play does the
 * system's side of the player activity and returns the texts of the popup the app shows
 * afterwards.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.fragments.DetailsFragment;
import com.ralvora.privilege3.fragments.DownloadManagerFragment;
import com.ralvora.privilege3.fragments.EpisodicDetailsFragment;
import com.ralvora.privilege3.fragments.MoviesFragment;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The popup text that most tests expect once the player ends on the licence step.
     */
    private static final String REFUSED = "The video could not be played.(-7 - PRDY_MEDIA_ERROR_INVALID_LICENSE)";
    private ActivityController<PMMainActivity> app;
    private PMMainActivity activity;

    @After
    public void tearDown() {
        Harness.shutDown(app);
    }

    /**
     * Goes through the navigation menu on every call, so it can be used from any screen the test
     * is on.
     */
    private GridView collection() {
        Harness.menu(activity, R.id.browse_nav_text);
        return Harness.collection(activity);
    }

    private void logIn() {
        app = Harness.launchNewDevice("gb");
        activity = app.get();
        Harness.logIn(activity, "ann@example.com", "harbour7");
        Harness.awaitScreen(activity, MoviesFragment.class);
    }

    /**
     * Taps a download button, accepts the popup asking question, then waits until the download
     * list is the screen shown.
     */
    private void download(View button, String question) {
        Harness.tap(button);
        Harness.answerPopup(activity, question, R.id.popup_positive_text);
        Harness.awaitScreen(activity, DownloadManagerFragment.class);
    }

    /** Waits for a download to complete and to try its licence. */
    private static void awaitComplete(int movie, int child) {
        // Counted before waiting, so the condition below waits for exactly one new licence
        // request, not one made earlier.
        int licences = Harness.outside.licenceRequests();
        Harness.awaitDownloaded(movie, child);
        Harness.idleUntil("the download's licence attempt", () -> Harness.outside.licenceRequests() == licences + 1);
    }

    /**
     * Taps a play button, then does the system's part: starts the player activity the app asked
     * for, creates its surface, and hands its result back to the app. Returns the popup's texts.
     */
    private String play(View button) {
        Harness.tap(button);
        // The app starts the player for a result, so the request is only recorded by the shadow;
        // the test builds the player itself from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Radius60PlayerActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<Radius60PlayerActivity> player = Robolectric.buildActivity(Radius60PlayerActivity.class, request.intent).setup();
        SurfaceView surface = player.get().findViewById(R.id.v1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's fake holder only records callbacks, so surfaceCreated is called here by
        // hand; without this the player would never get its surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        Harness.idleUntil("the player to end", () -> player.get().isFinishing());
        // Hands the player's result code and intent back to the app as the system would; this is
        // what makes the app show the popup read below.
        shadowOf(activity).receiveResult(request.intent, shadowOf(player.get()).getResultCode(), shadowOf(player.get()).getResultIntent());
        // Takes the player through the rest of its lifecycle so that it does not linger into the
        // next play call.
        player.pause().stop().destroy();
        String texts = Harness.texts(Harness.awaitPopup(activity)).toString();
        // The popup is dismissed before returning, so the next step starts from the screen beneath
        // it.
        Harness.tap(Harness.popup(activity).findViewById(R.id.popup_positive_text));
        return texts;
    }

    @Test
    public void aDownloadedTitlePlaysFromEveryScreenUntilTheLicenceIsRefused() {
        logIn();
        download(Harness.item(collection(), 0).findViewById(R.id.download_clickable), "Download Harbour Lights (");
        awaitComplete(101, 1011);

        // Playing adds one licence request; the service has then received RequestLicenseUrl twice
        // in all.
        int licences = Harness.outside.licenceRequests();
        assertTrue(play(Harness.item(collection(), 0).findViewById(R.id.play_clickable)).contains(REFUSED));
        assertEquals(licences + 1, Harness.outside.licenceRequests());
        assertEquals(2, Collections.frequency(Harness.service.received(), "RequestLicenseUrl"));

        Harness.tap(Harness.item(collection(), 0).findViewById(R.id.movie_poster_image));
        DetailsFragment details = Harness.awaitScreen(activity, DetailsFragment.class);
        Harness.idleUntil("the metadata", () -> Harness.texts(details.getView()).contains("Harbour Lights"));
        // Lets the details screen finish its pending work before its play button is tapped.
        Harness.settle(activity);
        assertTrue(play(details.getView().findViewById(R.id.play_clickable)).contains(REFUSED));

        Harness.menu(activity, R.id.download_nav_text);
        ListView downloads = Harness.awaitScreen(activity, DownloadManagerFragment.class).getView().findViewById(R.id.list_view);
        Harness.settle(activity);
        assertTrue(play(Harness.item(downloads, 0).findViewById(R.id.play_button)).contains(REFUSED));

        // Off Wi-Fi no licence code is asked for, and the empty key is refused the same way.
        Harness.network(false, true);
        // Counted after going off Wi-Fi, so the equality below shows that this play asked for no
        // code.
        int asked = Collections.frequency(Harness.service.received(), "GetOneTimeLicenseRequestCode");
        assertTrue(play(Harness.item(collection(), 0).findViewById(R.id.play_clickable)).contains(REFUSED));
        assertEquals(asked, Collections.frequency(Harness.service.received(), "GetOneTimeLicenseRequestCode"));
    }

    @Test
    public void anEpisodePlaysFromItsRowUntilTheLicenceIsRefused() {
        logIn();
        // Opens the third grid item; waiting for three episode rows below makes sure row 1 exists
        // before its download button is used.
        Harness.tap(Harness.item(collection(), 2).findViewById(R.id.movie_poster_image));
        EpisodicDetailsFragment series = Harness.awaitScreen(activity, EpisodicDetailsFragment.class);
        ListView episodes = series.getView().findViewById(R.id.episode_list);
        Harness.idleUntil("the episodes", () -> episodes.getAdapter().getCount() == 3);
        Harness.settle(activity);
        download(Harness.item(episodes, 1).findViewById(R.id.download_button), "Download episode 1, Departure?");
        awaitComplete(103, 1031);

        // Back and reopening give a new details screen, whose rows are read after the download has
        // finished.
        Harness.onBack(activity);
        Harness.tap(Harness.item(collection(), 2).findViewById(R.id.movie_poster_image));
        EpisodicDetailsFragment again = Harness.awaitScreen(activity, EpisodicDetailsFragment.class);
        ListView rows = again.getView().findViewById(R.id.episode_list);
        Harness.idleUntil("the episodes", () -> rows.getAdapter().getCount() == 3);
        Harness.settle(activity);
        View playButton = Harness.item(rows, 1).findViewById(R.id.play_button);
        // Waited on because the row's play button can turn visible later than the list fills.
        Harness.idleUntil("the play button", () -> playButton.getVisibility() == View.VISIBLE);
        assertTrue(play(playButton).contains(REFUSED));
    }

    @Test
    public void aMissingFileEndsThePlayerBeforeOpeningAndNamesTheTrack() {
        logIn();
        download(Harness.item(collection(), 0).findViewById(R.id.download_clickable), "Download Harbour Lights (");
        awaitComplete(101, 1011);
        Harness.menu(activity, R.id.download_nav_text);
        ListView downloads = Harness.awaitScreen(activity, DownloadManagerFragment.class).getView().findViewById(R.id.list_view);
        Harness.settle(activity);
        View playButton = Harness.item(downloads, 0).findViewById(R.id.play_button);
        int licences = Harness.outside.licenceRequests();

        // Deletes the English audio file of title 101. The player then ends before opening with an
        // error naming the missing audio, and no licence request is made.
        assertTrue(new File(DownloadManager.internalDirectory, "Privilege Movies/101_EN.isma").delete());
        assertTrue(play(playButton).contains("The video could not be played.(1 - MISSING_AUDIO)"));
        assertEquals(licences, Harness.outside.licenceRequests());
    }

    @Test
    public void aTitlePlaysWhileItDownloadsOnceEnoughOfItsVideoIsIn() {
        logIn();
        download(Harness.item(collection(), 0).findViewById(R.id.download_clickable), "Download Harbour Lights (");
        // Once the download is under way the app shows a second popup; accepting it leaves the
        // download list on screen.
        Harness.answerPopup(activity, "Harbour Lights is downloading", R.id.popup_positive_text);
        ListView downloads = Harness.screen(activity).getView().findViewById(R.id.list_view);
        Harness.idleUntil("the play button", () -> Harness.item(downloads, 0).findViewById(R.id.play_button).getVisibility() == View.VISIBLE);
        // Confirms the play button appeared while the download was still incomplete, which is the
        // case this test covers.
        assertFalse(DownloadManager.getDownloadPack(101, 1011).isComplete());

        assertTrue(play(Harness.item(downloads, 0).findViewById(R.id.play_button)).contains(REFUSED));
    }
}
