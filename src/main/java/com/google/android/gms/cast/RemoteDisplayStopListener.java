/*
 * Completion listener for a Task<Void> that reports success or failure through access$6500. On
 * failure it also sends a Status with code 2202 to the Callbacks held in zzbs, when one is
 * present. Both paths end by passing null to access$8300.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$6500(this.service, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.access$6500(this.service, "Unable to stop the remote display, result unsuccessful");
            if (this.service.zzbs.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.zzbs.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // This runs after either branch, so null is passed whether or not the stop succeeded.
        CastRemoteDisplayLocalService.access$8300(this.service, null);
    }
}
