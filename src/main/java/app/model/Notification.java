package app.model;

import org.jetbrains.annotations.Nullable;

/**
 * The two boolean flags default to false; priority stays null until set.
 */
public final class Notification {
    @Nullable public String title = "";
    @Nullable public String body = "";
    public boolean read;
    @Nullable public Integer priority;
    @Nullable public String sender = "";
    @Nullable public String recipient = "";
    public boolean urgent;
}
