package com.vallenex.android.throwables;

import com.vallenex.android.remotescheduler.RemoteScheduler;

/**
 * A remote scheduler service answered with an error.
 */
public class RemoteSchedulerException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The remote scheduler services that can fail.
     */
    public enum Service {
        CREATE_SCHEDULE,
        REMOVE_SCHEDULE
    }

    private final Service service;

    /**
     * @param code the status the service answered with
     */
    public RemoteSchedulerException(Service service, int code) {
        super(service + " failed with code " + code);
        this.service = service;
    }

    /**
     * @param conflict what the new schedule is in conflict with
     */
    public RemoteSchedulerException(Service service, int code, RemoteScheduler.Conflict conflict) {
        super(service + " failed with code " + code + ": " + conflict);
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
