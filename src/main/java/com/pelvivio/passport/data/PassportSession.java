/*
 * Holds the credentials and identity of a signed-in session and moves them between four forms: a
 * JSONObject read by readFromJson, an Android Parcel, a SharedPreferences file, and a cookie
 * header string. saveSession and load write and read the same preference keys, guarded by a
 * hasSession flag, and clearSession wipes that file and also logs out of the Facebook SDK. The two
 * user objects travel only through preferences, as Jackson JSON, and are not read from the
 * JSONObject or written to a Parcel. isAuthExpired parses the stored expiry string with the shared
 * UTC date format to decide whether the external login must be renewed.
 */
package com.pelvivio.passport.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.pelvivio.runner.pojo.MobileUser;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportSession implements Parcelable {

  private static final String TAG = "PassportSession";
  /**
   * Name of the private SharedPreferences file that saveSession, load and clearSession all use, so
   * the three always act on the same stored session.
   */
  private static final String cache = "cache_passport_session";

  /**
   * Locale.US makes day and month names parse in English whatever the device language, and 'UTC'
   * is matched as literal text rather than read as a zone.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
      "EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);

  static {
    // Because the pattern only matches UTC as text, the zone must be set here so parsed times are
    // taken as UTC and not as device local time.
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private String activePassportId;
  private String activeWorksCookie;
  private String authCode;
  private String accessToken;
  private String tokenType;
  private String applicationId;
  private String activeEid;
  private String activeUsername;
  private String activeExpiredDatetime;
  private String refreshToken;

  /**
   * Zero is the value when no LOGIN_BY was ever supplied, and load uses the same zero default.
   */
  private int loginBy = 0;
  private String externalToken;
  private String authExpire;

  private MobileUser mobileUser;
  private FacebookUser facebookUser;

  private PassportSession() {
  }

  public PassportSession(JSONObject json) throws JSONException {
    readFromJson(json);
  }

  public static PassportSession create() {
    return new PassportSession();
  }

  /**
   * Only keys present in the JSON overwrite fields, so calling this on an existing session merges
   * and never clears a value; a null object changes nothing. If a getter throws JSONException,
   * fields read before it stay assigned.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    if (json == null) {
      return;
    }

    if (json.has("ACTIVEPASSPORTID")) {
      activePassportId = json.getString("ACTIVEPASSPORTID");
    }

    if (json.has("ACTIVEWORKSCOOKIE")) {
      activeWorksCookie = json.getString("ACTIVEWORKSCOOKIE");
    }

    if (json.has("authCode")) {
      authCode = json.getString("authCode");
    }

    if (json.has("access_token")) {
      accessToken = json.getString("access_token");
    }

    if (json.has("token_type")) {
      tokenType = json.getString("token_type");
    }

    if (json.has("application_id")) {
      applicationId = json.getString("application_id");
    }

    if (json.has("active_eid")) {
      activeEid = json.getString("active_eid");
    }

    if (json.has("active_username")) {
      activeUsername = json.getString("active_username");
    }

    if (json.has("active_expired_datetime")) {
      activeExpiredDatetime = json.getString("active_expired_datetime");
    }

    if (json.has("refresh_token")) {
      refreshToken = json.getString("refresh_token");
    }

    /*-- start external token related management --*/
    if (json.has("LOGIN_BY")) {
      // getInt throws JSONException when LOGIN_BY cannot be read as an int, which leaves
      // externalToken and authExpire unread.
      loginBy = json.getInt("LOGIN_BY");
    }
    if (json.has("EXTERNAL_TOKEN")) {
      externalToken = json.getString("EXTERNAL_TOKEN");
    }
    if (json.has("AUTH_EXPIRE")) {
      authExpire = json.getString("AUTH_EXPIRE");
    }
    /*-- end external token related management --*/
  }

  public String getActivePassportId() {
    return activePassportId;
  }

  public String getActiveUsername() {
    return activeUsername;
  }

  public String getActiveWorksCookie() {
    return activeWorksCookie;
  }

  public String getAuthCode() {
    return authCode;
  }

  /**
   * Gives null unless both parts are non-empty; for example, id a1 and cookie c2 give
   * ACTIVEPASSPORTID=a1;ACTIVEWORKSCOOKIE=c2 with no space after the semicolon.
   */
  public String buildCookieString() {
    if (TextUtils.isEmpty(getActivePassportId()) || TextUtils.isEmpty(getActiveWorksCookie())) {
      return null;
    }

    return "ACTIVEPASSPORTID=" + getActivePassportId() + ";ACTIVEWORKSCOOKIE="
        + getActiveWorksCookie();
  }

  public String getExternalToken() {
    return externalToken;
  }

  public int getLoginBy() {
    return loginBy;
  }

  /**
   * A missing or unparseable expiry counts as expired, so callers fall back to renewing. Otherwise
   * it is expired only when the expiry is strictly before the current time, so an expiry equal to
   * now to the millisecond is still valid.
   */
  public boolean isAuthExpired() {

    if (authExpire == null) {
      return true;
    }

    long now = System.currentTimeMillis();
    Date authExpiry;

    try {
      authExpiry = dateFormat.parse(authExpire);
    } catch (ParseException e) {
      Log.e(TAG, "Cannot parse auth expiry date " + authExpire, e);
      return true;
    }

    String logMessage = "Now = " + new Date(now) + " Auth Expiry = " + authExpiry.toString();
    return authExpiry.getTime() < now;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "PassportSession{" +
        "activePassportId='" + activePassportId + '\'' +
        ", activeWorksCookie='" + activeWorksCookie + '\'' +
        ", authCode='" + authCode + '\'' +
        ", access_token='" + accessToken + '\'' +
        ", token_type='" + tokenType + '\'' +
        ", application_id='" + applicationId + '\'' +
        ", active_eid='" + activeEid + '\'' +
        ", active_username='" + activeUsername + '\'' +
        ", active_expired_datetime='" + activeExpiredDatetime + '\'' +
        ", refresh_token='" + refreshToken + '\'' +
        ", loginBy=" + loginBy +
        ", externalToken='" + externalToken + '\'' +
        ", authExpire='" + authExpire + '\'' +
        ", mobileUser=" + mobileUser +
        '}';
  }

  /**
   * The write order must match the Parcel constructor field for field, because values are read
   * back by position. mobileUser and facebookUser are not written, so a session rebuilt from a
   * Parcel has neither.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    writeNullableString(dest, activePassportId);
    writeNullableString(dest, activeWorksCookie);
    writeNullableString(dest, authCode);
    writeNullableString(dest, accessToken);
    writeNullableString(dest, tokenType);
    writeNullableString(dest, applicationId);
    writeNullableString(dest, activeEid);
    writeNullableString(dest, activeUsername);
    writeNullableString(dest, activeExpiredDatetime);
    writeNullableString(dest, refreshToken);

    // loginBy is written with no presence flag because an int always has a value; the reader
    // relies on this.
    dest.writeInt(loginBy);
    writeNullableString(dest, externalToken);
    writeNullableString(dest, authExpire);
  }

  /**
   * Writes flag 0 for null or empty, else flag 1 then the string, so an empty string comes back
   * from a Parcel as null.
   */
  private void writeNullableString(Parcel dest, String stringToWrite) {
    if (TextUtils.isEmpty(stringToWrite)) {
      dest.writeInt(0);
    } else {
      dest.writeInt(1);
      dest.writeString(stringToWrite);
    }
  }

  public static final Parcelable.Creator<PassportSession>
      CREATOR
      = new Parcelable.Creator<PassportSession>() {
    public PassportSession createFromParcel(Parcel in) {
      return new PassportSession(in);
    }

    public PassportSession[] newArray(int size) {
      return new PassportSession[size];
    }
  };

  /**
   * Reads a presence flag before each string and only then the string, which keeps the stream
   * aligned with writeNullableString; fields whose flag is 0 stay null.
   */
  private PassportSession(Parcel parcel) {
    if (readPresenceFlag(parcel)) {
      activePassportId = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      activeWorksCookie = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      authCode = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      accessToken = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      tokenType = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      applicationId = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      activeEid = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      activeUsername = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      activeExpiredDatetime = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      refreshToken = parcel.readString();
    }
    loginBy = parcel.readInt();
    if (readPresenceFlag(parcel)) {
      externalToken = parcel.readString();
    }
    if (readPresenceFlag(parcel)) {
      authExpire = parcel.readString();
    }
  }

  private boolean readPresenceFlag(Parcel parcel) {
    return (parcel.readInt() != 0);
  }

  /**
   * Clears every stored key, including hasSession, so load returns null afterward. commit writes
   * before returning. The Facebook SDK is initialised first when needed, because LoginManager is
   * used straight after.
   */
  public static void clearSession(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(cache, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.commit();

    if (!FacebookSdk.isInitialized()) {
      FacebookSdk.sdkInitialize(context.getApplicationContext());
    }
    LoginManager.getInstance().logOut();
  }

  /**
   * Clearing first removes keys from an earlier save, for example a MOBILE_USER entry when
   * mobileUser is now null. Setting hasSession is what lets load treat the file as a session.
   */
  public void saveSession(final Context context) {
    if (context == null) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(cache, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.putBoolean("hasSession", true);

    editor.putString("activePassportId", activePassportId);
    editor.putString("activeWorksCookie", activeWorksCookie);
    editor.putString("authCode", authCode);
    editor.putString("access_token", accessToken);
    editor.putString("token_type", tokenType);
    editor.putString("application_id", applicationId);
    editor.putString("active_eid", activeEid);
    editor.putString("active_username", activeUsername);
    editor.putString("active_expired_datetime", activeExpiredDatetime);
    editor.putString("refresh_token", refreshToken);

    editor.putInt("LOGIN_BY", loginBy);
    editor.putString("EXTERNAL_TOKEN", externalToken);
    editor.putString("AUTH_EXPIRE", authExpire);

    // A serialisation failure is only logged; that key is left out and the other values are still
    // committed.
    if (mobileUser != null) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        String bundle = mapper.writeValueAsString(mobileUser);
        editor.putString("MOBILE_USER", bundle);
      } catch (JsonProcessingException e) {
        Log.e(TAG, "JsonProcessingException", e);
      }
    }
    if (facebookUser != null) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        String bundle = mapper.writeValueAsString(facebookUser);
        editor.putString("FACEBOOK_USER", bundle);
      } catch (JsonProcessingException e) {
        Log.e(TAG, "JsonProcessingException", e);
      }
    }

    editor.commit();
  }

  /**
   * Returns null when hasSession was never set or was cleared. Keys missing from the file give
   * null strings and zero for loginBy.
   */
  public static PassportSession load(Context context) {
    PassportSession session = new PassportSession();
    SharedPreferences preferences = context.getSharedPreferences(cache, Context.MODE_PRIVATE);

    if (!preferences.getBoolean("hasSession", false)) {
      return null;
    }

    session.activePassportId = preferences.getString("activePassportId", null);
    session.activeWorksCookie = preferences.getString("activeWorksCookie", null);
    session.authCode = preferences.getString("authCode", null);
    session.accessToken = preferences.getString("access_token", null);
    session.tokenType = preferences.getString("token_type", null);
    session.applicationId = preferences.getString("application_id", null);
    session.activeEid = preferences.getString("active_eid", null);
    session.activeUsername = preferences.getString("active_username", null);
    session.activeExpiredDatetime = preferences.getString("active_expired_datetime", null);
    session.refreshToken = preferences.getString("refresh_token", null);

    session.loginBy = preferences.getInt("LOGIN_BY", 0);
    session.externalToken = preferences.getString("EXTERNAL_TOKEN", null);
    session.authExpire = preferences.getString("AUTH_EXPIRE", null);

    // Stored user JSON that Jackson cannot read is logged and left null instead of failing the
    // whole load.
    String bundle = preferences.getString("MOBILE_USER", null);
    if (!TextUtils.isEmpty(bundle)) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        MobileUser user = mapper.readValue(bundle, MobileUser.class);
        session.mobileUser = user;
      } catch (IOException e) {
        Log.e(TAG, "IOException", e);
      }
    }
    bundle = preferences.getString("FACEBOOK_USER", null);
    if (!TextUtils.isEmpty(bundle)) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        FacebookUser user = mapper.readValue(bundle, FacebookUser.class);
        session.facebookUser = user;
      } catch (IOException e) {
        Log.e(TAG, "IOException", e);
      }
    }
    return session;
  }

  public String getActiveEid() {
    return activeEid;
  }

  /**
   * Set values are kept only in memory until the next saveSession.
   */
  public void setMobileUser(MobileUser mobileUser) {
    this.mobileUser = mobileUser;
  }

  public void setFacebookUser(FacebookUser facebookUser) {
    this.facebookUser = facebookUser;
  }
}
