package com.talromex.vplus.collect.core.util;

import com.talromex.gwf.runtime.AbstractService;

/**
 * Stand-in for the platform's status report: the status of the service is written to its log.
 */
public class ListenerCallerUtil {

    public static void callStatus(AbstractService service, StatusCode status, String desc, int count,
            long time, String taskName) {
        service.getLog().info("service=" + service.getName() + " status=" + status + " task=" + taskName
                + " desc=" + desc + " count=" + count + " time=" + time);
    }
}
