package app.model;

import org.jetbrains.annotations.Nullable;

/**
 * The two boolean flags default to false; lineNumber stays null until set.
 */
public final class Notification {
    @Nullable public String filename = "";
    @Nullable public String function = "";
    public boolean inApp;
    @Nullable public Integer lineNumber;
    @Nullable public String module = "";
    @Nullable public String packagePrefix = "";
    public boolean isNative;
}
