/*
 * Drives PassportSession through its JSON constructor, saveSession, load and parceling. It also
 * checks the app-wide views of the same state: RunnerAndroidApplication.getPassportSession and
 * UserSession's cookie. Every session is built from one sign-in answer with fixed ids, so the
 * cookie can be compared as an exact string. Expiry texts are written relative to the current
 * clock, so the outcome does not depend on the day the tests run.
 */
package com.pelvivio.passport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The signed-in session: what sign-in stores, what the app reads back as the live session, when
 * it counts as expired, and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportSessionTest {

    /**
     * One hour in milliseconds. Two hours ahead keeps a session live for the whole test.
     */
    private static final long HOUR = 3600_000L;

    /** The expiry as the sign-in service writes it: "Tue Mar 05 14:30:00 UTC 2024", in UTC. */
    private static String expiryAt(long millis) {
        // Locale.US keeps day and month names in English whatever the default locale is. The
        // quoted 'UTC' literal together with the UTC zone makes the text match the instant. For
        // example, 0 millis formats as "Thu Jan 01 00:00:00 UTC 1970".
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A session as the sign-in answer gives it. */
    private static PassportSession signedIn(String authExpire) throws Exception {
        JSONObject answer = new JSONObject()
                .put("ACTIVEPASSPORTID", "pp-42")
                .put("ACTIVEWORKSCOOKIE", "aw-7")
                .put("active_eid", "eid-1")
                .put("active_username", "runner@example.com")
                .put("LOGIN_BY", 2)
                .put("EXTERNAL_TOKEN", "fb-token");
        // A null argument leaves AUTH_EXPIRE out of the answer altogether, which gives the expiry
        // test its no-expiry case.
        if (authExpire != null) {
            answer.put("AUTH_EXPIRE", authExpire);
        }
        return new PassportSession(answer);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSavedLiveSessionIsTheAppsSessionAndGivesItsCookie() throws Exception {
        // Nothing has been saved yet in this test's application, so there is no live session.
        assertNull(RunnerAndroidApplication.getPassportSession());

        signedIn(expiryAt(System.currentTimeMillis() + 2 * HOUR)).saveSession(app());

        PassportSession loaded = RunnerAndroidApplication.getPassportSession();
        assertNotNull(loaded);
        assertEquals("pp-42", loaded.getActivePassportId());
        assertEquals("eid-1", loaded.getActiveEid());
        assertEquals("runner@example.com", loaded.getActiveUsername());
        assertEquals(2, loaded.getLoginBy());
        assertEquals("fb-token", loaded.getExternalToken());
        // The cookie joins only the two cookie fields as name=value pairs separated by ';',
        // passport id first. The eid, username and external token are not part of it.
        assertEquals("ACTIVEPASSPORTID=pp-42;ACTIVEWORKSCOOKIE=aw-7", UserSession.load().getCookie());
    }

    @Test
    public void aSessionPastItsExpiryOrWithoutOneIsNoSession() throws Exception {
        // An expiry one minute in the past.
        signedIn(expiryAt(System.currentTimeMillis() - 60_000L)).saveSession(app());
        assertTrue(PassportSession.load(app()).isAuthExpired());
        // The expired session still loads from storage. However, the application's live session
        // and UserSession's cookie both treat it as absent, and the cookie call throws
        // MissCookieException.
        assertNull(RunnerAndroidApplication.getPassportSession());
        try {
            UserSession.load().getCookie();
            fail("an expired session gave a cookie");
        } catch (MissCookieException expected) {
        }

        // Both a missing expiry and text that is not in the expected date form count as expired.
        signedIn(null).saveSession(app());
        assertTrue(PassportSession.load(app()).isAuthExpired());
        signedIn("next tuesday").saveSession(app());
        assertTrue(PassportSession.load(app()).isAuthExpired());
    }

    @Test
    public void signOutForgetsTheSession() throws Exception {
        signedIn(expiryAt(System.currentTimeMillis() + 2 * HOUR)).saveSession(app());

        // Sign-out is called on UserSession, yet it also removes the saved PassportSession.
        UserSession.logout();

        assertNull(PassportSession.load(app()));
        assertNull(RunnerAndroidApplication.getPassportSession());
    }

    @Test
    public void aSessionHandedOnInAParcelKeepsEveryField() throws Exception {
        String expiry = expiryAt(System.currentTimeMillis() + 2 * HOUR);
        Parcel parcel = Parcel.obtain();
        signedIn(expiry).writeToParcel(parcel, 0);
        // Rewinds to the start before reading. Reading from the write position would find no data.
        parcel.setDataPosition(0);

        PassportSession read = PassportSession.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after createFromParcel has finished reading it.
        parcel.recycle();

        assertEquals("ACTIVEPASSPORTID=pp-42;ACTIVEWORKSCOOKIE=aw-7", read.buildCookieString());
        assertEquals("runner@example.com", read.getActiveUsername());
        assertEquals(2, read.getLoginBy());
        assertEquals("fb-token", read.getExternalToken());
        // The expiry survives the parcel as well: two hours ahead still reads as not expired.
        assertEquals(false, read.isAuthExpired());
    }
}
