/*
 * Gson model of the account response; only subscription_active is read, through
 * Account.applyModel.
 */
package love.imagemagic.app.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountModel {
    @Expose
    @SerializedName("subscription_active")
    private boolean subscriptionActive;

    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }
}
