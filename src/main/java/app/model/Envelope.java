package app.model;

import org.jetbrains.annotations.Nullable;

/**
 * Every nested object starts null, while string fields start empty; check each before
 * dereferencing.
 */
public final class Envelope {
    @Nullable public Contexts header;
    @Nullable public String id = "";
    @Nullable public Exception payload;
    @Nullable public String source = "";
    @Nullable public String target = "";
    @Nullable public String reference = "";
    @Nullable public KeyValue metadata;
    @Nullable public OptionList attributes;
    @Nullable public String note = "";
    @Nullable public Token tag;
    @Nullable public StringMap properties;
}
