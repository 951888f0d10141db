package app.model;

import org.jetbrains.annotations.Nullable;

/**
 * String fields start empty rather than null, but nothing stops a later null assignment.
 */
public final class Product {
    /**
     * Boxed numbers stay null until set, so callers must check before unboxing.
     */
    @Nullable public Double price;
    @Nullable public String name = "";
    @Nullable public String description = "";
    public boolean active;
    @Nullable public String code = "";
    @Nullable public Long quantity;
    @Nullable public String url = "";
    @Nullable public String imageUrl = "";
    @Nullable public Boolean verified;
    @Nullable public String category = "";
    @Nullable public Long size;
    @Nullable public String color = "";
    @Nullable public String brand = "";
    @Nullable public String sku = "";
}
