/*
 * Draws an on-screen remote control and turns button clicks and touch-pad gestures into
 * RCListener.Keys events. onFinishInflate wires every button to one click listener and sends
 * touch-pad touches to a GestureDetector that is created when the view is attached. The touch pad
 * is split into a 3x3 grid: taps, double taps and swipes are mapped to navigation, volume, page
 * and scroll keys. On the first pre-draw with a measured width, the touch pad is made square and
 * the three button rows are spaced to its width. The keyboard button swaps the touch pad for a
 * numeric keypad and back.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;

public class RemoteControlLayout extends RelativeLayout
        implements VisibilitySwitcher {

    private static final String TAG = "RemoteControlLayout";

    private RCListener listener;
    private GestureDetector navigationDetector;
    /**
     * Set on every down event and cleared once a swipe fires, so one drag produces at most one
     * scroll key.
     */
    private boolean isNewAction = false;

    private View touchPad;
    private View keypad;

    private View colorControls;
    private View playbackControls;
    private View interfaceControls;

    /**
     * Maps the clicked view's id to a key. The keyboard button instead toggles its activated state
     * and swaps the pads, sending no key. Each other branch calls listener directly, so
     * setRCLister must come first.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final int viewId = view.getId();
            if (viewId == R.id.color_red) {
                listener.onRCKeyPressed(RCListener.Keys.RED);

            } else if (viewId == R.id.color_blue) {
                listener.onRCKeyPressed(RCListener.Keys.BLUE);

            } else if (viewId == R.id.color_green) {
                listener.onRCKeyPressed(RCListener.Keys.GREEN);

            } else if (viewId == R.id.color_yellow) {
                listener.onRCKeyPressed(RCListener.Keys.YELLOW);

            } else if (viewId == R.id.control_channel_switch) {
                listener.onRCKeyPressed(RCListener.Keys.CH_SWITCH);

            } else if (viewId == R.id.control_mute) {
                listener.onRCKeyPressed(RCListener.Keys.MUTE);

            } else if (viewId == R.id.control_rec) {
                listener.onRCKeyPressed(RCListener.Keys.REC);

            } else if (viewId == R.id.control_stop) {
                listener.onRCKeyPressed(RCListener.Keys.STOP);

            } else if (viewId == R.id.control_menu) {
                listener.onRCKeyPressed(RCListener.Keys.MENU);

            } else if (viewId == R.id.control_epg) {
                listener.onRCKeyPressed(RCListener.Keys.EPG);

            } else if (viewId == R.id.control_exit) {
                listener.onRCKeyPressed(RCListener.Keys.EXIT);

            } else if (viewId == R.id.control_keyboard) {
                view.setActivated(!view.isActivated());
                showNext();

            } else if (viewId == R.id.pad_one) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ONE);
            } else if (viewId == R.id.pad_two) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_TWO);
            } else if (viewId == R.id.pad_three) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_THREE);
            } else if (viewId == R.id.pad_four) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_FOUR);
            } else if (viewId == R.id.pad_five) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_FIVE);
            } else if (viewId == R.id.pad_six) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_SIX);
            } else if (viewId == R.id.pad_seven) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_SEVEN);
            } else if (viewId == R.id.pad_eight) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_EIGHT);
            } else if (viewId == R.id.pad_nine) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_NINE);
            } else if (viewId == R.id.pad_ok) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ENTER);
            } else if (viewId == R.id.pad_zero) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ZERO);
            } else if (viewId == R.id.pad_delete) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_DELETE);
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener navigationListener
            = new GestureDetector.SimpleOnGestureListener() {

        // The limits are compared with MotionEvent coordinates, which are in pixels; a swipe needs
        // at least 50 along its axis and under 100 across it.
        private static final int SWIPE_MIN_X_DISTANCE = 50;
        private static final int SWIPE_MIN_Y_DISTANCE = 50;
        private static final int SWIPE_MAX_OFF_PATH = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A null allowed array means a tap in any of the nine cells fires its key.
            return tap(e, (int[]) null);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // deltaY is start minus end, so a positive value means the finger moved up. Example:
            // from (100,300) to (110,220) gives deltaX 10 and deltaY 80, so the vertical branch
            // fires SCROLL_UP.
            final float deltaX = e2.getX() - e1.getX();
            final float deltaY = e1.getY() - e2.getY();

            // The horizontal test runs first, so a drag that meets both tests, such as 60 by 60,
            // reports a horizontal scroll.
            if (Math.abs(deltaY) < SWIPE_MAX_OFF_PATH && 
                        Math.abs(deltaX) >= SWIPE_MIN_X_DISTANCE && isNewAction) {
                if (deltaX > 0) {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_RIGHT);
                } else {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_LEFT);
                }
                isNewAction = false;
                return true;
                
            } else if (Math.abs(deltaX) < SWIPE_MAX_OFF_PATH && 
                            Math.abs(deltaY) >= SWIPE_MIN_Y_DISTANCE && isNewAction) {
                if (deltaY > 0) {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_UP);
                } else {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_DOWN);
                }
                isNewAction = false;
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long press is switched off in initRemoteControlLayout, so the detector does not call
            // this; if it did, only cells 0 and 2 (the volume keys) would respond.
            tap(e, 0, 2);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            final int xPos =
                    (int) e.getX();
            final int yPos =
                    (int) e.getY();
            // A double tap on cell 0 or 2 acts as a volume tap. Otherwise only the centre cell
            // (index 4) sends DOUBLE_TAP, and taps on other cells do nothing.
            if (!tap(e, 0, 2)) {
                final int touchpadWidth =
                        touchPad.getWidth();
                final int touchpadHeight =
                        touchPad.getHeight();
                final int blockWidth =
                        touchpadWidth / 3;
                final int blockHeight =
                        touchpadHeight / 3;
                final int index = xPos / blockWidth * 3 + yPos / blockHeight;
                if (index == 4) {
                    listener.onRCKeyPressed(RCListener.Keys.DOUBLE_TAP);
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture so the detector receives the rest of the event
            // stream; it also re-arms one swipe for this touch.
            isNewAction = true;
            return true;
        }
        
        private boolean tap(MotionEvent e, int ... allowed) {
            final int xPos = (int) e.getX();
            final int yPos = (int) e.getY();
            final int touchpadWidth = touchPad.getWidth();
            final int touchpadHeight = touchPad.getHeight();
            final int blockWidth = touchpadWidth / 3;
            final int blockHeight = touchpadHeight / 3;
            // The index is column * 3 + row, so cells 0 to 2 run down the left column. Example: on
            // a 300x300 pad, blocks are 100; a touch at (250,50) gives 2*3+0 = 6, which is PG_UP.
            // A touch at x = 300 gives 9 and falls to default, with no key.
            final int index = xPos / blockWidth * 3 + yPos / blockHeight;
            // binarySearch needs the allowed values in ascending order; the callers pass {0, 2}.
            if (allowed != null && Arrays.binarySearch(allowed, index) < 0) {
                return false;
            }
            switch (index) {
            case 0:
                listener.onRCKeyPressed(RCListener.Keys.VOLUME_UP);
                break;
            case 1:
                listener.onRCKeyPressed(RCListener.Keys.LEFT);
                break;
            case 2:
                listener.onRCKeyPressed(RCListener.Keys.VOLUME_DOWN);
                break;
            case 3:
                listener.onRCKeyPressed(RCListener.Keys.UP);
                break;
            case 4:
                listener.onRCKeyPressed(RCListener.Keys.CENTER);
                break;
            case 5:
                listener.onRCKeyPressed(RCListener.Keys.DOWN);
                break;
            case 6:
                listener.onRCKeyPressed(RCListener.Keys.PG_UP);
                break;
            case 7:
                listener.onRCKeyPressed(RCListener.Keys.RIGHT);
                break;
            case 8:
                listener.onRCKeyPressed(RCListener.Keys.PG_DOWN);
                break;
            default:
                break;
            }
            // Returns true even for an index outside the grid, where no key was sent.
            return true;
        };
    };

    public RemoteControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initRemoteControlLayout(getContext());
    }

    private void initRemoteControlLayout(Context context) {
        navigationDetector = new GestureDetector(context, navigationListener);
        // Disabled so that holding a finger down does not end the gesture as a long press and the
        // drag can still become a swipe.
        navigationDetector.setIsLongpressEnabled(false);

        // wait for the first pre-draw with a measured width, align the controls once
        // and then remove the listener
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        ItvLog.d(TAG, "************** adding listener to " + viewTreeObserver.hashCode());
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Width is 0 until the first layout pass. Returning false cancels this draw, so
                // the next frame uses the new layout params.
                final boolean alreadyInflated = (getWidth() > 0);

                if (alreadyInflated) {
                    final ViewTreeObserver viewTreeObserver = getViewTreeObserver();

                    ItvLog.d(TAG, "************** removing listener from " + viewTreeObserver.hashCode());

                    // Removing the listener keeps the alignment to a single run.
                    viewTreeObserver.removeOnPreDrawListener(this);
                    alignRemoteControls();
                    return false;
                }
                return true;
            }
        });
    }

    private void alignRemoteControls() {
        int w = touchPad.getWidth();
        int h = touchPad.getHeight();
        
        ItvLog.d(TAG, "touchPad dimensions: " + touchPad.getWidth()+"x"+touchPad.getHeight());
        ItvLog.d(TAG, "keypad dimensions: " + keypad.getWidth()+"x"+keypad.getHeight());

        LayoutParams params;

        // keep the touchPad square, centered horizontally above the color controls
        int maxDimension = Math.min(w, h);
        params = new LayoutParams(maxDimension, maxDimension);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ABOVE, R.id.color_controls);
        if (h > w) {
            params.bottomMargin = (h - w) / 2;
        }
        touchPad.setLayoutParams(params);

        // Each button row is spread across the same width as the square touch pad.
        setButtonLayoutParams(maxDimension, (ViewGroup)colorControls);

        setButtonLayoutParams(maxDimension, (ViewGroup)playbackControls);

        setButtonLayoutParams(maxDimension, (ViewGroup)interfaceControls);
    }

    private void setButtonLayoutParams(int maxDimension, ViewGroup linearLayout) {
        // Height comes from the row, and width from the first child's drawable aspect ratio,
        // capped so all buttons fit; the leftover width is split into equal gaps. Example: side
        // 400, height 50, drawable 80x40 gives width 100. With 3 buttons the cap is 133, so the
        // gap is (400 - 300) / 2 = 50. Requires the first child to be an ImageView with a
        // drawable, and at least two children.
        int buttonHeight = linearLayout.getHeight();
        ImageView imageViewSample = (ImageView) linearLayout.getChildAt(0);
        float aspectRatio = (float)imageViewSample.getDrawable().getIntrinsicWidth() /
                (float)imageViewSample.getDrawable().getIntrinsicHeight();
        int buttonWidth = (int)(buttonHeight * aspectRatio);

        int buttonCount = linearLayout.getChildCount();

        buttonWidth = Math.min(buttonWidth, maxDimension / buttonCount);

        int margin = (maxDimension - buttonCount * buttonWidth) / (buttonCount - 1);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        params.rightMargin = margin;

        for (int i = 0; i < buttonCount - 1; i++) {
            // Each child gets its own copy of the params; the last child gets a zero right margin,
            // so the row ends flush with the touch pad's edge.
            linearLayout.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(params));
        }
        params.rightMargin = 0;
        linearLayout.getChildAt(buttonCount - 1).setLayoutParams(params);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final ImageView redButton = (ImageView) findViewById(R.id.color_red);
        final ImageView blueButton = (ImageView) findViewById(R.id.color_blue);
        final ImageView greenButton = (ImageView) findViewById(R.id.color_green);
        final ImageView yellowButton = (ImageView) findViewById(R.id.color_yellow);
        redButton.setOnClickListener(clickListener);
        blueButton.setOnClickListener(clickListener);
        greenButton.setOnClickListener(clickListener);
        yellowButton.setOnClickListener(clickListener);

        final View menu = findViewById(R.id.control_menu);
        final View epg = findViewById(R.id.control_epg);
        final View exit = findViewById(R.id.control_exit);
        final View keyboard = findViewById(R.id.control_keyboard);
        menu.setOnClickListener(clickListener);
        epg.setOnClickListener(clickListener);
        exit.setOnClickListener(clickListener);
        keyboard.setOnClickListener(clickListener);

        final View channelSwitch = findViewById(R.id.control_channel_switch);
        final View mute = findViewById(R.id.control_mute);
        final View rec = findViewById(R.id.control_rec);
        final View stop = findViewById(R.id.control_stop);
        channelSwitch.setOnClickListener(clickListener);
        mute.setOnClickListener(clickListener);
        rec.setOnClickListener(clickListener);
        stop.setOnClickListener(clickListener);

        findViewById(R.id.pad_one).setOnClickListener(clickListener);
        findViewById(R.id.pad_two).setOnClickListener(clickListener);
        findViewById(R.id.pad_three).setOnClickListener(clickListener);
        findViewById(R.id.pad_four).setOnClickListener(clickListener);
        findViewById(R.id.pad_five).setOnClickListener(clickListener);
        findViewById(R.id.pad_six).setOnClickListener(clickListener);
        findViewById(R.id.pad_seven).setOnClickListener(clickListener);
        findViewById(R.id.pad_eight).setOnClickListener(clickListener);
        findViewById(R.id.pad_nine).setOnClickListener(clickListener);
        findViewById(R.id.pad_ok).setOnClickListener(clickListener);
        findViewById(R.id.pad_zero).setOnClickListener(clickListener);
        findViewById(R.id.pad_delete).setOnClickListener(clickListener);

        // The keyboard button starts deactivated, matching the touch pad being the pad shown.
        findViewById(R.id.control_keyboard).setActivated(false);

        keypad = findViewById(R.id.keyboard);
        // Clickable so that touches on the keypad background are consumed there.
        keypad.setClickable(true);
        
        touchPad = findViewById(R.id.navigation);
        touchPad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The detector's return value decides whether this touch is consumed.
                return navigationDetector.onTouchEvent(motionEvent);
            }
        });

        colorControls = findViewById(R.id.color_controls);
        playbackControls = findViewById(R.id.playback_controls);
        interfaceControls = findViewById(R.id.interface_controls);

        // consume touches on the root layout so they don't reach the views behind it
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Must be called before any input, because the click and gesture handlers call the listener
     * without checking it.
     */
    public void setRCLister(RCListener listener) {
        this.listener = listener;
    }

    private void showNext() {
        // INVISIBLE, unlike GONE, keeps the hidden pad's space in the layout.
        if (touchPad.getVisibility() == View.VISIBLE) {
            touchPad.setVisibility(View.INVISIBLE);
            keypad.setVisibility(View.VISIBLE);
        } else {
            keypad.setVisibility(View.INVISIBLE);
            touchPad.setVisibility(View.VISIBLE);
        }

        // for debug: print the dimensions of touchPad and keypad to the logcat
        ItvLog.d(TAG, "touchPad dimensions: " + touchPad.getWidth()+"x"+touchPad.getHeight());
        ItvLog.d(TAG, "keypad dimensions: " + keypad.getWidth()+"x"+keypad.getHeight());
    }

    /**
     * Receives one call per key the layout sends, on the thread that delivered the click or touch.
     */
    public interface RCListener {
        void onRCKeyPressed(Keys key);

        enum Keys {
            UP,

            DOWN,

            LEFT,

            RIGHT,

            VOLUME_UP,

            VOLUME_DOWN,

            PG_UP,

            PG_DOWN,

            GREEN,

            YELLOW,

            RED,

            BLUE,

            CH_SWITCH,

            MUTE,

            REC,

            STOP,

            MENU,

            EPG,

            EXIT,

            KEYBOARD,

            SCROLL_UP,

            SCROLL_DOWN,

            SCROLL_LEFT,

            SCROLL_RIGHT,

            LONG_PRESS,

            DOUBLE_TAP,

            PINCH_OUT,

            PINCH_IN,

            CENTER,

            KEY_ZERO,

            KEY_ONE,

            KEY_TWO,

            KEY_THREE,

            KEY_FOUR,

            KEY_FIVE,

            KEY_SIX,

            KEY_SEVEN,

            KEY_EIGHT,

            KEY_NINE,

            KEY_ENTER,

            KEY_DELETE
        }
    }

}
