/*
 * Shows two settings for a connected device, the laiche direction and the sig output, and sends
 * the user's choice on through a confirmation dialog. onCreateView wires the views, subscribes to
 * EventBus, and hands mMsgHandler to the NioService from MainActivity. After a 100 ms delay,
 * onViewCreated copies the current DataModel values into the radio groups and enables the two
 * buttons. onClick checks the connection, maps the checked radio button to a Codec command, and
 * passes it to ConfirmDialog. The service delivers config strings through mMsgHandler, and the
 * handler decodes them into the DataModel singleton.
 */
package com.bratero.radar60g.ui.advanceFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.Codec;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.dialog.ConfirmDialog;
import com.bratero.radar60g.events.DeviceSaveConfigEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.utils.Prefs;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdvanceFragment extends Fragment implements View.OnClickListener {
    private Button laicheBtn;
    private Button sigBtn;
    private RadioGroup mRadioGroupLaiche;
    private RadioGroup mRadioGroupSig;
    private Codec mCodec;
    private RadioButton right, left, both;
    private RadioButton safe, ground;
    private NioService nioService;
    private String devUUID;
    /**
     * Shared by getInstance, so every caller gets the same fragment object.
     */
    private static AdvanceFragment fragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guard stops a second registration when onCreateView runs again before onDestroyView
        // has unregistered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View root = inflater.inflate(R.layout.fragment_advance, container, false);

        laicheBtn = root.findViewById(R.id.laiche_ok);
        sigBtn = root.findViewById(R.id.sig_ok);
        // The buttons stay disabled until the delayed sync in onViewCreated has set the radio
        // groups from DataModel.
        laicheBtn.setEnabled(false);
        sigBtn.setEnabled(false);

        mRadioGroupLaiche = root.findViewById(R.id.laiche_gp);
        mRadioGroupSig = root.findViewById(R.id.sig_gp);

        both = root.findViewById(R.id.both);
        left = root.findViewById(R.id.left);
        right = root.findViewById(R.id.right);

        ground = root.findViewById(R.id.ground);
        safe = root.findViewById(R.id.safe);

        laicheBtn.setOnClickListener(this);
        sigBtn.setOnClickListener(this);

        devUUID = "Unknown Device";

        // The cast expects the host activity to be MainActivity. With no service, no handler is
        // set, and onClick only shows the connect toast.
        nioService = ((MainActivity)getActivity()).getNioService();
        if (nioService != null) nioService.setConfigHandler(mMsgHandler);

        // A new codec is created for each view, before the service can deliver any config message
        // to the handler.
        mCodec = new Codec();
        mCodec.setCheckNoise(false);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs 100 ms later on the main thread. Every button is cleared first, so a DataModel
        // value that matches none of the cases leaves its group empty. The buttons are still
        // enabled, so clicking then leads to the choose-an-option toast in onClick.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRadioGroupSig.clearCheck();
                mRadioGroupLaiche.clearCheck();
                both.setChecked(false);
                left.setChecked(false);
                right.setChecked(false);
                ground.setChecked(false);
                safe.setChecked(false);

                // Only these three strings select a button. Any other value leaves the group
                // unchecked.
                switch (DataModel.getInstance().LaiCheFangXiang) {
                    case "DoubleSide":
                        mRadioGroupLaiche.check(R.id.both);
                        both.setChecked(true);
                        break;
                    case "LeftSide":
                        mRadioGroupLaiche.check(R.id.left);
                        left.setChecked(true);
                        break;
                    case "RightSide":
                        mRadioGroupLaiche.check(R.id.right);
                        right.setChecked(true);
                        break;
                }
                // Only these two strings select an output button. Any other value leaves the group
                // unchecked.
                switch (DataModel.getInstance().XinHaoBaoHu) {
                    case "SignOutDG":
                        mRadioGroupSig.check(R.id.ground);
                        ground.setChecked(true);
                        break;
                    case "SignOutSafe":
                        mRadioGroupSig.check(R.id.safe);
                        safe.setChecked(true);
                        break;
                }

                laicheBtn.setEnabled(true);
                sigBtn.setEnabled(true);
            }
        }, 100);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AdvanceFragment getInstance() {
        if (fragment == null) {
            fragment = new AdvanceFragment();
        }
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Without a service or while disconnected, only a toast is shown and nothing is built.
        if (nioService == null || !nioService.isConnected()) {
            ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
            return;
        }

        // cmd and msg stay empty only on paths that return before confirmSave is called.
        String msg ="";
        String cmd ="";
        int id;
        switch (view.getId()) {
            case R.id.laiche_ok:
                id = mRadioGroupLaiche.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked, so the user is asked
                // to choose and nothing is sent.
                if (id < 0) {
                    ToastCompat.makeText(RadarApp.AppContext, "Choose the vehicle approaching direction",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // both maps to 0, right to 1, and any other checked button, which here can only be
                // left, to 2. The explanatory text is the same in all three cases.
                if (id == both.getId()) {
                    cmd = Codec.creatSetBACmd(0);
                    msg = "LEFT approaching and RIGHT approaching are based on human sight forward to radar；"
                            + "When the LEFT approaching or RIGHT approaching option is enable, the radar will not triggered on the opposite approaching vehicle";
                } else if (id == right.getId()) {
                    cmd = Codec.creatSetBACmd(1);
                    msg = "LEFT approaching and RIGHT approaching are based on human sight forward to radar；"
                            + "When the LEFT approaching or RIGHT approaching option is enable, the radar will not triggered on the opposite approaching vehicle";
                } else {
                    cmd = Codec.creatSetBACmd(2);
                    msg = "LEFT approaching and RIGHT approaching are based on human sight forward to radar；"
                            + "When the LEFT approaching or RIGHT approaching option is enable, the radar will not triggered on the opposite approaching vehicle";
                }
                confirmSave(cmd, msg);
                break;
            case R.id.sig_ok:
                id = mRadioGroupSig.getCheckedRadioButtonId();
                if (id < 0) {
                    ToastCompat.makeText(RadarApp.AppContext, "choose the output style", Toast.LENGTH_SHORT).show();
                    return;
                }
                // ground maps to 0, and any other checked button, which here can only be safe,
                // maps to 1.
                if (id == ground.getId()) {
                    cmd = Codec.creatSetBBCmd(0);
                    msg = "Detect-mode is in default. OUT FOR PROTECTION option is only available in Detect&Action-mode";
                } else {
                    cmd = Codec.creatSetBBCmd(1);
                    msg = "Detect-mode is in default. OUT FOR PROTECTION option is only available in Detect&Action-mode";
                }
                confirmSave(cmd, msg);

                break;
        }

    }

    /**
     * Only opens the dialog. It passes the built command, the user name stored in Prefs, and the
     * SAVEONE mode, and any sending happens from the dialog. msg is shown as the dialog body.
     */
    private void confirmSave(final String cmd, String msg) {

        ConfirmDialog.create(getActivity(), "Prompt", msg,
                Prefs.getInstance(RadarApp.AppContext).getUserName(), ConfirmDialog.SAVEONE, cmd, "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSaveConfig(DeviceSaveConfigEvent event) {
        if (nioService == null) return;

    }
    /**
     * Built when the fragment is constructed, so it is bound to the looper of the constructing
     * thread, and messages are handled on that thread.
     */
    private final Handler mMsgHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            syncHandleMessage(msg);
        }
    };

    /**
     * Handles only messages whose what is 0. These must carry a String, which is decoded into
     * DataModel as bytes in the platform default charset. Any failure, a wrong obj type included,
     * is caught and printed, so the handler keeps running for later messages.
     */
    private synchronized void syncHandleMessage(Message msg){

        switch (msg.what) {
            case 0:
                try {
                    String readData = (String) msg.obj;

                    mCodec.doConfigDecode(DataModel.getInstance(), readData.getBytes());
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                break;
        }
    }
}
