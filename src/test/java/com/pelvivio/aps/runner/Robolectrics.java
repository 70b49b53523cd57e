/*
 * Helpers shared by the Robolectric tests: polling until a value appears, drawing a screen to a
 * PNG, finding a view by its text, and setting up the StandInServer with a signed-in account.
 * await() alternates main-looper idling with short sleeps, so results from background threads get
 * delivered to the main thread. The server and sign-in helpers are meant to be called in order:
 * startServer, then account, then signIn.
 */
package com.pelvivio.aps.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.LoginStatusChangedEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.passport.data.PassportSession;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import session.SessionManager;
import standin.Accounts;
import standin.StandInServer;

/**
 * Waits for work that the app hands to background threads (Volley, Retrofit) and back to the main
 * looper, draws what a screen shows, finds a view by its text, starts the stand-in server and signs
 * in on it.
 */
public final class Robolectrics {

    private Robolectrics() {
    }

    /** Runs the main looper until the condition gives a value, for at most ten seconds. */
    public static <T> T await(Callable<T> condition) {
        // The ten-second deadline is checked before each pass, so the condition runs at least once
        // if it is reached in time.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Running the main looper's pending tasks first lets results posted from
                // background threads land before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                // Null means "not yet"; any other value, even false or an empty list, ends the
                // wait.
                if (value != null) {
                    return value;
                }
                // The 20 ms sleep gives background threads time to progress between passes.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition ends the wait at once as a test failure, with no
            // retry.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /** Draws the activity's window to target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws the view to target/screens/NAME.png. */
    public static void screenshot(View root, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gets a 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first screenshot.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The shown view of the class that holds a shown text view with the text, found by walking up from the text. */
    public static <T extends View> T shownWith(View root, Class<T> type, String text) {
        // A match is a TextView that is shown and whose text contains the string as a substring.
        // The search is depth-first in child order, and the first match that has an ancestor of
        // the type wins.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            // Starts at the text view itself and stops when a parent is not a View, such as the
            // window root.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (type.isInstance(v)) {
                    return type.cast(v);
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = shownWith(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in server on its port, waiting (up to two minutes) while another test run on this machine holds the port. */
    public static StandInServer startServer() throws Exception {
        // Only BindException is retried, every 500 ms; any other failure of start() is thrown at
        // once.
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
            try {
                return new StandInServer().start();
            } catch (java.net.BindException busy) {
                // Once 120,000 ms have passed, the last bind failure is rethrown.
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
            }
        }
    }

    /** A new account of the stand-in with the person's names (e-mail: the first name at example.org). */
    public static Accounts.Account account(StandInServer server, String first, String last) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is, so the
        // address does not change between machines.
        Accounts.Account account = server.accounts().create(first.toLowerCase(Locale.ROOT) + "@example.org", "secret");
        account.profile.put("firstName", first);
        account.profile.put("lastName", last);
        return account;
    }

    /** Signs in with a new session token of the account on the stand-in, with the account's names; gives the token. */
    public static String signIn(StandInServer server, Accounts.Account account) throws Exception {
        // The server issues the token, and the same token goes into the session cookies, so the
        // app's requests are accepted as this account.
        String token = server.accounts().newToken(account);
        signIn(account.id, account.profile.get("firstName"), account.profile.get("lastName"), token);
        return token;
    }

    /**
     * Leaves what the app's sign-in leaves: a live passport session whose cookies hold the token, the
     * current user, the user session handed on as the application's start does, and the login event.
     */
    public static void signIn(long userId, String first, String last, String token) throws Exception {
        // AUTH_EXPIRE is written in this pattern in UTC, 3,600,000 ms (one hour) ahead, so the
        // session is live during the test.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        new PassportSession(new JSONObject()
                .put("ACTIVEPASSPORTID", token)
                .put("ACTIVEWORKSCOOKIE", token)
                .put("AUTH_EXPIRE", format.format(new Date(System.currentTimeMillis() + 3600_000L))))
                .saveSession(RuntimeEnvironment.getApplication());
        // The login event is posted last, after the passport session, the current user and the
        // user session are stored.
        CurrentUser user = new CurrentUser(userId);
        user.setFirstName(first);
        user.setLastName(last);
        user.saveCurrentUser();
        SessionManager.getInstance().setUserSession(UserSession.create());
        LoginStatusChangedEvent.post(true);
    }
}
