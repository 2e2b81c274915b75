/*
 * Tests browsing and redeeming under Robolectric: the owned-title grid, movie and series details,
 * spending voucher credits on the redeem screen, the info popups, trailer playback and the movie
 * database helper. Tests log a fresh activity in through the shared Harness and wait for
 * asynchronous loads with idleUntil and settle. They then assert on views, DataManager state, the
 * redeem fragment's selection and what Harness.service holds. tearDown shuts the controller down
 * after each test, and the database test uses only a context, with no activity.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvora.privilege3.fragments.DetailsFragment;
import com.ralvora.privilege3.fragments.DisplayPopupFragment;
import com.ralvora.privilege3.fragments.EpisodicDetailsFragment;
import com.ralvora.privilege3.fragments.HowItWorksFragment;
import com.ralvora.privilege3.fragments.InfoPopupFragment;
import com.ralvora.privilege3.fragments.MoviesFragment;
import com.ralvora.privilege3.fragments.RedeemMoviesFragment;
import com.ralvora.privilege3.fragments.SpecialPromoFragment;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.provider.MovieSQLManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private ActivityController<PMMainActivity> app;
    private PMMainActivity activity;

    @After
    public void tearDown() {
        Harness.shutDown(app);
    }

    /**
     * Launches a fresh activity for the gb country and logs in. Which screen follows depends on
     * the account, so callers await it themselves.
     */
    private void logIn(String email, String password) {
        app = Harness.launchNewDevice("gb");
        activity = app.get();
        Harness.logIn(activity, email, password);
    }

    /**
     * Waits for the collection screen and returns its grid; the grid's items may still be loading.
     */
    private GridView collection() {
        return Harness.awaitScreen(activity, MoviesFragment.class).getView().findViewById(R.id.movie_grid);
    }

    /**
     * Taps the poster of the item at position and returns the current screen's view without
     * waiting, so callers wait for what they need before reading it.
     */
    private View openFromCollection(int position) {
        Harness.tap(Harness.item(collection(), position).findViewById(R.id.movie_poster_image));
        return Harness.screen(activity).getView();
    }

    @Test
    public void theCollectionShowsTheOwnedTitlesWithPostersOrTheirNames() {
        logIn("ann@example.com", "harbour7");
        GridView grid = collection();
        // Four owned titles are expected. Poster images arrive later, so each check waits for its
        // own load.
        Harness.idleUntil("the list", () -> grid.getAdapter().getCount() == 4);
        ImageView poster = Harness.item(grid, 0).findViewById(R.id.movie_poster_image);
        Harness.idleUntil("the poster", () -> poster.getDrawable() != null);
        // The fourth title has no poster, so its name appears in the fallback text instead.
        TextView fallback = Harness.item(grid, 3).findViewById(R.id.movie_title_fallback);
        Harness.idleUntil("the fallback title", () -> fallback.getVisibility() == View.VISIBLE);
        assertEquals("Paper Kites", fallback.getText().toString());

        openFromCollection(0);
        assertTrue(Harness.screen(activity) instanceof DetailsFragment);
    }

    @Test
    public void movieDetailsShowTheMetadataAndChangeTheTitlesLanguages() {
        logIn("ann@example.com", "harbour7");
        collection();
        View details = openFromCollection(0);
        // Waits for the title to appear, then settles the remaining loads so every metadata text
        // is in place.
        Harness.idleUntil("the metadata", () -> Harness.texts(details).contains("Harbour Lights"));
        Harness.settle(activity);
        List<String> texts = Harness.texts(details);
        // Matching against the list's toString lets an expected string sit inside one text or span
        // two adjacent texts joined by a comma and a space.
        for (String expected : new String[] {"(2019)", "Drama", "Mara Lindqvist", "Tom Reyes, Ada Novak",
                "A lighthouse keeper's daughter returns to the harbour town she left.", "(c) 2019 Example Films"})
            assertTrue(expected + " in " + texts, texts.toString().contains(expected));
        ImageView poster = details.findViewById(R.id.movie_poster_image);
        Harness.idleUntil("the poster", () -> poster.getDrawable() != null);

        Harness.tap(details.findViewById(R.id.audio_selector));
        Harness.tap(Harness.languageCell(activity, "French"));
        Harness.tap(details.findViewById(R.id.sub_selector));
        Harness.tap(Harness.languageCell(activity, "English"));
        // The picks change the current languages of the first movie in DataManager.movieList, kept
        // as codes while the selector shows the name.
        BaseItem movie = DataManager.movieList.get(0);
        assertEquals("FR", movie.mCurrentAudioLanguage);
        assertEquals("EN", movie.mCurrentSubLanguage);
        assertEquals("French", ((TextView) details.findViewById(R.id.audio_selector)).getText().toString());

        // The same view toggles the menu: visible on the first tap, gone on the second.
        Harness.tap(details.findViewById(R.id.menu_clickable));
        assertEquals(View.VISIBLE, details.findViewById(R.id.menu_layout).getVisibility());
        Harness.tap(details.findViewById(R.id.menu_clickable));
        assertEquals(View.GONE, details.findViewById(R.id.menu_layout).getVisibility());
    }

    @Test
    public void seriesDetailsListTheEpisodesInOrderAndExpandOne() {
        logIn("ann@example.com", "harbour7");
        collection();
        // Position 2 in the collection is the series.
        openFromCollection(2);
        EpisodicDetailsFragment series = Harness.awaitScreen(activity, EpisodicDetailsFragment.class);
        ListView episodes = series.getView().findViewById(R.id.episode_list);
        Harness.idleUntil("the episodes", () -> episodes.getAdapter().getCount() == 3);
        Harness.settle(activity);
        // Row 0 of the episode list is the series header, so episodes begin at row 1 in their
        // numbered order.
        View first = Harness.item(episodes, 1);
        View second = Harness.item(episodes, 2);
        assertEquals(Arrays.asList("1.", "Departure"), Harness.texts(first).subList(0, 2));
        assertEquals(Arrays.asList("2.", "Terminus"), Harness.texts(second).subList(0, 2));
        assertTrue(Harness.texts(Harness.item(episodes, 0)).contains("Northern Line"));

        // A synopsis stays hidden until its row's expand view is tapped.
        View synopsis = first.findViewById(R.id.synopsis_text);
        assertEquals(View.GONE, synopsis.getVisibility());
        Harness.tap(first.findViewById(R.id.expand_clickable));
        assertEquals(View.VISIBLE, Harness.item(episodes, 1).findViewById(R.id.synopsis_text).getVisibility());
        assertEquals("The last train leaves one passenger short.",
                ((TextView) Harness.item(episodes, 1).findViewById(R.id.synopsis_text)).getText().toString());
    }

    /** The redeem screen's grid once its four titles have loaded and their requests have ended. */
    private GridView titles(RedeemMoviesFragment redeem) {
        GridView grid = redeem.getView().findViewById(R.id.grid);
        Harness.idleUntil("the titles", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        Harness.settle(activity);
        return grid;
    }

    /**
     * The tick box of the title at position on the redeem grid.
     */
    private CheckBox box(GridView grid, int position) {
        return Harness.item(grid, position).findViewById(R.id.check_box);
    }

    @Test
    public void redeemingSpendsTheCreditsOnAMovieAndTheSeries() {
        logIn("ben@example.com", "quiet555");
        RedeemMoviesFragment redeem = Harness.awaitScreen(activity, RedeemMoviesFragment.class);
        GridView grid = titles(redeem);

        // This account has two credits, so the third tick is refused with a popup and its box is
        // cleared, leaving two of two selected.
        box(grid, 0).setChecked(true);
        box(grid, 2).setChecked(true);
        box(grid, 1).setChecked(true);
        Harness.answerPopup(activity, "You can only choose 2 titles.", R.id.popup_positive_text);
        assertFalse(box(grid, 1).isChecked());
        assertEquals("2 of 2 selected", ((TextView) redeem.getView().findViewById(R.id.titles_selected)).getText().toString());

        Harness.tap(redeem, R.id.redeem_button);
        // The confirmation names both chosen titles joined by an ampersand.
        Harness.answerPopup(activity, "Spend your credits on Harbour Lights & Northern Line?", R.id.popup_positive_text);
        GridView owned = collection();
        Harness.idleUntil("the collection", () -> owned.getAdapter().getCount() == 2);
        // Both credits are spent, on the device and on the service's account, and the collection
        // then holds the two titles.
        assertEquals(0, activity.getAvailableDownloads());
        assertEquals(0, Harness.service.account("ben@example.com").optInt("credits"));
    }

    @Test
    public void inRedeemModeAMoviesDetailsAddItToTheSelection() {
        logIn("ben@example.com", "quiet555");
        RedeemMoviesFragment redeem = Harness.awaitScreen(activity, RedeemMoviesFragment.class);
        GridView grid = titles(redeem);

        // Opening a title from the redeem grid shows the details with a redeem row. Its button
        // returns to the redeem screen with that title selected.
        Harness.tap(Harness.item(grid, 1).findViewById(R.id.movie_poster_image));
        DetailsFragment details = Harness.awaitScreen(activity, DetailsFragment.class);
        Harness.settle(activity);
        View redeemButton = details.getView().findViewById(R.id.redeem_clickable);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.redeem_row).getVisibility());
        Harness.tap(redeemButton);
        Harness.awaitScreen(activity, RedeemMoviesFragment.class);
        // The selection is read from the fragment instance captured before the details opened, so
        // the test requires that same instance to receive the new selection.
        assertEquals(Arrays.asList(102), selectedIds(redeem));
    }

    /**
     * Collects the movie ids of the fragment's current selection in its iteration order.
     */
    private List<Integer> selectedIds(RedeemMoviesFragment redeem) {
        List<Integer> ids = new ArrayList<Integer>();
        for (BaseItem item : redeem.moviesSelected)
            ids.add(item.mMovieId);
        return ids;
    }

    @Test
    public void aVoucherWithATitleShowsItsPromoAfterRedeemingThenTheCollection() {
        app = Harness.launchNewDevice("gb");
        activity = app.get();
        HowItWorksFragment form = Harness.awaitScreen(activity, HowItWorksFragment.class);
        // This voucher comes with a title of its own, so the second grid item already shows as
        // redeemed before any credit is spent.
        Harness.type(form, R.id.voucher_edit_text, "PROMO-0102");
        Harness.type(form, R.id.email_edit_text, "dora@example.com");
        Harness.type(form, R.id.pass_edit_text, "promo777");
        Harness.type(form, R.id.confirm_edit_text, "promo777");
        ((CheckBox) form.getView().findViewById(R.id.confirm_check_box)).setChecked(true);
        Harness.tap(form, R.id.create_button);
        Harness.answerPopup(activity, "Thank you for registering.", R.id.popup_positive_text);

        RedeemMoviesFragment redeem = Harness.awaitScreen(activity, RedeemMoviesFragment.class);
        GridView grid = titles(redeem);
        assertEquals("Redeemed", ((TextView) Harness.item(grid, 1).findViewById(R.id.redeemed_text)).getText().toString());
        box(grid, 0).setChecked(true);
        Harness.tap(redeem, R.id.redeem_button);
        // After redeeming, the special promo screen comes first. Its continue button then leads to
        // a collection of two titles: the voucher's own and the one chosen.
        Harness.answerPopup(activity, "Harbour Lights", R.id.popup_positive_text);

        SpecialPromoFragment promo = Harness.awaitScreen(activity, SpecialPromoFragment.class);
        assertTrue(Harness.texts(promo.getView()).contains("Your special title is ready to watch."));
        ImageView poster = promo.getView().findViewById(R.id.poster_image);
        Harness.idleUntil("the promo poster", () -> poster.getDrawable() != null);
        Harness.tap(promo, R.id.continue_button);
        GridView owned = collection();
        Harness.idleUntil("the collection", () -> owned.getAdapter().getCount() == 2);
    }

    @Test
    public void theInfoPopupsShowTheirTextsAndHandOnWhatIsTyped() {
        logIn("ben@example.com", "quiet555");
        RedeemMoviesFragment redeem = Harness.awaitScreen(activity, RedeemMoviesFragment.class);
        Harness.settle(activity);
        Harness.tap(redeem, R.id.info_button);
        // The info button shows the popup under the DISPLAYPOPUP tag, and its accept button
        // removes it again.
        DisplayPopupFragment info = (DisplayPopupFragment) activity.getFragmentManager().findFragmentByTag("DISPLAYPOPUP");
        assertNotNull(info);
        assertTrue(Harness.texts(info.getView()).contains("Each credit buys one title. Tick as many titles as you have credits, then confirm."));
        Harness.tap(info.getView().findViewById(R.id.accept_button));
        assertNull(activity.getFragmentManager().findFragmentByTag("DISPLAYPOPUP"));

        // The input popup is built directly with title and message arguments. When the positive
        // button is tapped, its listener receives the text of info_text.
        InfoPopupFragment ask = new InfoPopupFragment();
        Bundle args = new Bundle();
        args.putString(InfoPopupFragment.STRING_EXTRA_TITLE, "Gift a title");
        args.putString(InfoPopupFragment.STRING_EXTRA_MESSAGE, "Who is it for?");
        ask.setArguments(args);
        AtomicReference<String> typed = new AtomicReference<String>();
        ask.setPositiveListener((view, text) -> typed.set(text));
        ask.show(activity.getFragmentManager(), "INFOPOPUP");
        // Idling lets the transaction posted by show() run before getView is read.
        Harness.idle();
        assertEquals(Arrays.asList("Gift a title", "Who is it for?"), Harness.texts(ask.getView()).subList(0, 2));
        ((TextView) ask.getView().findViewById(R.id.info_text)).setText("Nora");
        Harness.tap(ask.getView().findViewById(R.id.popup_positive_text));
        assertEquals("Nora", typed.get());
    }

    @Test
    public void trailersOpenInAVideoPlayerAndInTheAppsOwnPlayer() {
        logIn("ann@example.com", "harbour7");
        collection();
        // Registers an outside activity that resolves VIEW intents for video/mp4, so the trailer
        // tap on the details screen has a player to start and the started intent names it.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.videoplayer";
        player.activityInfo.name = "org.example.videoplayer.PlayActivity";
        player.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = "org.example.videoplayer";
        Intent mp4 = new Intent(Intent.ACTION_VIEW).setType("video/mp4");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mp4, player);

        View details = openFromCollection(0);
        Harness.idleUntil("the metadata", () -> Harness.texts(details).contains("Harbour Lights"));
        Harness.settle(activity);
        Harness.tap(details.findViewById(R.id.trailer_reg_clickable));
        Intent started = Harness.startedActivity();
        String trailer = Harness.service.baseUrl() + "trailers/101.mp4";
        assertEquals(trailer, started.getDataString());
        assertEquals("org.example.videoplayer.PlayActivity", started.getComponent().getClassName());

        // gotoTrailer starts the app's own TrailerActivity instead of an outside player.
        activity.gotoTrailer(trailer);
        Harness.idle();
        Intent own = Harness.startedActivity();
        assertEquals(TrailerActivity.class.getName(), own.getComponent().getClassName());
        // Robolectric's media player shadow needs media info registered for the source it plays.
        // Here that is a 30000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(trailer)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ActivityController<TrailerActivity> trailerApp = Robolectric.buildActivity(TrailerActivity.class, own).setup();
        Harness.idle();
        // The player is read from TrailerActivity's private field named player.
        android.media.MediaPlayer media = (android.media.MediaPlayer) getField(trailerApp.get(), "player");
        assertTrue(media.isPlaying());
        // A full background-and-return cycle must leave the trailer playing.
        trailerApp.pause().stop().start().resume();
        assertTrue("the trailer plays on after the screen comes back", media.isPlaying());
        trailerApp.pause().stop().destroy();

        // A trailer address with no media info registered makes the activity finish during setup.
        Intent unknown = new Intent(own).putExtra(TrailerActivity.TRAILER_URL, Harness.service.baseUrl() + "trailers/none.mp4");
        ActivityController<TrailerActivity> missing = Robolectric.buildActivity(TrailerActivity.class, unknown).setup();
        assertTrue(missing.get().isFinishing());
        missing.pause().stop().destroy();
    }

    /**
     * Reads a field declared on the object's own class, not on its superclasses. Any reflection
     * failure becomes an AssertionError, so the test fails.
     */
    private static Object getField(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theMovieDatabaseHelperCreatesItsTablesAndViews() {
        // Opening the database makes the helper create its schema. sqlite_master lists every table
        // and view created, and containsAll allows extra ones.
        SQLiteDatabase db = new MovieSQLManager(Harness.context()).getReadableDatabase();
        List<String> names = new ArrayList<String>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'view')", null)) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        db.close();
        assertTrue(names.toString(), names.containsAll(Arrays.asList("browselist", "metaData", "crew", "cast", "movieslist", "browseviewlist")));
    }
}
