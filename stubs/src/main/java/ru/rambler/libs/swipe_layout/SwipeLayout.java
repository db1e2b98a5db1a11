// Stand-in for the rambler SwipeLayout: not the real library; only what the app calls.
// A FrameLayout whose children with android:layout_gravity left/start and right/end are the side
// views, shown only while the others (the centre) are dragged away from them. A left swipe (finger
// moving left) reveals the right view, a right swipe the left view. Passing a side view's width is
// its sticky edge (released beyond half of it, the row stays open there); dragging the centre over
// half the row's width away reaches the clamp, which ends the gesture and leaves the row there.
package ru.rambler.libs.swipe_layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight);

        void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight);

        void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);

        void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
    }

    private static final long ANIMATION_MS = 200;

    private final int touchSlop;
    private OnSwipeListener listener;
    private boolean swipeEnabled = true;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;

    private float offset;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    // the clamp ends the gesture: the rest of it, up to the next down, is ignored
    private boolean clamped;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attrs reach FrameLayout only, and nothing of the library's own XML attributes is
        // read here; the library reads its swipe switches and each child's gravity, sticky and
        // clamp settings from them.
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            dragging = false;
        }
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void reset() {
        cancelAnimation();
        dragging = false;
        moveTo(0);
    }

    public void animateReset() {
        dragging = false;
        animateTo(0);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        moveTo(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        track(ev);
        return true;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                clamped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (clamped) {
                    break;
                }
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                    cancelAnimation();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (listener != null) {
                        listener.onBeginSwipe(this, dx > 0);
                    }
                } else if (dragging) {
                    drag(ev.getX() - lastX);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                break;
            default:
                break;
        }
    }

    private void drag(float delta) {
        if (delta == 0) {
            return;
        }
        boolean moveToRight = delta > 0;
        float max = rightSwipeEnabled ? getWidth() : 0;
        float min = leftSwipeEnabled ? -getWidth() : 0;
        float to = Math.max(min, Math.min(max, offset + delta));
        float from = offset;
        moveTo(to);

        int leftEdge = sideWidth(Gravity.LEFT);
        int rightEdge = sideWidth(Gravity.RIGHT);
        if (listener != null && leftEdge > 0 && crossed(from, to, leftEdge)) {
            listener.onLeftStickyEdge(this, moveToRight);
        }
        if (listener != null && rightEdge > 0 && crossed(from, to, -rightEdge)) {
            listener.onRightStickyEdge(this, moveToRight);
        }
        // a drag over half the row (and past the side view) is a decided swipe
        float clamp = Math.max(getWidth() / 2f, to > 0 ? leftEdge : rightEdge);
        if (dragging && getWidth() > 0 && Math.abs(to) >= clamp) {
            dragging = false;
            clamped = true;
            if (listener != null) {
                listener.onSwipeClampReached(this, to > 0);
            }
        }
    }

    private static boolean crossed(float from, float to, float edge) {
        return (from < edge && to >= edge) || (from > edge && to <= edge);
    }

    private void settle() {
        int edge = offset > 0 ? sideWidth(Gravity.LEFT) : sideWidth(Gravity.RIGHT);
        if (edge > 0 && Math.abs(offset) >= edge / 2f) {
            animateTo(Math.signum(offset) * edge);
        } else {
            animateTo(0);
        }
    }

    private void animateTo(float target) {
        cancelAnimation();
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> moveTo((Float) a.getAnimatedValue()));
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void moveTo(float x) {
        offset = x;
        // Side views here never move and only switch visibility; in the library they slide in
        // beside the dragged centre.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int side = side(child);
            if (side == Gravity.LEFT) {
                child.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            } else if (side == Gravity.RIGHT) {
                child.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
            } else {
                child.setTranslationX(offset);
            }
        }
    }

    private int sideWidth(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            if (side(getChildAt(i)) == gravity) {
                return getChildAt(i).getWidth();
            }
        }
        return 0;
    }

    /** Gravity.LEFT or Gravity.RIGHT for a side view, 0 for the centre. */
    private int side(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int horizontal = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }
}
