/*
 * Holds a list of Settings entries; the list stays null until assigned.
 */
package app.model;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class OptionList {
    @Nullable public List<Settings> values;
}
