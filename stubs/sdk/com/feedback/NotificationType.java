// Stand-in for the outside feedback SDK (com.feedback), which cannot be had.
package com.feedback;

public enum NotificationType {
	NotificationBar
}
