package com.talromex.vplus.collect.core.log;

import com.talromex.vplus.collect.core.constant.VplusModuleName;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's record of failed engine answers: an answer whose STATUS_CODE is
 * present and not 0 is written to the broken-message log of its module.
 */
public class BrokenLogger {

    private static final Logger log = Logger.getLogger("vplus-broken");

    public static void loggerEngineError(VplusModuleName module, Map<?, ?> message) {
        Object code = message.get("STATUS_CODE");
        if (code != null && !"0".equals(code.toString())) {
            log.error(module + " 引擎处理失败: " + message);
        }
    }
}
