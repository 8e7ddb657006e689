/*
 * Shows a modal progress bar while vehicle counts are read, and closes it when a
 * VehicleCountProgressChangeEvent reaches 100 or when progress stalls. create resets the shared
 * countdown and flags. initAndShow then registers the instance on the EventBus, shows the dialog
 * and starts a timer that ticks once a second. Each rise in progress refills the countdown. When
 * the timer drives it below zero, it messages timeOutHandler, which cancels the timer, closes the
 * dialog, unregisters it and shows a timeout toast.
 */
package com.bratero.radar60g.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bratero.radar60g.R;
import com.bratero.radar60g.events.VehicleCountProgressChangeEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgressBarDialog {
    private static Activity mActivity;
    private AlertDialog mDialog;
    private View mRootView;
    /**
     * processDone and count are static and reset by each create; the timer thread reads them,
     * which is why count is atomic.
     */
    private static boolean processDone = false;
    private static final int timeOut = 4;
    private static final AtomicInteger count = new AtomicInteger(timeOut);
    private Timer timer;
    private ProgressBar pb;
    private TextView progressTv;

    /**
     * Bound to the looper of the thread that builds the dialog, so the timer thread closes the
     * dialog through this message instead of touching views itself.
     */
    private final Handler timeOutHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (timer != null) timer.cancel();
                mDialog.dismiss();
                EventBus.getDefault().unregister(ProgressBarDialog.this);
                if (!processDone)
                    ToastCompat.makeText(mActivity, R.string.info_vehicle_count_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public static void create(final Activity activity) {
        count.set(timeOut);
        ProgressBarDialog progressBarDialog = new ProgressBarDialog();
        mActivity = activity;
        processDone = false;
        progressBarDialog.initAndShow(activity);
    }

    private void initAndShow(final Activity activity) {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress_bar, null);
        pb = mRootView.findViewById(R.id.pb_read_vehicle_count);
        progressTv = mRootView.findViewById(R.id.tv_progress);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(mRootView)
                .setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
        startCount(timeOutHandler);
    }

    private int preProgress = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVehicleCountProgressChangeEvent(final VehicleCountProgressChangeEvent event) {
        if (pb != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int progress = event.getProgress();
                    // At 100 or more the dialog closes and unregisters, but the text and bar below
                    // are still updated with that final value.
                    if (progress >= 100) {
                        count.set(timeOut);
                        processDone = true;
                        if (timer != null) timer.cancel();
                        mDialog.dismiss();
                        EventBus.getDefault().unregister(ProgressBarDialog.this);
                    }
                    // Only a rise refills the countdown; a repeated or lower value lets it keep
                    // running down.
                    if (progress > preProgress)
                        count.set(timeOut);
                    progressTv.setText(progress + "%");
                    pb.setProgress(event.getProgress());
                    preProgress = progress;
                }
            });
        }
    }

    private void startCount(final Handler h) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getAndDecrement returns the value before the decrement. Starting at 4, the ticks
                // at 0 to 4 s return 4, 3, 2, 1 and 0, and the tick at 5 s returns -1, so about
                // five seconds without a rise trigger the timeout.
                if (count.getAndDecrement() < 0) {
                    count.set(timeOut);
                    if (!processDone) h.sendEmptyMessage(0);
                    timer.cancel();
                }
            }
        }, 0, 1000);
    }

}
