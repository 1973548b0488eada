package com.talromex.vplus.collect.core.util;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's common helpers: named loggers and a log line of a map.
 */
public class CommonUtil {

    public static Logger getLog(String name) {
        return Logger.getLogger(name);
    }

    public static String generLogByMap(Map<?, ?> map) {
        return map.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
