/*
 * Shows a non-cancelable summary of radar settings built from eleven caller-supplied strings,
 * hiding rows that do not apply to the current Constants.PROTOCOL_VER. create stores the activity
 * and showInfo in static fields, then initAndShow registers the instance on the default EventBus,
 * fills the views and shows an AlertDialog. While registered, a DeviceUpDataFlashEvent rewrites
 * the info line with a saved or failed message. Pressing the confirm button dismisses the dialog
 * and unregisters it, so events stop reaching it once it is closed.
 */
package com.bratero.radar60g.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratero.radar60g.Constants;
import com.bratero.radar60g.R;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.events.DeviceUpDataFlashEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryDialog {

    /**
     * Static, so each create call overwrites these values for every instance; onDeviceUpDataFlash
     * reads showInfo from here rather than from per-dialog state.
     */
    private static Activity mActivity;
    private static boolean showInfo;
    private AlertDialog mDialog;
    private View mRootView;

    private TextView info;
    private LinearLayout zhongxin;

    /**
     * infoStrArray must hold at least eleven entries, because initAndShow reads indexes 0 through
     * 10 without a length check.
     */
    public static void create(Activity activity, boolean showInfo, String... infoStrArray){
        SummaryDialog dialog = new SummaryDialog();
        SummaryDialog.showInfo = showInfo;
        SummaryDialog.mActivity = activity;
        dialog.initAndShow(activity, infoStrArray);
    }
    private void initAndShow(final Activity activity,String[] infoStrArray)  {

        // Guarded because EventBus throws if the same subscriber is registered twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_summary,null);
        View okBtn=mRootView.findViewById(R.id.btn_confirm_summary);

        zhongxin = mRootView.findViewById(R.id.zhongxinpianyi);

        TextView modecarTv=mRootView.findViewById(R.id.summray_modecar);
        TextView workModeTv = mRootView.findViewById(R.id.summary_work_mode);
        TextView xTv=mRootView.findViewById(R.id.summray_x);
        TextView xLTv=mRootView.findViewById(R.id.summray_x_left);
        TextView xRTv=mRootView.findViewById(R.id.summray_x_right);

        LinearLayout workModeLayout = mRootView.findViewById(R.id.summary_work_mode_layout);
        LinearLayout xLayout=mRootView.findViewById(R.id.summray_distance_x);
        LinearLayout xLeftLayout=mRootView.findViewById(R.id.summray_distance_x_left);
        LinearLayout xRightLayout=mRootView.findViewById(R.id.summray_distance_x_right);
        LinearLayout fallTimeLayout = mRootView.findViewById(R.id.summary_fall_time_layout);
        LinearLayout riseTimeLayout= mRootView.findViewById(R.id.summary_rise_time_layout);
        LinearLayout typeLayout= mRootView.findViewById(R.id.summray_radar_type_layout);
        // Protocol 0 hides the work-mode, left/right distance and type rows. Protocol 1 hides the
        // single distance, fall time, rise time and type rows. Any other value leaves every row as
        // the layout defines it.
        if (Constants.PROTOCOL_VER==0){
            workModeLayout.setVisibility(View.GONE);
            xLeftLayout.setVisibility(View.GONE);
            xRightLayout.setVisibility(View.GONE);
            typeLayout.setVisibility(View.GONE);
        }else if(Constants.PROTOCOL_VER==1){
            xLayout.setVisibility(View.GONE);
            fallTimeLayout.setVisibility(View.GONE);
            riseTimeLayout.setVisibility(View.GONE);
            typeLayout.setVisibility(View.GONE);
        }


        // The zhongxin row's visibility is set only for protocol 0. It is hidden when the firmware
        // version string from DataModel contains "2021" and shown otherwise.
        if (Constants.PROTOCOL_VER==0){
            if (DataModel.getInstance().FirmVer.contains("2021")){
                zhongxin.setVisibility(View.GONE);
            }else {
                zhongxin.setVisibility(View.VISIBLE);
            }
        }

        TextView yTv=mRootView.findViewById(R.id.summray_y);
        TextView fall_timeTv=mRootView.findViewById(R.id.summray_fall_time);
        TextView rise_timeTv=mRootView.findViewById(R.id.summray_rise_time);
        TextView rf_tableTv=mRootView.findViewById(R.id.summray_rf_table);
        TextView radar_positionTv=mRootView.findViewById(R.id.summray_radar_position);
        TextView radar_typeTv=mRootView.findViewById(R.id.summray_radar_type);
        // For protocol 1, the bar position label gets fixed replacement text.
        if(Constants.PROTOCOL_VER==1){
            TextView barPositionTv=mRootView.findViewById(R.id.bar_pos_tv_summary);
            barPositionTv.setText("栏杆方位:");
        }

        info=mRootView.findViewById(R.id.summray_info);

        // When showInfo is false, the info view keeps the visibility and text from the layout.
        if(showInfo){
            info.setVisibility(View.VISIBLE);
            info.setText(R.string.label_wait_save);
        }

        // Fixed index mapping: 0 mode/car, 1 x, 2 y, 3 fall time, 4 rise time, 5 rf table, 6 radar
        // position, 7 radar type, 8 left x, 9 right x, 10 work mode. Rows hidden above still
        // receive their strings.
        modecarTv.setText(infoStrArray[0]);
        xTv.setText(infoStrArray[1]);
        yTv.setText(infoStrArray[2]);
        fall_timeTv.setText(infoStrArray[3]);
        rise_timeTv.setText(infoStrArray[4]);
        rf_tableTv.setText(infoStrArray[5]);
        radar_positionTv.setText(infoStrArray[6]);
        radar_typeTv.setText(infoStrArray[7]);
        xLTv.setText(infoStrArray[8]);
        xRTv.setText(infoStrArray[9]);
        workModeTv.setText(infoStrArray[10]);

        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the only place the dialog unregisters, so it stays an EventBus
                // subscriber until the user confirms.
                mDialog.dismiss();
                EventBus.getDefault().unregister(SummaryDialog.this);
            }
        };

        okBtn.setOnClickListener(onClickListener);

        // Not cancelable, so back presses and outside taps cannot close it; the confirm button is
        // the only exit, which keeps the unregister step from being bypassed.
        AlertDialog.Builder builder=new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false);

        mDialog=builder.create();
        mDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event){
        // The saved text needs both a successful event and showInfo true. Any other combination,
        // including a success while showInfo is false, writes the failure text.
        if (event.isSuccess()&&showInfo){
            info.setText(R.string.label_settings_saved);
        }else {
            info.setText(R.string.label_settings_saved_failure);
        }
    }

}
