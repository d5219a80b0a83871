/*
 * Connects InAppFragment's view fields and click handlers to the views of a given layout, in
 * ButterKnife's binding form. The constructor looks up each view and fails if a required one is
 * missing or has the wrong type. It keeps the clickable views and sets debounced listeners on them
 * that call the fragment's handlers. Month and year each have two views wired to the same handler,
 * and info has a handler but no field. unbind() nulls the fragment's fields, removes every
 * listener it set and drops its own view references; a second call throws IllegalStateException.
 */
package love.imagemagic.app.screens.main;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import love.imagemagic.app.R;
import love.imagemagic.app.views.MaskedImageView;

public class InAppFragment_ViewBinding implements Unbinder {
    private InAppFragment target;
    /**
     * These views are kept only so unbind() can remove the listeners that were set on them.
     */
    private View buttonWeekView, buttonNextView, buttonPrevView, monthPriceView;
    private View yearPriceView;
    private View recoveryView;
    private View infoView;
    private View monthTitleView, yearTitleView;

    public InAppFragment_ViewBinding(InAppFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is absent or the view has another type; the
        // quoted text names the field in that error.
        target.maskedImage = Utils.findRequiredViewAsType(source, R.id.masked_image, "field 'maskedImage'", MaskedImageView.class);
        target.scroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scroll'", ScrollView.class);
        // One lookup serves both the buttonWeek field and its click listener, so the view is found
        // once and then cast.
        View view = Utils.findRequiredView(source, R.id.button_week, "field 'buttonWeek' and method 'onClickWeek'");
        target.buttonWeek = Utils.castView(view, R.id.button_week, "field 'buttonWeek'", Button.class);
        this.buttonWeekView = view;
        // DebouncingOnClickListener filters out rapid repeat clicks before it calls doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickWeek();
            }
        });
        target.topText = Utils.findRequiredViewAsType(source, R.id.top_text, "field 'topText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.button_next, "field 'buttonNext' and method 'onClickNext'");
        target.buttonNext = Utils.castView(view, R.id.button_next, "field 'buttonNext'", ImageButton.class);
        this.buttonNextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickNext();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_prev, "field 'buttonPrev' and method 'onClickPrev'");
        target.buttonPrev = Utils.castView(view, R.id.button_prev, "field 'buttonPrev'", ImageButton.class);
        this.buttonPrevView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickPrev();
            }
        });
        // longSubWrapper has no click handler and is only bound as a field.
        target.longSubWrapper = Utils.findRequiredViewAsType(source, R.id.long_sub_wrapper, "field 'longSubWrapper'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.month_price, "field 'monthPrice' and method 'onClickMonth'");
        target.monthPrice = Utils.castView(view, R.id.month_price, "field 'monthPrice'", TextView.class);
        this.monthPriceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickMonth();
            }
        });
        view = Utils.findRequiredView(source, R.id.year_price, "field 'yearPrice' and method 'onClickYear'");
        target.yearPrice = Utils.castView(view, R.id.year_price, "field 'yearPrice'", TextView.class);
        this.yearPriceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickYear();
            }
        });
        view = Utils.findRequiredView(source, R.id.recovery, "field 'recovery' and method 'recoverInApps'");
        target.recovery = Utils.castView(view, R.id.recovery, "field 'recovery'", TextView.class);
        this.recoveryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.recoverInApps();
            }
        });

        // Info has no field; only its click handler is bound.
        view = Utils.findRequiredView(source, R.id.info, "method 'onClickInfo'");
        this.infoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickInfo();
            }
        });
        // The title views reuse the price handlers, so tapping either the title or the price
        // starts the same purchase.
        view = Utils.findRequiredView(source, R.id.month_title, "method 'onClickMonth'");
        this.monthTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickMonth();
            }
        });
        // Like month, the year title and the year price both call onClickYear.
        view = Utils.findRequiredView(source, R.id.year_title, "method 'onClickYear'");
        this.yearTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickYear();
            }
        });
    }

    public void unbind() {
        InAppFragment target = this.target;
        // The first call clears target, so a second call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the fields this binding filled are nulled; info and the title views have no fields
        // on the fragment.
        target.maskedImage = null;
        target.scroll = null;
        target.buttonWeek = null;
        target.topText = null;
        target.buttonNext = null;
        target.buttonPrev = null;
        target.longSubWrapper = null;
        target.monthPrice = null;
        target.yearPrice = null;
        target.recovery = null;

        // Each listener holds the fragment, so it is removed before the view reference is dropped.
        buttonWeekView.setOnClickListener(null);
        buttonWeekView = null;
        buttonNextView.setOnClickListener(null);
        buttonNextView = null;
        buttonPrevView.setOnClickListener(null);
        buttonPrevView = null;
        monthPriceView.setOnClickListener(null);
        monthPriceView = null;
        yearPriceView.setOnClickListener(null);
        yearPriceView = null;
        recoveryView.setOnClickListener(null);
        recoveryView = null;
        infoView.setOnClickListener(null);
        infoView = null;
        monthTitleView.setOnClickListener(null);
        monthTitleView = null;
        yearTitleView.setOnClickListener(null);
        yearTitleView = null;
    }
}
