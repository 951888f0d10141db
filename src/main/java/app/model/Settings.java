package app.model;

import org.jetbrains.annotations.Nullable;

public final class Settings {
    public boolean enabled;
    public boolean visible;
    public boolean locked;
    public long duration;
    @Nullable public String text = "";
    /**
     * Level starts at -1, unlike the other primitives, which default to false or zero.
     */
    public int level = -1;
    @Nullable public String hint = "";
}
