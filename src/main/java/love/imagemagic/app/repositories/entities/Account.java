package love.imagemagic.app.repositories.entities;

import com.google.gson.annotations.Expose;

import love.imagemagic.app.api.models.AccountModel;

/**
 * The app's account: the bearer token for the restricted API and the subscription state. Only the
 * @Expose fields are stored.
 */
public class Account {

    @Expose
    private String bearer;
    @Expose
    private boolean subscriptionActive;

    public String getBearer() {
        return bearer;
    }

    public void setBearer(String bearer) {
        this.bearer = bearer;
    }

    /**
     * Takes the server's view of the account.
     */
    public void applyModel(AccountModel model) {
        this.subscriptionActive = model.isSubscriptionActive();
    }

    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }

    public void setSubsribtionActive() {
        this.subscriptionActive = true;
    }
}
