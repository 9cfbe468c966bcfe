/*
 * Shared string keys for passing a barcode scan's result, its type, error details and requested
 * scan modes.
 */
package com.solberix.optimus;

public interface ZBarConstants {
	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	public static final String ERROR_INFO = "ERROR_INFO";
	public static final String SCAN_MODES = "SCAN_MODES";
}
