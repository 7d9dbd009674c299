/*
 * A panel that slides horizontally to reveal a content view, toggled by tapping a small thumb view
 * beside it. Both children are inflated from layout resources named in XML attributes and added
 * side by side, and the whole panel starts shifted right by the content width so only the thumb
 * shows. A tap on the thumb, or a call to open() or close(), runs switchStates. That method locks
 * the thumb and animates the translation by the content width. The animator listener then unlocks
 * the thumb, flips the open flag and notifies the state listener when the slide ends. Only the
 * two-argument constructor reads the attributes, so the other constructors add no children.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

public class SlidingView extends LinearLayout {

    private final static String TAG = SlidingView.class.getSimpleName();

    /**
     * -1 means no layout resource was given, and initializeSlidingView then skips inflating that
     * child.
     */
    private int mThumbRes = -1, mContentRes = -1;
    private float mThumbWidth, mThumbHeight, mContentWidth;
    private boolean mThumbBottom;

    private View mThumbView, mContentView;

    /**
     * mOpened changes only when an animation ends. mThumbLocked is true from the start of
     * switchStates until that end, and it blocks taps, open() and close() in between.
     */
    private boolean mOpened, mThumbLocked;

    private OnStateChangedListener mStateListener;

    private GestureDetector mDetector;

    /**
     * Both callbacks come from the animator listener: onStateChanging when a slide starts,
     * onStateChanged with the new state when it ends.
     */
    public interface OnStateChangedListener {
        void onStateChanging(SlidingView who);
        void onStateChanged(SlidingView who, boolean opened);
    }

    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            ItvLog.d(TAG, "animation started " + animation);
            mThumbLocked = true;
            if (null != mStateListener) {
                mStateListener.onStateChanging(getView());
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ItvLog.d(TAG, "animation ended " + animation);
            mThumbLocked = false;
            // Each finished slide flips the state once, so the flag ends up matching the direction
            // switchStates chose from the old value.
            mOpened = !mOpened;
            if (null != mStateListener) {
                mStateListener.onStateChanged(getView(), mOpened);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            //do nothing
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            //do nothing
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener mTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ItvLog.d(TAG, "Thumb touched, locked " + mThumbLocked);
            // While locked, the touch is consumed without reaching the detector, so taps made
            // during a slide are dropped.
            return mThumbLocked || mDetector.onTouchEvent(event);
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the detector see the rest of the gesture, which
            // onSingleTapUp needs.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            switchStates();

            return true;
        }
    };


    public SlidingView(Context context) {
        super(context);
        initializeSlidingView(context);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlidingView, 0, 0);
        try {
            // Attributes are read by styleable index. The defaults are 100 by 48 for the thumb and
            // 800 for the content width.
            mThumbRes = a.getResourceId(2, -1);
            mThumbWidth = a.getDimension(5, 100.0f);
            mThumbHeight = a.getDimension(3, 48.0f);

            mContentRes = a.getResourceId(0, -1);
            mContentWidth = a.getDimension(1, 800.0f);

            // thumb position attribute: 2 places the thumb at the bottom
            mThumbBottom = a.getInt(4, 1) == 2;
        } finally {
            a.recycle();
        }

        initializeSlidingView(context);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeSlidingView(context);
    }


    private void initializeSlidingView(Context context) {
        if (mThumbBottom) {
            setGravity(Gravity.BOTTOM);
        }

        mDetector = new GestureDetector(context, mGestureListener);
        // With long press off, a slow tap is not taken as a long press and still reaches
        // onSingleTapUp.
        mDetector.setIsLongpressEnabled(false);


        if (-1 != mThumbRes) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // The view is inflated without a parent, so its size comes from the params passed to
            // addView and not from the layout's root attributes.
            mThumbView = inflater.inflate(mThumbRes, null);
            mThumbView.setBackgroundColor(0xD0000000);
            mThumbView.setOnTouchListener(mTouchListener);

            ItvLog.d(TAG, "Adding thumb " + mThumbWidth + "x" + mThumbHeight);
            final LayoutParams thumbParams = new LayoutParams((int)mThumbWidth, (int)mThumbHeight);
            addView(mThumbView, thumbParams);
        }

        if (-1 != mContentRes) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            mContentView = inflater.inflate(mContentRes, null);
            mContentView.setBackgroundColor(0xD0000000);
            // Every touch on the content panel is consumed, so it does not pass through to views
            // behind the panel.
            mContentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            final LayoutParams contentParams = new LayoutParams((int)mContentWidth, LayoutParams.WRAP_CONTENT);
            addView(mContentView, contentParams);
        }

        mOpened = false;
        mThumbLocked = false;

        // The panel starts shifted right by the content width, which hides the content. With the
        // default 800, the panel sits at 800 and opening animates it to 0.
        setTranslationX(mContentWidth);
    }


    public boolean isOpen() {
        return mOpened;
    }

    public void open() {
        if (!mOpened && !mThumbLocked) {
            switchStates();
        }
    }

    public void close() {
        if (mOpened && !mThumbLocked) {
            switchStates();
        }
    }

    public void setOnStateChangedListener(@SuppressWarnings("SameParameterValue") OnStateChangedListener l) {
        mStateListener = l;
    }


    private void switchStates() {
        if (null != mThumbView) {
            ItvLog.d(TAG, "Thumb dimension: " + mThumbView.getWidth() + "x" + mThumbView.getHeight());
        }
        if (null != mContentView) {
            ItvLog.d(TAG, "Content dimension: " + mContentView.getWidth() + "x" + mContentView.getHeight());
        }

        mThumbLocked = true;
        // Opening moves the panel left by the content width and closing moves it right by the same
        // amount, for example 800 to 0 and back to 800. The lock is set before the animation
        // starts, so a second call cannot stack another slide.
        animate().translationXBy(mOpened ? mContentWidth : -mContentWidth).setListener(mAnimatorListener);
    }



    public View getThumbView() {
        return mThumbView;
    }

    public View getContentView() {
        return mContentView;
    }


    /**
     * Inside the anonymous listeners, this refers to the listener, so this helper hands the view
     * itself to the callbacks.
     */
    private SlidingView getView() {
        return this;
    }

}
