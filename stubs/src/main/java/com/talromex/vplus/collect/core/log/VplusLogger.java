package com.talromex.vplus.collect.core.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's shared error log.
 */
public class VplusLogger {

    public static final Logger errorLogger = Logger.getLogger("vplus-error");
}
