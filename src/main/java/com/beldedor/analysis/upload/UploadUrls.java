/*
 * Returns the log, config and registration endpoints from fixed two-entry arrays, with
 * SdkConfig.useStaging choosing the index.
 */
package com.beldedor.analysis.upload;

import com.beldedor.analysis.config.SdkConfig;

public class UploadUrls {

	/**
	 * These constants serve only as array indexes, 0 and 1.
	 */
	private static final byte MODE_OFF = 0;
	private static final byte MODE_ON = 1;

	private static final String STA_LOG_URL = "http://sta.test.tracker-one.example/log";
	private static final String CONF_URL = "http://ecs-hk-01.tracker-one.example:99/tracking_sdk_conf.lua";

	public static final String ACCOUNT_LOG_URL = "https://accountkit.vendor.example/v1.0/account/log";

	private static final String[] logUrls = { "http://c.sta.tracker-one.example/log", "http://c-sta.tracker-two.example/log" };

	private static final String[] confUrls = { "http://i.tracker-one.example/tracking_sdk_conf.lua",
			"http://i.tracker-one.example/tracking_sdk_conf.lua" };

	private static final String[] registerUrls = { "http://a.sta.tracker-one.example/userRegister",
			"http://a-sta.tracker-two.example/ios/userRegister" };

	public static String getLogUrl() {
		// useStaging set to true selects MODE_OFF, index 0, and false selects index 1; with the
		// default true, entry 0 is returned.
		byte mode = SdkConfig.useStaging ? MODE_OFF : MODE_ON;
		return logUrls[mode];
	}

	public static String getConfUrl() {
		byte mode = SdkConfig.useStaging ? MODE_OFF : MODE_ON;
		// Both confUrls entries hold the same string, so the flag has no effect on this result.
		return confUrls[mode];
	}

	public static String getRegisterUrl() {
		byte mode = SdkConfig.useStaging ? MODE_OFF : MODE_ON;
		return registerUrls[mode];
	}

}
