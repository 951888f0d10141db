/*
 * Mutable pair of nullable strings, key and value, both starting empty.
 */
package app.model;

import org.jetbrains.annotations.Nullable;

public final class KeyValue {
    @Nullable public String key = "";
    @Nullable public String value = "";
}
