/*
 * Runnable for a CastRemoteDisplayLocalService that reports the service's zzcd flag through
 * access$6500 and, when that flag is false, passes a message to access$6800 and stops the service.
 */
package com.google.android.gms.cast;

final class DelayedStartCheck implements Runnable {
    private final CastRemoteDisplayLocalService service;

    DelayedStartCheck(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The capacity 59 is only an initial size for the builder; longer text still appends.
        CastRemoteDisplayLocalService.access$6500(this.service, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(this.service.zzcd).toString());
        if (!this.service.zzcd) {
            CastRemoteDisplayLocalService.access$6800(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
