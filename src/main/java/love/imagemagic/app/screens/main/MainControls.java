/*
 * Drives the main screen's navigation buttons, action buttons and overlay. A slider value maps to
 * one of three states that set overlay alpha, icons and whether save, Instagram and share are
 * enabled; a repeat of the same state is ignored. Next and previous visibility are stored and
 * faded in or out once showControls has run, and scratch strokes hide both buttons until the
 * stroke ends. Save and share subscribe to the controller's video Singles and pass the file to the
 * media scanner, Instagram or a share chooser, logging stats on success.
 */
package love.imagemagic.app.screens.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.util.List;

import love.imagemagic.app.R;
import love.imagemagic.app.screens.dialogs.PopupDone;
import love.imagemagic.app.stats.StatsInitializer;
import love.imagemagic.app.util.StorageUtils;
import love.imagemagic.app.views.ScratchView;

public class MainControls implements ScratchView.ScratchListener {

    private ImageButton previousButton;
    private ImageButton nextButton;
    private FrameLayout overlay;
    private MainActivity activity;
    private final ConstraintLayout controlsLayout;
    private ImageButton saveButton;
    private ImageButton instaButton;
    private ImageButton shareButton;
    /**
     * Set by showControls and never cleared; until then the visibility setters only store values.
     */
    private boolean buttonsShown;

    /**
     * Starts null, so the first setButtonsState call always applies, even for DISABLED.
     */
    private ButtonsState state;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both start GONE, so showControls does nothing until one of them is set to another value.
     */
    private int nextVisibility = View.GONE;
    private int previousVisibility = View.GONE;

    private MainControls(Builder builder) {
        this.overlay = builder.overlay;
        this.saveButton = builder.saveButton;
        this.instaButton = builder.instaButton;
        this.shareButton = builder.shareButton;
        this.activity = builder.activity;
        this.previousButton = builder.previousButton;
        this.nextButton = builder.nextButton;
        this.controlsLayout = builder.controlsLayout;
        // Action buttons start disabled although state is still null.
        setButtonsEnabled(false);
    }

    public void applySliderValue(float value) {
        setButtonsState(stateForValue(value));
    }

    public void showControls() {
        // Runs at most once, and only when at least one navigation button should be visible; the
        // overlay then fades to 0.1.
        if (!buttonsShown && (nextVisibility != View.GONE || previousVisibility != View.GONE)) {
            overlay.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.VISIBLE);
            animateButton(previousButton, previousVisibility, false);
            animateButton(nextButton, nextVisibility, false);
            overlay.animate().alpha(0.1f).setDuration(500L);
            buttonsShown = true;
        }
    }

    public void disableButtons() {
        setButtonsState(ButtonsState.DISABLED);
    }

    @SuppressLint("CheckResult")
    public void saveVideo() {
        // Without write permission it asks for it with request code 100 and returns without
        // saving.
        int storagePermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return;
        }
        if (!StorageUtils.isExternalStorageMounted()) {
            activity.showErrorOnUiThread(activity.getString(R.string.error_external_storage_not_writable));
            return;
        }
        // The subscription is not kept, hence the lint suppression; errors show the default
        // message.
        activity.controller.saveVideoSource().subscribe(this::onVideoSaved, this::onSaveError);
    }

    private void onVideoSaved(File file) {
        // The dialog is registered as a lifecycle observer before it is shown 350 ms later on the
        // main thread.
        final PopupDone dialog = new PopupDone(activity);
        activity.getLifecycle().addObserver(dialog);
        handler.postDelayed(dialog::show, 350);
        // Asks the media scanner to index the saved file so it shows up in galleries.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        StatsInitializer.logVideoSaved(activity.controller.currentItem(), activity.controller.getStats());
    }

    private void onSaveError(Throwable throwable) {
        activity.showErrorOnUiThread(activity.getString(R.string.default_error_text));
    }

    @SuppressLint("CheckResult")
    public void shareToInstagram() {
        activity.controller.shareVideoSource().subscribe(this::launchInstagram, this::onInstagramError);
    }

    private void launchInstagram(File video) {
        // The URI comes from the FileProvider authority so another app can read the file.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        final Uri uri = FileProvider.getUriForFile(activity, "love.imagemagic.app.provider", video);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.instagram.android");
        // The first resolved activity whose package starts with the Instagram package becomes the
        // explicit target; if none matches, an error is shown and no share is logged.
        List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isInstalled = false;
        for (ResolveInfo app : apps) {
            if (app.activityInfo.packageName.startsWith("com.instagram.android")) {
                shareIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                isInstalled = true;
                break;
            }
        }
        if (isInstalled) {
            activity.startActivity(shareIntent);
            StatsInitializer.logVideoShared(activity.controller.currentItem(), activity.controller.getStats(), "instagram");
        } else {
            activity.showErrorOnUiThread(activity.getString(R.string.error_instragram_not_installed));
        }
    }

    private void onInstagramError(Throwable throwable) {
        activity.showErrorOnUiThread(activity.getString(R.string.default_error_text));
    }

    @SuppressLint("CheckResult")
    public void shareVideo() {
        activity.controller.shareVideoSource().subscribe(this::scanAndShare, this::onShareError);
    }

    private void scanAndShare(File video) {
        final String title = activity.getString(R.string.share_video_title);
        // The scan finishes before the chooser opens, and the chooser is given the URI the scanner
        // returns.
        MediaScannerConnection.scanFile(activity, new String[]{
                        video.getAbsolutePath()}, null,
                (path, uri) -> launchShareChooser(title, path, uri));
    }

    private void launchShareChooser(String title, String path, Uri uri) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/*");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(sharingIntent, "share"));
        // An empty channel string marks a generic share, unlike the "instagram" value above.
        StatsInitializer.logVideoShared(activity.controller.currentItem(), activity.controller.getStats(), "");
    }

    private void onShareError(Throwable throwable) {
        activity.showErrorOnUiThread(activity.getString(R.string.default_error_text));
    }

    @Override
    public void onStrokeStarted() {
        animateButton(previousButton, previousVisibility, true);
        animateButton(nextButton, nextVisibility, true);
    }

    @Override
    public void onStrokeEnded() {
        // Restores each button to its stored visibility once the stroke ends.
        animateButton(previousButton, previousVisibility, false);
        animateButton(nextButton, nextVisibility, false);
    }

    /**
     * The value is always stored; it is animated now only after showControls, which applies stored
     * values itself.
     */
    void setNextVisibility(int nextVisibility) {
        this.nextVisibility = nextVisibility;
        if (buttonsShown) {
            animateButton(nextButton, this.nextVisibility, false);
        }
    }

    void setPreviousVisibility(int previousVisibility) {
        this.previousVisibility = previousVisibility;
        if (buttonsShown) {
            animateButton(previousButton, this.previousVisibility, false);
        }
    }

    // Fades the button in to the given visibility, or out when hidden or forced.
    private void animateButton(ImageButton button, int visibility, boolean force) {
        button.animate().cancel();
        // Skips only a visible button that should stay visible; a GONE target always runs the
        // fade-out, even on a button already gone.
        if (button.getVisibility() == visibility && !force && button.getVisibility() == View.VISIBLE) {
            return;
        }
        if (visibility == View.GONE || force) {
            button.animate().alpha(0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    button.setAlpha(0f);
                    button.setVisibility(View.GONE);
                }
            });
        } else {
            // Alpha is set to 0 before making the button visible so it fades in from transparent
            // instead of flashing.
            button.setAlpha(0f);
            button.setVisibility(View.VISIBLE);
            button.animate().alpha(1f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    button.setAlpha(1f);
                }
            });
        }
    }

    void highlightButtons() {
        setButtonsState(ButtonsState.HIGHLIGHTED);
    }

    private void setButtonsState(ButtonsState newState) {
        ButtonsState oldState = state;
        state = newState;
        if (oldState == state) {
            return;
        }
        // Cancelling stops the overlay fade from showControls from overwriting the alpha set
        // below.
        overlay.animate().cancel();
        switch (state) {
            case DISABLED: {
                overlay.setAlpha(0.1f);
                setButtonIcons(R.drawable.button_save, R.drawable.button_insta, R.drawable.button_share);
                setNextIcon(R.drawable.button_next);
                setButtonsEnabled(false);
                break;
            }
            case ENABLED: {
                overlay.setAlpha(0.5f);
                setButtonIcons(R.drawable.button_save, R.drawable.button_insta, R.drawable.button_share);
                setNextIcon(R.drawable.button_next);
                setButtonsEnabled(true);
                break;
            }
            case HIGHLIGHTED: {
                overlay.setAlpha(1.0f);
                setButtonIcons(R.drawable.button_save_95, R.drawable.button_insta_95, R.drawable.button_share_95);
                setNextIcon(R.drawable.button_next_95);
                setButtonsEnabled(true);
                break;
            }
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        instaButton.setEnabled(enabled);
        shareButton.setEnabled(enabled);
    }

    private void setNextIcon(int icon) {
        nextButton.setImageDrawable(ContextCompat.getDrawable(activity, icon));
    }

    private void setButtonIcons(int save, int insta, int share) {
        saveButton.setImageDrawable(ContextCompat.getDrawable(activity, save));
        instaButton.setImageDrawable(ContextCompat.getDrawable(activity, insta));
        shareButton.setImageDrawable(ContextCompat.getDrawable(activity, share));
    }

    /**
     * Example: 5 gives DISABLED, 50 gives ENABLED, 99 gives HIGHLIGHTED; both 10 and 98 fall into
     * ENABLED.
     */
    private ButtonsState stateForValue(float value) {
        if (value < 10) {
            return ButtonsState.DISABLED;
        } else if (value > 98) {
            return ButtonsState.HIGHLIGHTED;
        }
        return ButtonsState.ENABLED;
    }

    enum ButtonsState {
        DISABLED,
        ENABLED,
        HIGHLIGHTED
    }

    /**
     * No field is checked; the save, Instagram and share buttons must be set before build because
     * the constructor calls setEnabled on them.
     */
    public static final class Builder {
        private FrameLayout overlay;
        private ConstraintLayout controlsLayout;
        private ImageButton saveButton;
        private ImageButton instaButton;
        private ImageButton shareButton;
        private ImageButton nextButton;
        private ImageButton previousButton;
        private MainActivity activity;

        /**
         * Package-private, so only classes in this package can start a builder.
         */
        Builder() {
        }

        public Builder setOverlay(FrameLayout val) {
            overlay = val;
            return this;
        }

        public Builder setSaveButton(ImageButton val) {
            saveButton = val;
            return this;
        }

        public Builder setInstaButton(ImageButton val) {
            instaButton = val;
            return this;
        }

        public Builder setShareButton(ImageButton val) {
            shareButton = val;
            return this;
        }

        public Builder setNextButton(ImageButton val) {
            nextButton = val;
            return this;
        }

        public Builder setPreviousButton(ImageButton val) {
            previousButton = val;
            return this;
        }

        public Builder setActivity(MainActivity val) {
            activity = val;
            return this;
        }

        public Builder setControlsLayout(ConstraintLayout val) {
            controlsLayout = val;
            return this;
        }

        public MainControls build() {
            return new MainControls(this);
        }
    }
}
