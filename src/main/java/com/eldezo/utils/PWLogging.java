/*
 * Logging switch, kept apart from PWConstant.LOGGING, which is false.
 */
package com.eldezo.utils;

public interface PWLogging {

	public static final boolean LOGGING = true;
}
