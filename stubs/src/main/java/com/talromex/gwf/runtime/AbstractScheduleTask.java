package com.talromex.gwf.runtime;

/**
 * Stand-in for the runtime's schedule of a service: the host sets its interval and service, then
 * calls start, and stop on shutdown.
 */
public abstract class AbstractScheduleTask {

    protected long interval;

    protected AbstractService service;

    public abstract void start();

    public abstract void stop();

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setService(AbstractService service) {
        this.service = service;
    }
}
