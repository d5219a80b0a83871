/*
 * Shows a small "done" popup centred over an activity's content view, then fades it out and closes
 * it. show() inflates the layout and builds a 100 dp square PopupWindow. It then posts
 * showPopupWindow onto the content view. showPopupWindow restarts the image's animated drawable on
 * Lollipop and later, lets a tap on the root start the fade, and queues a fade and a forced
 * dismiss on a main-thread handler. The fade's end listener dismisses the window. dismiss(), which
 * is also marked to run on ON_STOP for a lifecycle it observes, clears the queued tasks, the
 * animation and the window.
 */
package love.imagemagic.app.screens.dialogs;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

import love.imagemagic.app.R;
import love.imagemagic.app.util.DensityUtils;

public class PopupDone implements LifecycleObserver {
    /**
     * Time in milliseconds the popup stays fully visible before it fades. With fadeDuration at
     * 400, the forced dismiss runs at 1400 + 400 + 100 = 1900 ms.
     */
    private static int displayDelay = 1400;
    private static int fadeDuration = 400;
    /**
     * Held weakly so this object does not keep the activity reachable; show() returns early once
     * the reference is cleared or the activity is finishing.
     */
    private WeakReference<Activity> activityRef;
    private PopupWindow popupWindow;
    private LinearLayout rootLayout;
    private AlphaAnimation fadeOutAnimation;
    /**
     * Bound to the main looper so the delayed fade and dismiss run on the UI thread; dismiss()
     * removes every task queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PopupDone(Activity activity) {
        this.activityRef = new WeakReference(activity);
        this.initFadeAnimation();
    }

    public void show() {
        Activity activity = (Activity)this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        View popupLayout = LayoutInflater.from(activity).inflate(R.layout.popup_done, (ViewGroup)null);
        // Both width and height are 100 dp converted to pixels.
        this.popupWindow = new PopupWindow(popupLayout, (int)DensityUtils.dpToPx(100), (int)DensityUtils.dpToPx(100));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.popupWindow.setElevation(5.0F);
        }

        // Showing is posted to the content view's queue because showAtLocation needs that view to
        // be attached to a window.
        activity.findViewById(android.R.id.content).post(() -> {
            this.showPopupWindow(activity);
        });
    }

    private void showPopupWindow(Activity activity) {
        this.popupWindow.showAtLocation(activity.<View>findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageView image = (ImageView)this.popupWindow.getContentView().findViewById(R.id.image);
            // The drawable is stopped, cleared and set again so its animation plays from the start
            // on each show. Both casts require the resource to be an Animatable drawable.
            image.clearAnimation();
            ((Animatable)image.getDrawable()).stop();
            image.setImageDrawable((Drawable)null);
            image.setImageResource(R.drawable.icon_popup_done);
            ((Animatable)image.getDrawable()).start();
        }

        this.rootLayout = (LinearLayout)this.popupWindow.getContentView().findViewById(R.id.root);
        this.rootLayout.setOnClickListener((view) -> {
            this.onRootClicked(view);
        });
        // Both delayed tasks check isShowing, so they do nothing if a tap has already faded and
        // dismissed the window.
        this.handler.postDelayed(() -> {
            this.fadeOutIfShowing();
        }, (long)displayDelay);
        // Dismisses the window 100 ms after the fade should have ended, so it closes even if the
        // fade's end listener has not dismissed it.
        this.handler.postDelayed(() -> {
            this.dismissIfShowing();
        }, (long)(displayDelay + fadeDuration + 100));
    }

    private void onRootClicked(View v) {
        this.startFadeOut(this.rootLayout);
    }

    private void fadeOutIfShowing() {
        if (this.popupWindow.isShowing()) {
            this.startFadeOut(this.rootLayout);
        }
    }

    private void dismissIfShowing() {
        if (this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    /**
     * Each step checks for null or for a showing window, so calling this before show() or twice
     * only clears the handler again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void dismiss() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages((Object)null);
        }

        if (this.rootLayout != null) {
            this.rootLayout.clearAnimation();
        }

        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }

    }

    /**
     * One animation instance is reused for every fade. Its end listener dismisses whatever window
     * popupWindow holds at that moment, which is the one from the latest show().
     */
    private void initFadeAnimation() {
        this.fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
        this.fadeOutAnimation.setDuration((long)fadeDuration);
        this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                PopupDone.this.popupWindow.dismiss();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void startFadeOut(LinearLayout view) {
        // Clearing first drops any running fade, so startAnimation begins again from alpha 1.
        view.clearAnimation();
        view.startAnimation(this.fadeOutAnimation);
    }
}
