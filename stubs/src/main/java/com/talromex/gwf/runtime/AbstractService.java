package com.talromex.gwf.runtime;

import org.apache.log4j.Logger;

/**
 * Stand-in for a service hosted by the runtime: its name, its schedule and its log.
 */
public abstract class AbstractService {

    private final String name;

    private final AbstractScheduleTask schedule;

    private final Logger log;

    public AbstractService(String name, AbstractScheduleTask schedule) {
        this.name = name;
        this.schedule = schedule;
        this.log = Logger.getLogger(name);
    }

    public String getName() {
        return name;
    }

    public AbstractScheduleTask getSchedule() {
        return schedule;
    }

    public Logger getLog() {
        return log;
    }
}
