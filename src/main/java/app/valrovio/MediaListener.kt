package app.valrovio

import android.service.notification.NotificationListenerService

/**
 * MediaSessionManager only hands out other apps' media sessions to a component the user has
 * enabled as a notification listener; this service is that component.
 */
class MediaListener : NotificationListenerService()
