/*
 * Static checks of a PassportEvent's type. Each compares enum identity, so a null event throws
 * NullPointerException.
 */
package com.pelvivio.passport.event;

public class EventTypeChecks<T> {

  public static boolean isFbSignIn(PassportEvent passportEvent) {
    return PassportEvent.Type.FbSignIn == passportEvent.getType();
  }

  public static boolean isFbSignUp(PassportEvent passportEvent) {
    return PassportEvent.Type.FbSignUp == passportEvent.getType();
  }

  public static boolean isSignIn(PassportEvent passportEvent) {
    return PassportEvent.Type.SignIn == passportEvent.getType();
  }
}
