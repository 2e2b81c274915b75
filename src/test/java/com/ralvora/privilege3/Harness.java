/*
 * Static helpers that play the device and the user for Robolectric tests. launchNewDevice sets SIM
 * country, network and free storage, resets ContentService and OutsideServices and launches
 * PMMainActivity. Every wait goes through idleUntil, which keeps calling idle() — run the paused
 * main looper, then deliver any DownloadManager start intents to the ServiceController in
 * downloads — until its condition holds or the deadline passes. shutDown must end every test: it
 * settles the activity, closes it, stops and destroys the download service, then newProcess resets
 * the app's static fields by reflection. The static fields service, outside and downloads, and
 * ShadowSdCardContext.card, are shared by all tests in the JVM.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.network.data.ServiceAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.ContentService;
import standin.OutsideServices;

/**
 * Plays the device's part for tests and the start example: starts the stand-ins, points the app
 * at them, sets the SIM country, launches the app and idles the paused main looper until a
 * screen shows.
 */
public final class Harness {
    /**
     * Limit for a single idleUntil wait; when it passes, the test fails with a message that names
     * what it was waiting for.
     */
    private static final long DEADLINE_MS = 30000;
    /**
     * Built once per JVM and reused by every test; startServices resets its data on each new
     * device.
     */
    public static ContentService service;
    public static OutsideServices outside;

    private Harness() {
    }

    /** Starts the stand-ins once, gives them fresh data and points the app at them. */
    public static void startServices() {
        try {
            // The services are built only on the first call; later calls reuse them and only reset
            // their data.
            if (service == null) {
                service = new ContentService();
                outside = new OutsideServices();
            }
            service.reset();
            outside.reset();
        } catch (java.io.IOException e) {
            // An IOException from building or resetting a service fails the test at once, as an
            // AssertionError.
            throw new AssertionError(e);
        }
        // Runs after the reset so that the app sends every request to the reset service's URL.
        ServiceAddress.use(service.serviceUrl());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setSimCountry(String iso) {
        // launchNewDevice passes "" for a device with no SIM country.
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso(iso);
    }

    /** Connects the device to Wi-Fi, or to mobile data only, or to nothing. */
    public static void network(boolean wifi, boolean mobile) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifiInfo = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                wifi ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, wifi);
        android.net.NetworkInfo mobileInfo = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                mobile ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, mobile);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // The active network is Wi-Fi when Wi-Fi is on, else mobile if that is on, else null,
        // which the app sees as offline; so mobile is active only while Wi-Fi is off.
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    /** Puts an SD card with about 3.5 GB free into the device. */
    public static File insertSdCard() {
        // The card folder sits next to the app's external files folder. ShadowSdCardContext reads
        // the static card field, which newProcess clears.
        File card = new File(context().getExternalFilesDir(null).getParentFile(), "sdcard");
        ShadowSdCardContext.card = card;
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(card, 1000000, 900000, 900000);
        return card;
    }

    /** Turns the GPS off, so that no location fix can come. */
    public static void noLocationFix() {
        android.location.LocationManager lm = (android.location.LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
    }

    /** A GPS fix at a place that the geocoder puts in the given country. */
    public static void locationFix(String country) {
        // ShadowCountryGeocoder turns any fix into this country; the fix is stamped with the
        // current time and delivered while the looper is idled.
        ShadowCountryGeocoder.country = country;
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    public static ActivityController<PMMainActivity> launch() {
        // Starts the services only if none exist yet, so a relaunch after close() keeps their
        // data; launchNewDevice resets it first.
        if (service == null)
            startServices();
        // setup() takes the activity through create, start and resume before the looper is idled.
        ActivityController<PMMainActivity> controller = Robolectric.buildActivity(PMMainActivity.class).setup();
        idle();
        return controller;
    }

    /** Closes the activity; the process, its download service and its files stay. */
    public static void close(ActivityController<PMMainActivity> controller) {
        // An activity that is already destroyed is skipped, so close() can run twice. Static state
        // is kept, so a later launch sees the same downloads.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        idle();
    }

    /** Ends the test: closes the activity, stops the download service and forgets the process. */
    public static void shutDown(ActivityController<PMMainActivity> controller) {
        try {
            if (controller != null)
                settle(controller.get());
            close(controller);
            if (downloads != null) {
                stopDownloads();
                downloads.destroy();
            }
        } finally {
            downloads = null;
            newProcess();
        }
    }

    /** Pauses a download the test left running until its threads and requests end, so none writes after its folders are cleared. */
    private static void stopDownloads() {
        // pauseDownload is called on each pass, since a queued download can start after the
        // previous pause. The wait ends only when no thread is running code from DownloadManager's
        // package and NetworkManager has no request thread.
        idleUntil("the downloads to stop", () -> {
            DownloadManager.pauseDownload();
            return Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                    .noneMatch(frame -> frame.getClassName().startsWith(DownloadManager.class.getPackage().getName() + ".")) && !networkBusy();
        });
    }

    /** Lets the app run for a while, as a user who waits before the next tap. */
    public static void idleFor(long millis) {
        // Waits by the wall clock while still idling, so background download threads keep making
        // progress.
        long end = System.currentTimeMillis() + millis;
        idleUntil(millis + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** Lets requests under way finish (a few seconds at most), as a user waits for a screen to load. */
    public static void settle(Activity activity) {
        // Unlike idleUntil, this never fails: after 5 seconds it returns even if the screen is
        // still loading. Loading means the loading overlay is visible or a network request is
        // running.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            View overlay = activity.findViewById(R.id.loading_overlay);
            boolean loading = overlay != null && overlay.getVisibility() == View.VISIBLE;
            if (!loading && !networkBusy())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean networkBusy() {
        try {
            // Reads NetworkManager's private requestThread field, which is non-null while a
            // request is running; if the field is renamed, the test fails with an AssertionError.
            java.lang.reflect.Field thread = com.ralvora.privilege3.network.NetworkManager.class.getDeclaredField("requestThread");
            thread.setAccessible(true);
            return thread.get(com.ralvora.privilege3.network.NetworkManager.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The download service, created as the system would when the app starts it. */
    public static ServiceController<DownloadManager> downloads;

    /** Creates the services the app has asked to start, or delivers their start commands. */
    private static void runStartedServices() {
        Intent intent;
        // Takes every start intent the app has queued and ignores those for other services. The
        // first DownloadManager intent creates the service; every intent, the first included, is
        // then delivered to onStartCommand with flags 0 and start id 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!DownloadManager.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (downloads == null)
                downloads = Robolectric.buildService(DownloadManager.class, intent).create();
            downloads.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Clears what a process keeps in static fields, as a new process would start without it. */
    private static void newProcess() {
        // Lists get new empty ones, listeners a new CopyOnWriteArrayList, singletons and folders
        // null, and LocationHelper a new Timer. Each name must match a declared field, or
        // setStatic fails the test.
        setStatic(DownloadManager.class, "downloadList", new ArrayList<Object>());
        setStatic(DownloadManager.class, "fullDownloadList", new ArrayList<Object>());
        setStatic(DownloadManager.class, "downloadOrder", new ArrayList<Object>());
        setStatic(DownloadManager.class, "downloadListeners", new java.util.concurrent.CopyOnWriteArrayList<Object>());
        setStatic(DownloadManager.class, "activeGroup", null);
        setStatic(DownloadManager.class, "activePack", null);
        setStatic(DownloadManager.class, "instance", null);
        setStatic(DownloadManager.class, "internalDirectory", null);
        setStatic(DownloadManager.class, "externalDirectory", null);
        setStatic(DownloadManager.class, "fileDirectory", null);
        setStatic(com.ralvora.privilege3.download.DownloadGroup.class, "instance", null);
        setStatic(DataManager.class, "movieList", new ArrayList<Object>());
        setStatic(DataManager.class, "key", null);
        setStatic(ContentPositionTracker.class, "trackedItems", null);
        setStatic(ContentPositionTracker.class, "seriesTrackedItems", null);
        setStatic(OptionalDialogDisplayManager.class, "mInstance", null);
        setStatic(com.ralvora.privilege3.network.NetworkManager.class, "networkManager", null);
        setStatic(LocationHelper.class, "updateListener", null);
        setStatic(LocationHelper.class, "DEBUG_COUNTRY", null);
        setStatic(LocationHelper.class, "timer", new java.util.Timer());
        setStatic(PMMainActivity.class, "redeemFrag", null);
        setStatic(PMMainActivity.class, "loaderDisplay", false);
        setStatic(PMMainActivity.class, "optionsEnabled", false);
        ShadowSdCardContext.card = null;
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver is enough only for static fields, which are the only ones this is
            // used for.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        // The looper runs before the services are handled, so a service the app starts while the
        // looper runs is created in the same call.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    public static void idleUntil(String what, BooleanSupplier condition) {
        // The condition is checked after each idle and before the deadline, so a condition that
        // becomes true late still passes. The 10 ms sleep gives background threads time to run.
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen shown in fragment_container. */
    public static Fragment screen(Activity activity) {
        // Null when the container holds no fragment.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A new device with the given SIM country ("" for none), started against fresh stand-ins. */
    public static ActivityController<PMMainActivity> launchNewDevice(String simCountry) {
        // SIM, network and storage are set before launch, so the app sees them when it starts.
        setSimCountry(simCountry);
        network(true, true);
        // a phone memory with about 3.5 GB free
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        startServices();
        return launch();
    }

    /** Waits until the screen in fragment_container is of the given class, and returns it. */
    public static <T extends Fragment> T awaitScreen(Activity activity, Class<T> screen) {
        // The view must also exist, so callers can run findViewById on the returned screen right
        // away.
        idleUntil(screen.getSimpleName(), () -> screen.isInstance(screen(activity)) && screen(activity).getView() != null);
        return screen.cast(screen(activity));
    }

    /** The collection's grid once its four titles have loaded and their requests have ended. */
    public static android.widget.GridView collection(Activity activity) {
        android.widget.GridView grid = awaitScreen(activity, com.ralvora.privilege3.fragments.MoviesFragment.class).getView().findViewById(R.id.movie_grid);
        // Four titles are expected; the settle after it lets the grid's own requests end before
        // the test taps anything.
        idleUntil("the collection", () -> grid.getAdapter().getCount() == 4);
        settle(activity);
        return grid;
    }

    /** The popup's view once one shows. */
    public static View awaitPopup(Activity activity) {
        idleUntil("a popup", () -> popup(activity) != null);
        return popup(activity);
    }

    public static View popup(Activity activity) {
        // A popup counts only while the fragment tagged "POPUP" exists and is visible; otherwise
        // this returns null.
        Fragment popup = activity.getFragmentManager().findFragmentByTag("POPUP");
        return popup == null || !popup.isVisible() ? null : popup.getView();
    }

    public static void type(Fragment screen, int id, String text) {
        ((TextView) screen.getView().findViewById(id)).setText(text);
    }

    /** Presses the device's Back. */
    public static void onBack(Activity activity) {
        activity.onBackPressed();
        idle();
    }

    /** Taps a view as a user would, then lets the main looper run. */
    public static void tap(View view) {
        // performClick runs the view's click listener; idle then runs whatever the listener
        // posted.
        view.performClick();
        idle();
    }

    public static void tap(Fragment screen, int id) {
        tap(screen.getView().findViewById(id));
    }

    /** From the registration screen of a new device, opens Login and logs in. */
    public static void logIn(Activity activity, String email, String password) {
        // Expects the new device's first screen, HowItWorksFragment; on any other screen the wait
        // times out.
        tap(awaitScreen(activity, com.ralvora.privilege3.fragments.HowItWorksFragment.class), R.id.log_in_button);
        com.ralvora.privilege3.fragments.LoginFragment login = awaitScreen(activity, com.ralvora.privilege3.fragments.LoginFragment.class);
        type(login, R.id.email_edit_text, email);
        type(login, R.id.pass_edit_text, password);
        tap(login, R.id.log_in_button);
    }

    /** Queues a request through the app's NetworkManager and waits for its parsed response. */
    public static com.ralvora.privilege3.network.data.ApiRequest.ApiResponse send(com.ralvora.privilege3.network.data.ApiRequest request) {
        // Holds the ApiResponse, or the Exception or StatusLine of a failure; anything but an
        // ApiResponse fails the test.
        java.util.concurrent.atomic.AtomicReference<Object> result = new java.util.concurrent.atomic.AtomicReference<Object>();
        request.responseListener = new com.ralvora.privilege3.network.NetworkResponseListener() {
            public void receivedResponse(com.ralvora.privilege3.network.data.ApiRequest sent, com.ralvora.privilege3.network.data.ApiRequest.ApiResponse response) {
                result.set(response);
            }

            public void failedWithException(com.ralvora.privilege3.network.data.ApiRequest sent, Exception e) {
                result.set(e);
            }

            public void failedWithStatus(com.ralvora.privilege3.network.data.ApiRequest sent, org.apache.http.StatusLine status) {
                result.set(status);
            }
        };
        com.ralvora.privilege3.network.NetworkManager.getInstance().queueNetworkRequest(request);
        idleUntil("the response", () -> result.get() != null);
        if (!(result.get() instanceof com.ralvora.privilege3.network.data.ApiRequest.ApiResponse))
            throw new AssertionError("request failed: " + result.get());
        return (com.ralvora.privilege3.network.data.ApiRequest.ApiResponse) result.get();
    }

    /** Opens the drop-down menu and taps one of its items. */
    public static void menu(Activity activity, int item) {
        tap(activity.findViewById(R.id.menu_button));
        // The newest PopupWindow is taken to be the menu the first tap just opened.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    /** Waits for a popup, checks that its texts hold the expected one, and taps one of its buttons. */
    public static void answerPopup(Activity activity, String expected, int button) {
        View popup = awaitPopup(activity);
        List<String> texts = texts(popup);
        // The expected text is matched against the joined list of texts, so a prefix or a part of
        // one line is enough.
        if (!texts.toString().contains(expected))
            fail("popup " + texts + " lacks " + expected);
        Fragment answered = activity.getFragmentManager().findFragmentByTag("POPUP");
        tap(popup.findViewById(button));
        // Waits until the answered fragment has been removed, so a popup found by the next call is
        // a new one and not the old one closing.
        idleUntil("the popup to close", () -> !answered.isAdded());
    }

    /** Taps the link (ClickableSpan) of a text view. */
    public static void tapLink(TextView view) {
        android.text.Spanned text = (android.text.Spanned) view.getText();
        // Only the first ClickableSpan is clicked; a text with no span fails with an exception.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(view);
        idle();
    }

    /** The cell of the language window (a PopupWindow with a grid) that shows the given name. */
    public static TextView languageCell(Activity activity, String name) {
        android.widget.GridView grid = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.language_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built fresh through the adapter with no recycled view, not taken from
            // the grid's children; the first cell whose text matches is returned.
            TextView cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.language);
            if (cell.getText().toString().equals(name))
                return cell;
        }
        throw new AssertionError("no language " + name);
    }

    /** The child view of a list or grid that shows the item at a position, once it is laid out. */
    public static View item(android.widget.AdapterView<?> list, int position) {
        // A position outside the visible range is scrolled to first; the wait then lasts until the
        // child at position minus the first visible position is laid out.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
            list.setSelection(position);
        idleUntil("item " + position, () -> list.getChildCount() > position - list.getFirstVisiblePosition() && position >= list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Waits until the download of a movie or episode is complete. */
    public static void awaitDownloaded(int movie, int child) {
        // The pack is null until the title is queued, so both null and incomplete keep the wait
        // going.
        idleUntil("the download of " + movie,
                () -> DownloadManager.getDownloadPack(movie, child) != null && DownloadManager.getDownloadPack(movie, child).isComplete());
    }

    /** The last activity the app started. */
    public static Intent startedActivity() {
        // Robolectric removes each intent it returns from its queue, so a second call returns a
        // different intent or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts of every visible TextView under root, in layout order. */
    public static List<String> texts(View root) {
        // Text views with text give their text; empty ones with a hint give the hint in square
        // brackets.
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                out.add(text.toString());
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() == 0 && hint != null && hint.length() > 0)
                out.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }
}
