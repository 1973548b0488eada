/*
 * Shared log4j logger for the SDK, created once under service name face_compare_sdk.
 */
package com.talromex.face.compare.sdk.common.log;

import com.talromex.eap.log.LogFactory;

import org.apache.log4j.Logger;

/**
 * log4j日志记录
 */
public class Logs {
    public static final Logger sdkLog = LogFactory.getServiceLog("face_compare_sdk");
}
