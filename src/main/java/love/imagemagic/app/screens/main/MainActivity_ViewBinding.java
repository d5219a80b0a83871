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

/**
 * Binds MainActivity's views by resource id and wires their click handlers. Each clickable view is
 * kept in a field alongside the target.
 */
public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View viewSave;

    private View viewInsta;

    private View viewShare;

    private View viewNext;

    private View viewPrev;

    private View viewRetryList;

    private View viewRetryItem;

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        target.bottomButtonWrapper = Utils.a(source, R.id.bottom_buttons, "field 'bottomButtonWrapper'", ConstraintLayout.class);
        target.bottomButtonOverlay = Utils.a(source, R.id.bottom_buttons_overlay, "field 'bottomButtonOverlay'", FrameLayout.class);
        // The button is looked up once. The same view then supplies the typed field and receives
        // the listener, so the field and the click target are the same view.
        view = Utils.a(source, R.id.button_save, "field 'buttonSave' and method 'onClickSave'");
        target.buttonSave = Utils.b(view, R.id.button_save, "field 'buttonSave'", ImageButton.class);
        viewSave = view;
        // Debouncing listener: repeat clicks in quick succession are dropped, so a double tap
        // triggers one save.
        viewSave.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickSave();
            }
        });
        view = Utils.a(source, R.id.button_insta, "field 'buttonInsta' and method 'onClickInsta'");
        target.buttonInsta = Utils.b(view, R.id.button_insta, "field 'buttonInsta'", ImageButton.class);
        viewInsta = view;
        viewInsta.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickInsta();
            }
        });
        view = Utils.a(source, R.id.button_share, "field 'buttonShare' and method 'onClickShare'");
        target.buttonShare = Utils.b(view, R.id.button_share, "field 'buttonShare'", ImageButton.class);
        viewShare = view;
        viewShare.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickShare();
            }
        });
        target.paid = Utils.a(source, R.id.paid, "field 'paid'", ImageView.class);
        target.firstWrapper = Utils.a(source, R.id.first, "field 'firstWrapper'", ConstraintLayout.class);
        target.secondWrapper = Utils.a(source, R.id.second, "field 'secondWrapper'", ConstraintLayout.class);
        target.progress = Utils.a(source, R.id.progress, "field 'progress'", ProgressBar.class);
        target.tapToRetryList = Utils.a(source, R.id.tap_to_retry_list, "field 'tapToRetryList'", ConstraintLayout.class);
        target.tapToRetryItem = Utils.a(source, R.id.tap_to_retry_item, "field 'tapToRetryItem'", ConstraintLayout.class);
        target.root = Utils.a(source, R.id.root, "field 'root'", ConstraintLayout.class);
        view = Utils.a(source, R.id.button_next, "field 'buttonNext' and method 'onClickNext'");
        target.buttonNext = Utils.b(view, R.id.button_next, "field 'buttonNext'", ImageButton.class);
        viewNext = view;
        viewNext.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickNext();
            }
        });
        view = Utils.a(source, R.id.button_prev, "field 'buttonPrev' and method 'onClickPrev'");
        target.buttonPrev = Utils.b(view, R.id.button_prev, "field 'buttonPrev'", ImageButton.class);
        viewPrev = view;
        viewPrev.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickPrev();
            }
        });
        target.inAppOverlay = Utils.a(source, R.id.overlay, "field 'inAppOverlay'", FrameLayout.class);
        // Bound as a plain View; only its visibility is used.
        target.lock = Utils.a(source, R.id.lock, "field 'lock'");
        // The retry buttons have no field in the activity. They are bound only for their click
        // handlers.
        viewRetryList = Utils.a(source, R.id.button_retry_list, "method 'onClickRetryList'");
        viewRetryList.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickRetryList();
            }
        });
        viewRetryItem = Utils.a(source, R.id.button_retry_item, "method 'onClickRetryItem'");
        viewRetryItem.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View v) {
                target.onClickRetryItem();
            }
        });
    }
}
