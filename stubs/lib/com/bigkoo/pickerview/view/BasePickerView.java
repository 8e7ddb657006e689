// A small stand-in for the com.bigkoo.pickerview library (Android-PickerView), written for this project.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A dialog with an optional title, a row of NumberPicker wheels and Cancel / OK buttons. The
 * wheels are tagged "wheel0", "wheel1", ... and the buttons "cancel" and "submit".
 */
public abstract class BasePickerView {
    protected final Context context;
    private final Dialog dialog;
    private final LinearLayout container;
    private final LinearLayout wheels;
    private final int textColor;
    private final float textSizeSp;
    private View shownFor;

    /**
     * A textColor or textSizeSp of 0 keeps the wheel's own.
     */
    protected BasePickerView(Context context, String title, int textColor, float textSizeSp,
                             final View.OnClickListener cancelListener) {
        this.context = context;
        this.textColor = textColor;
        this.textSizeSp = textSizeSp;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(24, 24, 24, 8);
            container.addView(titleView);
        }
        wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(wheels, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setTag("cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        Button submit = new Button(context);
        submit.setText("OK");
        submit.setTag("submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onSubmit(shownFor);
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        container.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
    }

    /**
     * Called after OK with the view that was given to show(View), or null.
     */
    protected abstract void onSubmit(View shownFor);

    public void show() {
        show(null);
    }

    public void show(View v) {
        shownFor = v;
        dialog.show();
    }

    /**
     * This stub always returns a Dialog, even when isDialog(true) was never set; the library
     * builds a Dialog only in dialog mode and otherwise returns null here.
     */
    public Dialog getDialog() {
        return dialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return container;
    }

    protected void clearWheels() {
        wheels.removeAllViews();
    }

    protected NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setTag("wheel" + wheels.getChildCount());
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        // Colour and size reach the wheels only on API 29 and up, where NumberPicker gains
        // setTextColor and setTextSize, so on older devices this stub ignores setTextColorCenter
        // and setContentTextSize, unlike the library, whose own wheel view applies them on any
        // version.
        if (Build.VERSION.SDK_INT >= 29) {
            if (textColor != 0) {
                wheel.setTextColor(textColor);
            }
            if (textSizeSp > 0) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                        context.getResources().getDisplayMetrics()));
            }
        }
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }
}
