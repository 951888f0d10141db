/*
 * Unchecked exception holding a nullable throwable and thread in public fields, both starting
 * null.
 */
package app.crash;

import org.jetbrains.annotations.Nullable;

public final class ThreadException extends RuntimeException {
    @Nullable public Throwable cause;
    @Nullable public Thread thread;
}
