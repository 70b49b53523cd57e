/*
 * Decides whether a given list of files may be sent as a batch.
 */
package io.store;

import java.io.File;
import java.util.List;

public interface SendFilter {
	boolean canSend(List<File> files);
}
