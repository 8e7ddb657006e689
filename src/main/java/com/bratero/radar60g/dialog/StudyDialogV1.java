/*
 * Runs a radar study in two modes, threshold (type 0) and point (type 1), as a fixed-length
 * capture rather than a manual stop. The first confirm press posts StaticStudyStartEvent or
 * EnvStudyStartEvent, hides cancel and starts a six-second countdown on a Timer. When the
 * countdown ends, it sets isFinish and posts RequestSaveToFlashEvent with an incremented request
 * number. A DeviceUpDataFlashEvent then reports the save result and re-enables the button, and the
 * next press shuts down speech, posts StudyFinishEvent and dismisses the dialog.
 */
package com.bratero.radar60g.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratero.radar60g.R;
import com.bratero.radar60g.events.DeviceUpDataFlashEvent;
import com.bratero.radar60g.events.EnvStudyStartEvent;
import com.bratero.radar60g.events.RequestSaveToFlashEvent;
import com.bratero.radar60g.events.StaticStudyStartEvent;
import com.bratero.radar60g.events.StudyFinishEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity, title, mode and speech engine are static fields, so each create overwrites them for
 * all instances.
 */
public class StudyDialogV1 implements View.OnClickListener {
    private static Activity mActivity;
    private static String mTitle;
    private static String devId;
    private AlertDialog mDialog;
    private View mRootView;
    Button btn;
    Button btnCancel;
    TextView timerTv;
    TextView hint;
    int count = 0;
    Timer timer = new Timer();
    boolean isFinish = false;
    static int type = 0;    // 0:threshold study 1:point study
    private static TextToSpeech tts;
    /**
     * Per instance; it is cleared when a study starts and set by any successful save report that
     * arrives after the countdown.
     */
    private boolean resultSaved;

    /**
     * Pre-incremented when a save is requested, so the first request carries 1; only failure
     * reports compare their times with it.
     */
    private int saveRequestNo = 0;

    public static void create(final Activity activity, String title, final int type, String dev_id) {
        StudyDialogV1 studyDialog = new StudyDialogV1();
        mTitle = title;
        mActivity = activity;
        StudyDialogV1.type = type;
        StudyDialogV1.devId = dev_id;

        // Both known types queue the same hint once the engine is ready; any other type speaks
        // nothing.
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    if (type == 0){
                        tts.speak("确保雷达十米内无行人或车辆,之后开始学习。", TextToSpeech.QUEUE_ADD, null);
                    }else if(type == 1){
                        tts.speak("确保雷达十米内无行人或车辆,之后开始学习。", TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });

        studyDialog.initAndShow(mActivity);
    }

    private void initAndShow(final Activity activity) {
        String time = "6";
        count = Integer.parseInt(time);
        // QUEUE_FLUSH with an empty string clears anything already queued.
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        if (mRootView == null) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            mRootView = inflater.inflate(R.layout.dialog_study, null);
            btn = mRootView.findViewById(R.id.btn_confirm_study);
            btnCancel = mRootView.findViewById(R.id.btn_cancel_study);
            btnCancel.setOnClickListener(this);
            hint = mRootView.findViewById(R.id.study_hint);
            hint.setText(R.string.label_door_point_study_hint);
            TextView title = mRootView.findViewById(R.id.dialog_study_title);
            title.setText(mTitle);
            timerTv = mRootView.findViewById(R.id.label_timer);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                        // isFinish is set only when the countdown ends, so every press before then
                        // starts a study.
                        if (!isFinish) {
                            resultSaved = false;
                            if (type == 0) {
                                tts.speak("开始门限学习。", TextToSpeech.QUEUE_ADD, null);
                                EventBus.getDefault().post(new StaticStudyStartEvent());
                            } else if (type == 1) {
                                tts.speak("开始点学习。", TextToSpeech.QUEUE_ADD, null);
                                EventBus.getDefault().post(new EnvStudyStartEvent());
                            }
                            hint.setText("正在学习");
                            timerTv.setVisibility(View.VISIBLE);
                            timerTv.setText("6");
                            // Disabled through the countdown and until a save report re-enables
                            // it.
                            btn.setEnabled(false);
                            btn.setText("结束");
                            btnCancel.setVisibility(View.GONE);
                            // startCount can run only once per instance, because its end cancels
                            // the Timer.
                            startCount();
                        } else {
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            // The Timer needs no cancel here, because isFinish is only set by the
                            // countdown's end, which has already cancelled it.
                            tts.shutdown();
                            EventBus.getDefault().post(new StudyFinishEvent(resultSaved, type));
                            EventBus.getDefault().unregister(StudyDialogV1.this);
                            mDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            btn.setOnClickListener(listener);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setView(mRootView)
                    .setCancelable(false);
            mDialog = builder.create();
            mDialog.show();
        }
    }

    private void waitForSave() {
        timerTv.setText("");
        timerTv.setVisibility(View.GONE);
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        if (type == 0) {
            hint.setText("门限学习结束,等待保存结果");
        } else if (type == 1) {
            hint.setText("点学习结束,等待保存结果");
        }
        btn.setEnabled(false);
    }

    /**
     * Ticks each second on the Timer thread; the UI update shows count, then decrements it.
     * Starting from 6, the view shows 6 down to 0, and the tick that finds count below zero ends
     * the capture about seven seconds in.
     */
    private void startCount() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (count < 0) {
                    isFinish = true;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerTv.setText("");
                            timerTv.setVisibility(View.GONE);
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            if (type == 0) {
                                hint.setText("门限学习结束,等待保存结果");
                            } else if (type == 1) {
                                hint.setText("点学习结束,等待保存结果");
                            }
                        }
                    });
                    // The number is raised before sending, so the first save request carries 1 and
                    // a failure report must carry 1 to be shown.
                    EventBus.getDefault().post(new RequestSaveToFlashEvent(++saveRequestNo));
                    timer.cancel();
                    String time = "6";
                    // Resetting count has no effect on this instance, because the cancelled Timer
                    // cannot start another countdown.
                    count = Integer.parseInt(time);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerTv.setText(String.valueOf(count--));
                        }
                    });
                }

            }
        }, 0, 1000);
    }

    /**
     * Only the cancel button reaches here, and only before a study starts, because the start hides
     * it; it posts StudyFinishEvent with saved true.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel_study) {
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            mDialog.dismiss();
            EventBus.getDefault().unregister(this);
            tts.shutdown();
            timer.cancel();
            EventBus.getDefault().post(new StudyFinishEvent(true, type));
        }
    }

    /**
     * EventBus delivers this on the main thread, and reports are ignored until the countdown has
     * set isFinish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(final DeviceUpDataFlashEvent event) {
        if (isFinish) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success is accepted without checking times, and saveRequestNo is never
                    // advanced here. resultSaved turns true as the button is enabled, the notice
                    // 200 ms later.
                    if (event.isSuccess()) {
                        resultSaved = true;
                        hint.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                tts.speak("学习结果保存完毕。", TextToSpeech.QUEUE_ADD, null);
                                hint.setText(R.string.label_study_saved);
                            }
                        }, 200);
                        btn.setText(mActivity.getResources().getString(R.string.btn_finish));
                    } else {
                        // Example: after a first request carrying 1, a failure with times 1 shows
                        // the notice, a failure with times 0 is ignored, and so is any failure
                        // after a success.
                        if (!resultSaved && event.times == saveRequestNo) {
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            tts.speak("学习失败，请重新学习。", TextToSpeech.QUEUE_ADD, null);
                            hint.setText(R.string.label_study_saved_failure);
                            btn.setText(mActivity.getResources().getString(R.string.btn_ok));
                        }
                    }
                    // Any report after the countdown enables the button, so the next press closes
                    // the dialog whether or not the save succeeded.
                    btn.setEnabled(true);
                }
            });
        }
    }
}
