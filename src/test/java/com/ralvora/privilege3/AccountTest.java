/*
 * Drives the main activity under Robolectric through the account flows: registering with a
 * voucher, logging in, silent re-login after a lost session, temporary and changed passwords,
 * settings, the menu, voucher codes, help links and the country picker. Each test starts a fresh
 * activity through the shared Harness, types into fields and taps views, and answers every popup
 * by its expected text and button. It then checks the screen shown, the stored preferences and
 * what Harness.service received or holds. tearDown shuts the controller down after every test, so
 * no state carries between them.
 */
package com.ralvora.privilege3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvora.privilege3.fragments.AboutFragment;
import com.ralvora.privilege3.fragments.AccountFragment;
import com.ralvora.privilege3.fragments.ChangePasswordFragment;
import com.ralvora.privilege3.fragments.DownloadManagerFragment;
import com.ralvora.privilege3.fragments.EnterCodeFragment;
import com.ralvora.privilege3.fragments.ForgotPasswordFragment;
import com.ralvora.privilege3.fragments.HelpFragment;
import com.ralvora.privilege3.fragments.HowItWorksFragment;
import com.ralvora.privilege3.fragments.LocationFragment;
import com.ralvora.privilege3.fragments.LoginFragment;
import com.ralvora.privilege3.fragments.LostCodeFragment;
import com.ralvora.privilege3.fragments.MoviesFragment;
import com.ralvora.privilege3.fragments.RedeemMoviesFragment;
import com.ralvora.privilege3.fragments.SplashFragment;
import com.ralvora.privilege3.fragments.TemporaryPasswordFragment;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Controller for the launched activity, kept so tearDown can shut it down.
     */
    private ActivityController<PMMainActivity> app;
    private PMMainActivity activity;

    @After
    public void tearDown() {
        Harness.shutDown(app);
    }

    /**
     * Launches a fresh activity for the gb country; every test calls this, directly or through
     * logIn, before touching activity.
     */
    private void start() {
        app = Harness.launchNewDevice("gb");
        activity = app.get();
    }

    private void logIn(String email, String password) {
        start();
        Harness.logIn(activity, email, password);
    }

    /**
     * Waits for the registration screen, then fills in the given voucher and address, a fixed
     * matching password pair and the ticked confirm box, so only voucher and address vary between
     * attempts. Because it waits for the screen first, it also works when a refused attempt has
     * left the form showing.
     */
    private HowItWorksFragment fillRegistration(String voucher, String email) {
        HowItWorksFragment form = Harness.awaitScreen(activity, HowItWorksFragment.class);
        Harness.type(form, R.id.voucher_edit_text, voucher);
        Harness.type(form, R.id.email_edit_text, email);
        Harness.type(form, R.id.pass_edit_text, "kites123");
        Harness.type(form, R.id.confirm_edit_text, "kites123");
        ((android.widget.CheckBox) form.getView().findViewById(R.id.confirm_check_box)).setChecked(true);
        return form;
    }

    @Test
    public void registersWithAVoucherAndLandsOnTheRedeemScreenWithItsCredits() {
        // Set before start() so the activity is created under this build model.
        org.robolectric.shadows.ShadowBuild.setModel("Pixel 8 Pro");
        start();
        Harness.tap(fillRegistration("GIFT-0002", "cleo+films@example.com"), R.id.create_button);

        Harness.answerPopup(activity, "Thank you for registering.", R.id.popup_positive_text);
        Harness.awaitScreen(activity, RedeemMoviesFragment.class);
        // The voucher used here grants two titles, so the new account lands on the redeem screen
        // with two downloads available.
        assertEquals(2, activity.getAvailableDownloads());
        assertNotNull("the service got the address as typed", Harness.service.account("cleo+films@example.com"));
        assertTrue(activity.hasLoggedIn());
    }

    @Test
    public void registrationRefusesABadAddressLocallyAndShowsTheServicesVoucherError() {
        start();
        // The address lacks an at sign, so the app refuses it on the device, and the check below
        // proves no RegisterUser request went out.
        Harness.tap(fillRegistration("GIFT-0002", "cleo.example.com"), R.id.create_button);
        Harness.answerPopup(activity, "Please enter a valid e-mail address.", R.id.popup_positive_text);
        assertFalse(Harness.service.received().contains("RegisterUser"));

        Harness.tap(fillRegistration("USED-0001", "cleo@example.com"), R.id.create_button);
        // The two refused vouchers give the same message and differ only in the bracketed code
        // after it. After each refusal the form is still the current screen.
        Harness.answerPopup(activity, "This voucher code is not valid. (40020", R.id.popup_positive_text);
        Harness.tap(fillRegistration("NOPE-9999", "cleo@example.com"), R.id.create_button);
        Harness.answerPopup(activity, "This voucher code is not valid. (40004", R.id.popup_positive_text);
        assertTrue(Harness.screen(activity) instanceof HowItWorksFragment);
    }

    @Test
    public void logsInWithTheRightPasswordOnlyAndKeepsItForSilentLogin() {
        org.robolectric.shadows.ShadowBuild.setModel("Pixel 8 Pro");
        start();
        // The wrong password is refused and the login screen stays with the address still filled
        // in, so only the password is retyped below.
        Harness.logIn(activity, "ann@example.com", "wrong-one");
        Harness.answerPopup(activity, "The password is incorrect.", R.id.popup_positive_text);

        LoginFragment login = Harness.awaitScreen(activity, LoginFragment.class);
        Harness.type(login, R.id.pass_edit_text, "harbour7");
        Harness.tap(login, R.id.log_in_button);
        Harness.awaitScreen(activity, MoviesFragment.class);
        // After success the working password is stored in preferences under pm.USER_PASSWORD, the
        // value a later silent login uses.
        assertEquals("harbour7", DataManager.getStringPreference(activity, "pm.USER_PASSWORD"));
    }

    @Test
    public void aSessionTheServiceNoLongerKnowsIsRenewedBySilentLogin() {
        logIn("ann@example.com", "harbour7");
        Harness.awaitScreen(activity, MoviesFragment.class);
        // Dropping every session on the service makes the next authorised request fail, which is
        // what triggers the silent login.
        Harness.service.forgetSessions();

        Harness.menu(activity, R.id.browse_nav_text);
        // Three list requests are expected: one when the collection first loaded, the one refused
        // after the sessions were dropped, and its retry after the silent login. Login is counted
        // twice for the same reason.
        Harness.idleUntil("the retried list", () -> Collections.frequency(Harness.service.received(), "RequestProductList") == 3);
        assertEquals(2, Collections.frequency(Harness.service.received(), "Login"));
        assertTrue(activity.isLoggedIn());
        assertTrue(Harness.screen(activity) instanceof MoviesFragment);
    }

    @Test
    public void whenSilentLoginFailsItsLogInButtonOpensLogin() throws Exception {
        logIn("ann@example.com", "harbour7");
        Harness.awaitScreen(activity, MoviesFragment.class);
        Harness.service.forgetSessions();
        // Changing the stored account's address means the saved credentials no longer match it, so
        // the silent login itself fails and the expiry popup appears.
        Harness.service.account("ann@example.com").put("email", "closed@example.com");

        Harness.menu(activity, R.id.browse_nav_text);
        // The popup's positive button leads to the login screen, and the activity counts as logged
        // out.
        Harness.answerPopup(activity, "Your session has expired. Please log in again.", R.id.popup_positive_text);
        Harness.awaitScreen(activity, LoginFragment.class);
        assertFalse(activity.isLoggedIn());
    }

    /**
     * Goes from the login screen to the forgotten-password form, submits the address and answers
     * the confirmation with its negative button. It returns the password Harness.service recorded
     * as mailed to that address. The caller must already be on the login screen.
     */
    private String forgotPassword(String email) {
        Harness.tap(Harness.awaitScreen(activity, LoginFragment.class), R.id.forgot_pass_text);
        ForgotPasswordFragment forgot = Harness.awaitScreen(activity, ForgotPasswordFragment.class);
        Harness.type(forgot, R.id.email_edit_text, email);
        Harness.tap(forgot, R.id.send_button);
        Harness.answerPopup(activity, "We have sent a temporary password to " + email + ".", R.id.popup_negative_text);
        return Harness.service.mailedPassword(email);
    }

    @Test
    public void forgotPasswordMailsATemporaryPasswordAndReturnsToLogin() {
        start();
        // On the first screen this button only opens the login screen, which forgotPassword then
        // expects.
        Harness.tap(Harness.awaitScreen(activity, HowItWorksFragment.class), R.id.log_in_button);
        assertNotNull(forgotPassword("ann@example.com"));
        Harness.awaitScreen(activity, LoginFragment.class);
    }

    @Test
    public void aTemporaryPasswordMustBeReplacedAndTheNewOneLogsIn() {
        start();
        Harness.tap(Harness.awaitScreen(activity, HowItWorksFragment.class), R.id.log_in_button);
        String temporary = forgotPassword("ann@example.com");
        LoginFragment login = Harness.awaitScreen(activity, LoginFragment.class);
        Harness.type(login, R.id.email_edit_text, "ann@example.com");
        // Logging in with the mailed temporary password opens the replacement screen instead of
        // the collection.
        Harness.type(login, R.id.pass_edit_text, temporary);
        Harness.tap(login, R.id.log_in_button);

        TemporaryPasswordFragment change = Harness.awaitScreen(activity, TemporaryPasswordFragment.class);
        Harness.type(change, R.id.new_edit_text, "lantern9");
        // The confirmation differs by one character, so the save is refused on the device and no
        // ChangeTemporaryPassword request reaches the service.
        Harness.type(change, R.id.confirm_edit_text, "lantern8");
        Harness.tap(change, R.id.save_button);
        Harness.answerPopup(activity, "The passwords do not match.", R.id.popup_negative_text);
        assertFalse(Harness.service.received().contains("ChangeTemporaryPassword"));

        // Only the confirmation is retyped; the new-password field keeps its earlier text.
        Harness.type(change, R.id.confirm_edit_text, "lantern9");
        Harness.tap(change, R.id.save_button);
        Harness.answerPopup(activity, "Your new password has been saved.", R.id.popup_negative_text);
        Harness.awaitScreen(activity, MoviesFragment.class);
        // The service now holds the replacement password for the account.
        assertEquals("lantern9", Harness.service.account("ann@example.com").optString("password"));
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheMatchThenSavesTheNewOne() {
        logIn("ann@example.com", "harbour7");
        Harness.awaitScreen(activity, MoviesFragment.class);
        Harness.menu(activity, R.id.account_nav_text);
        Harness.tap(Harness.awaitScreen(activity, AccountFragment.class), R.id.change_password_text);
        ChangePasswordFragment change = Harness.awaitScreen(activity, ChangePasswordFragment.class);

        // Each attempt fixes one field and leaves the others as typed, so the checks are seen in
        // order: first a wrong current password, then a mismatched confirmation, then success.
        Harness.type(change, R.id.current_edit_text, "guess");
        Harness.type(change, R.id.new_edit_text, "beacon42");
        Harness.type(change, R.id.confirm_edit_text, "beacon42");
        Harness.tap(change, R.id.save_button);
        Harness.answerPopup(activity, "The password is incorrect.", R.id.popup_positive_text);

        Harness.type(change, R.id.current_edit_text, "harbour7");
        Harness.type(change, R.id.confirm_edit_text, "beacon43");
        Harness.tap(change, R.id.save_button);
        Harness.answerPopup(activity, "The passwords you entered do not match.", R.id.popup_negative_text);

        Harness.type(change, R.id.confirm_edit_text, "beacon42");
        Harness.tap(change, R.id.save_button);
        Harness.answerPopup(activity, "Your new password has been saved.", R.id.popup_positive_text);
        Harness.awaitScreen(activity, MoviesFragment.class);
        // The new password is stored both in preferences and on the service's account.
        assertEquals("beacon42", DataManager.getStringPreference(activity, "pm.USER_PASSWORD"));
        assertEquals("beacon42", Harness.service.account("ann@example.com").optString("password"));
    }

    @Test
    public void settingsStoreMobileDataAndDefaultLanguagesAndShowThemAgain() {
        logIn("ann@example.com", "harbour7");
        Harness.awaitScreen(activity, MoviesFragment.class);
        Harness.menu(activity, R.id.account_nav_text);
        AccountFragment settings = Harness.awaitScreen(activity, AccountFragment.class);

        Spinner network = settings.getView().findViewById(R.id.network_selector);
        // The network spinner starts at Off, read from the text view inside its selected row.
        assertEquals("Off", ((TextView) network.getSelectedView().findViewById(R.id.textView1)).getText().toString());
        // Position 1 turns mobile data on. The popup confirming it is dismissed with its negative
        // button, and the preference becomes true.
        network.setSelection(1);
        Harness.answerPopup(activity, "Downloads may now use mobile data.", R.id.popup_negative_text);
        assertTrue(DataManager.getMobilePref(activity));

        Harness.tap(settings, R.id.audio_selector);
        Harness.tap(Harness.languageCell(activity, "French"));
        Harness.tap(settings, R.id.sub_selector);
        Harness.tap(Harness.languageCell(activity, "Dutch"));
        // The selectors show language names while preferences keep codes: French as FR, Dutch as
        // NL.
        assertEquals("FR", DataManager.getStringPreference(activity, "pm.AUDIO_LANGUAGE_SETTTING"));
        assertEquals("NL", DataManager.getStringPreference(activity, "pm.SUB_LANGUAGE_SETTTING"));

        // Leaving for Help and coming back builds a new settings screen, which must read all three
        // stored choices back into its views.
        Harness.menu(activity, R.id.help_nav_text);
        Harness.awaitScreen(activity, HelpFragment.class);
        Harness.menu(activity, R.id.account_nav_text);
        settings = Harness.awaitScreen(activity, AccountFragment.class);
        assertEquals(1, ((Spinner) settings.getView().findViewById(R.id.network_selector)).getSelectedItemPosition());
        assertEquals("French", ((TextView) settings.getView().findViewById(R.id.audio_selector)).getText().toString());
        assertEquals("Dutch", ((TextView) settings.getView().findViewById(R.id.sub_selector)).getText().toString());

        // Turning mobile data on again after "don't show again" asks nothing.
        Spinner again = settings.getView().findViewById(R.id.network_selector);
        again.setSelection(0);
        // Idling after each selection lets that change be handled on its own before the next one
        // is made.
        Harness.idle();
        again.setSelection(1);
        Harness.idle();
        assertEquals(null, Harness.popup(activity));
    }

    @Test
    public void theMenuGreysMemberItemsWhileLoggedOutAndOpensEachScreenAfterLogin() {
        start();
        Harness.awaitScreen(activity, HowItWorksFragment.class);
        // While logged out the settings item does nothing: the first screen stays, and the item's
        // text uses the menu_disabled colour.
        Harness.menu(activity, R.id.account_nav_text);
        assertTrue(Harness.screen(activity) instanceof HowItWorksFragment);
        // The latest popup window is the drop-down menu that Harness.menu just opened.
        TextView settingsItem = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.account_nav_text);
        assertEquals(activity.getResources().getColor(R.color.menu_disabled), settingsItem.getCurrentTextColor());

        // Logged out, this item opens the login screen directly; logged in, the same item first
        // asks for confirmation, as at the end of this test.
        Harness.menu(activity, R.id.logout_nav_text);
        LoginFragment login = Harness.awaitScreen(activity, LoginFragment.class);
        Harness.type(login, R.id.email_edit_text, "ann@example.com");
        Harness.type(login, R.id.pass_edit_text, "harbour7");
        Harness.tap(login, R.id.log_in_button);
        Harness.awaitScreen(activity, MoviesFragment.class);

        // After login every member item opens its own screen.
        Harness.menu(activity, R.id.account_nav_text);
        Harness.awaitScreen(activity, AccountFragment.class);
        Harness.menu(activity, R.id.download_nav_text);
        Harness.awaitScreen(activity, DownloadManagerFragment.class);
        Harness.menu(activity, R.id.code_nav_text);
        Harness.awaitScreen(activity, EnterCodeFragment.class);
        Harness.menu(activity, R.id.about_nav_text);
        Harness.awaitScreen(activity, AboutFragment.class);
        Harness.menu(activity, R.id.help_nav_text);
        Harness.awaitScreen(activity, HelpFragment.class);
        Harness.menu(activity, R.id.browse_nav_text);
        Harness.awaitScreen(activity, MoviesFragment.class);

        Harness.menu(activity, R.id.logout_nav_text);
        Harness.answerPopup(activity, "Do you want to log out?", R.id.popup_positive_text);
        Harness.awaitScreen(activity, LoginFragment.class);
        assertFalse(activity.isLoggedIn());
    }

    @Test
    public void aVoucherCodeAddsCreditsAndAnUnknownCodeIsRefused() {
        logIn("ann@example.com", "harbour7");
        Harness.awaitScreen(activity, MoviesFragment.class);
        Harness.menu(activity, R.id.code_nav_text);
        EnterCodeFragment code = Harness.awaitScreen(activity, EnterCodeFragment.class);

        // An unknown code is refused, and the code field stays available for a second try.
        Harness.type(code, R.id.code_text, "NOPE-0000");
        Harness.tap(code, R.id.submit_button);
        Harness.answerPopup(activity, "This voucher code is not valid.", R.id.popup_positive_text);

        Harness.type(code, R.id.code_text, "GIFT-0003");
        Harness.tap(code, R.id.submit_button);
        Harness.answerPopup(activity, "You have 3 more titles to choose.", R.id.popup_negative_text);
        // ann owns every title, so the redeem screen hands on to the collection.
        Harness.collection(activity);
        // The voucher's three titles become the available downloads.
        assertEquals(3, activity.getAvailableDownloads());
    }

    @Test
    public void helpAndAboutOpenTheirLinksMailAndStore() {
        start();
        Harness.awaitScreen(activity, HowItWorksFragment.class);
        Harness.menu(activity, R.id.help_nav_text);
        HelpFragment help = Harness.awaitScreen(activity, HelpFragment.class);
        Harness.tap(help, R.id.faqs_text);
        // Each outside link must match exactly, including its query of campaign, the launched
        // country and the language.
        assertEquals("http://help.movies.example/faq?campaign=3&country=gb&lang=EN", Harness.startedActivity().getDataString());
        // The support address opens a chooser whose wrapped intent is a mailto for the country's
        // support address.
        Harness.tapLink(help.getView().findViewById(R.id.support_contact_text));
        Intent chooser = Harness.startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support-gb@movies.example", mail.getData().getSchemeSpecificPart());

        Harness.tap(help, R.id.lost_code_text);
        LostCodeFragment lost = Harness.awaitScreen(activity, LostCodeFragment.class);
        Harness.tapLink(lost.getView().findViewById(R.id.lost_code_text));
        // The lost-code link opens a store listing, so only the market scheme prefix is checked.
        assertTrue(Harness.startedActivity().getDataString().startsWith("market://details?id="));

        Harness.menu(activity, R.id.about_nav_text);
        AboutFragment about = Harness.awaitScreen(activity, AboutFragment.class);
        assertEquals("Version 1.0", ((TextView) about.getView().findViewById(R.id.about_info)).getText().toString());
        Harness.tap(about, R.id.terms_clickable);
        assertEquals("http://help.movies.example/terms?campaign=3&country=gb&lang=EN", Harness.startedActivity().getDataString());
        Harness.tap(about, R.id.privacy_clickable);
        assertEquals("http://help.movies.example/privacy?campaign=3&country=gb&lang=EN", Harness.startedActivity().getDataString());
    }

    @Test
    public void theCountryPickerRunsTheSplashAgainForThePickedCountry() {
        start();
        Harness.awaitScreen(activity, HowItWorksFragment.class);
        activity.gotoLocation();
        LocationFragment picker = Harness.awaitScreen(activity, LocationFragment.class);
        // The wording requests made so far are counted before picking, so the check below can
        // require exactly one more.
        int packs = Collections.frequency(Harness.service.received(), "RequestAppWordingContent");

        Harness.tap(picker, R.id.netherlands_clickable);
        // Picking a country returns to the splash at once, before any idling, and the splash then
        // leads back to the first screen.
        assertTrue(Harness.screen(activity) instanceof SplashFragment);
        Harness.awaitScreen(activity, HowItWorksFragment.class);
        // The picked country is stored as its ISO code.
        assertEquals("NL", LocationHelper.getISOLocation(activity));
        assertEquals(packs + 1, Collections.frequency(Harness.service.received(), "RequestAppWordingContent"));
    }
}
