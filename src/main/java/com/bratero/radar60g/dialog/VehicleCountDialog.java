/*
 * Lets the user pick a date range and a vehicle record index range, then passes the choice to
 * other screens through EventBus. create stores the activity statically, and initAndShow inflates
 * the layout, routes four buttons to onClick, configures the time picker builder once and shows a
 * non-cancelable AlertDialog. The date buttons open the picker preset from the current field text,
 * and its select callback writes the date back, clamped against the other end of the range. The
 * get-all button clears the listed items, shows a progress dialog and sends a command over
 * NioService. The show button posts a ShowVehicleCountEvent with ordered bounds and closes the
 * dialog.
 */
package com.bratero.radar60g.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.events.ClearVehicleItemEvent;
import com.bratero.radar60g.events.ShowVehicleCountEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.ui.logFragment.Tab2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class VehicleCountDialog implements View.OnClickListener{
    /**
     * Static and shared by all instances; initTimePicker uses it as the builder context, and
     * sendShortData casts it to MainActivity.
     */
    private static Activity mActivity;
    private AlertDialog mDialog;
    private View mRootView;
    /**
     * Fetched lazily from the activity on the first send and kept for later sends.
     */
    private NioService nioService;
    private TimePickerView pvTime;//时间选择器
    private TextView fromDataTv;
    private TextView toDataTv;
    private TextView fromNumTv;
    private TextView toNumTv;
    /**
     * Configured once in initTimePicker; on each date button press, showTimePicker sets a start
     * date on it and builds a fresh picker.
     */
    private TimePickerBuilder pvTimeBuilder;


    public static void create(Activity activity,String fromDate,String toDate){
        VehicleCountDialog dialog = new VehicleCountDialog();
        VehicleCountDialog.mActivity = activity;
        dialog.initAndShow(activity,fromDate,toDate);
    }

    private void initAndShow(final Activity activity,String fromDate,String toDate)  {

        mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_vehicle_count,null);

        fromDataTv = mRootView.findViewById(R.id.vehical_count_data_from);
        toDataTv = mRootView.findViewById(R.id.vehical_count_data_to);
        fromNumTv = mRootView.findViewById(R.id.vehical_count_item_from);
        toNumTv = mRootView.findViewById(R.id.vehical_count_item_to);
        // The initial range text comes from the caller. Both fields use the yyyy.MM.dd.HH:mm:ss
        // form that the picker parses and writes.
        fromDataTv.setText(fromDate);
        toDataTv.setText(toDate);

        Button getVehicalCountBtn = mRootView.findViewById(R.id.btn_get_all_vehical_count);
        Button datePickerFromBtn = mRootView.findViewById(R.id.btn_date_picker_from);
        Button datePickerToBtn = mRootView.findViewById(R.id.btn_date_picker_to);
        Button clearBtn = mRootView.findViewById(R.id.btn_clear_data);
        getVehicalCountBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        datePickerFromBtn.setOnClickListener(this);
        datePickerToBtn.setOnClickListener(this);

        // Must run before any date button can be pressed, because showTimePicker uses
        // pvTimeBuilder without a null check.
        initTimePicker();

        Button showVehicalCountBtn = mRootView.findViewById(R.id.btn_show_vehical_count);

        View.OnClickListener onShowVehicalCountOnClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fromStr = fromNumTv.getText().toString();
                String toStr = toNumTv.getText().toString();
                // Empty fields default to 1 for from and 100 for to; non-empty text goes to
                // Integer.parseInt unchanged.
                if (fromStr.equals("")){
                    fromStr = "1";
                }
                if (toStr.equals("")){
                    toStr = "100";
                }
                int from = Integer.parseInt(fromStr);
                int to= Integer.parseInt(toStr);

                // Swaps the two bounds using sums so that from is never greater than to. Example:
                // from 5, to 2 gives to 7, then from 2, then to 5.
                if(to<from){
                    to = to +from;
                    from = to -from ;
                    to = to - from;
                }

                // The date strings are passed exactly as displayed, which may be empty after the
                // clear button.
                EventBus.getDefault().post(new ShowVehicleCountEvent(from,to,fromDataTv.getText().toString(),toDataTv.getText().toString()));
                mDialog.dismiss();
            }
        };


        showVehicalCountBtn.setOnClickListener(onShowVehicalCountOnClickListener);


        // Not cancelable; only the show button dismisses it, and get-all leaves it open.
        AlertDialog.Builder builder=new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false);
        mDialog=builder.create();
        mDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears the displayed items before the new request, shows a progress dialog, then
            // sends the command string "c3 00" through sendShortData.
            case R.id.btn_get_all_vehical_count: {
                EventBus.getDefault().post(new ClearVehicleItemEvent());
                ProgressBarDialog.create(mActivity);
                sendShortData("c3 00");
                break;
            }
            case R.id.btn_date_picker_from: {
                // If a from date is present, it presets the picker; empty text uses preset 2,
                // which passes no start date.
                if(fromDataTv.getText().length() > 0){
                    showTimePicker(0,view);
                }else{
                    showTimePicker(2,view);
                }
            }
            break;
            case R.id.btn_date_picker_to: {
                if(toDataTv.getText().length() > 0){
                    showTimePicker(1,view);
                }else{
                    showTimePicker(2,view);
                }
            }
            break;
            case R.id.btn_clear_data: {
                // Clears the static backup strings in Tab2 as well as both visible fields.
                Tab2.fromDateStrBackup = "";
                Tab2.toDateStrBackup = "";
                fromDataTv.setText("");
                toDataTv.setText("");
                break;
            }
        }
    }


    /**
     * preset picks the starting date: 0 parses the "from" text, 1 parses the "to" text, and 2
     * passes a null calendar. If parsing fails, the picker is not shown.
     */
    private void showTimePicker(int preset,final View v) {

        // A new calendar and formatter are made on each call. The pattern must match the one in
        // initTimePicker; otherwise parsing the displayed text throws ParseException and the
        // picker is not shown.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
        try {
            if(preset == 0){
                calendar.setTime(sdf.parse(fromDataTv.getText().toString()));
            }else if(preset == 1){
                calendar.setTime(sdf.parse(toDataTv.getText().toString()));
            }else if(preset == 2){
                calendar = null;
            }
            // setDate runs on every call, so the null from preset 2 replaces any earlier start
            // date on the shared builder.
            pvTimeBuilder.setDate(calendar);

            // Rebuilding on each press is what lets the new start date take effect.
            pvTime  = pvTimeBuilder.build();

            Dialog pickerDialog = pvTime.getDialog();
            // Applies only when the picker runs as a dialog. The container spans the full width
            // with no side margins, and the window is anchored to the bottom with a 0.3 dim.
            if (pickerDialog != null) {

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);

                params.leftMargin = 0;
                params.rightMargin = 0;
                pvTime.getDialogContainerLayout().setLayoutParams(params);

                Window dialogWindow = pickerDialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                    dialogWindow.setDimAmount(0.3f);
                }
            }
            // Passing the pressed button lets onTimeSelect tell the from and to pickers apart by
            // its id.
            pvTime.show(v);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    private void sendShortData(String str) {
        // mActivity must be a MainActivity. If it returns no service, or the service is not
        // connected, the command is dropped without notice.
        if (nioService == null){
            nioService = ((MainActivity)mActivity).getNioService();
        }
        if (nioService == null){
            return;
        }
        if (nioService.isConnected()) {
            try {
                // Exceptions from sending are printed, not rethrown.
                nioService.send(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The picker shows six columns, year through second, to match the formatter. It runs as a
     * dialog with five visible rows, doubled line spacing and alpha fading; its change and cancel
     * listeners do nothing.
     */
    private void initTimePicker() {
        pvTimeBuilder = new TimePickerBuilder(mActivity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // 这里回调过来的v,就是show()方法里面所添加的 View 参数，如果show的时候没有添加参数，v则为null
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
                // v is the button passed to show(). A from pick later than the current to date
                // stores the to value instead. Example: with to at 12:00:00 on a day, a from pick
                // at 13:00:00 that day stores 12:00:00.
                if(v.getId() == R.id.btn_date_picker_from){
                    if(toDataTv.getText().length() > 0){

                        Date toData = null;
                        try {
                            toData = sdf.parse(toDataTv.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(date.after(toData)){
                            fromDataTv.setText(sdf.format(toData));
                        }else{
                            fromDataTv.setText(sdf.format(date));
                        }
                    }else{
                        fromDataTv.setText(sdf.format(date));
                    }
                }else if(v.getId() == R.id.btn_date_picker_to){
                    // Mirror rule for the to button: a pick earlier than the current from date is
                    // replaced by the from value, so the range does not invert.
                    if(fromDataTv.getText().length() > 0){
                        Date fromData = null;
                        try {
                            fromData = sdf.parse(fromDataTv.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(fromData.after(date)){
                            toDataTv.setText(sdf.format(fromData));
                        }else{
                            toDataTv.setText(sdf.format(date));
                        }
                    }else{
                        toDataTv.setText(sdf.format(date));
                    }
                }
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {

            }
        }) .setType(new boolean[]{true, true, true, true, true, true}).isDialog(true).addOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }).setItemVisibleCount(5)//若设置偶数，实际值会加1（比如设置6，则最大可见条目为7）
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true);
    }
}
