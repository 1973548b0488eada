/*
 * Creates the store's configuration source at class load, wired to ConfChangeTrigger, and reads
 * keys from it with a caller-supplied default.
 */
package com.talromex.face.feature.store.memory.conf;

import com.talromex.vplus.zk.ConfigInfo;

public class ConfigFactory {

	public static ConfigInfo configInfo = new ConfigInfo(
			"gwf-face-feature-store-memory", new ConfChangeTrigger());

	public static String getConfigByKey(String key, String defaultValue) {
		return configInfo.getCfg(key, defaultValue);
	}
}
