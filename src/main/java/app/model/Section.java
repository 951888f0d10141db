package app.model;

import org.jetbrains.annotations.Nullable;

/**
 * Stacktrace and threadId start null; the string fields start empty.
 */
public final class Section {
    @Nullable public String module = "";
    @Nullable public NotificationList stacktrace;
    @Nullable public Long threadId;
    @Nullable public String type = "";
    @Nullable public String value = "";
}
