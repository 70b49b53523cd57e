package com.pelvivio.runner.pojo;

/**
 * POJO representation of the user's gender.
 */
public enum Gender {
	/**
	 * NONE is listed first, so its ordinal is 0.
	 */
	NONE, MALE, FEMALE
}
