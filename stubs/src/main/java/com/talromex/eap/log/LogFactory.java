package com.talromex.eap.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's log factory: a log4j logger under the service's name.
 */
public class LogFactory {

    public static Logger getServiceLog(String name) {
        return Logger.getLogger(name);
    }
}
