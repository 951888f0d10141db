/*
 * Mutable event record whose string fields start empty and whose nested model objects start null
 * until assigned.
 */
package app.model;

import org.jetbrains.annotations.Nullable;

public final class Envelope {
    @Nullable public Contexts contexts;
    @Nullable public String id = "";
    @Nullable public Exception exception;
    @Nullable public String level = "";
    @Nullable public String platform = "";
    @Nullable public String release = "";
    @Nullable public KeyValue sdk;
    /**
     * Thread entries live in OptionList.values, which is also null at first.
     */
    @Nullable public OptionList threads;
    @Nullable public String timestamp = "";
    @Nullable public Token user;
    @Nullable public StringMap tags;
}
