/*
 * Guides the user through one of three radar study modes: static (type 0), dynamic (type 1) or
 * environment (type 2). The dialog is non-cancelable, and its spoken hints come from a
 * TextToSpeech engine. The confirm button moves the current mode's status from 0 (idle) to 1
 * (studying, start event posted), then to 2 (stopped, isFinish set and RequestSaveToFlashEvent
 * posted). A DeviceUpDataFlashEvent received on the main thread then raises the status to 3 and
 * shows whether the save succeeded. After that, a confirm press, or a cancel before the study
 * starts, shuts down speech, unregisters from EventBus, dismisses the dialog and posts
 * StudyFinishEvent.
 */
package com.bratero.radar60g.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratero.radar60g.R;
import com.bratero.radar60g.events.DeviceUpDataFlashEvent;
import com.bratero.radar60g.events.DynamicStudyStartEvent;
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
 * Each create call builds a new instance, but the activity, title, mode and speech engine live in
 * static fields, so the next create replaces them for every instance.
 */
public class StudyDialog implements View.OnClickListener {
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
    static int type = 0;    // 0:static study 1:dynamic study 2:env study
    private static TextToSpeech tts;
    /**
     * Static, so the value outlives the dialog; it is cleared when a study starts and set true
     * only by a successful save report whose times matches saveRequestNo.
     */
    private static boolean resultSaved;

    /**
     * Sent with each save request. A save report counts only when its times equals this number,
     * and each counted report advances it by one, so repeats of the same report are dropped.
     */
    private int saveRequestNo = 0;
    /**
     * Progress of each mode: 0 idle, 1 studying, 2 stopped with a save requested, 3 save report
     * received; a dialog only ever changes the field for its own type, the others stay 0.
     */
    private int StaticStudyStatus;
    private int DynamicStudyStatus;
    private int BackgroundStudyStatus;

    public static void create(final Activity activity, String title, final int type, String dev_id) {
        StudyDialog studyDialog = new StudyDialog();
        mTitle = title;
        mActivity = activity;
        StudyDialog.type = type;
        StudyDialog.devId = dev_id;

        // The engine starts asynchronously, so the hint is queued from onInit; the create
        // parameter decides it, with types 0 and 1 both speaking the static hint and any other
        // value the environment hint.
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    if (type == 1 || type == 0) {
                        tts.speak(mActivity.getResources().getString(R.string.label_static_study_hint), TextToSpeech.QUEUE_ADD, null);
                    } else {
                        tts.speak(mActivity.getResources().getString(R.string.label_env_study_hint), TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });

        // Runs right after the engine is constructed, without waiting for onInit.
        studyDialog.initAndShow(mActivity);
    }

    private void initAndShow(final Activity activity) {
        String time = "6";
        count = Integer.parseInt(time);
        // Speaking an empty string with QUEUE_FLUSH drops anything queued; the same call silences
        // speech before each new output throughout.
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        // A fresh instance has no root view, so views, listeners and the EventBus registration are
        // set up once here.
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

            // A type outside 0 to 2 keeps the layout's own hint text.
            if (type == 0) {
                hint.setText(R.string.label_static_study_hint);
            } else if (type == 1) {
                hint.setText(R.string.label_dynamic_study_hint);
            } else if (type == 2) {
                hint.setText(R.string.label_env_study_hint);
            }

            TextView title = mRootView.findViewById(R.id.dialog_study_title);
            title.setText(mTitle);
            timerTv = mRootView.findViewById(R.id.label_timer);

            // Every press first silences speech. While isFinish is false, a press in status 0
            // starts the study and hides cancel, and a press in status 1 stops it and requests a
            // flash save. Once isFinish is true, the next press closes the dialog.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                        if (!isFinish) {
                            if(type == 0){
                                if(StaticStudyStatus == 0){
                                    resultSaved = false;
                                    tts.speak(mActivity.getResources().getString(R.string.label_dynamic_studying_hint), TextToSpeech.QUEUE_ADD, null);
                                    StaticStudyStatus = 1;
                                    EventBus.getDefault().post(new StaticStudyStartEvent());
                                    btn.setText("STOP");
                                    hint.setText(R.string.label_dynamic_studying_hint);
                                    btnCancel.setVisibility(View.GONE);
                                }else if(StaticStudyStatus == 1){
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    StaticStudyStatus = 2;
                                    isFinish = true;
                                    hint.setText(R.string.label_static_study_finish);
                                    // Stays disabled until onDeviceUpDataFlash re-enables it, so
                                    // the closing press can only follow a save report.
                                    btn.setEnabled(false);
                                    EventBus.getDefault().post(new RequestSaveToFlashEvent(saveRequestNo));
                                }
                            }else if (type == 2){
                                if(BackgroundStudyStatus == 0){
                                    resultSaved = false;
                                    tts.speak(mActivity.getResources().getString(R.string.label_env_studying_hint), TextToSpeech.QUEUE_ADD, null);
                                    BackgroundStudyStatus = 1;
                                    EventBus.getDefault().post(new EnvStudyStartEvent());
                                    btn.setText("STOP");
                                    hint.setText(R.string.label_env_studying_hint);
                                    btnCancel.setVisibility(View.GONE);
                                }else if(BackgroundStudyStatus == 1){
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    BackgroundStudyStatus = 2;
                                    isFinish = true;
                                    hint.setText(R.string.label_env_study_finish);
                                    btn.setEnabled(false);
                                    EventBus.getDefault().post(new RequestSaveToFlashEvent(saveRequestNo));
                                }
                            }else if(type == 1){
                                if(DynamicStudyStatus == 0){
                                    resultSaved = false;
                                    tts.speak(mActivity.getResources().getString(R.string.label_dynamic_studying_hint), TextToSpeech.QUEUE_ADD, null);
                                    DynamicStudyStatus = 1;
                                    EventBus.getDefault().post(new DynamicStudyStartEvent());
                                    btn.setText("STOP");
                                    hint.setText(R.string.label_dynamic_studying_hint);
                                    btnCancel.setVisibility(View.GONE);
                                }else if(DynamicStudyStatus == 1){
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    DynamicStudyStatus = 2;
                                    isFinish = true;
                                    hint.setText(R.string.label_dynamic_study_finish);
                                    btn.setEnabled(false);
                                    EventBus.getDefault().post(new RequestSaveToFlashEvent(saveRequestNo));
                                }
                            }
                        } else {
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            // Released before the post, which may open the next study dialog.
                            tts.shutdown();
                            timer.cancel();
                            EventBus.getDefault().post(new StudyFinishEvent(resultSaved, type));
                            // Unregistering keeps later save reports from reaching the dismissed
                            // dialog.
                            EventBus.getDefault().unregister(StudyDialog.this);
                            mDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            btn.setOnClickListener(listener);

            // Without cancel, the back key and outside touches cannot close the dialog; only the
            // button paths dismiss it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setView(mRootView)
                    .setCancelable(false);
            mDialog = builder.create();
            mDialog.show();
        }
    }

    /**
     * Ticks every second on the Timer thread, starting at once. Each tick with count at zero or
     * more posts a UI update that shows count and then decrements it. A tick that finds count
     * below zero ends the study. With count 6, the ticks show 6 down to 0, and the next tick ends
     * the study about seven seconds after the start.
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
                                hint.setText(R.string.label_static_study_finish);
                            } else if (type == 2) {
                                hint.setText(R.string.label_env_study_finish);
                            }
                        }
                    });
                    EventBus.getDefault().post(new RequestSaveToFlashEvent(saveRequestNo));
                    // A cancelled java.util.Timer cannot schedule again, so one instance can run
                    // this countdown only once.
                    timer.cancel();
                    String time = "6";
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
     * Only the cancel button is routed here; it reports StudyFinishEvent with saved true, although
     * no save has run.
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
     * EventBus delivers this on the main thread. Reports are ignored until isFinish is set, and
     * then the current mode's status is raised to 3, never lowered, so the check below passes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(final DeviceUpDataFlashEvent event) {
        if(isFinish){
            if (type == 1) {
                if (DynamicStudyStatus < 3) {
                    DynamicStudyStatus = 3;
                }
            } else if (type == 2) {
                if (BackgroundStudyStatus < 3) {
                    BackgroundStudyStatus = 3;
                }
            } else if (type == 0) {
                if (StaticStudyStatus < 3) {
                    StaticStudyStatus = 3;
                }
            }
            if (BackgroundStudyStatus == 3 || DynamicStudyStatus == 3 || StaticStudyStatus == 3) {
                // The handler already runs on the main thread, so runOnUiThread runs this block
                // immediately.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the request is sent with saveRequestNo 0, a report with times 0
                        // is taken and saveRequestNo becomes 1, and a repeat with times 0 is then
                        // dropped. The button and resultSaved change at once, the spoken and shown
                        // notice 200 ms later.
                        if (event.isSuccess() && event.times == saveRequestNo) {
                            resultSaved = true;
                            hint.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    tts.speak(mActivity.getResources().getString(R.string.label_study_saved), TextToSpeech.QUEUE_ADD, null);
                                    hint.setText(R.string.label_study_saved);
                                }
                            }, 200);
                            btn.setText(mActivity.getResources().getString(R.string.btn_finish));
                            saveRequestNo++;
                        } else {
                            // A failure, or a success with a stale times, lands here; only a
                            // report matching saveRequestNo with nothing saved yet shows the
                            // failure and advances the number.
                            Log.d(StudyDialog.class.getName(), "学习失败");
                            if (!resultSaved && event.times == saveRequestNo) {
                                tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                tts.speak("学习失败，请重新学习。", TextToSpeech.QUEUE_ADD, null);
                                hint.setText(R.string.label_study_saved_failure);
                                btn.setText(mActivity.getResources().getString(R.string.btn_ok));
                                saveRequestNo++;
                            }
                        }
                        // Re-enabled for every report that gets this far, so the next press closes
                        // the dialog even after a stale report.
                        btn.setEnabled(true);
                    }
                });
            }
        }
    }
}
