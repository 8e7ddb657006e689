/*
 * A number stepper built from an inflated layout holding a decrease button, an EditText and an
 * increase button. SpinView styled attributes set the step, the limits, the start value, the sizes
 * and whether holding a button repeats. Button touches call clickHandle, which parses the text,
 * applies the step rounded to one decimal within the limits and sends the result to the handler
 * set by setHandler instead of writing the text itself. setValue sends through the same handler
 * with arg1 0 instead of 1, so setHandler must come before any step or setValue.
 */
package com.bratero.radar60g.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;

import java.util.HashMap;
import java.util.Map;

public class SpinView extends LinearLayout implements View.OnTouchListener {

    /**
     * Set on a continuous press and cleared on up or cancel; the repeat thread loops while it is
     * true.
     */
    private boolean longClicked = false;
    private volatile Thread longTouchThread;
    /**
     * Repeat interval in ms while a button is held.
     */
    private int touchSleep = 100;

    private float mMaxValue;
    private float mMinValue;
    private float mStep;
    /**
     * Taken from the continuous attribute, true by default: a held button repeats, otherwise each
     * press steps once.
     */
    private boolean continu;
    Handler handler = null;

    EditText etAmount;

    public SpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_amount, this);

        etAmount = findViewById(R.id.etAmount);
        Button btnDecrease = findViewById(R.id.btnDecrease);
        Button btnIncrease = findViewById(R.id.btnIncrease);

        btnDecrease.setOnTouchListener(this);
        btnIncrease.setOnTouchListener(this);

        // 按 R.styleable.SpinView 中的下标读取属性
        TypedArray att = RadarApp.AppContext.obtainStyledAttributes(attrs, R.styleable.SpinView);
        int btnWidth = att.getDimensionPixelSize(R.styleable.SpinView_btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        int tvWidth = att.getDimensionPixelSize(R.styleable.SpinView_textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        int tvTextSize = att.getDimensionPixelSize(R.styleable.SpinView_textSize, 0);
        int btnTextSize = att.getDimensionPixelSize(R.styleable.SpinView_btnTextSize, 0);
        mStep = att.getFloat(R.styleable.SpinView_step, 0.5f);
        mMaxValue = att.getFloat(R.styleable.SpinView_maxValue, 100);
        mMinValue = att.getFloat(R.styleable.SpinView_minValue, 0);
        float value = att.getFloat(R.styleable.SpinView_initValue, 1);
        continu = att.getBoolean(R.styleable.SpinView_continuous, true);

        // Both buttons share one params object and fill the height.
        LinearLayout.LayoutParams btnParams = new LayoutParams(btnWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        btnDecrease.setLayoutParams(btnParams);
        btnIncrease.setLayoutParams(btnParams);

        if (btnTextSize != 0) {
            btnDecrease.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
            btnIncrease.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
        }

        LinearLayout.LayoutParams textParams = new LayoutParams(tvWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        etAmount.setLayoutParams(textParams);
        if (tvTextSize != 0) {
            etAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
        }

        // The start value is rounded to one decimal: 1.25 becomes 13 / 10.0 = 1.3.
        value = (float) (Math.round(value * 10) / 10.0);
        etAmount.setText(String.valueOf(value));
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        att.recycle();

    }

    public SpinView(Context context) {
        this(context, null);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!continu) {
                longClicked = false;
                longTouchThread = null;
                clickHandle(view, mStep);
                return true;
            }
            // In continuous mode, a thread steps immediately and then every touchSleep ms (100)
            // until up or cancel clears longClicked, or a new press replaces the thread. The step
            // itself runs on the UI thread, which alone may touch the views.
            longClicked = true;
            longTouchThread = new Thread() {
                @Override
                public synchronized void run() {
                    super.run();
                    while (longClicked && longTouchThread == this) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                clickHandle(view, mStep);
                            }
                        });
                        try {
                            Thread.sleep(touchSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            longTouchThread.start();
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            longClicked = false;
            longTouchThread = null;
        }
        // Returning true consumes every touch, so the buttons' own click handling does not run and
        // all stepping happens here.
        return true;
    }

    protected void clickHandle(View view, float step) {

        int id = view.getId();
        try {
            float value = Float.parseFloat(etAmount.getText().toString());

            // At or below the minimum nothing is sent. Example: value 0.3 and step 0.5 give
            // round(-2.0) / 10.0 = -0.2, which is clamped to 0.
            if (id == R.id.btnDecrease && value > mMinValue) {
                value = (float) (Math.round((value - step) * 10) / 10.0);
                value = value < mMinValue ? mMinValue : value;
                Map<Object, String> map = new HashMap<Object, String>();
                map.put(etAmount, value + "");
                // what 0 and arg1 1 mark a button step, arg2 is this view's id, and obj maps the
                // EditText to the new text.
                handler.obtainMessage(0, 1, getId(), map).sendToTarget();
            } else if (id == R.id.btnIncrease && value < mMaxValue) {
                value = (float) (Math.round((value + step) * 10) / 10.0);
                value = value > mMaxValue ? mMaxValue : value;

                Map<Object, String> map = new HashMap<Object, String>();
                map.put(etAmount, value + "");
                handler.obtainMessage(0, 1, getId(), map).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        etAmount.clearFocus();
    }

    public void setValue(float value) {
        Map<Object, String> map = new HashMap<Object, String>();
        map.put(etAmount, String.valueOf(value));
        handler.obtainMessage(0, 0, getId(), map).sendToTarget();
    }

    public void setValue(int value) {
        Map<Object, String> map = new HashMap<Object, String>();
        // The int is sent as the character with that code, so 66 becomes "B"; this is how letters
        // are set for SpinViewAlpha.
        map.put(etAmount, (char) value + "");
        handler.obtainMessage(0, 0, getId(), map).sendToTarget();
    }

    public String getText() {
        return etAmount.getText().toString();
    }

}
