/*
 * Tracks the signed-in passport session and the matching current user, and supplies cookies and
 * the user id to dataset requests. A subscription to published PassportSession objects replaces
 * the session and reloads the user whenever a new one arrives. A stored user without a session
 * counts as signed out, and both factory methods then clear that user.
 */
package com.pelvivio.aps.runner.config;

import v1.TypeRegistry;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.runner.dataset.retrofit.CookieProvider;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;

public class UserSession implements CookieProvider {

	private PassportSession session;
	private CurrentUser user;

	private UserSession() {
		session = PassportSession.load(RunnerAndroidApplication.getInstance());
		// The subscriber is this object, so every instance built by create or load listens
		// separately.
		TypeRegistry.subscribe(PassportSession.class, this, newSession -> {
			this.session = newSession;
			user = CurrentUser.loadCurrentUser();
		});
	}

	public static CookieProvider create() {
		UserSession instance = new UserSession();
		instance.user = CurrentUser.loadCurrentUser();

		// sign out
		if (instance.session == null && instance.user != null) {
			instance.user = null;
			CurrentUser.clearPreferences();
		}

		return instance;
	}

	public static UserSession load() {
		UserSession instance = new UserSession();
		// Reloads the session the constructor already read.
		instance.session = PassportSession.load(RunnerAndroidApplication.getInstance());
		instance.user = CurrentUser.loadCurrentUser();
		// sign out
		if (instance.session == null && instance.user != null) {
			instance.user = null;
			CurrentUser.clearPreferences();
		}

		return instance;
	}

	public static void logout() {
		PassportSession.clearSession(RunnerAndroidApplication.getInstance());
		CurrentUser.clearPreferences();
	}

	@Override
	public String getCookie() throws MissCookieException {
		// A missing or expired session throws instead of returning a stale cookie, so callers must
		// handle MissCookieException.
		if (session == null || session.isAuthExpired()) {
			throw new MissCookieException();
		}
		return session.buildCookieString();
	}

	public CurrentUser getCurrentUser() {
		return user;
	}

	public PassportSession getSession() {
		return session;
	}

	@Override
	public Long getUserId() throws MissCookieException {
		if (session == null || session.isAuthExpired()) {
			throw new MissCookieException();
		}
		// With a valid session but no loaded user, the result is null rather than an exception.
		return (user != null) ? user.getUserId() : null;
	}
}
