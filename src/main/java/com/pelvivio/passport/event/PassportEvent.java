/*
 * Models results of passport actions as events that carry a Type and an optional VolleyError,
 * where a non-null error marks failure. Events come only from the static factories, because every
 * constructor is private and reachable only from the nested classes. SessionEvent subclasses also
 * carry the resulting PassportSession.
 */
package com.pelvivio.passport.event;

import com.pelvivio.passport.data.PassportSession;
import com.android.volley.VolleyError;

public abstract class PassportEvent {

  /**
   * Each subclass constructor overwrites this default after calling super, so the type seen by
   * callers is the one that subclass sets.
   */
  protected Type type = Type.ForgotPassword;
  private VolleyError error;

  public VolleyError getError() {
    return error;
  }

  public Type getType() {
    return type;
  }

  public boolean hasError() {
    return error != null;
  }

  /**
   * Builds a session event of any type, such as SignIn or FbSignUp, since TypedSessionEvent takes
   * its type from the argument; a null type leaves getType returning null.
   */
  public static final PassportEvent ofType(Type type, PassportSession session, VolleyError error) {
    return new TypedSessionEvent(type, session, error);
  }

  public static final PassportEvent logout(VolleyError error) {
    return new PassportEvent.LogoutEvent(error);
  }

  public static final PassportEvent
      signUp(PassportSession session, VolleyError error) {
    return new PassportEvent.SignUpEvent(session, error);
  }

  public static final PassportEvent forgotPassword(VolleyError error) {
    return new PassportEvent.ForgotPasswordEvent(error);
  }

  private PassportEvent(VolleyError error) {
    this.error = error;
  }

  public static class LogoutEvent extends PassportEvent {

    private LogoutEvent(VolleyError error) {
      super(error);
      type = Type.Logout;
    }
  }

  public static class ForgotPasswordEvent extends PassportEvent {

    private ForgotPasswordEvent(VolleyError error) {
      super(error);
      type = Type.ForgotPassword;
    }
  }

  /**
   * Abstract so only the typed and sign-up variants are created, each fixing its own type.
   */
  public static abstract class SessionEvent extends PassportEvent {

    private PassportSession session;

    public PassportSession getSession() {
      return session;
    }

    private SessionEvent(PassportSession session, VolleyError error) {
      super(error);
      this.session = session;
    }
  }

  public static class TypedSessionEvent extends SessionEvent {

    private TypedSessionEvent(Type type, PassportSession session, VolleyError error) {
      super(session, error);
      this.type = type;
    }
  }

  public enum Type {
    SignIn, SignUp, FbSignIn, FbSignUp, ForgotPassword, Logout,
  }

  public static class SignUpEvent extends SessionEvent {

    private SignUpEvent(PassportSession session, VolleyError error) {
      super(session, error);
      type = Type.SignUp;
    }
  }

}
