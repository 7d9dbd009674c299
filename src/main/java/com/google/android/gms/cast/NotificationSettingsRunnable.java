/*
 * Holds a service and a NotificationSettings instance from construction and, when run, passes both
 * unchanged to CastRemoteDisplayLocalService.access$7300; it does no other work and keeps no other
 * state.
 */
package com.google.android.gms.cast;

final class NotificationSettingsRunnable implements Runnable {
    private final CastRemoteDisplayLocalService.NotificationSettings settings;
    private final CastRemoteDisplayLocalService service;

    NotificationSettingsRunnable(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$7300(this.service, this.settings);
    }
}
