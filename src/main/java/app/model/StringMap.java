/*
 * Wraps a string-to-string HashMap that stays null until assigned.
 */
package app.model;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public final class StringMap {
    @Nullable public HashMap<String, String> entries;
}
