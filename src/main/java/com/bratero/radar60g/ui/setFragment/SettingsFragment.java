/*
 * Drives the radar settings page: it binds the widgets to the shared DataModel, turns button
 * presses into command strings sent through NioService, and reads the radar's configuration back
 * into the model and widgets. A full refresh or save runs on a sender thread that sends each entry
 * of CmdData.CMD_REFRESH_ARRAY. After each entry it waits on this fragment's monitor until the
 * main-thread reply handler decodes the answer and calls notifyAll, while a one-second Timer turns
 * a stalled reply into a timeout that ends the pass through stopRefresh. Single-setting saves,
 * study commands and noise queries arrive as EventBus events on the main thread and are timed with
 * delayed handler posts. The static flag, sendFunc, isTimeOut and isFirst fields, with
 * sendThreadRun and count, carry the pass state shared by the main thread, the timer thread and
 * the sender thread.
 */
package com.bratero.radar60g.ui.setFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratero.radar60g.Constants;
import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.BackPointBean;
import com.bratero.radar60g.data.CmdData;
import com.bratero.radar60g.data.Codec;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.dialog.ConfirmDialog;
import com.bratero.radar60g.dialog.StudyDialog;
import com.bratero.radar60g.dialog.StudyDialogV1;
import com.bratero.radar60g.dialog.SummaryDialog;
import com.bratero.radar60g.events.DeviceConnectStateChangedEvent;
import com.bratero.radar60g.events.DeviceSaveConfigEvent;
import com.bratero.radar60g.events.DeviceUpDataFlashEvent;
import com.bratero.radar60g.events.DynamicStudyStartEvent;
import com.bratero.radar60g.events.EnvStudyStartEvent;
import com.bratero.radar60g.events.FirmwareVerReceivedEvent;
import com.bratero.radar60g.events.NoiseReceivedEvent;
import com.bratero.radar60g.events.NoiseReceivedEventVer1;
import com.bratero.radar60g.events.RequestSaveToFlashEvent;
import com.bratero.radar60g.events.SNReceivedEvent;
import com.bratero.radar60g.events.StaticStudyStartEvent;
import com.bratero.radar60g.events.StudyFinishEvent;
import com.bratero.radar60g.events.UpdateFirmwareEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.ui.BackPointTableAdapter;
import com.bratero.radar60g.ui.NoiseTableAdapter;
import com.bratero.radar60g.ui.model.NoiseItem;
import com.bratero.radar60g.ui.view.SpinView;
import com.bratero.radar60g.utils.HttpUtils;
import com.bratero.radar60g.utils.LoggerWrap;
import com.bratero.radar60g.utils.Prefs;
import com.bratero.radar60g.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * State of the current command in a pass: wait until a reply comes, run once syncHandleMessage
     * has decoded one, restart once stopRefresh has cancelled the pass. Being static, it is shared
     * by every instance of the class.
     */
    private static SendStatus flag = SendStatus.wait;
    /**
     * Which kind of pass is running. With save, updateConfig logs each command and posts the flash
     * command, and showSummary shows the save result; the timeout in startCount, stopSaveRunnable,
     * SendRunnable and showSummary each set it back to refresh.
     */
    private static volatile SendFunc sendFunc = SendFunc.refresh;

    /**
     * Message codes for mTimeOutHandler, chosen in startCount by the kind of pass that timed out.
     */
    private static int REFRESHTIMEOUT = 0, SAVETIMEOUT = 1;
    /**
     * isTimeOut is set by a timeout or by onDestroy and cleared by doRefresh; isFirst is set by
     * each connection change and cleared after one pass. SendRunnable shows the summary only when
     * both are false, so the first pass after connecting shows none.
     */
    private static boolean isTimeOut = false, isFirst = true;
    /**
     * Instance handed out by getInstance.
     */
    private static SettingsFragment fragment = null;

    /**
     * refreshDelayMS is both the pause after each command in updateConfig and the delay before the
     * flash command of a full save; saveOneTimeOut is how long a save waits for the radar's answer
     * before its result is judged.
     */
    private int refreshDelayMS = 1000, saveOneTimeOut = 7000;
    private String TAG = "Settings";
    /**
     * Countdown that each Timer tick in startCount lowers; it is put back to 3 after every
     * command's pause, so a timeout measures how long one reply takes, not the whole pass.
     */
    private volatile int count = 3;
    private LinearLayout connectTip;
    private View root;
    /**
     * True after the refresh button, false after a connection change; with true updateConfig sends
     * only the first command of the list, with false all of them.
     */
    private boolean viaBtn = false;
    private RadioGroup workMode;
    private RadioButton mode2, mode3;
    private SpinView detectionX, detectionXLeft, detectionXRight, detectionY, protectTime, upRiseTime, rfTable;
    private Button btnCarSave, btnGetDoorParam, btnGetBgParam;
    private Spinner barPosRange, barPos, barType;
    private Switch targetIdentity;
    private Button saveConfig, refreshConfig, reSet;
    private TextView countCarTv, firmVerTv, SNTv, SNBoardTv, targetIdentityTv;
    private LinearLayout group6, group7, zhiganbeijing_1, zhiganbeijing_3;
    private View zhiganbeijing_2;
    /**
     * True while a pass runs. doRefresh and every Timer tick set it; stopRefresh and the end of
     * SendRunnable's pass clear it. Most click handlers return early while it is set.
     */
    private volatile boolean sendThreadRun;
    private DataModel model;
    private Codec mCodec;

    private NioService nioService;

    private ProgressBar pb_load_config;
    private Timer timer = null;

    private Button btnBarPosSave;
    /**
     * Set by either noise event so setCheckNoiseRunnable can tell that a reply came before its
     * delay ran out.
     */
    private boolean receivedNoiseReceivedEvent = false;

    private ListView exterNoiseLv;
    /**
     * Row lists backing the noise tables; each NoiseItem row holds 8 values, so 16 rows cover 128
     * values. The adapters hold these same lists, so clearing and refilling them and then calling
     * notifyDataSetChanged updates the tables.
     */
    private List<NoiseItem> inList, exList, udList, doorList;
    private List<BackPointBean> backPointNoiseList;
    private NoiseTableAdapter interAdapter, exterAdapter, updownAdapter,doorAdapter;
    private BackPointTableAdapter backPointTableAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Shared model that updateUIElement reads and the widget listeners write; the save buttons
        // build their commands from it.
        model = DataModel.getInstance();
        // The isRegistered check keeps an instance that is created again from registering twice;
        // onDestroy unregisters it.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Assumes the host activity is MainActivity. If no service exists yet, no handler is set
        // here and onCreateView tries again.
        nioService = ((MainActivity)getActivity()).getNioService();
        if(nioService != null){
            nioService.setConfigHandler(mMsgHandler);
        }
        mCodec = new Codec();

        // Cleared so the new sender thread idles until doRefresh starts a pass.
        sendThreadRun = false;
        flag = SendStatus.wait;
        SendRunnable sendRunnable = new SendRunnable();
        // One sender thread per fragment instance, stopped in onDestroy. flag is static and is
        // reset for each new instance.
        if(sendThread == null) {
            sendThread = new Thread(sendRunnable);
            sendThread.start();
        }

    }

    @Override
    public void onDestroy() {
        // onCreate registers again and starts a new sender when the instance is reused. A pass
        // cut here shows no summary.
        EventBus.getDefault().unregister(this);
        // With sendThread cleared, SendRunnable's loop ends at its next check; stopRefresh then
        // wakes a sender still blocked in updateConfig so it can reach that check.
        sendThread = null;
        isTimeOut = true;
        stopRefresh();
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_settings, container, false);
        // The Advance page takes the replies while its view is built; this page takes them back.
        if (nioService != null) nioService.setConfigHandler(mMsgHandler);

        // Must run before the firmware check further down, which uses barPosRange, barPos and
        // btnBarPosSave, all bound in addUIObserve.
        addUIObserve();

        pb_load_config = root.findViewById(R.id.pb_load_config);
        processBarSetProgress(0);

        connectTip = root.findViewById(R.id.connect_tip);
        connectTip.setOnClickListener(null);

        // The tip is shown while no service exists or it is not connected;
        // onDeviceConnectStateChanged hides or shows it later.
        if(nioService == null){
            connectTip.setVisibility(View.VISIBLE);
        }else if(! nioService.isConnected()){
            connectTip.setVisibility(View.VISIBLE);
        }

        group6 = root.findViewById(R.id.g6_layout);
        group7 = root.findViewById(R.id.g7_layout);

        saveConfig = root.findViewById(R.id.btn_save_config);
        saveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled when the confirmed save starts (onDeviceSaveConfig).
                // updateConfig or the save timeout enable it again.
                if(sendThreadRun){
                    return;
                }
                // Puts the timeout countdown back to its start before a new save can begin.
                count = 3;
                String uid = Prefs.getInstance(RadarApp.AppContext).getUserName();
                ConfirmDialog.create(getActivity(), getResources().getString(R.string.title_confirm_save),
                        getResources().getString(R.string.label_save_hint),
                        uid,
                        ConfirmDialog.SAVESETTINGS, "", "");
            }
        });

        reSet = root.findViewById(R.id.btn_reset);
        reSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sendThreadRun){
                    return;
                }
                if(nioService==null) {
                    return;
                }

                // The reset is confirmed first and carries the bf ff command, which
                // onDeviceSaveConfig recognises in order to set resetCmdSend and skip the flash
                // command.
                if(nioService.isConnected()) {
                    ConfirmDialog.create(getActivity(), getResources().getString(R.string.label_title_confirm_reset),
                            getResources().getString(R.string.label_confirm_reset_notice),
                            userName(), ConfirmDialog.SAVEONE, "bf ff", "");
                }
                else{
                    ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshConfig = root.findViewById(R.id.btn_refresh_config);
        refreshConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A running save cannot be cancelled from this button. If some other pass is
                // running, this hides the bar and stops it; otherwise it starts a refresh that,
                // with viaBtn set, sends only the first command of the list.
                if(sendFunc.equals(SendFunc.save)){
                    return;
                }
                if (sendThreadRun){
                    processBarSetVisibility(View.INVISIBLE);
                    refreshBtnSetWorking(false);
                    stopRefresh();
                }else {
                    count = 3;
                    sendFunc = SendFunc.refresh;
                    refreshBtnSetWorking(true);
                    viaBtn = true;
                    doRefresh();
                }
            }
        });

        inList = new ArrayList<>();
        exList = new ArrayList<>();
        udList = new ArrayList<>();
        backPointNoiseList = new ArrayList<>();
        doorList = new ArrayList<>();

        // 16 empty rows per table, 128 cells each, so the tables show their full row count before
        // any data arrives.
        for(int i=0; i<16; i++){
            inList.add(new NoiseItem());
            exList.add(new NoiseItem());
            udList.add(new NoiseItem());
            doorList.add(new NoiseItem());
        }

        // 63 empty back-point rows to start with; ShowRetryDialog refills this list with 64.
        for(int i=0; i<63; i++){
            backPointNoiseList.add(new BackPointBean());
        }

        ListView interNoiseLv = root.findViewById(R.id.inter_noise_list);
        exterNoiseLv = root.findViewById(R.id.exter_noise_list);
        ListView updownNoiseLv = root.findViewById(R.id.updown_noise_list);
        ListView bpNoiseLv = root.findViewById(R.id.point_noise_list);
        ListView doorNoiseLv = root.findViewById(R.id.door_noise_list);
        interAdapter = new NoiseTableAdapter(getContext(), inList);
        interNoiseLv.setAdapter(interAdapter);

        exterAdapter = new NoiseTableAdapter(getContext(), exList);
        exterNoiseLv.setAdapter(exterAdapter);

        updownAdapter = new NoiseTableAdapter(getContext(), udList);
        updownNoiseLv.setAdapter(updownAdapter);

        backPointTableAdapter = new BackPointTableAdapter(getContext(), backPointNoiseList);
        bpNoiseLv.setAdapter(backPointTableAdapter);

        doorAdapter = new NoiseTableAdapter(getContext(), doorList);
        doorNoiseLv.setAdapter(doorAdapter);

        Utils.setListViewHeightBasedOnChildren(interNoiseLv);
        Utils.setListViewHeightBasedOnChildren(exterNoiseLv);
        Utils.setListViewHeightBasedOnChildren(updownNoiseLv);
        Utils.setListViewHeightBasedOnChildren(bpNoiseLv);
        Utils.setListViewHeightBasedOnChildren(doorNoiseLv);

        zhiganbeijing_1 = root.findViewById(R.id.zhiganbeijing_1);
        zhiganbeijing_3 = root.findViewById(R.id.zhiganbeijing_3);
        zhiganbeijing_2 = root.findViewById(R.id.zhiganbeijing_2);

        group6.setVisibility(View.VISIBLE);
        // For protocol 0, a firmware version string containing the checked marker hides group 6
        // and disables the bar-position controls; onFirmwareVerReceived repeats this check
        // whenever a version arrives later.
        if(Constants.PROTOCOL_VER == 0) {
            if(model.FirmVer.contains("2021")) {
                group6.setVisibility(View.GONE);
                barPosRange.setEnabled(false);
                btnBarPosSave.setEnabled(false);
                barPos.setEnabled(false);
            } else {
                barPosRange.setEnabled(true);
                btnBarPosSave.setEnabled(true);
                barPos.setEnabled(true);
            }
        }
        // Protocol 0 hides the background tables and their headers, protocol 1 shows them; group 7
        // is hidden either way.
        if (Constants.PROTOCOL_VER == 0) {
            group7.setVisibility(View.GONE);
            zhiganbeijing_1.setVisibility(View.GONE);
            zhiganbeijing_2.setVisibility(View.GONE);
            zhiganbeijing_3.setVisibility(View.GONE);
            exterNoiseLv.setVisibility(View.GONE);
        } else {
            group7.setVisibility(View.GONE);
            zhiganbeijing_1.setVisibility(View.VISIBLE);
            zhiganbeijing_2.setVisibility(View.VISIBLE);
            zhiganbeijing_3.setVisibility(View.VISIBLE);
            exterNoiseLv.setVisibility(View.VISIBLE);
        }

        // Fills the freshly bound widgets from whatever the model already holds, so a recreated
        // view shows the last decoded values.
        updateUIElement();

        return root;
    }

    /**
     * Copies each non-null model field into its widget; a null field leaves its widget untouched,
     * so a partial decode only updates the fields it set.
     */
    private void updateUIElement() {
        if (model.Distance_X_M != null) {
            detectionX.setValue(model.Distance_X_M.floatValue());
        }

        if (model.Distance_X_Left_M != null) {
            detectionXLeft.setValue(model.Distance_X_Left_M.floatValue());
        }

        if (model.Distance_X_Right_M != null) {
            detectionXRight.setValue(model.Distance_X_Right_M.floatValue());
        }

        if (model.Distance_Y_M != null) {
            detectionY.setValue(model.Distance_Y_M.floatValue());
        }

        if (model.ModeCar != null) {
            targetIdentity.setChecked(model.ModeCar);
            targetIdentityTv.setText(model.ModeCar? "ON":"OFF");
        }

        if (model.WorkMode != null) {
            workMode.clearCheck();
            // Any mode other than 2 checks mode 3. Only for protocol 1 does the mode also enable
            // the vehicle switch and its save button (mode 2) or disable them (mode 3).
            workMode.check(model.WorkMode == 2 ? R.id.mode_2 : R.id.mode_3);
            if (model.WorkMode == 2 && Constants.PROTOCOL_VER == 1) {
                targetIdentity.setEnabled(true);
                targetIdentityTv.setEnabled(true);
                btnCarSave.setEnabled(true);
            } else if (model.WorkMode == 3 && Constants.PROTOCOL_VER == 1) {
                targetIdentity.setEnabled(false);
                targetIdentityTv.setEnabled(false);
                btnCarSave.setEnabled(false);
            }
        }

        if (model.ProtectTime_S != null) {
            protectTime.setValue(model.ProtectTime_S.floatValue());
        }

        if (model.UpRiseTime_S != null) {
            upRiseTime.setValue(model.UpRiseTime_S.floatValue());
        }

        if (model.RFTable != null) {
            // RFTable holds a character code as a byte; SpinViewHandler stores the first character
            // of the entered text there, and showSummary turns it back into a character.
            rfTable.setValue(model.RFTable.byteValue());
        }

        if (model.BarPosition != null) {
            // Left selects index 0 and every other value index 1, the inverse of the barPos
            // listener below.
            barPos.setSelection( ((!model.BarPosition.equals("Left")) ? 1 : 0) );
        }

        if (model.BarPositionRange != null) {
            // The index is the range in tenths: 0.5 becomes index 5, and the barPosRange listener
            // divides by 10 again.
            barPosRange.setSelection((int)(model.BarPositionRange * 10));
        }

        if (model.BarType != null) {
            // BarType is both the spinner index and, in showSummary, the index into R.array.type.
            barType.setSelection(model.BarType);
        }

        if (model.FirmVer != null) {
            firmVerTv.setText(model.FirmVer);
        }

        if (model.CarCnt != null) {
            countCarTv.setText(String.valueOf(model.CarCnt));
        }

        if (model.SN != null) {
            SNTv.setText(model.SN);
        }

        if (model.SNBoard != null) {
            SNBoardTv.setText(model.SNBoard);
        }
    }

    /**
     * 0 while no automatic study is pending, 1 once autoStudy has opened the environment study;
     * onStudyFinishEvent turns a successful finish in state 1 into the dynamic study prompt.
     */
    private int autoStudyState = 0;
    /**
     * Opens the environment study at most once until autoStudyState goes back to 0, which the bar
     * type save button and onStudyFinishEvent do.
     */
    private void autoStudy(){
        if(autoStudyState == 0){
            StudyDialog.create(getActivity(), getResources().getString(R.string.title_env_study), 2, Constants.WIFI_NAME);
            autoStudyState = 1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Protocol 0 keeps the vehicle switch enabled whatever the work mode, since
        // updateUIElement toggles it only for protocol 1.
        if (Constants.PROTOCOL_VER == 0) {
            targetIdentity.setEnabled(true);
            targetIdentityTv.setEnabled(true);
        }
        // Re-applies the model's work mode to the radio group; with no mode in the model the group
        // is left with nothing checked.
        workMode.clearCheck();
        if (model != null) {
            if (model.WorkMode != null) {
                workMode.clearCheck();
                workMode.check(model.WorkMode == 2 ? R.id.mode_2 : R.id.mode_3);
            }
        }
    }

    /**
     * Binds the widgets, hides the ones that do not apply to Constants.PROTOCOL_VER and wires each
     * control so that a change writes straight into the model. Nothing is sent here; the save
     * buttons later read the model to build their commands.
     */
    private void addUIObserve() {
        detectionX = root.findViewById(R.id.detection_x);
        detectionXLeft = root.findViewById(R.id.detection_x_left);
        detectionXRight = root.findViewById(R.id.detection_x_right);
        detectionY = root.findViewById(R.id.detection_y);
        protectTime = root.findViewById(R.id.protect_time);
        upRiseTime = root.findViewById(R.id.up_rise_time);
        rfTable = root.findViewById(R.id.rf_table);
        barPosRange = root.findViewById(R.id.bar_pos_range);
        targetIdentity = root.findViewById(R.id.target_identity);
        targetIdentityTv = root.findViewById(R.id.target_identity_tv);
        // barPos comes from one of two spinners depending on the protocol; protocol 1 hides the
        // range spinner, so BarPositionRange keeps whatever value the model holds.
        if (Constants.PROTOCOL_VER == 0) {
            barPos = root.findViewById(R.id.bar_position_fangza);
        } else {
            barPos = root.findViewById(R.id.bar_position_chufa);
            barPosRange.setVisibility(View.GONE);
            TextView barPosTv = root.findViewById(R.id.bar_pos_tv);
            barPosTv.setText("Barrier Gate Direction:");
        }
        barPos.setVisibility(View.VISIBLE);
        barType = root.findViewById(R.id.bar_type);
        workMode = root.findViewById(R.id.work_mode);
        mode2 = root.findViewById(R.id.mode_2);
        mode3 = root.findViewById(R.id.mode_3);

        // Each SpinView reports its edits to SpinViewHandler, which writes them into the model.
        detectionX.setHandler(SpinViewHandler);
        detectionXLeft.setHandler(SpinViewHandler);
        detectionXRight.setHandler(SpinViewHandler);
        detectionY.setHandler(SpinViewHandler);
        protectTime.setHandler(SpinViewHandler);
        upRiseTime.setHandler(SpinViewHandler);
        rfTable.setHandler(SpinViewHandler);
        workMode.clearCheck();

        Button btnXCarSave = root.findViewById(R.id.btn_detection_x_car_save);
        btnCarSave = root.findViewById(R.id.btn_car_save);
        Button btnWorkMode = root.findViewById(R.id.btn_mode_save);
        Button btnXLeftSave = root.findViewById(R.id.btn_detection_x_left_save);
        Button btnXRightSave = root.findViewById(R.id.btn_detection_x_right_save);
        TextView workModeTv = root.findViewById(R.id.work_mode_tv);
        TextView spaceTv = root.findViewById(R.id.space_tv);
        TextView DetectionXCarTv = root.findViewById(R.id.txt_detection_x_car);
        TextView DetectionXLeftTv = root.findViewById(R.id.txt_detection_x_left);
        TextView DetectionXRightTv = root.findViewById(R.id.txt_detection_x_right);
        LinearLayout ver0Layout = root.findViewById(R.id.ver_0_list);
        LinearLayout ver1Layout = root.findViewById(R.id.ver_1_list);
        LinearLayout g3_layout = root.findViewById(R.id.g3_layout);
        LinearLayout g4_layout = root.findViewById(R.id.g4_layout);
        LinearLayout g7_layout = root.findViewById(R.id.g7_layout);
        // Protocol 0 has one lateral range saved together with the vehicle flag; protocol 1 has
        // left and right ranges and a work mode instead, and hides the single range.
        if (Constants.PROTOCOL_VER == 0) {
            ver1Layout.setVisibility(View.GONE);
            btnWorkMode.setVisibility(View.GONE);
            btnCarSave.setVisibility(View.GONE);
            btnXLeftSave.setVisibility(View.GONE);
            btnXRightSave.setVisibility(View.GONE);
            workMode.setVisibility(View.GONE);
            detectionXLeft.setVisibility(View.GONE);
            detectionXRight.setVisibility(View.GONE);
            DetectionXLeftTv.setVisibility(View.GONE);
            DetectionXRightTv.setVisibility(View.GONE);
            workModeTv.setVisibility(View.GONE);
            spaceTv.setVisibility(View.GONE);
            targetIdentity.setEnabled(true);
            targetIdentityTv.setEnabled(true);
            targetIdentityTv.setText("ON");
        } else if (Constants.PROTOCOL_VER == 1) {
            workMode.setVisibility(View.VISIBLE);
            ver0Layout.setVisibility(View.GONE);
            g3_layout.setVisibility(View.GONE);
            g4_layout.setVisibility(View.GONE);
            g7_layout.setVisibility(View.GONE);
            btnXCarSave.setVisibility(View.GONE);
            detectionX.setVisibility(View.GONE);
            DetectionXCarTv.setVisibility(View.GONE);
        }
        Button btnYSave = root.findViewById(R.id.btn_detection_y_save);
        Button btnProtectTimeSave = root.findViewById(R.id.btn_protect_time_save);
        Button btnUpRiseTimeSave = root.findViewById(R.id.btn_up_rise_time_save);
        Button btnRFTableSave = root.findViewById(R.id.btn_rf_table_save);
        btnBarPosSave = root.findViewById(R.id.btn_bar_position_save);
        Button btnBarTypeSave = root.findViewById(R.id.btn_bar_type_save);
        LinearLayout zhiganxuexiLayout = root.findViewById(R.id.zhiganxuexi_layout);
        Button btnStaticStudy = root.findViewById(R.id.btn_static_study);
        Button btnDynamicStudy = root.findViewById(R.id.btn_dynamic_study);
        Button btnEnvStudy = root.findViewById(R.id.btn_env_study);
        btnGetDoorParam = root.findViewById(R.id.btn_get_door_param);
        btnGetBgParam = root.findViewById(R.id.btn_get_bg_param);
        // Protocol 0 has no door noise query and no background study layout; protocol 1 relabels
        // the environment, dynamic and background buttons and hides the static study.
        if (Constants.PROTOCOL_VER == 0) {
            btnGetDoorParam.setVisibility(View.GONE);
            zhiganxuexiLayout.setVisibility(View.GONE);
        } else if (Constants.PROTOCOL_VER == 1) {
            btnEnvStudy.setText("Adapting to environment(as a background noise level)");
            btnDynamicStudy.setText("Adapting to environment(as a background dot matrix)");
            btnGetBgParam.setText("Get the current background data");
            btnStaticStudy.setVisibility(View.GONE);
            zhiganxuexiLayout.setVisibility(View.VISIBLE);
        }

        Button btnFirmVer = root.findViewById(R.id.btn_get_firm_ver);
        Button btnCountCar = root.findViewById(R.id.btn_get_car_count);
        Button btnSN = root.findViewById(R.id.btn_get_sn);
        Button btnSNBoard = root.findViewById(R.id.btn_get_sn_board);

        // The study and noise-query buttons share studyListener; the save and get buttons below go
        // to this fragment's onClick.
        btnStaticStudy.setOnClickListener(studyListener);
        btnDynamicStudy.setOnClickListener(studyListener);
        btnEnvStudy.setOnClickListener(studyListener);
        btnGetBgParam.setOnClickListener(studyListener);
        btnGetDoorParam.setOnClickListener(studyListener);

        btnWorkMode.setOnClickListener(this);
        btnXCarSave.setOnClickListener(this);
        btnCarSave.setOnClickListener(this);
        btnXLeftSave.setOnClickListener(this);
        btnXRightSave.setOnClickListener(this);
        btnYSave.setOnClickListener(this);
        btnProtectTimeSave.setOnClickListener(this);
        btnUpRiseTimeSave.setOnClickListener(this);
        btnRFTableSave.setOnClickListener(this);
        btnBarPosSave.setOnClickListener(this);
        btnBarTypeSave.setOnClickListener(this);
        btnFirmVer.setOnClickListener(this);
        btnCountCar.setOnClickListener(this);
        btnSN.setOnClickListener(this);
        btnSNBoard.setOnClickListener(this);

        // Changes only the model and the label; nothing is sent until btn_car_save or
        // btn_detection_x_car_save builds a command from ModeCar.
        targetIdentity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.ModeCar = isChecked;
                targetIdentityTv.setText(isChecked? "ON":"OFF");
            }
        });

        // A click writes the mode into the model and, as updateUIElement does for protocol 1,
        // enables the vehicle switch and its save button for mode 2 or disables them for mode 3;
        // btn_mode_save sends it.
        mode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.WorkMode = 2;
                targetIdentity.setEnabled(true);
                targetIdentityTv.setEnabled(true);
                btnCarSave.setEnabled(true);
                workMode.check(R.id.mode_2);
            }
        });

        mode3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.WorkMode = 3;
                targetIdentity.setEnabled(false);
                targetIdentityTv.setEnabled(false);
                btnCarSave.setEnabled(false);
                workMode.check(R.id.mode_3);
            }
        });

        barPosRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index to metres: index 5 gives 0.5.
                model.BarPositionRange = position / 10.0f;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        barPos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is Left and any other index Right, matching updateUIElement's mapping
                // back.
                model.BarPosition = (position == 0) ? "Left" : "Right";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        barType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.BarType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Labels that updateUIElement fills with the firmware version, car count and both serial
        // numbers.
        firmVerTv = root.findViewById(R.id.label_firm_ver);
        countCarTv = root.findViewById(R.id.label_car_count);
        SNTv = root.findViewById(R.id.label_sn);
        SNBoardTv = root.findViewById(R.id.label_sn_board);
    }

    /**
     * Bound to the looper of the thread that creates the fragment. msg.arg2 is the sending
     * SpinView's id and msg.obj maps its EditText to the new text.
     */
    private final  Handler SpinViewHandler = new  Handler(Looper.myLooper()) {
        @Override
        public void handleMessage( Message msg) {
            // While a pass runs, only messages with arg1 == 0 are applied; otherwise every edit
            // goes into the model.
            if(!sendThreadRun || msg.arg1 == 0) {
                Map<Object, String> map = (Map<Object, String>) msg.obj;
                for (Map.Entry<Object, String> entry : map.entrySet()) {
                    EditText tv = (EditText) entry.getKey();
                    String v = entry.getValue();
                    // Each case parses the text into its model field; the text is then written
                    // back to the EditText that sent it.
                    switch (msg.arg2) {
                        case R.id.detection_x:
                            model.Distance_X_M = Float.valueOf(v);
                            break;
                        case R.id.detection_x_left:
                            model.Distance_X_Left_M = Float.valueOf(v);
                            break;
                        case R.id.detection_x_right:
                            model.Distance_X_Right_M = Float.valueOf(v);
                            break;
                        case R.id.detection_y:
                            model.Distance_Y_M = Float.valueOf(v);
                            break;
                        case R.id.protect_time:
                            model.ProtectTime_S = Float.valueOf(v);
                            break;
                        case R.id.up_rise_time:
                            model.UpRiseTime_S = Float.valueOf(v);
                            break;
                        case R.id.rf_table:
                            // Only the first character counts: text A stores the byte 65, and
                            // showSummary turns it back into A.
                            model.RFTable = (byte) v.charAt(0);
                            break;
                        default:
                            break;
                    }
                    tv.setText(v);
                }
            }
        }
    };

    /**
     * Pending single saves keyed by their DeviceSaveConfigEvent time, false until
     * onDeviceUpDataFlash records the radar's answer; key 0L holds the answer for a full save.
     */
    private Map<Long, Boolean> save_one_ok = new HashMap<>();
    /**
     * Set when the pending single save is the reset command, so SaveOneHandler logs a factory
     * reset instead of a save; cleared each time SaveOneHandler gets a message.
     */
    private boolean resetCmdSend = false;
    /**
     * Gets the result of a single save: arg1 is 1 if the radar confirmed it, arg2 is 1 if it was
     * the reset, obj is the command. Only confirmed saves are logged. Its queue also carries the
     * delayed saves and checks.
     */
    private final Handler SaveOneHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            resetCmdSend = false;
            if (msg.arg1 == 1) {
                if (msg.arg2 == 1) {
                    LoggerWrap.i("", "Factory Reset", userName(), Utils.getChinaTime(), "");
                } else {
                    LoggerWrap.i((String) msg.obj, "Save", userName(), Utils.getChinaTime(), (String) msg.obj);
                }
            }
        }
    };

    /**
     * Index of the next command for updateConfig; kept in a field so doRefresh can set it back to
     * 0 before each pass.
     */
    int cmdIdx = 0;
    /**
     * Forwards to syncHandleMessage, which needs this fragment's monitor to wake the sender.
     */
    private final Handler mMsgHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            syncHandleMessage(msg);
        }
    };

    /**
     * Receives the timeout from startCount's Timer. It posts the stop instead of running it at
     * once; both runnables check sendThreadRun again when they run.
     */
    private final Handler mTimeOutHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Set first so that SendRunnable skips the summary for this pass.
            isTimeOut = true;
            if (msg.what == REFRESHTIMEOUT && sendThreadRun)
                post(stopRefreshRunnable);
            if (msg.what == SAVETIMEOUT && sendThreadRun)
                post(stopSaveRunnable);

        }
    };

    /**
     * Ends a timed-out refresh: re-enables the button and, if the pass still runs, hides the bar,
     * stops it through stopRefresh and shows a timeout toast.
     */
    Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBtnSetWorking(false);
            if (sendThreadRun) {
                processBarSetVisibility(View.INVISIBLE);
                stopRefresh();
                ToastCompat.makeText(RadarApp.AppContext, R.string.info_refresh_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Ends a timed-out save the same way, also putting sendFunc back to refresh and re-enabling
     * the save button.
     */
    Runnable stopSaveRunnable = new Runnable() {
        @Override
        public void run() {
            sendFunc = SendFunc.refresh;
            saveBtnSetWorking(false);
            if (sendThreadRun) {
                processBarSetVisibility(View.INVISIBLE);
                stopRefresh();
                ToastCompat.makeText(RadarApp.AppContext, R.string.info_save_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs 5500 ms after a background query or 7500 ms after a door query. The retry dialog
     * appears only when no noise event came and the codec also lacks enough data; the noise check
     * is then switched off and both query buttons enabled again.
     */
    Runnable setCheckNoiseRunnable = new Runnable() {
        @Override
        public void run() {
            if(!receivedNoiseReceivedEvent && !mCodec.checkNoiseEnoughData())
                ShowRetryDialog();
            receivedNoiseReceivedEvent = false;
            mCodec.setCheckNoise(false);
            btnGetBgParam.setEnabled(true);
            btnGetDoorParam.setEnabled(true);
        }
    };

    /**
     * Runs on the main thread through mMsgHandler while the sender thread may be in wait() on this
     * same monitor. It is synchronized so that setting flag and calling notifyAll() happen under
     * the lock that updateConfig waits on. The sender's pauses are waits too, so this handler
     * does not block on them.
     */
    private synchronized void syncHandleMessage(Message msg) {

        // Code 0 carries one configuration reply as text. A decode failure is caught, so the
        // sender is still woken and the pass moves on to the next command.
        switch (msg.what) {
            case 0:
                try {
                    mCodec.doConfigDecode(model, ((String) msg.obj).getBytes());
                    updateUIElement();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Only a running pass is woken; a reply outside a pass still updates the model and
                // the widgets.
                if (sendThreadRun) {
                    flag = SendStatus.run;
                    Log.d(TAG, "Send thread data received");
                    notifyAll();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The thread running SendRunnable; its identity is the loop's stop condition, so clearing or
     * replacing it ends the old loop.
     */
    private volatile Thread sendThread = null;

    /**
     * Polling sender loop. It idles in 200 ms sleeps until sendThreadRun becomes true, runs one
     * refresh or save pass, then clears sendThreadRun itself. It ends once it is no longer
     * sendThread.
     */
    public class SendRunnable implements Runnable {
        @Override
        public void run() {

            while (sendThread == Thread.currentThread()) {
                if (!sendThreadRun) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    continue;
                }

                // A save pass sends the list too; updateConfig then has the radar write its flash.
                updateConfig(CmdData.CMD_REFRESH_ARRAY, viaBtn);

                // A pass that timed out, or the first pass after a connection change, shows no
                // summary; sendFunc is reset here because otherwise showSummary is what resets it.
                if (!isTimeOut && !isFirst) {
                    showSummary();
                } else {
                    sendFunc = SendFunc.refresh;
                }

                isFirst = false;
                // Clearing sendThreadRun re-arms the click checks. The bar is hidden and, 800 ms
                // later, set back to 0 so the next pass starts from empty.
                sendThreadRun = false;
                processBarSetVisibility(View.INVISIBLE);
                pb_load_config.postDelayed(clearProcessRunnable, 800);
                Log.d(TAG, "Config refresh complete.");
            }
        }
    }

    /**
     * Starts a Timer ticking every 1000 ms from now. Each tick sets sendThreadRun and lowers
     * count; the tick that finds count below 0 sends SAVETIMEOUT or REFRESHTIMEOUT to handler and
     * cancels the timer. Trace with count 3: ticks at 0, 1, 2 and 3 s leave 2, 1, 0 and -1, and
     * the tick at 4 s times out, unless updateConfig has reset count meanwhile.
     */
    private synchronized void startCount(final Handler handler) {

        // timer holds only the latest Timer; stopRefresh and updateConfig cancel through it.
        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                if (count < 0) {
                    Log.d(TAG, "time out");
                    if (sendFunc.equals(SendFunc.save)) {
                        handler.sendEmptyMessage(SAVETIMEOUT);
                    } else if (sendFunc.equals(SendFunc.refresh)) {
                        handler.sendEmptyMessage(REFRESHTIMEOUT);
                    }
                    timer.cancel();
                    count = 3;
                    sendFunc = SendFunc.refresh;
                    return;
                }

                sendThreadRun = true;
                count--;
                Log.d(TAG, "count="+count);
            }
        }, 0, 1000);
    }

    /**
     * Sends the command list one entry at a time and blocks after each until syncHandleMessage
     * sets flag to run, or stopRefresh sets it to restart. It must run on the sender thread
     * because it waits.
     */
    private synchronized void updateConfig(String[] cmdList, boolean viaBtn) {

        // With no service or no connection it returns at once, and SendRunnable ends the pass as
        // if it had completed.
        if(nioService==null) {
            return;
        }

        if(!nioService.isConnected()) {
            return;
        }

        int range;

        // Example: with 10 commands, a refresh from the button sends only index 0, any other pass
        // indexes 0 to 9.
        if (viaBtn) {
            range = 1;
        } else {
            range = cmdList.length;
        }

        // cmdIdx starts where doRefresh set it, at 0.
        for (; cmdIdx < range; cmdIdx++) {

            byte[] data = cmdList[cmdIdx].getBytes();
            nioService.send(data);

            try {

                // The pause waits, so the monitor is free and a reply is processed meanwhile. A
                // restart ends it early.
                long end = System.currentTimeMillis() + refreshDelayMS, left;
                while (!flag.equals(SendStatus.restart) && (left = end - System.currentTimeMillis()) > 0)
                    wait(left);
                // Reset after each command's pause, so the Timer measures the wait for this
                // command's reply.
                count = 3;

                // If the reply already arrived during the pause, flag is already run and the wait
                // is skipped.
                if (flag.equals(SendStatus.wait)) {
                    Log.d(TAG, "Waiting for device response.");
                    wait();
                }

                // stopRefresh has set restart and called notifyAll; here flag goes back to wait
                // and others on the monitor are woken before the rest of the list is abandoned.
                if (flag.equals(SendStatus.restart)) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    processBarSetProgress(0);
                    flag = SendStatus.wait;
                    notifyAll();
                    return;
                }

                // A save logs each command once its reply has come.
                if (sendFunc.equals(SendFunc.save)) {
                    String str = new String(data, "UTF-8");
                    LoggerWrap.i(str, "Save", userName(), Utils.getChinaTime(), str);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Progress as a percentage of the whole list, rounded down: index 2 of 12 gives
                // 300 / 12 = 25. A refresh from the button, sending one command, reaches only 100
                // divided by the list length.
                int p = ((cmdIdx + 1) * 100) / cmdList.length;
                processBarSetProgress(p);
                // Reset before the next command so that its reply has to set run again.
                flag = SendStatus.wait;

                // After the last command the bar is held at 100 for 400 ms; the timed wait frees
                // the monitor meanwhile.
                if (p == 100) {
                    wait(400);
                }
                notifyAll();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A full save ends with the flash command, posted to the main thread refreshDelayMS after
        // the last reply.
        if (sendFunc.equals(SendFunc.save)) {
            pb_load_config.postDelayed(saveToFlashRunnable, refreshDelayMS);
        }

        // The button and Timer cleanup runs on the main thread because this method runs on the
        // sender thread; it is skipped when the fragment has no activity.
        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshBtnSetWorking(false);
                    saveBtnSetWorking(false);
                    if(timer != null) {
                        timer.cancel();
                    }
                }});
        }
    }

    /**
     * Posts to the main thread a SummaryDialog built from the model, or nothing when ModeCar is
     * still null.
     */
    private synchronized void showSummary() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(model.ModeCar == null) {
                        return;
                    }

                    // The dialog shows the save result only after a save pass.
                    boolean showInfo = sendFunc.equals(SendFunc.save);
                    String barPositionText;
                    // Protocol 1 states only the side; protocol 0 adds the offset, so Left with
                    // 0.5 gives Left offset 0.5m.
                    if (Constants.PROTOCOL_VER == 1) {
                        if (model.BarPosition.equals("Left")) {
                            barPositionText = "On the Left side of radar";
                        } else {
                            barPositionText = "On the Right side of radar";
                        }
                    } else {
                        barPositionText = ((model.BarPosition.equals("Left"))?"Left offset ":"Right offset ") + model.BarPositionRange.toString() + "m";
                    }
                    SummaryDialog.create(getActivity(), showInfo,
                            (model.ModeCar)?"Yes":"No",
                            model.Distance_X_M.toString() + "m",
                            model.Distance_Y_M.toString() + "m",
                            model.ProtectTime_S.toString() + "s",
                            model.UpRiseTime_S.toString() + "s",
                            Character.toString((char) model.RFTable.byteValue()),
                            barPositionText,
                            getResources().getStringArray(R.array.type)[model.BarType],
                            model.Distance_X_Left_M.toString() + "m",
                            model.Distance_X_Right_M.toString() + "m",
                            model.WorkMode == 2 ? "Distinguish pedestrian or vehicle" : "Distinguish pedestrian or vehicle or bicycle");

                    // After a save, a failure result is posted once saveOneTimeOut elapses, unless
                    // the radar has confirmed the write: onDeviceUpDataFlash keeps its answer
                    // under 0L when no single save is pending.
                    if(showInfo){
                        // Removing the key first keeps an answer left from an earlier save from
                        // counting for this one.
                        save_one_ok.remove(0L);
                        SaveOneHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!Boolean.TRUE.equals(save_one_ok.get(0L))) {
                                    // This fragment receives the event too, and
                                    // onDeviceUpDataFlash then stores false under the highest
                                    // pending key.
                                    EventBus.getDefault().post(new DeviceUpDataFlashEvent(false, 0L));
                                }
                            }
                        }, saveOneTimeOut);
                    }

                    // Ends the save state here, on the main thread, after the summary has read it.
                    sendFunc = SendFunc.refresh;
                }});
        }
    }

    /**
     * Posts to the main thread because SendRunnable calls it from the sender thread; a fragment
     * without an activity skips the update.
     */
    private void processBarSetVisibility(final int visibility) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_load_config.setVisibility(visibility);
                }                });
        }
    }

    private void processBarSetProgress(final int progress) {
        FragmentActivity activity = getActivity();
        if(activity != null && pb_load_config != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_load_config.setProgress(progress);
                }                });
        }
    }

    /**
     * Working disables the button; onFirmwareVerReceived and onSNReceived read its enabled state
     * to tell whether a pass runs.
     */
    private void refreshBtnSetWorking(boolean isWorking) {
        refreshConfig.setEnabled(!isWorking);
    }

    private void saveBtnSetWorking(boolean isWorking) {
        saveConfig.setEnabled(!isWorking);
    }

    /**
     * Starts a pass: clears the timeout flag, resets the command index, progress and countdown,
     * sets sendThreadRun so SendRunnable picks the pass up within its 200 ms sleep, and starts the
     * timeout Timer. A call while a pass runs does nothing.
     */
    private synchronized void doRefresh() {

        if(sendThreadRun) return;
        isTimeOut = false;
        cmdIdx = 0;
        processBarSetProgress(0);
        processBarSetVisibility(View.VISIBLE);
        sendThreadRun = true;
        flag = SendStatus.wait;
        count = 3;
        notifyAll();
        startCount(mTimeOutHandler);
    }

    /**
     * Cancels a pass from any thread: the Timer stops, restart ends both waits in updateConfig so
     * that it returns, and sendThreadRun is cleared so SendRunnable does not start another pass.
     */
    private synchronized void stopRefresh() {

        if (timer != null) {
            timer.cancel();
        }
        flag = SendStatus.restart;
        sendThreadRun = false;
        notifyAll();
    }

    /**
     * Returns the same instance on every call once one has been created.
     */
    public static SettingsFragment getInstance() {
        if (fragment == null) {
            fragment = new SettingsFragment();
        }
        return fragment;
    }

    private enum SendStatus {
        wait,
        restart,
        run
    }

    private enum SendFunc {
        save,
        refresh
    }

    /**
     * Sends the command that follows a save: after a full save, 800 ms after a single save other
     * than the reset, and 1500 ms after a study finish.
     */
    Runnable saveToFlashRunnable = new Runnable() {
        @Override
        public void run() {
            nioService.send("bf 00");
        }
    };

    /**
     * When connected, sends aa 00, logs a Study Finish entry and posts the same record with the
     * user and Constants.WIFI_NAME to /Record.
     */
    Runnable backToWorkRunnable = new Runnable() {
        @Override
        public void run() {
            if(nioService==null) {
                return;
            }

            if (nioService.isConnected()) {
                nioService.send("aa 00");
                LoggerWrap.i("aa 00", "Study Finish", userName(), Utils.getChinaTime(), "");
                Map<String, String> param = new HashMap<>();
                param.put("logType", "Study Finish");
                param.put("userID", userName());
                param.put("MAC Address", Constants.WIFI_NAME);
                HttpUtils.post(param, "/Record");
            }
        }
    };

    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if(nioService==null) {
                return;
            }

            nioService.isConnected();
        }
    };

    /**
     * Posted 800 ms after each pass so the bar starts at 0 next time.
     */
    Runnable clearProcessRunnable = new Runnable() {
        @Override
        public void run() {
            processBarSetProgress(0);
        }
    };


    /**
     * Replaces the tables' rows with empty ones. For protocol 0 the same NoiseItem instance is
     * added to all three lists.
     */
    private void ShowRetryDialog() {
        // Called when a noise query gets no usable answer or an unfinished one; after emptying the
        // tables it shows the retry notice with a dismiss button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (Constants.PROTOCOL_VER == 0) {
            builder.setTitle(R.string.label_title_noise_received);
            inList.clear();
            exList.clear();
            udList.clear();
            // 0 to 120 in steps of 8 gives 16 rows, the row count the tables start with.
            for(int i=0; i<128; i+=8){
                NoiseItem item = new NoiseItem();
                inList.add(item);
                exList.add(item);
                udList.add(item);
            }

            interAdapter.notifyDataSetChanged();
            exterAdapter.notifyDataSetChanged();
            updownAdapter.notifyDataSetChanged();
        } else if (Constants.PROTOCOL_VER == 1) {
            builder.setTitle("Get the current background noise");
            backPointNoiseList.clear();
            doorList.clear();
            // Refills with 64 empty back-point rows and 16 empty door rows.
            for (int i = 0; i < 64; i++) {
                backPointNoiseList.add(new BackPointBean());
            }
            backPointTableAdapter.notifyDataSetChanged();
            for(int i=0; i<128; i+=8){
                doorList.add(new NoiseItem());
            }
            doorAdapter.notifyDataSetChanged();
        }
        builder.setMessage(R.string.label_noise_retry_notice);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /** The user logged in now: a login or a logout while the page lives changes it. */
    private String userName() {
        return Prefs.getInstance(RadarApp.AppContext).getUserName();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseReceivedEventVer1(NoiseReceivedEventVer1 event) {

        // Marks the reply so setCheckNoiseRunnable shows no second retry dialog; an unfinished
        // reply shows the retry dialog at once and leaves the query buttons as they are until that
        // runnable runs.
        receivedNoiseReceivedEvent = true;

        if(!event.isFinished()) {
            ShowRetryDialog();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_title_noise_received);
        int cnt = 0;

        BackPointBean[] backPoints = event.getBackPointNoise();
        Double[] doorNoise = event.getDoorNoise();

        // Each null entry becomes an empty row; each non-null entry is copied and counted. For
        // example, 40 non-null points plus a door array give 40 + 115 = 155 in the message.
        if (backPoints != null) {
            backPointNoiseList.clear();
            for (BackPointBean bean : backPoints) {
                BackPointBean item = null;
                if (bean == null){
                    item = new BackPointBean();
                } else {
                    cnt++;
                    item = new BackPointBean(bean.getRange(), bean.getAngle(), bean.getElevation());
                }
                backPointNoiseList.add(item);
            }
            backPointTableAdapter.notifyDataSetChanged();
        }

        // Door noise is shown as 16 rows of 8. Rows starting at 0 to 104 (14 rows) take 8 values
        // each, the row at 112 takes 3 and the row at 120 stays empty. doorNoise therefore needs at
        // least 115 entries, and cnt grows by 14 * 8 + 3 = 115.
        if (doorNoise != null) {
            doorList.clear();
            for (int i = 0; i < 128; i+=8) {
                NoiseItem item = null;
                // i < 105 selects the rows starting at 0 to 104.
                if (i < 105) {
                    cnt += 8;
                    item = new NoiseItem(new Double[]{  doorNoise[i],   doorNoise[i+1], doorNoise[i+2], doorNoise[i+3], doorNoise[i+4], doorNoise[i+5], doorNoise[i+6], doorNoise[i+7] } );
                } else {
                    if (i == 112) {
                        cnt += 3;
                        item = new NoiseItem(new Double[]{  doorNoise[i],   doorNoise[i+1], doorNoise[i+2], null, null, null, null, null } );
                    } else {
                        item = new NoiseItem();
                    }
                }
                doorList.add(item);
            }
            doorAdapter.notifyDataSetChanged();
        }

        builder.setMessage("Received " + cnt + " noise params");

        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();

        // The reply ends the query early: the noise check stops and both buttons are enabled
        // again; setCheckNoiseRunnable still runs later but finds the reply flag set and shows
        // nothing.
        mCodec.setCheckNoise(false);
        btnGetBgParam.setEnabled(true);
        btnGetDoorParam.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseReceivedEvent(NoiseReceivedEvent event) {

        // The tables are emptied before the finished check, so an unfinished reply leaves their
        // refill to ShowRetryDialog.
        receivedNoiseReceivedEvent = true;
        inList.clear();
        exList.clear();
        udList.clear();

        if(!event.isFinished()) {
            ShowRetryDialog();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_title_noise_received);

        int[] interNoise = event.getInterNoise();
        int[] exterNoise = event.getExterNoise();
        int[] upDownNoise = event.getUpDownNoise();

        // Each of the three arrays must hold at least 128 values: row i takes i to i+7, and the
        // last row, i = 120, reaches index 127.
        for(int i=0; i<128; i+=8){
            NoiseItem item = new NoiseItem(new int[]{interNoise[i], interNoise[i+1], interNoise[i+2], interNoise[i+3], interNoise[i+4], interNoise[i+5], interNoise[i+6], interNoise[i+7]});
            inList.add(item);
            item = new NoiseItem(new int[]{exterNoise[i], exterNoise[i+1], exterNoise[i+2], exterNoise[i+3], exterNoise[i+4], exterNoise[i+5], exterNoise[i+6], exterNoise[i+7]});
            exList.add(item);
            item = new NoiseItem(new int[]{upDownNoise[i], upDownNoise[i+1], upDownNoise[i+2], upDownNoise[i+3], upDownNoise[i+4], upDownNoise[i+5], upDownNoise[i+6], upDownNoise[i+7]});
            udList.add(item);
        }
        interAdapter.notifyDataSetChanged();
        exterAdapter.notifyDataSetChanged();
        updownAdapter.notifyDataSetChanged();

        builder.setMessage(R.string.label_noise_received_notice);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();

        mCodec.setCheckNoise(false);
        btnGetBgParam.setEnabled(true);
        btnGetDoorParam.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSaveConfig(final DeviceSaveConfigEvent event) {

        // Ignored while a pass runs or without a connection. The command All starts a full save
        // pass; any other command is a single save that is timed and judged on its own.
        if(sendThreadRun) return;

        if(nioService==null) {
            return;
        }

        if(nioService.isConnected()) {

            final String cmd = event.getCommand();
            if (cmd.equals("All")) {
                sendFunc = SendFunc.save;
                saveBtnSetWorking(true);
                doRefresh();
            } else {
                // Stored under the event's time so that onDeviceUpDataFlash, which picks the
                // highest pending key, gives the radar's answer to the latest single save.
                save_one_ok.put(event.getTime(), false);
                if (cmd.equals("bf ff")) {
                    resetCmdSend = true;
                } else {
                    // The flash command follows 800 ms later for every single save except the
                    // reset command.
                    SaveOneHandler.postDelayed(saveToFlashRunnable, 800);
                }
                sendShortData(cmd);
                SaveOneHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("xxxxxxxxxxxxxx", event.getTime() + ":" + String.valueOf(save_one_ok.get(event.getTime())));
                        // After saveOneTimeOut the stored answer decides arg1, 1 for true and 0
                        // for false; this entry and any full-save answer under 0L are then
                        // dropped.
                        SaveOneHandler.obtainMessage(0, save_one_ok.get(event.getTime())?1:0, resetCmdSend?1:0, cmd).sendToTarget();
                        save_one_ok.remove(0L);
                        save_one_ok.remove(event.getTime());
                    }
                }, saveOneTimeOut);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaticStudyStart(StaticStudyStartEvent event) {
        if(nioService==null) {
            return;
        }

        if (nioService.isConnected()) {
            // Sends the static study command, logs it and posts a record to /Record; protocol 1
            // logs it with an empty type.
            String cmd = "aa 02";
            nioService.send(cmd);
            Map<String, String> param = new HashMap<>();
            if (Constants.PROTOCOL_VER == 0) {
                LoggerWrap.i(cmd, "Static Study", userName(), Utils.getChinaTime(), "");
                param.put("logType", "Static Study");
            } else if (Constants.PROTOCOL_VER == 1) {
                LoggerWrap.i(cmd, "", userName(), Utils.getChinaTime(), "");
                param.put("logType", "");
            }
            param.put("userID", userName());
            param.put("MAC Address", Constants.WIFI_NAME);

            HttpUtils.post(param, "/Record");
        }
    }

    /**
     * Stores the radar's flash answer. It drops the full-save key 0L, then gives the answer to the
     * highest key left, the latest pending single save, or to 0L when none is pending. Example:
     * keys 0, 1000 and 2500 become 1000 and 2500, with 2500 holding the answer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event) {
        Long max = 0L;
        save_one_ok.remove(max);
        for (Long time : save_one_ok.keySet()) {
            if (time > max) {
                max = time;
            }
        }

        save_one_ok.put(max, event.isSuccess());
        Log.d("xxxonDeviceUpDataFlash", max + ":" + String.valueOf(save_one_ok.get(max)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicStudyStart(DynamicStudyStartEvent event) {
        if(nioService==null) {
            return;
        }

        // Same pattern as onStaticStudyStart, with the dynamic study command and log type.
        if (nioService.isConnected()) {
            String cmd = "aa 03";
            nioService.send(cmd);
            LoggerWrap.i(cmd, "Dynamic Study", userName(), Utils.getChinaTime(), "");
            Map<String, String> param = new HashMap<>();
            param.put("logType", "Dynamic Study");
            param.put("userID", userName());
            param.put("MAC Address", Constants.WIFI_NAME);

            HttpUtils.post(param, "/Record");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSaveToFlash(final RequestSaveToFlashEvent event) {
        // Ends a study: backToWorkRunnable runs first and the flash command 1500 ms later. After
        // saveOneTimeOut a DeviceUpDataFlashEvent with false and event.which is posted, which this
        // fragment also receives in onDeviceUpDataFlash.
        pb_load_config.post(backToWorkRunnable);
        pb_load_config.postDelayed(saveToFlashRunnable,1500);

        SaveOneHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new DeviceUpDataFlashEvent(false, event.which));
            }
        }, saveOneTimeOut);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnvStudyStart(EnvStudyStartEvent event) {
        if(nioService==null) {
            return;
        }

        // The log type names a background noise study for protocol 0 and a dot matrix study for
        // protocol 1.
        if (nioService.isConnected()) {
            String cmd = "aa 01";
            nioService.send(cmd);
            Map<String, String> param = new HashMap<>();
            if (Constants.PROTOCOL_VER == 0) {
                LoggerWrap.i(cmd, "Background Noise Study", userName(), Utils.getChinaTime(), "");
                param.put("logType", "Background Noise Study");
            } else if (Constants.PROTOCOL_VER == 1) {
                LoggerWrap.i(cmd, "Dot Matrix Study", userName(), Utils.getChinaTime(), "");
                param.put("logType", "Dot Matrix Study");
            }
            param.put("userID", userName());
            param.put("MAC Address", Constants.WIFI_NAME);

            HttpUtils.post(param, "/Record");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStudyFinishEvent(final StudyFinishEvent event) {
        // Only protocol 0 reacts. A success while autoStudyState is 1 chains the dynamic study; a
        // failure reopens the study dialog for event.type with its matching title.
        if (Constants.PROTOCOL_VER == 0) {
            if (event.isSuccess) {
                if(autoStudyState == 1){ // after the automatic environment study, prompt the dynamic study
                    autoStudyState = 0;
                    StudyDialog.create(getActivity(), getResources().getString(R.string.title_dynamic_study), 1, Constants.WIFI_NAME);
                }
            }else{
                switch (event.type){
                    case 0:
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_static_study), 0, Constants.WIFI_NAME);
                        break;
                    case 1:
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_dynamic_study), 1, Constants.WIFI_NAME);
                        break;
                    case 2:
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_env_study), 2, Constants.WIFI_NAME);
                        break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectStateChanged(final DeviceConnectStateChangedEvent event) {
        // A connection change resets viaBtn, so the next pass sends the whole list, and sets
        // isFirst, so that pass shows no summary.
        viaBtn = false;
        String mac = Constants.WIFI_NAME;
        String user = Prefs.getInstance(RadarApp.AppContext).getUserName();
        isFirst = true;

        if (event.isConnected()) {
            LoggerWrap.i("", "Connect Radar", user, Utils.getChinaTime(), "");
            connectTip.setVisibility(View.GONE);
            refreshBtnSetWorking(true);
            sendFunc = SendFunc.refresh;
            // Sends the c2 command with the value of Utils.getSecondFrom1900 before the
            // configuration is read; the full refresh follows 500 ms later on the main thread.
            nioService.send("c2 " + Utils.getSecondFrom1900() + "\n");

            pb_load_config.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doRefresh();
                }
            }, 500);
        } else {
            LoggerWrap.i("", "Disconnect Radar", user, Utils.getChinaTime(), "");
            Map<String,String> param = new HashMap<>();
            param.put("logType", "Disconnect Radar");
            param.put("userID", user);
            param.put("MAC Address", mac);

            HttpUtils.post(param, "/Record");

            connectTip.setVisibility(View.VISIBLE);
            processBarSetVisibility(View.INVISIBLE);
            refreshBtnSetWorking(false);
            saveBtnSetWorking(false);
            // Stopping also wakes a sender blocked in updateConfig on a reply.
            stopRefresh();
        }
        // Runs on connect and disconnect alike.
        Prefs.getInstance(RadarApp.AppContext).setCurrDev(Constants.WIFI_NAME);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFirmware(UpdateFirmwareEvent event) {
        // A firmware update cancels any running pass.
        stopRefresh();
    }

    @Override
    public void onClick(View v) {
        // Nothing happens while a pass runs. Save buttons build a command from the current model
        // with Codec and ask for confirmation through confirmSave; the get buttons send their
        // query at once through sendShortData.
        if(sendThreadRun){
            return;
        }

        String cmd, msg;
        switch (v.getId()){
            case R.id.btn_bar_position_save:
                if (Constants.PROTOCOL_VER == 0) {
                    // Protocol 0 sends the side with the offset, protocol 1 only the side.
                    cmd = Codec.creatSetB1Cmd(model.BarPosition, model.BarPositionRange.floatValue());
                } else {
                    cmd = Codec.creatSetB8Cmd(model.BarPosition);
                }
                if(model.BarPosition.equals("Left")) {
                    msg = "Setting radar left offset" + model.BarPositionRange.toString() + "m?";
                    if (Constants.PROTOCOL_VER == 1) {
                        msg = "Barrier is on the left side of radar";
                    }
                } else {
                    msg = "Setting radar right offset " + model.BarPositionRange.toString() + "m?";
                    if (Constants.PROTOCOL_VER == 1) {
                        msg = "Barrier is on the right side of radar";
                    }
                }
                confirmSave(cmd, msg);
                break;
            case R.id.btn_bar_type_save:
                autoStudyState = 0;
                String speakStr = "";
                cmd = Codec.creatSetBFCmd(model.BarType);
                if(model.BarType == 0){
                    msg = "Setting to Pole barrier?\nIf setting to Pole barrier\uff0cFence barrier information will be cleared";
                }else {
                    msg = "Setting to Fence Barrier?";
                }

                // Codec can return study instead of a command, which opens the environment study
                // in place of a confirmation.
                if (cmd.equals("study")){
                    autoStudy();
                } else {
                    confirmSave(cmd, msg, speakStr);
                }
                break;

            case R.id.btn_car_save:
                cmd = Codec.creatSetADCmd(model.ModeCar);
                if (model.ModeCar) {
                    msg = "Do you want to distinguish pedestrian or vehicle?Only works in distinguish mode";
                } else {
                    msg = "Do you want not to distinguish pedestrian or vehicle?Only works in distinguish mode";
                }
                confirmSave(cmd, msg);
                break;
            case R.id.btn_detection_x_car_save:
                // The single lateral range command carries the vehicle flag as well.
                cmd = Codec.creatSetA7Cmd(model.Distance_X_M, model.ModeCar.booleanValue());
                if (model.ModeCar) {
                    msg = "Setting Lateral range to " + model.Distance_X_M + "m,distinguish pedestrian or vehicle?";
                } else {
                    msg = "Setting Lateral range to " + model.Distance_X_M + "m,do not distinguish pedestrian or vehicle?";
                }
                confirmSave(cmd, msg);
                break;
            case R.id.btn_detection_x_left_save:
                cmd = Codec.creatSetA7Cmd(model.Distance_X_Left_M, "L");
                msg = "Setting left side lateral range to " + model.Distance_X_Left_M + "m?";
                confirmSave(cmd, msg);
                break;
            case R.id.btn_detection_x_right_save:
                cmd = Codec.creatSetA7Cmd(model.Distance_X_Right_M, "R");
                msg = "Setting right side lateral range to " + model.Distance_X_Right_M + "m?";
                confirmSave(cmd, msg);
                break;
            case R.id.btn_detection_y_save:
                cmd = Codec.creatSetA8Cmd(model.Distance_Y_M);
                msg = "Setting longitude range to " + model.Distance_Y_M + "m?";
                confirmSave(cmd, msg);
                break;
            case R.id.btn_get_car_count:
                cmd = "b9 00";
                sendShortData(cmd);
                break;
            case R.id.btn_get_firm_ver:
                cmd = "c0 00";
                sendShortData(cmd);
                break;
            case R.id.btn_get_sn:
                cmd = "c0 08";
                sendShortData(cmd);
                break;
            case R.id.btn_mode_save:
                cmd = Codec.creatSetA5Cmd(model.WorkMode);
                if(model.WorkMode == 2){
                    msg = "Setting to distinguish pedestrian or vehicle?";
                }
                else{
                    msg = "Setting to distinguish pedestrian or vehicle or bicycle?";
                }
                confirmSave(cmd, msg);
                break;
            case R.id.btn_protect_time_save:
                cmd = mCodec.creatSetTimeCmd("ac ", model.ProtectTime_S.intValue());
                // An empty result from Codec shows no confirmation, so nothing is sent.
                if(!cmd.equals("")) {
                    msg = "Gate falling down protect time is " + model.ProtectTime_S.intValue() + "s?";
                    confirmSave(cmd, msg);
                }
                break;
            case R.id.btn_rf_table_save:
                cmd = Codec.creatSetABCmd(model.RFTable);
                msg = "Choose frequency offset " + (char) model.RFTable.byteValue() + " ?";
                confirmSave(cmd, msg);
                break;
            case R.id.btn_up_rise_time_save:
                cmd = mCodec.creatSetFloatTimeCmd("af ", model.UpRiseTime_S);
                if(!cmd.equals("")) {
                    msg = "Time-lapse is " + model.UpRiseTime_S + "s?";
                    confirmSave(cmd, msg);
                }
                break;
        }
    }

    /**
     * Two-argument form with an empty speak string.
     */
    private void confirmSave(String cmd, String msg){
        confirmSave(cmd, msg, "");
    }

    private void confirmSave(String cmd, String msg, String speakStr){
        // Opens a ConfirmDialog in SAVEONE mode carrying the command, the message, the current
        // user and speakStr.
        ConfirmDialog.create(getActivity(), getResources().getString(R.string.title_confirm_save),
                msg,
                userName(), ConfirmDialog.SAVEONE, cmd, speakStr);
    }

    View.OnClickListener studyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Protocol 0 opens StudyDialog with types 0, 1 and 2; protocol 1 opens StudyDialogV1
            // with 1 for the dot matrix and 0 for the noise level.
            switch (v.getId()){
                case R.id.btn_dynamic_study:
                    if (Constants.PROTOCOL_VER == 0) {
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_dynamic_study), 1, Constants.WIFI_NAME);
                    } else if (Constants.PROTOCOL_VER == 1) {
                        StudyDialogV1.create(getActivity(), "As a background dot matrix", 1, Constants.WIFI_NAME);
                    }
                    break;
                case R.id.btn_env_study:
                    if (Constants.PROTOCOL_VER == 0) {
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_env_study), 2, Constants.WIFI_NAME);
                    } else if (Constants.PROTOCOL_VER == 1) {
                        StudyDialogV1.create(getActivity(), "As a background noise level", 0, Constants.WIFI_NAME);
                    }
                    break;
                case R.id.btn_static_study:
                    StudyDialog.create(getActivity(), getResources().getString(R.string.title_static_study), 0, Constants.WIFI_NAME);
                    break;
                case R.id.btn_get_bg_param:
                    // Starts a background query: both query buttons stay disabled and the codec's
                    // noise check stays on until a noise event or setCheckNoiseRunnable, 5500 ms
                    // later, ends it. The query command depends on the protocol.
                    receivedNoiseReceivedEvent = false;
                    btnGetBgParam.setEnabled(false);
                    btnGetDoorParam.setEnabled(false);
                    mCodec.setCheckNoise(true);
                    String cmd = "";
                    if (Constants.PROTOCOL_VER == 0) {
                        cmd = "c0 02";
                    } else if (Constants.PROTOCOL_VER == 1) {
                        cmd = "c0 04";
                    }
                    nioService.send(cmd);
                    v.postDelayed(setCheckNoiseRunnable, 5500);
                    break;
                case R.id.btn_get_door_param:
                    receivedNoiseReceivedEvent = false;
                    btnGetBgParam.setEnabled(false);
                    btnGetDoorParam.setEnabled(false);
                    mCodec.setCheckNoise(true);
                    cmd = "c0 05";
                    nioService.send(cmd);
                    // The door query gets 7500 ms before the retry check runs.
                    v.postDelayed(setCheckNoiseRunnable, 7500);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends without confirmation; when disconnected a toast asks to connect, and a send error is
     * only printed.
     */
    private void sendShortData(String data) {

        if(nioService==null) {
            return;
        }

        if(nioService.isConnected()) {
            try {
                nioService.send(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareVerReceived(FirmwareVerReceivedEvent event) {
        // The toast appears only while the refresh button is enabled, so while no pass runs, and
        // only when the view pager shows page 1.
        if (refreshConfig != null && refreshConfig.isEnabled()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity.getViewPager().getCurrentItem() == 1) {
                ToastCompat.makeText(RadarApp.AppContext, "Get Version done!", Toast.LENGTH_SHORT).show();
            }
        }

        // Protocol 1 has no bar-position group to adjust.
        if (Constants.PROTOCOL_VER == 1) {
            return;
        }

        // Same firmware check as in onCreateView, run again for each version received.
        group6.setVisibility(View.VISIBLE);
        if(model.FirmVer.contains("2021")) {
            group6.setVisibility(View.GONE);
            barPosRange.setEnabled(false);
            btnBarPosSave.setEnabled(false);
            barPos.setEnabled(false);
        } else {
            barPosRange.setEnabled(true);
            btnBarPosSave.setEnabled(true);
            barPos.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSNReceived(SNReceivedEvent event) {
        // Like the version toast, shown only while the refresh button is enabled.
        if (refreshConfig != null && refreshConfig.isEnabled() ) {
            ToastCompat.makeText(RadarApp.AppContext, "Get S/N done!", Toast.LENGTH_SHORT).show();
        }
    }
}
