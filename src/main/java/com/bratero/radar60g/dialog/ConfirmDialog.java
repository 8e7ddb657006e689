/*
 * Shows a confirm dialog for one of four actions, can speak a prompt through TextToSpeech, and on
 * OK posts a delete, save or reset request on the EventBus. create stores its settings in static
 * fields, then initAndShow builds the view and registers the new instance for
 * DeviceUpDataFlashEvent. doConfirm posts the request and disables both buttons until
 * onDeviceUpDataFlash reports a result. That result then re-enables the buttons and shows a
 * success or failure text, or the request is re-sent while retries remain. After a success, OK
 * closes the dialog, unregisters it and shuts the speech engine down.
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
import com.bratero.radar60g.events.DeleteLogEvent;
import com.bratero.radar60g.events.DeviceSaveConfigEvent;
import com.bratero.radar60g.events.DeviceUpDataFlashEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfirmDialog {
    /**
     * Action codes passed to create as act; doConfirm picks its branch by comparing action against
     * them.
     */
    public static int SAVESETTINGS = 0;
    public static int DELETELOG = 1;
    public static int SAVEONE = 2;
    public static int RESET = 3;

    /**
     * Static, so each call to create overwrites these for any dialog instance still open.
     */
    private static String mTitle, mInfo, userName, cmd;
    private static int action;
    private static boolean isReset;
    private AlertDialog mDialog;
    private View mRootView;
    private Button okBtn, cancelBtn;
    private TextView info;
    /**
     * isWorking makes onDeviceUpDataFlash act only after this dialog has sent a request; succcess
     * switches OK from sending to closing.
     */
    private boolean isWorking, succcess;
    private TextToSpeech tts;
    /**
     * With 3, the first and second failed results re-send the request, and the third shows the
     * failure text and resets this to 3.
     */
    private int retry = 3;

    public static void create(final Activity activity, String title, final String info, final String name, final int act, final String command, final String speak) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        mTitle = title;
        mInfo = info;
        userName = name;
        action = act;
        // Saving all settings ignores the command argument and sends "All".
        if (act == SAVESETTINGS)
            cmd = "All";
        else
            cmd = command;
        // Only a command equal to this literal selects the reboot-notice and reset-failure texts
        // in onDeviceUpDataFlash.
        isReset = "bf ff".equals(cmd);
        confirmDialog.tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The prompt is queued only if the engine initialised and speak is non-empty.
                if (status == TextToSpeech.SUCCESS&&speak.length()>0) {
                    confirmDialog.tts.speak(speak, TextToSpeech.QUEUE_ADD, null);
                }
            }
        });
        confirmDialog.initAndShow(activity);
    }

    private void initAndShow(final Activity activity) {
        // Speaking an empty string with QUEUE_FLUSH drops anything still queued on this engine.
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        succcess = false;
        if (mRootView == null) {
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_save_setting, null);
            okBtn = mRootView.findViewById(R.id.btn_confirm_save);
            cancelBtn = mRootView.findViewById(R.id.btn_confirm_cancel);
            TextView title = mRootView.findViewById(R.id.dialog_confirm_title);
            title.setText(mTitle);
            info = mRootView.findViewById(R.id.dialog_confirm_info);
            info.setText(mInfo);
            View.OnClickListener okCallBack = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (succcess) {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                        mDialog.dismiss();
                        EventBus.getDefault().unregister(ConfirmDialog.this);
                        tts.shutdown();
                    } else {
                        doConfirm(System.currentTimeMillis());
                    }
                }
            };
            okBtn.setOnClickListener(okCallBack);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                    mDialog.dismiss();
                    EventBus.getDefault().unregister(ConfirmDialog.this);
                    tts.shutdown();
                }
            });
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setView(mRootView)
                    .setCancelable(false);
            mDialog = builder.create();
            mDialog.show();
        }
    }

    /**
     * time is the moment of the click or retry; only the single-item save forwards it, while the
     * save-all and reset requests send 0.
     */
    private void doConfirm(long time) {
        isWorking = true;
        info.setText(mInfo);
        // Deleting a log waits for no result: it posts, closes and unregisters at once.
        if (action == DELETELOG) {
            EventBus.getDefault().post(new DeleteLogEvent(userName));
            mDialog.dismiss();
            EventBus.getDefault().unregister(this);
            tts.shutdown();
        } else if (action == SAVEONE) {
            EventBus.getDefault().post(new DeviceSaveConfigEvent(userName, cmd, time));
        } else if (action == SAVESETTINGS) {
            // This action closes the dialog before posting. It stays registered for the later
            // result, which updates a hidden view or, on a failure, sends the save again.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            mDialog.dismiss();
            tts.shutdown();
            EventBus.getDefault().post(new DeviceSaveConfigEvent(userName, cmd, 0));
        } else if (action == RESET) {
            EventBus.getDefault().post(new DeviceSaveConfigEvent(userName, cmd, 0));
        }
        // Buttons stay disabled until a result arrives, so a second request cannot be sent while
        // one is pending.
        cancelBtn.setEnabled(false);
        okBtn.setEnabled(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event) {
        if (isWorking) {
            isWorking = false;
            if ((succcess = event.isSuccess())) {
                if (isReset)
                    info.setText(R.string.label_confirm_reboot_notice);
                else
                    info.setText(R.string.info_config_save_succss);
            } else {
                // doConfirm sets isWorking again, so the result of the re-sent request is
                // accepted; the buttons stay disabled meanwhile.
                if (--retry > 0) {
                    doConfirm(System.currentTimeMillis());
                    return;
                } else {
                    retry = 3;
                    if (isReset)
                        info.setText(R.string.info_reset_failure);
                    else
                        info.setText(R.string.info_config_save_failure);
                }
            }
            cancelBtn.setEnabled(true);
            okBtn.setEnabled(true);
            // A final result for a closed dialog (save-all) ends its registration.
            if (!mDialog.isShowing()) EventBus.getDefault().unregister(this);
        }
    }
}
