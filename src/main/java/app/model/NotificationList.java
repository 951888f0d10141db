/*
 * Wraps a mutable list of Notification frames that starts empty, not null.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class NotificationList {
    @Nullable public List<Notification> frames = new ArrayList<>();
}
