/*
 * Maps each ActivePassport environment to an Environment built from two base URLs: a login URL
 * taken from a fixed table and a mobile URL chosen per environment.
 */
package com.pelvivio.passport.env;

import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentUrls {

  private static Map<ActivePassport.ENV, String> urls = new HashMap<>();

  static {
    urls.put(ActivePassport.ENV.PINT, "https://login-vip.pint.dev.example");
    urls.put(ActivePassport.ENV.INT, "https://login-vip.int.dev.example");
    urls.put(ActivePassport.ENV.QA, "https://login-vip.qa.dev.example");
    urls.put(ActivePassport.ENV.REG, "https://login-vip.reg.dev.example");
    urls.put(ActivePassport.ENV.STAGE, "https://login-vip.stage.dev.example");
    urls.put(ActivePassport.ENV.PROD, "https://login.example");
  }

  /**
   * Returns null for a null environment or one without a table entry. Among the entries, PROD is
   * the only one that keeps the default mobile URL, since every other mapped environment has its
   * own branch.
   */
  public static Environment environmentFor(ActivePassport.ENV env) {
    String url = urls.get(env);
    if (TextUtils.isEmpty(url)) {
      return null;
    }

    String mobileUrl = "https://mobile.example";
    if (ActivePassport.ENV.INT == env) {
      mobileUrl = "https://mobile-vip.int.dev.example";
    } else if (ActivePassport.ENV.PINT == env) {
      mobileUrl = "https://mobile-vip.pint.dev.example";
    } else if (ActivePassport.ENV.QA == env) {
      mobileUrl = "https://mobile-vip.qa.dev.example";
    } else if (ActivePassport.ENV.REG == env) {
      mobileUrl = "https://mobile-vip.reg.dev.example";
    } else if (ActivePassport.ENV.STAGE == env) {
      mobileUrl = "https://mobile-vip.stage.dev.example";
    }
    return new Environment(url, mobileUrl);
  }
}
