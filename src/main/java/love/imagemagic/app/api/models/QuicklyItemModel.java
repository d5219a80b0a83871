/*
 * Public-field data holder: an id, image and mask URLs, property strings and a variant.
 */
package love.imagemagic.app.api.models;

import java.util.List;

public class QuicklyItemModel {
    public String id;

    public String imageUrl;

    public String maskUrl;

    public List<String> properties;

    public String variant;
}
