/*
 * Converts the server's item models into Item entities in order, turning a null model list or a
 * null property list into an empty list rather than null.
 */
package love.imagemagic.app.repositories.mappers;

import java.util.ArrayList;
import java.util.List;

import love.imagemagic.app.api.models.QuicklyItemModel;
import love.imagemagic.app.repositories.entities.Item;

/**
 * Turns the server's item models into items; property names the app does not know are dropped.
 */
public class ItemMapper {

    public static List<Item> map(List<QuicklyItemModel> models) {
        List<Item> items = new ArrayList<>();
        if (models != null) {
            for (QuicklyItemModel model : models) {
                items.add(new Item(model.id, model.imageUrl, model.maskUrl, mapProperties(model.properties), model.variant));
            }
        }
        return items;
    }

    private static List<Item.Property> mapProperties(List<String> names) {
        List<Item.Property> properties = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                // Names must match enum constants exactly and case-sensitively, so "paid" is
                // dropped while "PAID" maps to PAID; a repeated name is added each time it
                // appears.
                for (Item.Property property : Item.Property.values()) {
                    if (property.name().equals(name)) {
                        properties.add(property);
                    }
                }
            }
        }
        return properties;
    }
}
