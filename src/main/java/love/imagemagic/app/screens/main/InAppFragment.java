/*
 * Subscription screen: it loads three subscription SKUs and any existing purchases through the
 * Checkout billing library, shows their prices, starts a purchase or restores an active one, and
 * confirms each purchase with the backend before marking the cached account as subscribed.
 * onActivityCreated creates the UI checkout, registers PurchaseListener as the purchase flow and
 * loads the inventory; the loaded subs product goes to displayProducts, which stores it for
 * startPurchase. A purchase success, or a PURCHASED entry found during restore, calls
 * verifyPurchase. Its result runs activateSubscription, which notifies the host's InAppListener
 * and updates the account. The progress dialog and the purchasing flag are shared by all of these
 * steps.
 */
package love.imagemagic.app.screens.main;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import love.imagemagic.app.R;
import love.imagemagic.app.api.ApiClient;
import love.imagemagic.app.api.RestrictedAPI;
import love.imagemagic.app.api.models.AcknowledgedModel;
import love.imagemagic.app.core.AppInitializer;
import love.imagemagic.app.repositories.AccountRepository;
import love.imagemagic.app.screens.base.BaseFragment;
import love.imagemagic.app.util.DensityUtils;
import love.imagemagic.app.util.RxTransformers;
import love.imagemagic.app.repositories.entities.Account;
import love.imagemagic.app.screens.WebViewActivity;
import love.imagemagic.app.views.MaskedImageView;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.UiCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ResponseCodes;

public class InAppFragment extends BaseFragment {
    /**
     * Maps each SKU id to the short name passed to onSubscribed; a SKU that is missing here
     * notifies no one.
     */
    private static final Map<String, String> productNames;
    @BindView(R.id.masked_image)
    protected MaskedImageView maskedImage;

    private UiCheckout checkoutSession;
    private Inventory inventory;
    /**
     * Set by startPurchase and cleared only in showError and PurchaseListener.onError, so it stays
     * set after a successful verification.
     */
    private boolean purchasing = false;
    /**
     * The subs product from the latest inventory load. It is null until displayProducts runs, and
     * startPurchase reads its purchases.
     */
    private Inventory.Product products;
    private ApiClient apiClient;
    @BindView(R.id.scroll)
    protected ScrollView scroll;

    @BindView(R.id.button_week)
    protected Button buttonWeek;
    @BindView(R.id.top_text)
    protected TextView topText;
    @BindView(R.id.button_prev)
    protected ImageButton buttonPrev;
    @BindView(R.id.button_next)
    protected ImageButton buttonNext;

    @BindView(R.id.long_sub_wrapper)
    protected ConstraintLayout longSubWrapper;
    @BindView(R.id.month_price)
    protected TextView monthPrice;
    @BindView(R.id.year_price)
    protected TextView yearPrice;
    @BindView(R.id.recovery)
    protected TextView recovery;

    private InAppFragment.InAppListener listener;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement InAppListener; if it does not, attaching throws a
        // RuntimeException.
        if(!(context instanceof InAppFragment.InAppListener))
            throw new RuntimeException(context.toString() + " must implement InAppListener");
        else
            this.listener = (InAppFragment.InAppListener)context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_in_app, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.apiClient = ApiClient.getInstance(this.getContext().getApplicationContext());
        this.setupProgressDialog();

        Billing billing = AppInitializer.getInstance().getBilling();
        // IntentSenderLauncher starts the billing intent from this fragment, so the result arrives
        // in this fragment's onActivityResult.
        checkoutSession = Checkout.forUi(new IntentSenderLauncher(this), this, billing);
        // PurchaseListener handles the results of this flow, which startPurchase later passes to
        // builder.purchase through getPurchaseFlow().
        checkoutSession.createPurchaseFlow(new PurchaseListener());
        checkoutSession.start();
        inventory = checkoutSession.makeInventory();
        // Requests all existing purchases plus the three subscription SKUs; the callback hands the
        // result to onSubscriptionsLoaded.
        inventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus("subs",
                        "love.imagemagic.app.week.v2",
                        "love.imagemagic.app.month.v2",
                        "love.imagemagic.app.year.v2"),
                result -> onSubscriptionsLoaded(result));
    }

    private void onSubscriptionsLoaded(Inventory.Products result) {
        displayProducts(result.get("subs"));
    }

    private void setupProgressDialog() {
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getResources().getString(R.string.in_app_progress_dialog_title));
        // The dialog's window is made not focusable.
        this.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @OnClick(R.id.button_next)
    protected void onClickNext() {
        this.listener.onNextClicked();
    }

    @OnClick(R.id.button_prev)
    protected void onClickPrev() {
        this.listener.onPreviousClicked();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the next line, which reads the bound scroll field.
        ButterKnife.bind(this, view);
        // Every scroll change renders the masked image again.
        this.scroll.getViewTreeObserver().addOnScrollChangedListener(() -> refreshMask());
    }

    private void refreshMask() {
        this.maskedImage.renderMasked();
    }

    @OnClick(R.id.info)
    public void onClickInfo() {
        Intent infoIntent = new Intent(this.getActivity(), WebViewActivity.class);
        // WebViewActivity reads the page address from the "url_for_open" extra.
        infoIntent.putExtra("url_for_open", "http://help.example/help.html");
        this.startActivity(infoIntent);
        this.getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

    }

    @OnClick(R.id.recovery)
    protected void recoverInApps() {
        // The dialog is hidden either by restoreSubscription when no purchase is found, or by the
        // success or error path of verifyPurchase. The request reloads purchases only, not SKUs.
        this.progressDialog.show();
        inventory.load(Inventory.Request.create().loadAllPurchases(), result -> restoreSubscription(result));
    }

    private void restoreSubscription(Inventory.Products loaded) {
        Purchase activeSub = null;
        // Picks the first PURCHASED subscription. For example, with entries CANCELLED then
        // PURCHASED, the second one is verified.
        Iterator subIterator = loaded.get("subs").getPurchases().iterator();

        while(subIterator.hasNext()) {
            Purchase purchase = (Purchase)subIterator.next();
            if(purchase.state == Purchase.State.PURCHASED) {
                activeSub = purchase;
                break;
            }
        }

        if(activeSub != null) {
            // The token is sent as verifyData and the SKU as the userId parameter. That same SKU
            // later reaches activateSubscription, which uses it to choose the subscription name.
            verifyPurchase(activeSub.token, activeSub.sku);
        } else {
            this.progressDialog.hide();
            this.showLongToast(this.getResources().getString(R.string.in_app_restore_no_active_sub));
        }

    }

    @OnClick(R.id.button_week)
    protected void onClickWeek() {
        // The week button buys the weekly SKU; month and year are each reachable from both their
        // price and title views.
        this.startPurchase("love.imagemagic.app.week.v2");
    }

    @OnClick({R.id.month_price, R.id.month_title})
    protected void onClickMonth() {
        this.startPurchase("love.imagemagic.app.month.v2");
    }

    @OnClick({R.id.year_price, R.id.year_title})
    protected void onClickYear() {
        this.startPurchase("love.imagemagic.app.year.v2");
    }

    /**
     * Issues the verification call on the API instance supplied by verifyPurchase's flatMap.
     */
    private static SingleSource verifyPurchaseRequest(String verifyData, String userId, RestrictedAPI api) {
        return api.verifyPurchase(verifyData, userId);
    }

    private void verifyPurchase(String verifyData, String userId) {
        // Waits for the restricted API, sends the verification request, applies
        // RxTransformers.singleSchedulers(), and disposes at ON_DESTROY so neither callback runs
        // after the fragment is destroyed.
        this.apiClient
                .observeRestrictedApi()
                .flatMap((Function<RestrictedAPI, SingleSource<AcknowledgedModel>>)api -> verifyPurchaseRequest(verifyData, userId, api))
                .compose(RxTransformers.singleSchedulers())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(acknowledgedModel -> onPurchaseVerified(userId, acknowledgedModel), error -> showError(error));
    }

    private void onPurchaseVerified(String userId, AcknowledgedModel acknowledgedModel) {
        // The response body is not inspected; any successful response activates the subscription.
        activateSubscription(userId);
    }

    /**
     * Ignored while purchasing is set. When products.getPurchases() holds a PURCHASED entry, restore runs
     * instead of a new purchase. A new purchase starts only when products.getPurchases() is empty.
     */
    private void startPurchase(String productId) {
        if(!purchasing) {
            purchasing = true;
            if(this.products.getPurchases().size() > 0) {
                Iterator i = this.products.getPurchases().iterator();

                while(i.hasNext()) {
                    Purchase purchase = (Purchase)i.next();
                    if(purchase.state == Purchase.State.PURCHASED) {
                        this.recoverInApps();
                        return;
                    }
                }
            } else {
                this.progressDialog.show();
                // whenReady runs the request once the checkout is ready. A null payload is passed,
                // and the flow is the one created in onActivityCreated.
                this.checkoutSession.whenReady(new Checkout.EmptyListener() {
                    public void onReady(BillingRequests builder) {
                        builder.purchase("subs",
                                productId,
                                null,
                                InAppFragment.this.checkoutSession.getPurchaseFlow());
                    }
                });
            }

        }
    }

    private void activateSubscription(String product) {
        // listener is null after onDetach, so a verification that finishes late only updates the
        // account.
        if(this.listener != null && productNames.get(product) != null) {
            this.listener.onSubscribed(productNames.get(product));
        }

        // The account comes from the repository's cache. When no account is cached, the
        // subscription is not stored and an error toast is shown instead.
        AccountRepository repository = new AccountRepository(AppInitializer.getContext());
        Account account = repository.getCachedAccount();
        this.progressDialog.hide();
        if(account != null) {
            account.setSubsribtionActive();
            repository.saveAccount(account);
        } else {
            this.showShortToast(this.getResources().getString(R.string.default_error_text));
        }

    }

    /**
     * A null throwable shows the default error text; any other throwable shows its own message.
     * Clearing purchasing lets the next purchase tap go through.
     */
    private void showError(Throwable th) {
        this.progressDialog.hide();
        if(th != null) {
            this.showShortToast(th.getMessage());
        } else {
            this.showShortToast(this.getResources().getString(R.string.default_error_text));
        }

        this.purchasing = false;
    }

    /**
     * Cancels any pending masked-image render and drops the references to the host listener and
     * the progress dialog.
     */
    public void onDetach() {
        super.onDetach();
        this.maskedImage.cancelRender();
        this.listener = null;
        this.progressDialog = null;
    }

    /**
     * Public entry point for the host: bmp is drawn through the heart mask, and height is the
     * image's height in pixels.
     */
    public void showPicture(Bitmap bmp, int height) {

        if(this.scroll != null) {
            this.scroll.scrollTo(0, 0);
        }

        // extractAlpha keeps only the heart icon's alpha channel, which gives the mask its shape.
        Bitmap mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_heart).extractAlpha();
        this.maskedImage.setMaskBitmap(mask);
        this.maskedImage.setPictureBitmap(bmp);
        // Centres the image vertically by giving the top text half the leftover height. For
        // example, root 1920 px with image 1000 px gives (1920 - 1000) / 2 = 460 px.
        this.topText.getLayoutParams().height = (this.getView().getRootView().getHeight() - height) / 2;
        this.topText.requestLayout();
        this.maskedImage.getLayoutParams().height = height;
        this.maskedImage.requestLayout();
        // The margin adjustment is posted so that it reads on-screen positions after these layout
        // requests have been handled.
        this.postLayoutAdjust();
        this.maskedImage.renderMasked();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results go to the checkout first, so PurchaseListener receives the purchase
        // outcome.
        this.checkoutSession.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setPrevVisible(boolean visible) {
        this.buttonPrev.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setNextVisible(boolean visible) {
        this.buttonNext.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Runs adjustWeekMargin later on the main thread through a new Handler.
     */
    private void postLayoutAdjust() {
        (new Handler()).post(() -> {
            this.adjustWeekMargin();
        });
    }

    private void adjustWeekMargin() {
        int[] location = new int[]{0, 0};
        // Fills location with the recovery view's on-screen x and y; only y is used.
        this.recovery.getLocationOnScreen(location);
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        if(this.getContext() != null) {
            Resources res = this.getContext().getResources();
            // The navigation bar's height is added when the system reports that the bar is shown.
            if(this.hasNavigationBar(res)) {
                screenHeight += this.getNavigationBarHeight(res);
            }
        }

        float weekTitlePx = DensityUtils.dpToPx(41.0F);
        ViewGroup.LayoutParams params = this.buttonWeek.getLayoutParams();
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)params;
            int elementMarginBottom = p.bottomMargin;
            // Recovery's top position minus the week button's current bottom margin.
            int recoveryHeight = location[1] - elementMarginBottom;
            int columnHeight = screenHeight - recoveryHeight;
            int margin = 0;
            // A column of zero or less leaves the margin at 0, and a negative result is also
            // clamped to 0.
            if(columnHeight > 0) {
                // Example: screen 2064 px, recovery y 1800 px, current margin 40 px gives a column
                // of 2064 - 1760 = 304 px. At density 3, 41 dp is 123 px, so the margin is
                // (int)(304 - 86.1) = 217 px.
                margin = (int)(columnHeight - weekTitlePx * 0.7F);
                if(margin < 0) {
                    margin = 0;
                }
            }

            p.bottomMargin = margin;
            this.buttonWeek.requestLayout();
        }

    }

    public boolean hasNavigationBar(Resources resources) {
        // Looks up the platform's config_showNavigationBar flag by name; when the resource is not
        // found (id 0), the result is false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0?resources.getBoolean(id):false;
    }

    private int getNavigationBarHeight(Resources resources) {
        // Looks up the platform's navigation_bar_height dimension by name; when it is not found,
        // the result is 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0?resources.getDimensionPixelSize(id):0;
    }

    private void displayProducts(Inventory.Product products) {
        this.products = products;
        // An empty products.getSkus() shows only an error toast, and this.products is still replaced.
        if(products.getSkus().size() == 0) {
            this.showShortToast(this.getString(R.string.default_error_text));
        } else {
            Sku week = products.getSku("love.imagemagic.app.week.v2");
            if(week != null) {
                this.buttonWeek.setVisibility(View.VISIBLE);
                // The price is formatted into the week title string.
                String text = this.getString(R.string.in_app_action_week_title, week.price);
                SpannableString ss = new SpannableString(text);
                int priceSize = (int)DensityUtils.dpToPx(13.0F);
                // Text from the first newline to the end is set to 13 dp. If the string has no
                // newline, indexOf returns -1 and setSpan throws.
                ss.setSpan(new AbsoluteSizeSpan(priceSize), text.indexOf("\n"), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.buttonWeek.setText(ss);
            }

            Sku monthDetails = products.getSku("love.imagemagic.app.month.v2");
            Sku yearDetails = products.getSku("love.imagemagic.app.year.v2");
            // Month and year are shown only as a pair. If either SKU is missing, the wrapper keeps
            // its visibility from the layout.
            if(monthDetails != null && yearDetails != null) {
                this.longSubWrapper.setVisibility(View.VISIBLE);
                this.monthPrice.setText(monthDetails.price);
                this.yearPrice.setText(yearDetails.price);
            }

        }
    }

    static {
        Map<String, String> tmp = new HashMap<>();
        tmp.put("love.imagemagic.app.week.v2", "week");
        tmp.put("love.imagemagic.app.month.v2", "month");
        tmp.put("love.imagemagic.app.year.v2", "year");
        productNames = tmp;
    }

    /**
     * Implemented by the host, which onAttach enforces. onSubscribed receives "week", "month" or
     * "year".
     */
    public interface InAppListener {
        void onSubscribed(String subscriptionName);
        void onPreviousClicked();
        void onNextClicked();
    }

    /**
     * Lets Checkout launch the billing IntentSender from the fragment rather than the activity,
     * with zero flags and no options.
     */
    private static class IntentSenderLauncher implements IntentStarter {
        private final Fragment host;

        IntentSenderLauncher(Fragment host) {
            this.host = host;
        }

        public void startForResult(IntentSender intentSender, int requestCode, Intent fillInIntent) throws IntentSender.SendIntentException {
            this.host.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
        }
    }

    /**
     * A successful purchase goes straight to backend verification. On error, purchasing is cleared
     * and the dialog hidden. Codes other than ERROR, ITEM_ALREADY_OWNED and ACCOUNT_ERROR show no
     * message.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        public void onSuccess(Purchase purchase) {
            InAppFragment.this.verifyPurchase(purchase.token, purchase.sku);
        }

        public void onError(int response, Exception e) {
            // showError clears purchasing and hides the dialog too. Doing both here covers the
            // codes that show no message.
            InAppFragment.this.purchasing = false;
            InAppFragment.this.progressDialog.hide();
            if(response == ResponseCodes.ERROR) {
                InAppFragment.this.showError(null);
            } else if(response == ResponseCodes.ITEM_ALREADY_OWNED) {
                InAppFragment.this.showError(new Throwable(InAppFragment.this.getResources().getString(R.string.in_app_error_already_own)));
            } else if(response == ResponseCodes.ACCOUNT_ERROR) {
                InAppFragment.this.showError(new Throwable(InAppFragment.this.getResources().getString(R.string.default_error_no_internet)));
            }

            e.printStackTrace();
        }
    }
}
