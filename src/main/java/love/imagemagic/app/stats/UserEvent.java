/*
 * Builds a Gson-serializable analytics record for one item view. It holds the session index at
 * construction and the item's property enum names and variant. At most one share and one purchase
 * can be added to it later.
 */
package love.imagemagic.app.stats;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserEvent {
    @SerializedName("item")
    private Item item;
    @SerializedName("purchase")
    private Purchase purchase;
    @SerializedName("share")
    private Share share;

    /**
     * The session index is read once here, so later counter changes don't alter this event. A null
     * property list yields an empty list.
     */
    public UserEvent(love.imagemagic.app.repositories.entities.Item item, SessionCounter counter) {
        this.item = new Item();
        this.item.sessionIndex = counter.getIndex();
        this.item.properties = new ArrayList<>();
        if (item.getProperties() != null) {
            for (Enum property : item.getProperties()) {
                this.item.properties.add(property.name());
            }
        }
        this.item.variant = item.getVariant();
    }

    public void recordShare(String target) {
        // Only the first share is kept; later calls with any target are ignored.
        if (this.share == null) {
            this.share = new Share();
            this.share.target = target;
        }
    }

    public void recordPurchase(String tier) {
        // As with shares, only the first tier recorded is kept.
        if (this.purchase == null) {
            this.purchase = new Purchase();
            this.purchase.tier = tier;
        }
    }

    private class Item {
        @SerializedName("session_index")
        int sessionIndex;
        List<String> properties;
        String variant;
    }

    private class Purchase {
        String tier;
    }

    private class Share {
        String target;
    }

    private class Trigger {
        @SerializedName("campaign_id")
        String campaignId;
    }
}
