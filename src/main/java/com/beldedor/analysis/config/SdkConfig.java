/*
 * Holds SDK-wide constants: version identifiers, the event type codes that EventLogger sets,
 * broadcast and config key names, and two mutable flags.
 */
package com.beldedor.analysis.config;

public class SdkConfig {

	public static final boolean DEBUG = false;

	public static final String SDK_VERSION_NAME = "3.1.0.5";
	public static final int SDK_VERSION_CODE = 3005;
	public static final int SOURCE_TYPE_SDK = 1;

	// item type
	static final int EVENT_TYPE_KEY = 3;    // key event
	static final int EVENT_TYPE_STRING = 4; // string event
	static final int EVENT_TYPE_MAP = 5;    // map or list event
	static final int EVENT_TYPE_COUNT = 6;    // count event

	// broadcast
	public static final String ACTION_BROADCAST = "com.statistics.channel.SDK_BROADCAST";
	public static final String EXTRA_KEY = "KEY";

	// config
	public static final String CONFIG_VER_KEY = "config_ver";
	public static final String KEYS_KEY = "keys";
	public static final String OPEN_KEY = "open";

	/**
	 * debugLog gates the Logger output in EventLogger and DataSender.
	 */
	public static boolean debugLog = false;
	/**
	 * UploadUrls uses this flag to choose between the two entries of each URL array.
	 */
	public static boolean useStaging = true;
}
