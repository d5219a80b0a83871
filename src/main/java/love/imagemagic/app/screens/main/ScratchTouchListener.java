/*
 * Routes touches on the layout to the current scratch view, shifting coordinates into that view
 * and marking where each stroke starts and ends. While disabled, with no scratch view, or once the
 * view is revealed, touches are consumed without reaching it. enabled starts false, so
 * setEnabled(true) must be called before any touch is forwarded.
 */
package love.imagemagic.app.screens.main;

import android.annotation.SuppressLint;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;

import love.imagemagic.app.views.ScratchView;

public class ScratchTouchListener {
    private final ConstraintLayout layout;
    private final MainContract.MainView view;
    private boolean enabled;

    ScratchTouchListener(ConstraintLayout layout, MainContract.MainView view) {
        this.layout = layout;
        this.view = view;
        attachListener();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachListener() {
        layout.setOnTouchListener(this::handleTouch);
    }

    private boolean handleTouch(View v, MotionEvent event) {
        // Returning true consumes every touch, so the layout keeps receiving the rest of the
        // gesture even while nothing is forwarded.
        if (!enabled) {
            return true;
        }
        ScratchView scratchView = view.getScratchView();
        if (scratchView == null) {
            return true;
        }
        // Once revealed, the touch state is reset and the event is dropped.
        if (scratchView.isRevealed()) {
            scratchView.resetTouch();
            return true;
        }
        // forward the event in the scratch view's own coordinates
        float x = event.getX() - scratchView.getLeft();
        float y = event.getY() - scratchView.getTop();
        scratchView.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState()));
        // Up or cancel ends the stroke, and the view stops expecting further events. Down begins a
        // new stroke. Every action other than up or cancel, including down and move, keeps the
        // view expecting events.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scratchView.resetTouch();
            scratchView.setExpectNewTouchEvents(false);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scratchView.beginTouch();
        }
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            scratchView.setExpectNewTouchEvents(true);
        }
        return true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
