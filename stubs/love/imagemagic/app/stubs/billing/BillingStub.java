/*
 * Stands in for Google Play's billing service (outside the app): the in-app billing service that
 * Checkout binds (action com.android.vending.billing.InAppBillingService.BIND, package
 * com.android.vending) and talks to through IInAppBillingService.
 */
package love.imagemagic.app.stubs.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The billing stand-in. It answers as Play does for a user who has bought nothing: in-app and
 * subscriptions are supported, SKU details come from its own price list, there are no purchases,
 * and every purchase is refused with RESPONSE_CODE 6 (ERROR).
 * <p>
 * Only a test's own call changes that: {@link #addOwnedSubscription(String)} adds a purchased
 * subscription (unsigned, as no key is made for the app). {@link #install(Application)} puts it
 * back to the unpaid answers.
 */
public final class BillingStub extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    public static final int RESPONSE_OK = 0;
    /** The answer to a purchase: BILLING_RESPONSE_RESULT_ERROR. */
    public static final int RESPONSE_PURCHASE_REFUSED = 6;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    /** Product id to {price, price_amount_micros}; prices in USD. */
    private static final Map<String, String[]> PRICES = new LinkedHashMap<>();

    /** Subscription ids bought, added only by a test's call. */
    private static final List<String> ownedSubscriptions = new ArrayList<>();

    static {
        PRICES.put("love.imagemagic.app.week.v2", new String[]{"$1.99", "1990000"});
        PRICES.put("love.imagemagic.app.month.v2", new String[]{"$4.99", "4990000"});
        PRICES.put("love.imagemagic.app.year.v2", new String[]{"$29.99", "29990000"});
    }

    /**
     * Makes this stand-in the service that binding Play's billing service connects to, in the
     * Robolectric host of the given application, with no purchases.
     */
    public static void install(Application app) {
        synchronized (ownedSubscriptions) {
            ownedSubscriptions.clear();
        }
        BillingStub service = new BillingStub();
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(PLAY_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PLAY_PACKAGE, "com.android.vending.billing.InAppBillingService"),
                service);
    }

    /**
     * Test only: the user owns this subscription. getPurchases lists it and a purchase of it is
     * answered ITEM_ALREADY_OWNED (7).
     */
    public static void addOwnedSubscription(String productId) {
        synchronized (ownedSubscriptions) {
            ownedSubscriptions.add(productId);
        }
    }

    private static boolean isOwned(String productId) {
        synchronized (ownedSubscriptions) {
            return ownedSubscriptions.contains(productId);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESPONSE_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESPONSE_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                String[] price = PRICES.get(id);
                if (price == null) {
                    continue;
                }
                try {
                    JSONObject sku = new JSONObject();
                    sku.put("productId", id);
                    sku.put("type", type);
                    sku.put("price", price[0]);
                    sku.put("title", id + " (Image Magic)");
                    sku.put("description", "Access to all pictures");
                    sku.put("price_amount_micros", Long.parseLong(price[1]));
                    sku.put("price_currency_code", "USD");
                    details.add(sku.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESPONSE_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", isOwned(sku) ? RESPONSE_ITEM_ALREADY_OWNED : RESPONSE_PURCHASE_REFUSED);
        return result;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> datas = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("subs".equals(type)) {
            synchronized (ownedSubscriptions) {
                for (String id : ownedSubscriptions) {
                    try {
                        JSONObject purchase = new JSONObject();
                        purchase.put("orderId", "GPA.0000-" + id);
                        purchase.put("packageName", packageName);
                        purchase.put("productId", id);
                        purchase.put("purchaseTime", 1500000000000L);
                        purchase.put("purchaseState", 0);
                        purchase.put("developerPayload", "");
                        purchase.put("purchaseToken", "token-" + id);
                        purchase.put("autoRenewing", true);
                        items.add(id);
                        datas.add(purchase.toString());
                        signatures.add("");
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESPONSE_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // ITEM_NOT_OWNED: nothing here can be consumed.
        return 8;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESPONSE_OK;
    }
}
