/*
 * Shows radar targets as text rows. Each FindTargetsEvent from EventBus replaces the live list and
 * resets a countdown. A Timer ticking every 500 ms counts it down, and once it runs out it has the
 * main-thread handler empty the list. onDraw prints the frozen copy, the live rows or a centred
 * "No Target Found!" line. setPause and setStop switch between frozen, live and idle states, and
 * live drawing happens only after setPause(false) has set isWorking. The bus subscription and the
 * timer run from attach to detach, and layout values are read once on the first window focus.
 */
package com.bratero.radar60g.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.bratero.radar60g.R;
import com.bratero.radar60g.data.Target;
import com.bratero.radar60g.events.FindTargetsEvent;
import com.bratero.radar60g.utils.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanTextView extends View {
    private Paint textPaint;            //画笔
    private Paint InfoPaint;            //画笔, for Info
    private Paint.FontMetrics fontMetrics;
    private List<Target> pointList;         //全局的雷达
    private List<Target> frozenList;         //冻结的雷达
    private Context mContext;
    private boolean isPause = false;
    private String TAG = "ScanTextView";
    /**
     * True only after setPause(false); setPause(true) and setStop clear it, and while it is false
     * the live branch of onDraw draws nothing.
     */
    private boolean isWorking = false;
    private Timer timer;
    private int screenH = 0;
    private int screenW = 0;
    private int InfoBaseLineY;
    /**
     * Row pitch and left inset of the text rows in px. It is 50 until the first focus sets it to
     * screenH / 11, e.g. 100 for a 1100 px view.
     */
    int margin = 50;
    /**
     * Countdown in 500 ms timer ticks; each non-empty event resets it to 3, and startCount decides
     * from it how long targets stay shown.
     */
    private int count = 3;
    int dp10;

    public ScanTextView(Context context) {
        this(context, null);
    }

    public ScanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        pointList = new LinkedList<>();
        frozenList = new LinkedList<>();
        initPaint();            //画笔初始化
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The expiry timer runs while the view is attached, before the view has a size.
        timer = new Timer();
        startCount();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        timer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // screenH == 0 makes this run only on the first focus gain after measuring; later focus
        // changes keep the values.
        if (hasWindowFocus && screenH == 0) {
            screenW = this.getMeasuredWidth();
            screenH = this.getMeasuredHeight();
            margin = screenH / 11;
            dp10 = Utils.dp2px(mContext, 10f);
            fontMetrics = InfoPaint.getFontMetrics();
            float top = fontMetrics.top;//为基线到字体上边框的距离
            float bottom = fontMetrics.bottom;//为基线到字体下边框的距离

            // top is negative and bottom positive, so this puts the text's vertical middle on the
            // view's middle; e.g. screenH 1100, top -50, bottom 12 gives 550 + 25 - 6 = 569.
            InfoBaseLineY = (int) (screenH / 2 - top / 2 - bottom / 2);//基线中间点的y轴计算公式
        }
    }

    //画笔初始化
    private void initPaint() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);//抗锯齿
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(30);
        InfoPaint = new Paint();
        InfoPaint.setAntiAlias(true);//抗锯齿
        InfoPaint.setColor(Color.GREEN);
        InfoPaint.setTextSize(50);
        InfoPaint.setStyle(Paint.Style.FILL);
        InfoPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A frozen snapshot wins over the live list and is shown even while isWorking is false.
        if (!frozenList.isEmpty()) {         //冻结
            clearDraw(canvas);
            int index = 0;
            for (Target p : frozenList) {
                //保留两位小数并转换成字符串
                String sX = String.format("%.2f", p.x);
                String sY = String.format("%.2f", p.y);
                String absTxt = "Target [" + (index + 1) + "] x = " + sX + " y = " + sY + " amp = " + p.amp;
                // Row i gets its baseline at margin * (i + 1) and its left edge at margin, so
                // margin 100 puts rows at 100, 200, 300 px.
                int y = index * margin;
                canvas.drawText(absTxt, margin, margin + y, textPaint);
                index++;
            }
            // Returning here skips the invalidate() below, so frozen rows are redrawn only when an
            // event or the handler invalidates.
            return;
        }
        if (isWorking) {
            int index = 0;
            // The screenH check holds back the centred message until its baseline has been
            // computed; before that, an empty list only clears.
            if (pointList.isEmpty() && screenH > 0) {
                clearDraw(canvas);          //先清屏,再画图
                canvas.drawText("No Target Found!", screenW / 2, InfoBaseLineY, InfoPaint);
            } else {
                clearDraw(canvas);          //先清屏,再画图
                for (Target p : pointList) {
                    //保留两位小数并转换成字符串
                    String sX = String.format("%.2f", p.x);
                    String sY = String.format("%.2f", p.y);
                    String absTxt = "Target [" + (index + 1) + "] x = " + sX + " y = " + sY + " amp = " + p.amp;
                    int y = index * margin;
                    canvas.drawText(absTxt, margin, margin + y, textPaint);
                    index++;
                }
            }
        }
        // Invalidating from onDraw asks for another frame at once, so the live and idle states
        // redraw continuously.
        invalidate();
    }

    /**
     * 设置冻结雷达
     *
     * @param what:true, 冻结画面; otherwise false, 恢复
     */
    public void setPause(boolean what) {
        // true freezes a copy of pointList, so neither a later event nor the expiry timer changes
        // it; false clears that copy.
        if (what) {
            frozenList = new LinkedList<>(pointList);
        } else {
            frozenList.clear();
        }
        // isWorking takes the opposite of what, so resuming is also what first turns on live
        // drawing after creation or setStop.
        isWorking = !what;
    }

    /**
     * Empties both lists and stops live drawing. The timer and subscription keep running, and rows
     * from the next event appear only after setPause(false).
     */
    public void setStop() {
        frozenList.clear();
        pointList.clear();
        isWorking = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindTargetsEvent(FindTargetsEvent findTargetsEvent) {
        // The event's list object itself becomes pointList, and the handler later clears that same
        // object. An empty list replaces the rows but leaves count and the redraw alone.
        if (!(pointList = findTargetsEvent.getTargets()).isEmpty()) {
            count = 3;
            invalidate();
        }
    }

    private void startCount() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (this) {
                    // Post-decrement: from 3 the test sees 3, 2, 1, 0 and -1, so the first clear
                    // goes out on the fifth tick, about 2.5 s after the last non-empty event.
                    // count is then set to 0, so with no new events a clear follows on every
                    // second tick.
                    if (count-- < 0) {
                        count = 0;
                        // onDraw iterates the list and invalidate() must run on the UI thread, so
                        // the clear and the redraw are posted to the handler.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }, 0, 500);
    }

    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    pointList.clear();
                    invalidate();
                    break;
            }
        }
    };

    /**
     * 清空画布
     *
     * @param canvas
     */
    void clearDraw(Canvas canvas) {
        Paint paint = new Paint();
        // CLEAR wipes every pixel to transparent, then drawColor fills the view with the
        // TargetTextViewBackground colour resource.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        // Switch to SRC mode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawColor(getResources().getColor(R.color.TargetTextViewBackground));
    }
}
