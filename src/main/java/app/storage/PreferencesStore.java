/*
 * Abstraction over SharedPreferences: reading, getting an editor and committing it.
 */
package app.storage;

import android.content.SharedPreferences;

public interface PreferencesStore {
  SharedPreferences get();
  SharedPreferences.Editor edit();
  boolean commit(SharedPreferences.Editor editor);
}
