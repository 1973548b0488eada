/*
 * Shared log4j loggers created at class load: one for routine store activity, one for errors.
 */
package com.talromex.face.feature.store.memory.comon.log;

import com.talromex.vplus.collect.core.util.CommonUtil;

import org.apache.log4j.Logger;

public class Logs {

	public static Logger commonLog = CommonUtil.getLog("gwf-feature-memory-store");
	public static Logger errorLog = CommonUtil.getLog("gwf-feature-memory-error");

}
