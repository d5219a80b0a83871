/*
 * Runs a scratch-to-reveal screen built from two wrapper layouts, each holding one ScratchView
 * made in onCreate. `currentLayout` decides which pair is on screen and which is hidden;
 * getCurrentView, getHiddenView and getHiddenWrapper all derive from it. Each loaded item is drawn
 * into the hidden pair, which then fades in while the shown pair fades out, so the roles flip on
 * every load. Clicks and InAppFragment callbacks go to the presenter (`controller`) or to
 * MainControls, and the presenter answers through the MainView methods such as onItemLoaded,
 * showRetryItem and showInApp. Reveal events from the current canvas drive the slider, stats
 * logging and a delayed rate dialog.
 */
package love.imagemagic.app.screens.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import love.imagemagic.app.R;
import love.imagemagic.app.repositories.ScratchResult;
import love.imagemagic.app.screens.BaseActivity;
import love.imagemagic.app.stats.StatsInitializer;
import love.imagemagic.app.util.BitmapUtils;
import love.imagemagic.app.util.DensityUtils;
import love.imagemagic.app.util.RateDialogHelper;
import love.imagemagic.app.views.ScratchView;

import timber.log.Timber;

public class MainActivity extends BaseActivity implements InAppFragment.InAppListener, MainContract.MainView, ScratchView.RevealListener {

    /**
     * Twice 90dp in pixels, computed once when the class loads; calculateScaledHeight subtracts it
     * from the root height to cap how tall an image may be drawn.
     */
    private static final float bottomOffset = DensityUtils.dpToPx(90) * 2;
    @BindView(R.id.bottom_buttons_overlay)
    public FrameLayout bottomButtonOverlay;
    @BindView(R.id.bottom_buttons)
    public ConstraintLayout bottomButtonWrapper;
    @BindView(R.id.button_insta)
    public ImageButton buttonInsta;
    @BindView(R.id.button_save)
    public ImageButton buttonSave;
    @BindView(R.id.button_share)
    public ImageButton buttonShare;
    @BindView(R.id.paid)
    public ImageView paid;
    @BindView(R.id.first)
    protected ConstraintLayout firstWrapper;
    @BindView(R.id.button_next)
    protected ImageButton buttonNext;
    @BindView(R.id.button_prev)
    protected ImageButton buttonPrev;
    /**
     * Created last in onCreate; every click handler and lifecycle callback forwards to it, so it
     * must exist before any of them run.
     */
    MainContract.MainScreenActions controller;
    /**
     * Also serves as the ScratchListener of both canvases (see createScratchView), so it has to be
     * built before they are.
     */
    private MainControls controls;
    /**
     * Set only when a next or previous tap is accepted, and read only by the debug log in
     * onItemLoaded to time the load.
     */
    private long lastActionTime;
    @BindView(R.id.overlay)
    protected FrameLayout inAppOverlay;
    private InAppFragment inAppFragment;
    private ScratchView firstCanvas;
    private ScratchView secondCanvas;
    /**
     * A 2x2 white placeholder used as both layers of each canvas until an item loads into it.
     */
    private Bitmap blankBitmap;
    private Bitmap cursorBitmap;
    /**
     * The wrapper whose canvas is on screen; it changes only when swapLayout's fade-out ends, or
     * at once in showRetryItem.
     */
    private ConstraintLayout currentLayout;
    @BindView(R.id.second)
    protected ConstraintLayout secondWrapper;
    @BindView(R.id.progress)
    protected ProgressBar progress;
    @BindView(R.id.root)
    protected ConstraintLayout root;
    @BindView(R.id.lock)
    protected View lock;
    @BindView(R.id.tap_to_retry_list)
    protected ConstraintLayout tapToRetryList;
    @BindView(R.id.tap_to_retry_item)
    protected ConstraintLayout tapToRetryItem;
    /**
     * Watches touches over `root`; enableScratch and disableScratch toggle it.
     */
    private ScratchTouchListener scratchTouchListener;

    /**
     * Posts to the main thread the delayed rate dialog; onPause drops everything still pending.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private DisplayMetrics displayMetrics;

    static {
        // Runs once when the class loads, before any layout of this activity inflates, so vector
        // resources can be used through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding must come first, because every later step in onCreate reads the bound view
        // fields.
        ButterKnife.bind(this);

        applyFullscreen();

        displayMetrics = getResources().getDisplayMetrics();
        // Both bitmaps must exist before createScratchView, which puts them on each new canvas.
        blankBitmap = BitmapUtils.createSolidBitmap(2, 2, Color.WHITE);
        cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_cursor);
        // The first wrapper starts as current, so the first item loaded goes into the second
        // wrapper.
        currentLayout = firstWrapper;
        scratchTouchListener = new ScratchTouchListener(root, this);

        controls = new MainControls.Builder()
                .setSaveButton(buttonSave)
                .setInstaButton(buttonInsta)
                .setShareButton(buttonShare)
                .setPreviousButton(buttonPrev)
                .setNextButton(buttonNext)
                .setControlsLayout(bottomButtonWrapper)
                .setOverlay(bottomButtonOverlay)
                .setActivity(this)
                .build();

        // The canvases are created after `controls` because each one registers it as its scratch
        // listener.
        firstCanvas = createScratchView(firstWrapper);
        secondCanvas = createScratchView(secondWrapper);
        controller = new ScratchPresenter(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // On every finger-down, fullscreen is applied again; all events, including this one, are
        // then passed on unchanged.
        if (action == MotionEvent.ACTION_DOWN) {
            applyFullscreen();
        }
        return super.dispatchTouchEvent(ev);
    }

    @OnClick(R.id.button_retry_list)
    public void onClickRetryList() {
        tapToRetryList.setVisibility(View.GONE);
        controller.loadItems();
    }

    @OnClick(R.id.button_retry_item)
    public void onClickRetryItem() {
        controller.retryItem();
    }

    @OnClick(R.id.button_next)
    protected void onClickNext() {
        // Ignored while the progress bar shows, so a second navigation cannot start during a load.
        if (progress.getVisibility() == View.VISIBLE) {
            return;
        }
        lastActionTime = System.currentTimeMillis();
        controller.showNext();
    }

    @OnClick(R.id.button_save)
    protected void onClickSave() {
        controls.saveVideo();
    }

    @OnClick(R.id.button_insta)
    protected void onClickInsta() {
        controls.shareToInstagram();
    }

    @OnClick(R.id.button_share)
    protected void onClickShare() {
        controls.shareVideo();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyFullscreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 with a first result of granted repeats the save; a denial or an
        // empty result array does nothing.
        if (requestCode == 100 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            onClickSave();
        }
    }

    /**
     * Shows the lock together with the progress. hideProgress clears both, while
     * showLoadingProgress and hideLoadingProgress touch only the progress.
     */
    @Override
    public void showProgress() {
        showLock();
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        hideLock();
        progress.setVisibility(View.GONE);
    }

    @Override
    public void showLock() {
        lock.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLock() {
        lock.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideLoadingProgress() {
        progress.setVisibility(View.GONE);
    }


    @OnClick(R.id.button_prev)
    protected void onClickPrev() {
        // The same progress guard as onClickNext.
        if (progress.getVisibility() == View.VISIBLE) {
            return;
        }
        lastActionTime = System.currentTimeMillis();
        controller.showPrevious();
    }


    @Override
    public void onPause() {
        controller.onPause();
        // Removing all callbacks also cancels a rate dialog still waiting after a scratch, so it
        // cannot appear after pause.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        controller.onDestroy();
        super.onDestroy();
    }

    /**
     * The wrapper not on screen; item loading and retry preparation write into it.
     */
    public ConstraintLayout getHiddenWrapper() {
        if (currentLayout == firstWrapper) {
            return secondWrapper;
        }
        return firstWrapper;
    }

    public ScratchView getHiddenView() {
        if (currentLayout == firstWrapper) {
            return secondCanvas;
        }
        return firstCanvas;
    }

    public ScratchView getCurrentView() {
        if (currentLayout == firstWrapper) {
            return firstCanvas;
        }
        return secondCanvas;
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    @Override
    public void onScratchStarted(ScratchView view) {
        final ScratchView currentView = getCurrentView();
        // Events from the hidden canvas are ignored; ids are unique per canvas because
        // createScratchView generates them.
        if (currentView.getId() != view.getId()) {
            return;
        }
        // Only a touch on an already revealed canvas reacts: a 300 ms grow to 1.01 scale, a 300 ms
        // return, a start log, and a rate dialog. Nothing happens while the view has an Animation
        // attached.
        if (view.isRevealed()) {
            if (currentView.getAnimation() != null) {
                return;
            }
            currentView.cancelAnimation();
            currentView.animate()
                    .scaleX(1.01f)
                    .scaleY(1.01f)
                    .setDuration(300)
                    .withEndAction(() -> resetScale(currentView, 300));
            StatsInitializer.logStart(controller.currentItem(), controller.getStats());
            // 600 ms equals the two 300 ms scale steps, so the dialog is posted to show once the
            // pulse has finished.
            handler.postDelayed(() -> showRateDialog(this), 600);
        }
    }

    /**
     * Used as the end action of the pulse in onScratchStarted, returning the canvas to normal
     * size.
     */
    private static void resetScale(ScratchView view, int duration) {
        view.animate().scaleX(1.f).scaleY(1.f).setDuration(duration);
    }

    private static void showRateDialog(Activity activity) {
        RateDialogHelper.showRateDialogIfNeeded(activity);
    }

    @Override
    public void onRevealProgress(ScratchView scratchView, float percentage) {
        // Only the on-screen canvas may move the slider or log a reveal.
        if (getCurrentView().getId() != scratchView.getId()) {
            return;
        }
        // Fires once an item passes 10, while its buttons are still disabled.
        if (percentage > 10 && !buttonSave.isEnabled()) {
            StatsInitializer.logReveal(controller.currentItem(), controller.getStats());
        }
        // The slider follows every progress event from the current canvas, whether or not a reveal
        // was logged.
        controls.applySliderValue(percentage);
    }

    @Override
    public ScratchView getScratchView() {
        return getCurrentView();
    }

    @Override
    public void setNextVisible(boolean visible) {
        // False removes the next control from layout.
        controls.setNextVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setPreviousVisible(boolean visible) {
        // False removes the previous control from layout.
        controls.setPreviousVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableScratch() {
        scratchTouchListener.setEnabled(true);
    }

    @Override
    public void disableScratch() {
        scratchTouchListener.setEnabled(false);
    }

    @Override
    public void showWellDone() {
        // Confirmation dialog with a single OK button.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.well_done_title)
                .setMessage(R.string.well_done_message)
                .setPositiveButton(R.string.well_done_button_ok, MainActivity::onWellDoneConfirmed)
                .show();
    }

    private static void onWellDoneConfirmed(DialogInterface dialogInterface, int which) {

    }

    @Override
    public void showInApp(Bitmap bitmap, boolean prevVisible, boolean nextVisible) {
        // The lock is shown before the 100 ms fade-in and lifted in onAnimationEnd, blocking taps
        // while the overlay appears.
        showLock();
        inAppOverlay.animate().cancel();
        // The fragment is made once and reused; commitNowAllowingStateLoss attaches it
        // synchronously, so showPicture below can be called right away.
        if (inAppFragment == null) {
            inAppFragment = new InAppFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.overlay, inAppFragment).commitNowAllowingStateLoss();
        }
        // The picture height is fitted to the screen width and capped the same way as scratch
        // items.
        inAppFragment.showPicture(bitmap, calculateScaledHeight(bitmap.getWidth(), bitmap.getHeight()));
        inAppFragment.setPrevVisible(prevVisible);
        inAppFragment.setNextVisible(nextVisible);
        // Starts fully transparent; the end listener pins alpha at 1 once the fade completes.
        inAppOverlay.setAlpha(0);
        inAppOverlay.setVisibility(View.VISIBLE);
        inAppOverlay.animate()
                .alpha(1.f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideLock();
                        inAppOverlay.setAlpha(1);
                    }
                });
    }

    @Override
    public void onStop() {
        controller.onStop();
        super.onStop();
    }

    @Override
    public void hideInApp() {
        // Any running overlay fade is cancelled first; an overlay that is already gone then
        // returns with nothing else done.
        inAppOverlay.animate().cancel();
        if (inAppOverlay.getVisibility() == View.GONE) {
            return;
        }
        // Taps are locked during the 250 ms fade-out; the overlay is set to GONE only when that
        // fade ends.
        showLock();
        inAppOverlay.animate()
                .alpha(0)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideLock();
                        inAppOverlay.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onItemLoaded(ScratchResult result) {
        // Logs the milliseconds since the last accepted next or previous tap.
        Timber.d("onSuccessLoadItem " + result.getItem().getId() + " time: " + (System.currentTimeMillis() - lastActionTime));
        // Cancels wrapper fades still running and restores full alpha, so a load that arrives
        // mid-swap starts from opaque wrappers.
        resetWrappers();
        hideLoadingProgress();
        tapToRetryItem.setVisibility(View.GONE);
        controls.showControls();
        // The new item goes into the hidden pair; the current pair stays on screen until
        // swapLayout fades it out.
        final ConstraintLayout wrapper = getHiddenWrapper();
        final ScratchView scratchView = getHiddenView();
        controller.savePreviousScratch();
        scratchView.reset();
        scratchView.setEnabled(true);
        Bitmap mask = result.getMask();
        Bitmap image = result.getImage();
        scratchView.setScratchBackground(new BitmapDrawable(getResources(), image));
        scratchView.setScratchForeground(new BitmapDrawable(getResources(), mask));
        scratchView.setCalculationEnabled(true);
        // A saved record restores stroke width, touch events and percentage. Finishing is deferred
        // to the next global layout, and the listener removes itself so this runs only once.
        if (result.getRecord() != null) {
            scratchView.setStrokeWidth(result.getRecord().getStrokeWidth());
            scratchView.setTouchEvents(result.getRecord().getEvents());
            scratchView.setRevealPercent(result.getRecord().getCompletionPercentage());
            scratchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scratchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // A finished record completes the reveal and highlights the buttons; an
                    // unfinished one sets the slider to the saved percentage and resumes
                    // calculation.
                    if (result.getRecord().isFinished()) {
                        scratchView.finishReveal();
                        controls.highlightButtons();
                    } else {
                        controls.applySliderValue(result.getRecord().getCompletionPercentage());
                        scratchView.resumeCalculation();
                    }
                }
            });
        }

        // A fresh item starts with its buttons disabled; onRevealProgress relies on buttonSave
        // being disabled to log the first reveal past 10.
        if (result.getRecord() == null) {
            controls.disableButtons();
        }
        // Replaces the zero-height placeholder constraint with a height fitted to the mask's
        // aspect ratio.
        ConstraintSet set = new ConstraintSet();
        set.clone(wrapper);
        int height = calculateScaledHeight(mask.getWidth(), mask.getHeight());
        set.constrainHeight(scratchView.getId(), height);
        set.applyTo(wrapper);
        scratchView.startCalculation();
        wrapper.setBackground(new BitmapDrawable(getResources(), result.getBackground()));
        // The hidden wrapper fades in; it becomes current when the old one's fade ends.
        swapLayout(wrapper);

        // The paid indicator fades to match the item.
        setPaidIndicator(result.getItem().isPaid());
    }

    /**
     * Scales to the screen width while keeping the aspect ratio, then caps the result. With an
     * 800x1000 image on a 1080 px wide screen, the aspect is 0.8 and the height is 1350. If the
     * root is 1920 px high and bottomOffset is 540, the cap is 1380, so 1350 stays. A 500x1000
     * image would give 2160 and be cut to 1380.
     */
    private int calculateScaledHeight(int originalWidth, int originalHeight) {
        float aspect = (float) originalWidth / originalHeight;
        int dstHeight = (int) (displayMetrics.widthPixels / aspect);
        int maxHeight = (int) (root.getHeight() - bottomOffset);
        if (dstHeight > maxHeight) {
            dstHeight = maxHeight;
        }
        return dstHeight;
    }

    @Override
    public void showLoadError() {
        // Passes the default error text to BaseActivity's error display.
        showErrorOnUiThread(getString(R.string.default_error_text));
    }

    @Override
    public void showRetryItem() {
        // The hidden canvas is cleared and disabled, its background removed and the buttons
        // disabled. The hidden wrapper then becomes current at once, with no fade, and the retry
        // panel appears.
        final ScratchView scratchView = getHiddenView();
        controller.savePreviousScratch();
        scratchView.reset();
        scratchView.setEnabled(false);
        final ConstraintLayout wrapper = getHiddenWrapper();
        wrapper.setBackground(null);
        controls.disableButtons();
        controls.showControls();
        // Hides the paid indicator instantly, without setPaidIndicator's fade.
        paid.setAlpha(0);
        progress.setVisibility(View.GONE);
        tapToRetryItem.setVisibility(View.VISIBLE);
        currentLayout = wrapper;
    }

    @Override
    public void showRetryList() {
        hideLoadingProgress();
        tapToRetryList.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels any running fade and returns early if alpha already matches the target. Otherwise it
     * fades for 100 ms and pins the final alpha when the fade ends.
     */
    private void setPaidIndicator(boolean show) {
        paid.animate().cancel();
        if (show && Float.compare(paid.getAlpha(), 1) == 0) {
            return;
        }
        if (!show && Float.compare(paid.getAlpha(), 0) == 0) {
            return;
        }
        final float finalAlpha = show ? 1 : 0;
        paid.animate().alpha(finalAlpha)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        paid.setAlpha(finalAlpha);
                    }
                });
    }

    /**
     * Each canvas gets a generated id, because ConstraintSet addresses views by id and the reveal
     * callbacks compare ids.
     */
    private ScratchView createScratchView(ConstraintLayout layout) {
        ScratchView scratchView = new ScratchView(this);
        scratchView.setId(View.generateViewId());
        scratchView.setStrokeWidth((int) DensityUtils.dpToPx(32));
        scratchView.setScratchBackground(new BitmapDrawable(getResources(), blankBitmap));
        scratchView.setScratchForeground(new BitmapDrawable(getResources(), blankBitmap));
        scratchView.setCursor(cursorBitmap);
        layout.addView(scratchView);
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        // Zero width and height, with all four sides connected to the parent (id 0), make the
        // canvas fill its wrapper until onItemLoaded sets a real height.
        set.constrainHeight(scratchView.getId(), 0);
        set.constrainWidth(scratchView.getId(), 0);
        set.connect(scratchView.getId(), ConstraintSet.END, 0, ConstraintSet.END, 0);
        set.connect(scratchView.getId(), ConstraintSet.START, 0, ConstraintSet.START, 0);
        set.connect(scratchView.getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0);
        set.connect(scratchView.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, 0);
        set.applyTo(layout);
        scratchView.setRevealListener(this);
        scratchView.setScratchListener(controls);
        // Stays disabled until onItemLoaded enables it for an item.
        scratchView.setEnabled(false);
        return scratchView;
    }

    /**
     * The new wrapper fades in over 100 ms and the old one fades out over 200 ms. `currentLayout`
     * changes only when the fade-out ends, so during it getCurrentView still returns the old
     * canvas.
     */
    private void swapLayout(final ConstraintLayout newLayout) {
        newLayout.setAlpha(0);
        newLayout.setVisibility(View.VISIBLE);
        newLayout.animate()
                .alpha(1.f)
                .setDuration(100)
                .setListener(null);
        final ConstraintLayout oldLayout = currentLayout;
        oldLayout.animate()
                .alpha(0)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        oldLayout.setVisibility(View.GONE);
                        currentLayout = newLayout;
                    }
                });
    }

    private void resetWrappers() {
        firstWrapper.animate().cancel();
        secondWrapper.animate().cancel();
        firstWrapper.setAlpha(1);
        secondWrapper.setAlpha(1);
    }

    @Override
    public void onNextClicked() {
        onClickNext();
    }

    @Override
    public void onPreviousClicked() {
        onClickPrev();
    }

    @Override
    public void onSubscribed(String productCode) {
        // Logs the subscription with the current item, the presenter's stats and the product code.
        StatsInitializer.logSubscription(controller.currentItem(), controller.getStats(), productCode);
    }
}
