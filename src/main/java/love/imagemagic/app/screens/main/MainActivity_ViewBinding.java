/*
 * Connects MainActivity to its layout for ButterKnife. The constructor finds each view in `source`
 * by id, casts it into the activity's field, and wires debounced click listeners that call the
 * activity's handlers. unbind reverses this by nulling the fields and removing the listeners. A
 * view missing from `source` makes findRequiredView throw, and the description string names the
 * field or method for that error. Bindings can be cleared only once.
 */
package love.imagemagic.app.screens.main;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import love.imagemagic.app.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind, which nulls it and uses it to detect a second call.
     */
    private MainActivity target;

    /**
     * Click-source views are kept so unbind can remove their listeners after the activity's fields
     * are cleared.
     */
    private View viewSave;

    private View viewInsta;

    private View viewShare;

    private View viewNext;

    private View viewPrev;

    private View viewRetryList;

    private View viewRetryItem;

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        // A scratch reference reused for each view that needs both a field and a click listener.
        View view;
        target.bottomButtonWrapper = Utils.findRequiredViewAsType(source, R.id.bottom_buttons, "field 'bottomButtonWrapper'", ConstraintLayout.class);
        target.bottomButtonOverlay = Utils.findRequiredViewAsType(source, R.id.bottom_buttons_overlay, "field 'bottomButtonOverlay'", FrameLayout.class);
        // One lookup serves both the field cast and the click wiring, and the message names both.
        view = Utils.findRequiredView(source, R.id.button_save, "field 'buttonSave' and method 'onClickSave'");
        target.buttonSave = Utils.castView(view, R.id.button_save, "field 'buttonSave'", ImageButton.class);
        viewSave = view;
        // ButterKnife's debouncing listener lets one click through and ignores further clicks
        // until a posted reset has run.
        viewSave.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSave();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_insta, "field 'buttonInsta' and method 'onClickInsta'");
        target.buttonInsta = Utils.castView(view, R.id.button_insta, "field 'buttonInsta'", ImageButton.class);
        viewInsta = view;
        viewInsta.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickInsta();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_share, "field 'buttonShare' and method 'onClickShare'");
        target.buttonShare = Utils.castView(view, R.id.button_share, "field 'buttonShare'", ImageButton.class);
        viewShare = view;
        viewShare.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShare();
            }
        });
        // These views are bound as fields only; they get no listeners.
        target.paid = Utils.findRequiredViewAsType(source, R.id.paid, "field 'paid'", ImageView.class);
        target.firstWrapper = Utils.findRequiredViewAsType(source, R.id.first, "field 'firstWrapper'", ConstraintLayout.class);
        target.secondWrapper = Utils.findRequiredViewAsType(source, R.id.second, "field 'secondWrapper'", ConstraintLayout.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
        target.tapToRetryList = Utils.findRequiredViewAsType(source, R.id.tap_to_retry_list, "field 'tapToRetryList'", ConstraintLayout.class);
        target.tapToRetryItem = Utils.findRequiredViewAsType(source, R.id.tap_to_retry_item, "field 'tapToRetryItem'", ConstraintLayout.class);
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        // The next and previous buttons route to onClickNext and onClickPrev, which also enforce
        // the activity's progress guard.
        view = Utils.findRequiredView(source, R.id.button_next, "field 'buttonNext' and method 'onClickNext'");
        target.buttonNext = Utils.castView(view, R.id.button_next, "field 'buttonNext'", ImageButton.class);
        viewNext = view;
        viewNext.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickNext();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_prev, "field 'buttonPrev' and method 'onClickPrev'");
        target.buttonPrev = Utils.castView(view, R.id.button_prev, "field 'buttonPrev'", ImageButton.class);
        viewPrev = view;
        viewPrev.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickPrev();
            }
        });
        target.inAppOverlay = Utils.findRequiredViewAsType(source, R.id.overlay, "field 'inAppOverlay'", FrameLayout.class);
        // The lock is kept as a plain View, so no cast is needed.
        target.lock = Utils.findRequiredView(source, R.id.lock, "field 'lock'");
        // The two retry buttons are bound for clicks only and have no matching activity field.
        viewRetryList = Utils.findRequiredView(source, R.id.button_retry_list, "method 'onClickRetryList'");
        viewRetryList.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickRetryList();
            }
        });
        viewRetryItem = Utils.findRequiredView(source, R.id.button_retry_item, "method 'onClickRetryItem'");
        viewRetryItem.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickRetryItem();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field the constructor set on the activity is cleared.
        target.bottomButtonWrapper = null;
        target.bottomButtonOverlay = null;
        target.buttonSave = null;
        target.buttonInsta = null;
        target.buttonShare = null;
        target.paid = null;
        target.firstWrapper = null;
        target.secondWrapper = null;
        target.progress = null;
        target.tapToRetryList = null;
        target.tapToRetryItem = null;
        target.root = null;
        target.buttonNext = null;
        target.buttonPrev = null;
        target.inAppOverlay = null;
        target.lock = null;

        // Each listener is removed before its reference is dropped, so those views stop calling
        // into the activity.
        viewSave.setOnClickListener(null);
        viewSave = null;
        viewInsta.setOnClickListener(null);
        viewInsta = null;
        viewShare.setOnClickListener(null);
        viewShare = null;
        viewNext.setOnClickListener(null);
        viewNext = null;
        viewPrev.setOnClickListener(null);
        viewPrev = null;
        viewRetryList.setOnClickListener(null);
        viewRetryList = null;
        viewRetryItem.setOnClickListener(null);
        viewRetryItem = null;
    }
}
