/*
 * Holds one nullable string, value, which starts empty.
 */
package app.model;

import org.jetbrains.annotations.Nullable;

public final class Token {
    @Nullable public String value = "";
}
