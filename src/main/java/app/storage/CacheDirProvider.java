/*
 * Abstraction that supplies the directory for cache files.
 */
package app.storage;

import java.io.File;

public interface CacheDirProvider {
  File getCacheDir();
}
