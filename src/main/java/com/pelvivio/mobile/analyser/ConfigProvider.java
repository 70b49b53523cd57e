/*
 * Read access to the current AnalysisConfig, which PageTracker checks before logging.
 */
package com.pelvivio.mobile.analyser;

interface ConfigProvider {
	AnalysisConfig getConfig();
}
