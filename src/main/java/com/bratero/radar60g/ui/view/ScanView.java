/*
 * Plots radar targets as numbered red triangles over a grey grid whose origin is the bottom centre
 * of the view. FindTargetsEvent posts replace the live list and reset a countdown, and a 500 ms
 * Timer counts down and hands the clear to a handler. setPause keeps a frozen copy that onDraw
 * shows instead of the live list. Size-dependent values and the first timer start come from the
 * first window focus, and a later re-attach restarts the timer from onAttachedToWindow. onDraw
 * invalidates itself, so drawing runs every frame.
 */
package com.bratero.radar60g.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.bratero.radar60g.data.Target;
import com.bratero.radar60g.events.FindTargetsEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanView extends View {
    private Paint bgPaint;            //画笔: 背景格
    private Paint targetPaint;          //画笔: 三角目标
    private Paint textPaint;            //画笔: 目标编号
    private int TargetSize;             //目标大小

    private int screenW = 0;            //屏幕宽(px)
    private int screenH = 0;            //屏幕高(px)
    /**
     * zeroX is the horizontal middle and zeroY the bottom edge, so target y grows upward from the
     * bottom.
     */
    private int zeroX;                  //坐标系原点X(调整后)
    private int zeroY;                  //坐标系原点Y(调整后)
    private int XLines = 6;             //屏幕X轴(左右两边)线条数
    private int YLines = 8;             //屏幕Y轴(上下两边)线条数
    private Timer timer;
    private int count = 3;
    /**
     * Edge inset in px, screenW / 50, e.g. 20 for a 1000 px wide view; drawTriangle uses it on
     * both axes.
     */
    private int margin;
    private List<Target> pointList;         //全局的三角目标
    private List<Target> frozenList;         //冻结的三角目标
    Context mContext;

    public ScanView(Context context) {
        this(context, null);
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // screenW == 0 makes this a one-time setup, and starting the timer here rather than on
        // attach waits until the geometry exists.
        if (hasWindowFocus && screenW == 0) {
            screenW = this.getMeasuredWidth();
            screenH = this.getMeasuredHeight();
            // Triangle width and height, e.g. 80 px for a 1600 px tall view.
            TargetSize = screenH / 20;
            zeroX = (screenW / 2);
            zeroY = screenH;
            margin = screenW / 50; //边距
            startCount();
        }
    }


    public ScanView(Context context, AttributeSet attrs) {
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
        // Once the sizes are known, a re-attached view starts its expiry timer again here.
        timer = new Timer();
        if (screenW != 0) {
            startCount();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        timer.cancel();
        super.onDetachedFromWindow();
    }

    //画笔初始化
    private void initPaint() {
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);//抗锯齿
        bgPaint.setColor(Color.GRAY);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);//抗锯齿
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(30);
        targetPaint = new Paint();
        targetPaint.setStrokeWidth(2);     //画笔宽度
        targetPaint.setColor(Color.RED);
        targetPaint.setStyle(Paint.Style.FILL_AND_STROKE); //实心
        targetPaint.setAntiAlias(true); //抗锯齿
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only empty live and frozen lists clear the canvas; the target branches draw over the
        // previous frame. A non-empty frozen list is shown in place of the live one.
        if (pointList.isEmpty() && frozenList.isEmpty()) {
            clearDraw(canvas);          //先清屏,再画图
        } else if (!frozenList.isEmpty()) {
            // Triangles are numbered from 1 in list order, and that number also picks the
            // horizontal scale in drawTriangle.
            int index = 1;
            for (Target p : frozenList) {
                drawTriangle(canvas, p, targetPaint, index++);
            }
        } else {
            int index = 1;
            for (Target p : pointList) {
                drawTriangle(canvas, p, targetPaint, index++);
            }
        }

        //画中线
        canvas.drawLine(screenW / 2, 0, screenW / 2, screenH, bgPaint);
        canvas.drawLine(0, screenH / 2, screenW, screenH / 2, bgPaint);
        // xStep = screenW / 6, so three steps either side of the centre line reach the edges.
        // yStep = screenH / 8, so the three horizontal lines on each side stop a quarter of the
        // half-height short of the edges: screenH 1600 gives lines at 200 to 1400.
        int xStep = screenW / XLines;
        int yStep = screenH / YLines;
        for (int i = 1; i < 4; i++) {
            //画格线
            canvas.drawLine(screenW / 2 + xStep * i, 0, screenW / 2 + xStep * i, screenH, bgPaint);
            canvas.drawLine(screenW / 2 - xStep * i, 0, screenW / 2 - xStep * i, screenH, bgPaint);
            // Horizontal grid lines sit 1 px below their step position.
            canvas.drawLine(0, screenH / 2 + yStep * i + 1, screenW, screenH / 2 + yStep * i + 1, bgPaint);
            canvas.drawLine(0, screenH / 2 - yStep * i + 1, screenW, screenH / 2 - yStep * i + 1, bgPaint);
        }
        // Invalidating here asks for the next frame at once, so the view redraws continuously.
        invalidate();
    }

    /**
     * 设置冻结雷达
     *
     * @param what:true, 冻结画面; otherwise false, 恢复
     */
    public void setPause(boolean what) {
        if (what) {
            // true freezes a copy of the live list; false clears that copy.
            frozenList = new LinkedList<>(pointList);
        } else {
            frozenList.clear();
        }
    }

    /**
     * Empties both lists. This view has no working flag, so the next non-empty event shows targets
     * again right away.
     */
    public void setStop() {
        frozenList.clear();
        pointList.clear();
    }

    /**
     * 画一个三角标
     *
     * @param canvas
     * @param p
     * @param paint
     */
    private void drawTriangle(Canvas canvas, Target p, Paint paint, int index) {
        int margin_times = 1;
        // Labels with two digits start at index 10, and for them the inset on the x scale is
        // doubled.
        if (index > 9) {
            margin_times = 2;
        }
        // p.x from -3 to 3 spans the half-width less the inset: screenW 1000, margin 20 and p.x
        // 1.5 give 500 + 480 / 3 * 1.5 = 740, or 730 with the doubled inset of an index above 9.
        int x = (int) (zeroX + (zeroX - margin * margin_times) / 3.0 * p.x);
        // p.y from 0 to 10 runs from the bottom edge up to margin below the top: screenH 1600,
        // margin 20 and p.y 5 give 1600 - 1580 / 10 * 5 = 810.
        int y = (int) (zeroY - (zeroY - margin) / 10.0 * p.y);
        // The three points form an upward triangle centred on (x, y), TargetSize wide and tall.
        Point p1 = new Point(x - TargetSize / 2, y + TargetSize / 2);  //左下
        Point p2 = new Point(x + TargetSize / 2, y + TargetSize / 2);  //右下
        Point p3 = new Point(x, y - TargetSize / 2);  //顶点
        // create a path object to connect the points
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p1.x, p1.y);
        path.close();
        canvas.drawPath(path, paint);
        // The index label is offset 10 px left and 12 px down from the target point, near the
        // triangle's middle.
        canvas.drawText(String.valueOf(index), x - 10, y + 12, textPaint);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindTargetsEvent(FindTargetsEvent findTargetsEvent) {
        // The event's list object becomes pointList and is later cleared in place; an empty list
        // leaves count unchanged.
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
                    // This is the same countdown as in the text view: after a reset to 3 the clear
                    // is sent on the fifth 500 ms tick, then on every second tick while no event
                    // arrives.
                    if (count-- < 0) {
                        count = 0;
                        // onDraw iterates the list on the UI thread, so the handler clears it.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * Runs the clear and invalidate() on the constructing thread's looper.
     */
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
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        // Switch to SRC mode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Unlike the text view, this fills the view with plain white after the CLEAR pass.
        canvas.drawColor(Color.WHITE);
    }
}
