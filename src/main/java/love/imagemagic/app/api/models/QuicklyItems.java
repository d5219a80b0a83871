/*
 * Wraps a list of QuicklyItemModel entries in one public field.
 */
package love.imagemagic.app.api.models;

import java.util.List;

public class QuicklyItems {
    public List<QuicklyItemModel> items;
}
