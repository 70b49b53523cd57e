/*
 * Pairs a check for whether a roll-over is due with the action that performs it.
 */
package io.store;

import java.io.IOException;

public interface RollOverPolicy {
	boolean shouldRollOver() throws IOException;
	void rollOver();
}
