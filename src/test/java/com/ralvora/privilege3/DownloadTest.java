/*
 * End-to-end Robolectric tests of downloading titles, each acting as a user on a fresh device.
 * Every test calls collection() first: it launches with SIM country "gb", logs in and waits for
 * the four-title grid, and it sets the app and activity fields the other helpers use. The test
 * then drives taps and answers popups while Harness idles the main looper and feeds start intents
 * to the DownloadManager service. Assertions read DownloadManager's static queue and packs, file
 * lengths under its directories, and the requests recorded by Harness.service and Harness.outside.
 * tearDown always runs Harness.shutDown, which stops downloads and clears static state so the next
 * test starts clean.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.download.DownloadPack;
import com.ralvora.privilege3.fragments.DownloadManagerFragment;
import com.ralvora.privilege3.fragments.MoviesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Assigned only inside collection(); tearDown hands it to shutDown, which skips the activity
     * steps when it is still null.
     */
    private ActivityController<PMMainActivity> app;
    private PMMainActivity activity;

    @After
    public void tearDown() {
        // Runs after a failed test too, so a download left running cannot keep writing into the
        // next test's folders.
        Harness.shutDown(app);
    }

    /**
     * Order matters: the device must be launched and logged in before the grid exists, and
     * activity must be set before any popup or screen helper is used.
     */
    private GridView collection() {
        app = Harness.launchNewDevice("gb");
        activity = app.get();
        Harness.logIn(activity, "ann@example.com", "harbour7");
        return Harness.collection(activity);
    }

    private static DownloadPack pack(int movie, int child) {
        // Returns null while the title has no pack in DownloadManager; callers here use it only
        // after awaitDownloaded has seen a complete pack.
        return DownloadManager.getDownloadPack(movie, child);
    }

    private static File file(String name) {
        // Reads DownloadManager.internalDirectory at call time, so it gives paths in the
        // phone-memory folder the app set up during this test.
        return new File(DownloadManager.internalDirectory, "Privilege Movies/" + name);
    }

    /** Starts a movie's download from its collection row, answering the size popup. */
    private DownloadManagerFragment downloadFromCollection(GridView grid, int position, String title) {
        // The size popup is matched by the prefix "Download <title> (" because the size follows
        // the bracket. The method returns once the manager screen shows; any later popup
        // (downloading or queued) is left for the caller.
        Harness.tap(Harness.item(grid, position).findViewById(R.id.download_clickable));
        Harness.answerPopup(activity, "Download " + title + " (", R.id.popup_positive_text);
        return Harness.awaitScreen(activity, DownloadManagerFragment.class);
    }

    private android.widget.ListView managerList(DownloadManagerFragment manager) {
        // The manager's rows; row() below maps a movie id to one of them.
        return manager.getView().findViewById(R.id.list_view);
    }

    @Test
    public void aMovieDownloadsFromTheCollectionShowingProgressThenTriesItsLicence() {
        GridView grid = collection();
        DownloadManagerFragment manager = downloadFromCollection(grid, 0, "Harbour Lights");
        // The second popup names the storage the first download goes to; it has to be dismissed
        // before the manager list can be read.
        Harness.answerPopup(activity, "Harbour Lights is downloading to Phone memory.", R.id.popup_positive_text);
        android.widget.TextView progress = Harness.item(managerList(manager), 0).findViewById(R.id.downloading_text);
        // Only the prefix is checked, because the rest of the progress text changes as bytes
        // arrive.
        Harness.idleUntil("the progress", () -> progress.getText().toString().startsWith("Downloading - "));
        Harness.awaitDownloaded(101, 1011);
        // The licence step comes after the download has finished, so it is awaited on its own.
        Harness.idleUntil("the licence attempt", () -> Harness.outside.licenceRequests() == 1);
        List<String> sent = Harness.service.received();
        // containsAll checks which requests were made but not their order; the list's text goes
        // into the failure message.
        assertTrue(sent.toString(), sent.containsAll(java.util.Arrays.asList("GetOneTimeDownloadRequestCode", "DownloadProduct",
                "ReportDownloadState", "GetOneTimeLicenseRequestCode", "RequestLicenseUrl")));
        DownloadPack pack = DownloadManager.getDownloadPack(101, 1011);
        // Exact lengths show that each file was written out in full, not just created.
        assertEquals(8388707, new File(DownloadManager.internalDirectory, "Privilege Movies/101.ismv").length());
        assertEquals(524288, new File(DownloadManager.internalDirectory, "Privilege Movies/101_EN.isma").length());
        assertEquals(16384, new File(DownloadManager.internalDirectory, "Privilege Movies/101.ismc").length());
        assertEquals(8192, file("101_FR.srt").length());

        // The download's effect on the rest of the app: back in Browse, the first title shows its
        // play button.
        Harness.menu(activity, R.id.browse_nav_text);
        GridView owned = Harness.awaitScreen(activity, MoviesFragment.class).getView().findViewById(R.id.movie_grid);
        Harness.idleUntil("the play button", () -> Harness.item(owned, 0).findViewById(R.id.play_clickable).getVisibility() == View.VISIBLE);
    }

    @Test
    public void offWifiADownloadNeedsMobileDataAllowedAndWarnsOfDataRates() {
        GridView grid = collection();
        // Wi-Fi off and mobile on makes the mobile network the active one, which should trigger
        // the Wi-Fi popup.
        Harness.network(false, true);
        Harness.tap(Harness.item(grid, 0).findViewById(R.id.download_clickable));
        // The negative button of this popup opens the account settings screen.
        Harness.answerPopup(activity, "Connect to Wi-Fi to download Harbour Lights", R.id.popup_negative_text);
        com.ralvora.privilege3.fragments.AccountFragment settings = Harness.awaitScreen(activity, com.ralvora.privilege3.fragments.AccountFragment.class);
        ((android.widget.Spinner) settings.getView().findViewById(R.id.network_selector)).setSelection(1);
        // Choosing entry 1 of the network selector gives this confirmation, after which downloads
        // can go over mobile data.
        Harness.answerPopup(activity, "Downloads may now use mobile data.", R.id.popup_positive_text);

        Harness.menu(activity, R.id.browse_nav_text);
        GridView again = Harness.collection(activity);
        Harness.tap(Harness.item(again, 0).findViewById(R.id.download_clickable));
        // On mobile data the cost warning comes before the usual size popup, so the two popups are
        // answered in that order.
        Harness.answerPopup(activity, "You are on mobile data. Downloading Harbour Lights may cost you data charges.", R.id.popup_positive_text);
        Harness.answerPopup(activity, "Download Harbour Lights (", R.id.popup_positive_text);
        Harness.awaitScreen(activity, DownloadManagerFragment.class);
        Harness.awaitDownloaded(101, 1011);
    }

    @Test
    public void aMovieDownloadsFromItsDetailsToTheChosenStorage() {
        // The card is inserted before collection() launches the app, so it is there from the
        // start; shutDown removes it again.
        File card = Harness.insertSdCard();
        GridView grid = collection();
        Harness.tap(Harness.item(grid, 0).findViewById(R.id.movie_poster_image));
        com.ralvora.privilege3.fragments.DetailsFragment details = Harness.awaitScreen(activity, com.ralvora.privilege3.fragments.DetailsFragment.class);
        Harness.idleUntil("the metadata", () -> Harness.texts(details.getView()).contains("Harbour Lights"));
        // Lets the details requests end first, so the download tap does not race a screen that is
        // still loading.
        Harness.settle(activity);
        Harness.tap(details, R.id.download_movie_clickable);
        View popup = Harness.awaitPopup(activity);
        assertTrue(Harness.texts(popup).containsAll(java.util.Arrays.asList("Save to SD card", "Save to phone memory")));
        ((android.widget.CheckBox) popup.findViewById(R.id.sdcard_check_box)).setChecked(true);
        ((android.widget.CheckBox) popup.findViewById(R.id.sdcard_check_box)).setChecked(false);
        ((android.widget.CheckBox) popup.findViewById(R.id.internal_check_box)).setChecked(false);
        // The full popup text, including the size in brackets, is checked.
        Harness.answerPopup(activity, "Download Harbour Lights (8 MB)", R.id.popup_positive_text);
        Harness.awaitScreen(activity, DownloadManagerFragment.class);
        Harness.awaitDownloaded(101, 1011);
        assertEquals(8388707, new File(card, "Privilege Movies/101.ismv").length());
        assertFalse(file("101.ismv").exists());
    }

    @Test
    public void anEpisodeDownloadsFromTheSeriesDetails() {
        GridView grid = collection();
        // Grid position 2 is the series title whose three episodes are awaited below.
        Harness.tap(Harness.item(grid, 2).findViewById(R.id.movie_poster_image));
        com.ralvora.privilege3.fragments.EpisodicDetailsFragment series = Harness.awaitScreen(activity, com.ralvora.privilege3.fragments.EpisodicDetailsFragment.class);
        android.widget.ListView episodes = series.getView().findViewById(R.id.episode_list);
        Harness.idleUntil("the episodes", () -> episodes.getAdapter().getCount() == 3);
        Harness.settle(activity);
        // The download button of the episode row at list position 2.
        Harness.tap(Harness.item(episodes, 2).findViewById(R.id.download_button));
        Harness.answerPopup(activity, "Download episode 2, Terminus?", R.id.popup_positive_text);
        Harness.awaitScreen(activity, DownloadManagerFragment.class);
        Harness.awaitDownloaded(103, 1033);
        // Episode files are named "<movie>-<child>", unlike a movie's files, which are named after
        // the movie id alone.
        assertEquals(8388707, file("103-1033.ismv").length());
        assertEquals(524288, file("103-1033_EN.isma").length());
    }

    /**
     * Movie ids in the order of DownloadManager.downloadList, which is the queue order the manager
     * screen shows.
     */
    private List<Integer> order() {
        List<Integer> ids = new ArrayList<Integer>();
        for (DownloadPack pack : DownloadManager.downloadList)
            ids.add(pack.mMovieId);
        return ids;
    }

    private View row(DownloadManagerFragment manager, int movieId) {
        android.widget.ListView list = managerList(manager);
        // Waits until the adapter's count equals the queue size, so an index in order() is also a
        // row index; with a stale adapter it could pick the wrong row.
        Harness.idleUntil("the row of " + movieId, () -> order().contains(movieId) && list.getAdapter().getCount() == order().size());
        return Harness.item(list, order().indexOf(movieId));
    }

    @Test
    public void theDownloadManagerPausesResumesReordersAndDeletes() {
        GridView grid = collection();
        DownloadManagerFragment manager = downloadFromCollection(grid, 0, "Harbour Lights");
        Harness.answerPopup(activity, "Harbour Lights is downloading", R.id.popup_positive_text);
        // Positions 3 and 1 are added while 101 is still downloading, so each is queued and gets
        // the "added to your download queue" popup.
        for (int position : new int[] {3, 1}) {
            Harness.menu(activity, R.id.browse_nav_text);
            GridView again = Harness.collection(activity);
            manager = downloadFromCollection(again, position, position == 3 ? "Paper Kites" : "The Quiet Road");
            Harness.answerPopup(activity, "has been added to your download queue.", R.id.popup_positive_text);
        }
        assertTrue(DownloadManager.isQueued(104) && DownloadManager.isQueued(102));
        // Queued titles are added at the end, in the order they were tapped.
        assertEquals(java.util.Arrays.asList(101, 104, 102), order());

        // Up moves 102 one place toward the head of the queue; down then puts it back, which shows
        // the two buttons are opposites.
        Harness.tap(row(manager, 102).findViewById(R.id.up_button));
        assertEquals(java.util.Arrays.asList(101, 102, 104), order());
        Harness.tap(row(manager, 102).findViewById(R.id.down_button));
        assertEquals(java.util.Arrays.asList(101, 104, 102), order());

        Harness.tap(row(manager, 101).findViewById(R.id.pause_button));
        assertTrue(DownloadManager.isDownloadingPaused(101, 1011));
        // Two seconds of waiting with the download paused must leave the video file short of its
        // full length.
        Harness.idleFor(2000);
        assertTrue(file("101.ismv").length() < 8388707);

        Harness.tap(row(manager, 101).findViewById(R.id.download_button));
        Harness.awaitDownloaded(101, 1011);
        assertEquals(8388707, file("101.ismv").length());
        List<String> ranges = Harness.service.ranges();
        // At least one request whose range does not start at 0 shows that the resume went on from
        // the partial file instead of starting over.
        assertTrue(ranges.toString(), ranges.stream().anyMatch(range -> !range.equals("bytes=0-")));

        Harness.tap(row(manager, 101).findViewById(R.id.delete_button));
        Harness.answerPopup(activity, "Delete Harbour Lights from this device?", R.id.popup_positive_text);
        // Deleting removes the files in the background, so their removal is awaited before the
        // queue is checked.
        Harness.idleUntil("the files to go", () -> !file("101.ismv").exists() && !file("101_EN.isma").exists());
        assertFalse(order().contains(101));
    }

    @Test
    public void anAudioLanguageChosenWhilePausedIsTheOneDownloadedAndLicensed() {
        // French is picked while the download is paused, so the language change has to take effect
        // on resume.
        DownloadManagerFragment manager = downloadFromCollection(collection(), 0, "Harbour Lights");
        Harness.answerPopup(activity, "Harbour Lights is downloading", R.id.popup_positive_text);
        Harness.tap(row(manager, 101).findViewById(R.id.pause_button));
        Harness.menu(activity, R.id.browse_nav_text);
        Harness.tap(Harness.item(Harness.collection(activity), 0).findViewById(R.id.movie_poster_image));
        com.ralvora.privilege3.fragments.DetailsFragment details = Harness.awaitScreen(activity, com.ralvora.privilege3.fragments.DetailsFragment.class);
        Harness.idleUntil("the metadata", () -> Harness.texts(details.getView()).contains("Harbour Lights"));
        Harness.settle(activity);
        Harness.tap(details.getView().findViewById(R.id.audio_selector));
        Harness.tap(Harness.languageCell(activity, "French"));
        // Changing the language asks for confirmation and then shows the size popup again, which
        // starts the download.
        Harness.answerPopup(activity, "Download the new language?", R.id.popup_positive_text);
        Harness.answerPopup(activity, "Download Harbour Lights (", R.id.popup_positive_text);
        Harness.idleUntil("the licence attempt", () -> Harness.outside.licenceRequests() == 1);
        // The French audio track must be there in full once the licence is requested.
        assertEquals(524288, file("101_FR.isma").length());
    }

    @Test
    public void aForcedSubtitleCountsInTheTotalSoTheTitleCompletesWithItsVideo() {
        GridView grid = collection();
        // No popup is answered after this download, so the test goes straight on to wait for
        // completion.
        downloadFromCollection(grid, 1, "The Quiet Road");
        Harness.awaitDownloaded(102, 1021);
        DownloadPack pack = pack(102, 1021);
        // The total adds the video, the manifest, one audio track and three 8192-byte subtitle
        // files, the forced 102_EN_F.srt among them. The pack is complete only once all of them,
        // the forced subtitle included, have arrived.
        assertEquals(8388707 + 16384 + 524288 + 3 * 8192, pack.mTotalSize);
        assertEquals(8388707, file("102.ismv").length());
        assertEquals(8192, file("102_EN_F.srt").length());
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheDownloadGoesOn() {
        GridView grid = collection();
        // Moving the service clock two hours ahead before the download starts makes the session
        // expire, so the app has to send RenewSession and carry on.
        Harness.service.advanceClock(2 * 60 * 60 * 1000L);
        downloadFromCollection(grid, 3, "Paper Kites");
        Harness.awaitDownloaded(104, 1041);
        assertTrue(Harness.service.received().contains("RenewSession"));
    }

    @Test
    public void losingTheConnectionPausesTheDownloadAndSaysSo() {
        GridView grid = collection();
        DownloadManagerFragment manager = downloadFromCollection(grid, 0, "Harbour Lights");
        Harness.answerPopup(activity, "Harbour Lights is downloading", R.id.popup_positive_text);
        // Waits until more than 1,000,000 bytes are on disk, so the connection is lost in the
        // middle of the file.
        Harness.idleUntil("part of the video", () -> file("101.ismv").length() > 1000000);
        Harness.network(false, false);
        // Switching the networks off only changes what the app sees; cutting the transfers also
        // makes the running request fail.
        Harness.service.cutTransfers();
        Harness.answerPopup(activity, "The Wi-Fi connection was lost. The download is paused.", R.id.popup_negative_text);
        assertFalse(DownloadManager.isDownloading(101, 1011));
        assertFalse(pack(101, 1011).isComplete());

        // the partial file is gone when the connection is back: resuming says so
        assertTrue(file("101.ismv").delete());
        // Wi-Fi and mobile come back before resume, so the resume fails because the file is gone
        // and not because there is no network.
        Harness.network(true, true);
        Harness.tap(row(manager, 101).findViewById(R.id.download_button));
        Harness.answerPopup(activity, "Content not found", R.id.popup_positive_text);
        assertFalse(file("101.ismv").exists());
    }

    @Test
    public void theWideLayoutOffersAudioSubtitleAndLocationChoices() {
        // The qualifiers must be set before collection() launches the app, so the wide layout with
        // the three spinners is the one inflated.
        org.robolectric.RuntimeEnvironment.setQualifiers("w820dp-h600dp-land");
        GridView grid = collection();
        DownloadManagerFragment manager = downloadFromCollection(grid, 0, "Harbour Lights");
        Harness.settle(activity);
        View row = row(manager, 101);
        android.widget.Spinner audio = row.findViewById(R.id.audio_language_spinner);
        android.widget.Spinner subtitles = row.findViewById(R.id.subtitle_spinner);
        android.widget.Spinner location = row.findViewById(R.id.download_location_spinner);
        assertEquals(java.util.Arrays.asList("English", "French"), items(audio));
        assertEquals(java.util.Arrays.asList("Off", "English", "French"), items(subtitles));
        assertEquals(java.util.Arrays.asList("Phone memory", "SD card"), items(location));
        // Index 2 is "French" in the list asserted above; the choice is expected to become "FR" on
        // the first movie in DataManager.
        subtitles.setSelection(2);
        Harness.idle();
        assertEquals("FR", DataManager.movieList.get(0).mCurrentSubLanguage);
    }

    private static List<String> items(android.widget.Spinner spinner) {
        // Spinner entries as strings in adapter order, so they can be compared with a plain list.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            out.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return out;
    }
}
