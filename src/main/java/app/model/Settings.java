package app.model;

import org.jetbrains.annotations.Nullable;

public final class Settings {
    public boolean crashed;
    public boolean current;
    public boolean daemon;
    public long id;
    @Nullable public String name = "";
    /**
     * Priority starts at -1, unlike the other primitives, which default to false or zero.
     */
    public int priority = -1;
    @Nullable public String state = "";
}
