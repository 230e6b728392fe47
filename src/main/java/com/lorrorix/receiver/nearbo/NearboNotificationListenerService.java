package com.lorrorix.receiver.nearbo;

import android.service.notification.NotificationListenerService;

/**
 * Enabled as a notification listener, it lets the app read the TV's active media sessions
 * ({@code MediaSessionManager.getActiveSessions}) for the phone remote's now-playing and transport
 * keys. The notifications themselves are not used.
 */
public final class NearboNotificationListenerService extends NotificationListenerService {
}
