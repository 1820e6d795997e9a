package com.garvivo.app.testing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.playback.VideoPlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Starts the stand-ins and, as Robolectric binds no service by itself, creates the media session
 * service and hands its binder to bindService; destroys the service after the test.
 */
class SessionService : ExternalResource() {
    private lateinit var service: ServiceController<VideoPlaybackService>
    val component get() = ComponentName(ApplicationProvider.getApplicationContext(), VideoPlaybackService::class.java)

    override fun before() {
        StandIns.start()
        service = Robolectric.buildService(VideoPlaybackService::class.java).create()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() { service.destroy() }
}
