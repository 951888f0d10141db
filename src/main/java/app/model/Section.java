package app.model;

import org.jetbrains.annotations.Nullable;

/**
 * Notifications and timestamp start null; the string fields start empty.
 */
public final class Section {
    @Nullable public String title = "";
    @Nullable public NotificationList notifications;
    @Nullable public Long timestamp;
    @Nullable public String label = "";
    @Nullable public String description = "";
}
