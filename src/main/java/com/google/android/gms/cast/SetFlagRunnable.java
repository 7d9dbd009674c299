/*
 * Runnable that stores a service and a boolean at construction and, when run, passes the boolean
 * unchanged to CastRemoteDisplayLocalService.access$7200.
 */
package com.google.android.gms.cast;

final class SetFlagRunnable implements Runnable {
    private final boolean flag;
    private final CastRemoteDisplayLocalService service;

    SetFlagRunnable(CastRemoteDisplayLocalService service, boolean flag) {
        this.service = service;
        this.flag = flag;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$7200(this.service, this.flag);
    }
}
