package com.pelvivio.aps.runner.ui.view.account;

import static com.pelvivio.aps.runner.Robolectrics.await;
import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.settings.SystemSettingsFragment;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.passport.data.PassportSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Accounts;
import standin.StandInServer;

/**
 * Join, sign in and sign out, from the settings tab as the main screen opens it, on the stand-in
 * passport server. Screens are drawn to target/screens/account-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AccountScreensTest {

    /**
     * A new server is made for each test, so accounts created in one test never reach another.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Robolectrics.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static TabSettingsActivity openSettings() {
        // Each call builds a new main screen and settings tab, so the tab shows whatever state is
        // saved at that moment.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        // Robolectric's TabHost only records the tab's intent, so the settings screen is built
        // from it here.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabSettings")).getContentAsIntent();
        return Robolectric.buildActivity(TabSettingsActivity.class, tab).setup().get();
    }

    /** The view of the settings row of the key, or null when the row is not shown. */
    private static View row(TabSettingsActivity tab, String key) {
        SystemSettingsFragment settings =
                (SystemSettingsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // With a null convertView the adapter makes a new row that is not attached to the
                // list. Its position is stored in a tag because tap needs it, and reusing
                // R.id.content meets the rule that tag keys are resource ids.
                View view = list.getAdapter().getView(i, null, list);
                view.setTag(R.id.content, i);
                return view;
            }
        }
        // Null means the preference is not in the adapter, as with the sign-in button once someone
        // is signed in.
        return null;
    }

    /** Taps the settings tab's Sign in button and opens the passport screen it starts. */
    private static CustomisePassportActivity openSignIn(TabSettingsActivity tab) throws Exception {
        // The click handler sits on the row's inner text_view_button.
        row(tab, "settings_sign_in_button").findViewById(R.id.text_view_button).performClick();
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(CustomisePassportActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CustomisePassportActivity.class, started).setup().get();
    }

    private static void type(CustomisePassportActivity passport, int id, String text) {
        ((TextView) passport.findViewById(id)).setText(text);
    }

    private static void signIn(CustomisePassportActivity passport, String email, String password) {
        type(passport, R.id.username, email);
        type(passport, R.id.password, password);
        passport.findViewById(R.id.signin_button).performClick();
    }

    /** Signs in from the settings tab and waits until the passport screen is done. */
    private static CustomisePassportActivity signInFromSettings(String email, String password) throws Exception {
        CustomisePassportActivity passport = openSignIn(openSettings());
        signIn(passport, email, password);
        // The supplier returns true once the screen is finishing and null before, so await keeps
        // polling until then.
        await(() -> passport.isFinishing() ? true : null);
        return passport;
    }

    /** Taps a row of the settings list. */
    private static void tap(TabSettingsActivity tab, String key) {
        View row = row(tab, key);
        int position = (Integer) row.getTag(R.id.content);
        ((SystemSettingsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content)).getListView()
                .performItemClick(row, position, position);
        idle();
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownName(TabSettingsActivity tab) {
        View info = row(tab, "settings_user_info");
        return info == null ? null : ((TextView) info.findViewById(R.id.text_view_user_name)).getText().toString();
    }

    /** The message of the latest dialog that has one (the progress dialog has none), or null. */
    private static String errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        // An empty message is treated the same as none.
        return message == null || message.length() == 0 ? null : message.toString();
    }

    @Test
    public void joiningSignsInAndTheSettingsShowTheAccount() throws Exception {
        CustomisePassportActivity passport = openSignIn(openSettings());
        screenshot(passport, "account-sign-in");
        // The action bar's right view switches the passport screen to the join form.
        passport.findViewById(R.id.viewActionBarRight).performClick();
        idle();
        type(passport, R.id.firstname, "Jane");
        type(passport, R.id.lastname, "Runner");
        type(passport, R.id.email, "jane@example.com");
        type(passport, R.id.password, "secret5k");
        type(passport, R.id.confirm_password, "secret5k");
        type(passport, R.id.dob, "04/20/1990");
        screenshot(passport, "account-join");
        passport.findViewById(R.id.join_button).performClick();

        await(() -> passport.isFinishing() ? true : null);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(passport).getResultCode());
        // the account is the server's, and the app's session cookie is one the server knows it by
        Accounts.Account account = server.accounts().signIn("jane@example.com", "secret5k");
        assertNotNull(account);
        assertEquals("Jane", account.profile.get("firstName"));
        PassportSession session = PassportSession.load(passport);
        // The active passport id the app stored is the server's token, and byToken maps it back to
        // the account.
        assertEquals(account.id, server.accounts().byToken(session.getActivePassportId()).id);
        assertTrue(RunnerAndroidApplication.isUserLoggedIn());

        TabSettingsActivity tab = openSettings();
        screenshot(tab, "account-settings-signed-in");
        assertEquals("Jane Runner", shownName(tab));
        // the "Sync workouts" box shows the sign-in
        assertTrue(((CheckBoxPreference) ((SystemSettingsFragment) tab.getSupportFragmentManager()
                .findFragmentById(R.id.content)).findPreference("settings_sync_data")).isChecked());
        // When signed in, the sign-in row is gone from the list and the sign-out row is present.
        assertNull(row(tab, "settings_sign_in_button"));
        assertNotNull(row(tab, "settings_sign_out"));
    }

    @Test
    public void signingInWithTheAccountsPasswordAndOutAgain() throws Exception {
        // The displayName set here is the name the settings tab is expected to show.
        server.accounts().create("sam@example.com", "tempo10k").profile.put("displayName", "Sam R");
        CustomisePassportActivity passport = signInFromSettings("sam@example.com", "tempo10k");
        // signing in starts the sync of the workout log with the account
        Intent sync = shadowOf(passport).getNextStartedService();
        assertEquals(WorkoutSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(1, sync.getIntExtra("EXTRA_COMMEND", 0));

        TabSettingsActivity tab = openSettings();
        assertEquals("Sam R", shownName(tab));

        // Sign out asks twice
        tap(tab, "settings_sign_out");
        // Each confirmation is the latest dialog at the moment of its click, and idle lets the
        // second dialog appear before it is answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(RunnerAndroidApplication.isUserLoggedIn());
        // After sign-out no passport session can be loaded.
        assertNull(PassportSession.load(tab));
        assertNull(shownName(tab));
        assertNotNull(row(tab, "settings_sign_in_button"));
        screenshot(tab, "account-settings-signed-out");
    }

    @Test
    public void makingTheAccountPrivateIsKeptByTheServer() throws Exception {
        Accounts.Account account = server.accounts().create("sam@example.com", "tempo10k");
        signInFromSettings("sam@example.com", "tempo10k");
        TabSettingsActivity tab = openSettings();
        tap(tab, "settings_private");
        // await waits only until the server's profile holds any value for "public"; the value
        // itself is checked next.
        await(() -> account.profile.get("public"));
        assertEquals("false", account.profile.get("public"));

        // the settings show what the server has
        await(() -> RunnerAndroidApplication.isUserLoggedIn()
                && !UserSession.load().getCurrentUser().isAccess() ? true : null);
        CheckBoxPreference shown = (CheckBoxPreference) ((SystemSettingsFragment) openSettings()
                .getSupportFragmentManager().findFragmentById(R.id.content)).findPreference("settings_private");
        assertTrue(shown.isChecked());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndSignsNobodyIn() throws Exception {
        server.accounts().create("sam@example.com", "tempo10k");
        CustomisePassportActivity passport = openSignIn(openSettings());
        signIn(passport, "sam@example.com", "tempo5k");
        // errorShown is null while the progress dialog is the latest, so the wait lasts until the
        // error dialog appears.
        String error = await(AccountScreensTest::errorShown);
        screenshot(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "account-wrong-password");
        assertEquals("The e-mail or password is not correct.", error);
        assertFalse(passport.isFinishing());
        assertNull(PassportSession.load(passport));
        assertFalse(RunnerAndroidApplication.isUserLoggedIn());
    }

    @Test
    public void aPasswordResetIsRefusedForAnEmailWithoutAccount() throws Exception {
        server.accounts().create("sam@example.com", "tempo10k");
        CustomisePassportActivity passport = openSignIn(openSettings());
        passport.findViewById(R.id.forgot_pwd_button).performClick();
        idle();
        type(passport, R.id.email, "nobody@example.com");
        passport.findViewById(R.id.reset_pwd_button).performClick();
        assertEquals(passport.getString(R.string.passport_error_email_address_not_found),
                await(AccountScreensTest::errorShown));
        screenshot(passport, "account-reset-password");

        // Recorded dialogs are cleared so that the first attempt's error dialog cannot satisfy the
        // next wait.
        ShadowAlertDialog.reset();
        type(passport, R.id.email, "sam@example.com");
        passport.findViewById(R.id.reset_pwd_button).performClick();
        // the progress dialog goes once the server accepted the request, and no error is shown
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing() ? true : null);
        assertNull(errorShown());
    }

    @Test
    public void anEmptyEmailIsRefusedBeforeAnythingIsSent() throws Exception {
        CustomisePassportActivity passport = openSignIn(openSettings());
        signIn(passport, "", "tempo10k");
        // No await is needed because the message is shown at once, before any request; it starts
        // with a line break.
        assertEquals("\n" + passport.getString(R.string.dialog_missing_username_password), errorShown());
        // the form stays open for another try, and no request is in flight
        assertTrue(passport.findViewById(R.id.signin_button).isEnabled());
        assertFalse(passport.isFinishing());
    }
}
