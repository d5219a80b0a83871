package love.imagemagic.app.repositories.entities;

import java.util.List;

/**
 * One picture of the feed: the image, the mask that covers it, and its properties. Cached with
 * plain Gson in items.json.
 */
public class Item {

    private String id;
    private String imageUrl;
    private String maskUrl;
    private List<Property> properties;
    private String variant;

    public Item(String id, String imageUrl, String maskUrl, List<Property> properties, String variant) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.maskUrl = maskUrl;
        this.properties = properties;
        this.variant = variant;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public String getVariant() {
        return variant;
    }

    /**
     * Needs a subscription.
     */
    public boolean isPaid() {
        return properties != null && properties.contains(Property.PAID);
    }

    /**
     * The mask is shown in grey.
     */
    public boolean isGrayScaled() {
        return properties != null && properties.contains(Property.GRAYSCALE);
    }

    public enum Property {
        PAID, GRAYSCALE
    }
}
