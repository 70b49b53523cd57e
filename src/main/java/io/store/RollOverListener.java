/*
 * Callback that receives the name of a file once it has been rolled over.
 */
package io.store;

public interface RollOverListener {
	void onRollOver(String rolledFile);
}
