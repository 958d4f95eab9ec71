package se.belveza.Infoping.Helpers;

import se.belveza.Infoping.Entities.NotificationEntity;

/**
 * Handles what should be displayed when a notification is received.
 */
public interface NotificationHandler {
	/**
	 * Decides what is shown when a notification is received.
	 *
	 * @param notification The received notification
	 */
	boolean handleNotification(NotificationEntity notification);
}
