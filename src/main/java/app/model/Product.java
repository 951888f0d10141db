/*
 * Mutable device description: strings start empty, the boxed numbers and lowMemory start null, and
 * charging defaults to false.
 */
package app.model;

import org.jetbrains.annotations.Nullable;

public final class Product {
    /**
     * Boxed, so it stays null until set instead of defaulting to zero.
     */
    @Nullable public Double batteryLevel;
    @Nullable public String bootTime = "";
    @Nullable public String brand = "";
    public boolean charging;
    @Nullable public String connectionType = "";
    @Nullable public Long freeMemory;
    @Nullable public String id = "";
    @Nullable public String language = "";
    @Nullable public Boolean lowMemory;
    @Nullable public String manufacturer = "";
    @Nullable public Long memorySize;
    @Nullable public String model = "";
    @Nullable public String modelId = "";
    @Nullable public String name = "";
}
