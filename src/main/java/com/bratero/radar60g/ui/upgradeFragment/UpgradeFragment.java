/*
 * Drives a firmware upgrade screen: it shows the device's firmware version, lets the user pick a
 * file and confirm an update, and displays progress. Commands go through the activity's
 * NioService. The update itself is started by posting an UpdateFirmwareEvent, and the results come
 * back as Xmodem progress, abort and finish events, plus a version event, received on the main
 * thread over EventBus. Buttons and pager paging are locked between confirming an update and its
 * finish or abort. The fragment is a reused singleton, and it registers with EventBus in onCreate
 * and unregisters in onDestroy.
 */
package com.bratero.radar60g.ui.upgradeFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.bratero.radar60g.Constants;
import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.events.FirmwareVerReceivedEvent;
import com.bratero.radar60g.events.UpdateFirmwareEvent;
import com.bratero.radar60g.events.XmodemAbortEvent;
import com.bratero.radar60g.events.XmodemFinishEvent;
import com.bratero.radar60g.events.XmodemInfoChangeEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.utils.LoggerWrap;
import com.bratero.radar60g.utils.Prefs;
import com.bratero.radar60g.utils.Utils;
import com.draratra.admin.loglib.FileUtils;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradeFragment extends Fragment {

    private UpgradeViewModel upgradeViewModel;

    /**
     * Shared by getInstance(), which is why registration in onCreate is guarded against a second
     * register.
     */
    private static UpgradeFragment fragment = null;

    /**
     * Taken from the activity in onCreate. Every sending path returns silently while it is null.
     */
    private NioService nioService;

    private Button btnSelectFirware;
    private Button btnRefreshVer;
    private Button btnDoUpdate;
    private TextView verTv;
    private TextView pathTv;
    private TextView infoTv;
    private CircleProgressBar progressBar;
    private LinearLayout progressBarContiner;

    @Override
    public void onStart() {
        super.onStart();

        // Queries the version with "c0 00" only when no version is cached yet, so returning to the
        // page does not re-query a known version.
        if (DataModel.getInstance().FirmVer.equals("")) {
            sendShortData("c0 00");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nioService = ((MainActivity)getActivity()).getNioService();
        // Registering a subscriber twice makes EventBus throw, so the check matters for the reused
        // instance.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // onCreate registers again when the instance is reused.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Nothing from this view model is read; it is only obtained.
        upgradeViewModel =
                ViewModelProviders.of(this).get(UpgradeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_upgrade, container, false);

        progressBar = root.findViewById(R.id.circle_progress_bar);
        progressBar.setProgressFormatter(new MyProgressFormatter());
        progressBarContiner = root.findViewById(R.id.progress_bar_continer);

        // once laid out, size the progress bar to 80% of the container's smaller side
        root.post(new Runnable() {
            @Override
            public void run() {
                int width = progressBarContiner.getWidth();
                int height = progressBarContiner.getHeight();
                // For example, a 1000 by 600 container gives fitSize 600 and a 480 by 480 bar. The
                // bar becomes visible only after it is sized.
                int fitSize = Math.min(width, height);
                // The progress bar must sit directly in a LinearLayout, or this cast throws.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)progressBar.getLayoutParams();
                param.width = fitSize * 8 / 10;
                param.height = fitSize * 8 / 10;
                progressBar.setLayoutParams(param);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        verTv = root.findViewById(R.id.label_current_ver);
        infoTv = root.findViewById(R.id.label_firmware_update_info);
        pathTv = root.findViewById(R.id.label_new_firmware_path);


        btnSelectFirware = root.findViewById(R.id.btn_firmware_select);
        btnDoUpdate = root.findViewById(R.id.btn_do_firmware_update);
        btnRefreshVer = root.findViewById(R.id.btn_refresh_ver);

        // Shows the cached version, which is the empty string until a version reply arrives.
        verTv.setText(DataModel.getInstance().FirmVer);
        infoTv.setVisibility(View.INVISIBLE);


        btnDoUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nioService == null) return;

                if (!nioService.isConnected()) {
                    ToastCompat.makeText(RadarApp.AppContext, R.string.tip_connect, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The path comes from the shared Constants field, not from this fragment's state,
                // so it must already be set before a file is selected here.
                final String path = Constants.FIRMWARE_PATH;
                if (path == null || path.length() == 0) {
                    ToastCompat.makeText(RadarApp.AppContext, R.string.info_select_please, Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder b=new AlertDialog.Builder(getActivity());

                b.setTitle(R.string.label_title_confirm_update);
                b.setMessage(R.string.label_confirm_update_notice);

                b.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Buttons and paging stay locked from here until the finish or abort
                        // handlers, or a refused file, call setBtnEnable(true).
                        setBtnEnable(false);
                        infoTv.setVisibility(View.VISIBLE);
                        infoTv.setText(R.string.info_wait_response);

                        // Length is read only after confirmation, on the main thread.
                        long len = FileUtils.getFirmwareLength(path);

                        // Only lengths from 1 to 3,000,000 bytes are accepted. Zero, negative or
                        // larger values get the same error toast, and no transfer starts.
                        if (len <= 0) {
                            ToastCompat.makeText(RadarApp.AppContext, R.string.info_firmware_error, Toast.LENGTH_SHORT).show();
                            setBtnEnable(true);
                        } else if (len > 3000000L){
                            ToastCompat.makeText(RadarApp.AppContext, R.string.info_firmware_error, Toast.LENGTH_SHORT).show();
                            setBtnEnable(true);
                        } else {
                            // Only the event is posted here; the transfer runs elsewhere, and the
                            // buttons stay disabled until an abort or finish event arrives.
                            EventBus.getDefault().post(new UpdateFirmwareEvent(path));
                        }

                    }
                });
                b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling changes nothing else, because the buttons are disabled only
                        // on confirm.
                        dialogInterface.dismiss();
                    }
                });

                b.show();

            }
        });

        btnSelectFirware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nioService == null) return;

                if (!nioService.isConnected()) {
                    ToastCompat.makeText(RadarApp.AppContext, R.string.tip_connect, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Started on the activity with request code 1, so the picked file is delivered to
                // the activity's result callback, not to this fragment.
                getActivity().startActivityForResult(intent, 1);



            }
        });

        btnRefreshVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nioService == null) return;

                if (!nioService.isConnected()) {
                    ToastCompat.makeText(RadarApp.AppContext, R.string.tip_connect, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Sends the same query as onStart. The reply is handled in onFirmwareVerReceived.
                sendShortData("c0 00");
            }
        });

        return root;
    }

    public static UpgradeFragment getInstance(){
        if (fragment == null){
            fragment = new UpgradeFragment();
        }
        return fragment;
    }


    /**
     * Sends a command only when connected and shows a toast otherwise. Send exceptions are only
     * printed, so callers never learn of a failure.
     */
    private void sendShortData(String strData){

        if (nioService == null) return;

        if (nioService.isConnected()) {

            try {
                nioService.send(strData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
        }
    }

    private void setInfo(String info) {
        // Events can arrive while no view exists, so a null info label is skipped instead of
        // throwing.
        if (infoTv != null) {
            infoTv.setVisibility(View.VISIBLE);
            infoTv.setText(info);
        }
    }

    private void setInfo(int id) {
        if (infoTv != null) {
            infoTv.setVisibility(View.VISIBLE);
            infoTv.setText(id);
        }
    }

    /**
     * Also toggles paging on the activity found from the update button. Unlike setInfo, there is
     * no null guard, so the view must exist.
     */
    private void setBtnEnable(boolean bEnable) {
        btnDoUpdate.setEnabled(bEnable);
        btnSelectFirware.setEnabled(bEnable);
        btnRefreshVer.setEnabled(bEnable);

        MainActivity mainActivity = (MainActivity)(Utils.getActivityFromView(btnDoUpdate));
        mainActivity.setPagingDisable(!bEnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmodemInfoChange(XmodemInfoChangeEvent evt) {
        // Type 0 carries progress and clears the info text; any other type puts its text in the
        // path label.
        if (evt.getType() == 0) {
            setInfo("");
            progressBar.setProgress(evt.getProgress());
        } else {
            setInfo("");
            pathTv.setText(evt.getInfo());
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmodemAbort(XmodemAbortEvent evt) {
        // An empty message marks an unknown abort code; then no dialog is shown and nothing is
        // reset.
        String err_msg = "";

        // Each of the four known codes shows its message, unlocks the buttons and resets progress
        // to 0. Any other value falls through to default and changes nothing.
        switch (evt.getValue()) {
            case -1:    //canceled
                err_msg = getResources().getString(R.string.xmodem_error_cancel);
                setInfo(R.string.xmodem_error_cancel);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            case -2:    //sync error
                err_msg = getResources().getString(R.string.xmodem_error_sync);
                setInfo(R.string.xmodem_error_sync);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            case -3:    //receive timeout
                err_msg = getResources().getString(R.string.xmodem_error_rec_timeout);
                setInfo(R.string.xmodem_error_rec_timeout);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            case -4:    //xmit error
                err_msg = getResources().getString(R.string.xmodem_error_xmit);;
                setInfo(R.string.xmodem_error_xmit);;
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            default:
                break;
        }

        if (!err_msg.equals("")) {
            AlertDialog.Builder b=new AlertDialog.Builder(getActivity());

            b.setTitle(R.string.label_title_firmware_update_error);
            b.setMessage(err_msg);
            b.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }

            });
            b.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmodemFinish(XmodemFinishEvent evt) {
        ToastCompat.makeText(RadarApp.AppContext, R.string.xmodem_send_complete, Toast.LENGTH_SHORT).show();

        // Logs the upgrade under tag "c1" with the user, time and the cached version, which is
        // whatever version was known before this finish event; it is not re-queried here.
        String userName = Prefs.getInstance(RadarApp.AppContext).getUserName();
        String action = "Firmware Upgrade";
        String time = Utils.getChinaTime();
        String fwVer = DataModel.getInstance().FirmVer;
        LoggerWrap.i("c1", action, userName, time, fwVer);

        AlertDialog.Builder b=new AlertDialog.Builder(getActivity());

        b.setTitle(R.string.label_title_firmware_update_finish);
        b.setMessage(R.string.label_firmware_update_finish_notice);
        b.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        b.show();
        // Progress resets and the buttons unlock only after the dialog is shown; the dialog itself
        // does not block these lines.
        progressBar.setProgress(0);
        setBtnEnable(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareVerReceived(FirmwareVerReceivedEvent evt) {
        // Skipped before the view exists. The version itself is read from DataModel, not from the
        // event.
        if (verTv != null) {
            verTv.setText(DataModel.getInstance().FirmVer);

            MainActivity mainActivity = (MainActivity) getActivity();
            // The toast appears only while the pager is on page 4, the page MoreFragment's update
            // row opens, so a version query made by another page stays silent.
            if (mainActivity.getViewPager().getCurrentItem() == 4) {
                ToastCompat.makeText(RadarApp.AppContext, "Get Version done!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows progress as a whole percentage of max, truncated toward zero. For example, 37 of 120
     * gives 30.83 and displays "30%".
     */
    private static final class MyProgressFormatter implements  CircleProgressBar.ProgressFormatter {

        private static final String DEFAULT_PATTERN = "%d%%";

        @Override
        public CharSequence format(int progress, int max) {
            // Float division avoids integer truncation before scaling. With max 0, 0/0 gives NaN
            // and casts to 0, showing "0%".
            return String.format(DEFAULT_PATTERN, (int) ((float) progress / max * 100));
        }
    }
}
