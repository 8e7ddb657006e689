/*
 * Collects vehicle count items that arrive one by one as GetVehicleCountEvent into countItems,
 * until a ClearVehicleItemEvent empties them. A ShowVehicleCountEvent renders a selection, by item
 * number or by date range, into a scrolling text view and copies that text into
 * VehicleCountBackup, which is the source for keyword filtering through DoLogFilterEvent of type
 * 1. The total counter is updated as each line is rendered, and the selected counter is set by
 * filtering. The clear button empties the view and, after confirmation, sends a clear command and
 * then a save command through the NioService taken from MainActivity. The last date range is kept
 * in static fields and passed to the count dialog as its preset.
 */
package com.bratero.radar60g.ui.logFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.dialog.VehicleCountDialog;
import com.bratero.radar60g.events.ClearVehicleItemEvent;
import com.bratero.radar60g.events.DoLogFilterEvent;
import com.bratero.radar60g.events.GetVehicleCountEvent;
import com.bratero.radar60g.events.ShowVehicleCountEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.utils.LoggerWrap;
import com.bratero.radar60g.utils.Prefs;
import com.bratero.radar60g.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tab2 extends Fragment implements View.OnClickListener {

    /**
     * Taken from the host activity in onCreate; when null, onClick ignores all clicks.
     */
    private NioService nioService;
    
    private TextView selected_count_tv;
    private TextView total_count_tv;
    private TextView VehicleCount;
    /**
     * Raw item strings, each stored with "\r\n" appended; they accumulate until a
     * ClearVehicleItemEvent.
     */
    private List<String> countItems;

    /**
     * Last date range requested, static so it outlives any instance; handed to VehicleCountDialog
     * as the starting range.
     */
    public static String fromDateStrBackup;
    public static String toDateStrBackup;

    /**
     * Text currently rendered, one item per "\r\n" line; filtering reads it and never changes it.
     */
    private String VehicleCountBackup = "";

    public static Tab2 getInstance() {
        if (tab2 == null)
            tab2 = new Tab2();
        return tab2;
    }

    private static Tab2 tab2 = null;

    public Tab2() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The host activity must be a MainActivity, otherwise this cast throws.
        nioService = ((MainActivity) getActivity()).getNioService();

        countItems = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // onCreate registers again when the instance is reused.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_tab_2, container, false);

        Button btnGetVehicleCount = root.findViewById(R.id.btn_get_vehicle_count);
        Button btnClearVehicleCount = root.findViewById(R.id.btn_clear_vehicle_statistic);

        btnGetVehicleCount.setOnClickListener(this);
        btnClearVehicleCount.setOnClickListener(this);

        VehicleCount = root.findViewById(R.id.tv_vehicle_statistic);

        VehicleCount.setMovementMethod(ScrollingMovementMethod.getInstance());

        selected_count_tv = root.findViewById(R.id.tv_vehicle_statistic_selected_count);
        total_count_tv = root.findViewById(R.id.tv_vehicle_statistic_total_count);

        return root;
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoLogFilterEvent(DoLogFilterEvent event) {
        if (event.getType() == 1) {
            String keyWord = event.getKeyWord();
            // Rendered text is split back into the lines written by assemItem.
            String[] lines = VehicleCountBackup.split("\\r\\n");
            if (keyWord.length() > 0) {
                VehicleCount.setText("");
                updateTotalCount("0");
                int count = 1;
                for (String l:lines) {
                    // Each line has the form "N： message"; lines that do not split into exactly
                    // two parts are skipped, and matches are renumbered from 1. For example, lines
                    // "1： a" and "2： b" with keyword "b" give "1： b", total 1 and selected 1.
                    String[] sub = l.split("： ");
                    if (sub.length == 2) {
                        String msg = sub[1];
                        if (msg.contains(keyWord)) {
                            VehicleCount.append(count+"： "+msg+"\r\n");
                            updateTotalCount(String.valueOf(count));
                            count++;
                        }
                    }
                }
                // count starts at 1 and is incremented after each match, so count - 1 is the
                // number of matches.
                selected_count_tv.setText(String.valueOf(count - 1));
            } else {
                // An empty keyword restores the full text and sets the total to its number of
                // lines.
                VehicleCount.setText(VehicleCountBackup);
                selected_count_tv.setText("0");
                updateTotalCount(VehicleCountBackup != "" ? String.valueOf(lines.length) : "0");
            }
        }
    }

    private void updateTotalCount(final String what) {
        // Posts through the activity, so the fragment must be attached when this runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                total_count_tv.setText(what);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVehicleCountEvent(GetVehicleCountEvent event) {
        countItems.add(event.getItem()+"\r\n");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearVehicleItemEvent(ClearVehicleItemEvent event) {
        countItems.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowVehicleCountEvent(ShowVehicleCountEvent event) {
        // Clears both the view and the backup, so the new selection replaces the previous one.
        VehicleCount.setText("");
        VehicleCountBackup = "";
        updateTotalCount("0");
        selected_count_tv.setText("0");
        String fromDateStr = event.getFromDate();
        String toDateStr = event.getToDate();
        // Both dates empty selects by item number. One empty leaves the range open at that end.
        // Dates must match yyyy.MM.dd.HH:mm:ss, and on a parse error only the cleared view remains.
        if (fromDateStr.equals("") && toDateStr.equals("")) {
            showItemByNumber(event.getFromNum(), event.getToNum());
        } else if (fromDateStr.equals("") || toDateStr.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
            fromDateStrBackup = fromDateStr;
            toDateStrBackup = toDateStr;
            try {
                // Long.MIN_VALUE and Long.MAX_VALUE stand in for the missing bound, which leaves
                // that end of the range open.
                showItemByDate(fromDateStr.equals("") ? new Date(Long.MIN_VALUE) : sdf.parse(fromDateStr),
                        toDateStr.equals("") ? new Date(Long.MAX_VALUE) : sdf.parse(toDateStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
            fromDateStrBackup = fromDateStr;
            toDateStrBackup = toDateStr;
            try {
                showItemByDate(sdf.parse(fromDateStr), sdf.parse(toDateStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start and end are 1-based, inclusive positions in countItems; for example, start 2 and end 3
     * over five items renders items 2 and 3, numbered 2 and 3.
     */
    private void showItemByNumber(int start, int end) {
        // Items are comma-separated; field 2 holds the timestamp, field 3 the event flag
        int count = 0;
        for (int i=0; i<countItems.size(); i++) {
            if (start<=(i+1) && (i+1)<=end) {
                String[] fields = countItems.get(i).split("\\,");
                if (fields.length > 2 && (fields[1]!=null) && (fields[2]!=null)) {
                    // The third field is "key=value" with a numeric value, turned into a time
                    // string by Utils.getStringFrom1900.
                    String timeStr = fields[2].split("=")[1];
                    timeStr = Utils.getStringFrom1900(Long.parseLong(timeStr));
                    VehicleCount.append(assemItem((i+1), fields, timeStr));
                    VehicleCountBackup += assemItem((i+1), fields, timeStr);
                    count++;
                    updateTotalCount(String.valueOf(count));
                }
            }
        }
        // The selected counter is reset, while the total already counts the rendered lines.
        selected_count_tv.setText("0");
    }

    /**
     * Unlike showItemByNumber, rendered lines are numbered from 1 in order of match, not by their
     * position in countItems.
     */
    private void showItemByDate(Date start, Date end) {
        // Items are comma-separated; field 2 holds the timestamp, field 3 the event flag
        int i = 1;
        int count = 0;
        for (String s:countItems) {
            String[] fields = s.split("\\,");
            if (fields.length > 2 && (fields[1]!=null) && (fields[2]!=null)) {
                String timeStr = fields[2].split("=")[1];
                timeStr = Utils.getStringFrom1900(Long.parseLong(timeStr));
                // The converted time is parsed with a dash pattern, not the dotted pattern used
                // for the event's dates.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                Date time = null;
                try {
                    time = sdf.parse(timeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Both bounds are exclusive: an item exactly at start or end is not shown.
                if (time.after(start) && time.before(end)) {
                    VehicleCount.append(assemItem(i, fields, sdf.format(time)));
                    VehicleCountBackup += assemItem(i, fields, sdf.format(time));
                    i++;
                    count++;
                    updateTotalCount(String.valueOf(count));
                }
            }
        }
        selected_count_tv.setText("0");
    }

    /**
     * Builds "i： time message\r\n", where the message comes from the value of fields[3] checked
     * for containing "0", then "1", then "7"; for example "x=10" contains "0" and gives the
     * leaving text. Any other value adds no message.
     */
    private String assemItem(int i, String[] fields, String time) {
        String s = "";
        s += i+"： ";
        s += time+" ";
        if (fields[3].split("=")[1].contains("0"))
            s += "Leaving the Radar detection area.";
        else if (fields[3].split("=")[1].contains("1"))
            s += "Enter the Radar detetction area.";
        else if (fields[3].split("=")[1].contains("7"))
            s += "Radar is restarting! Please wait.";
        s += "\r\n";
        return s;
    }

    @Override
    public void onClick(View view) {
        // Without a service clicks do nothing; with a service that is not connected the user gets
        // a toast and no action.
        if (nioService == null)
            return;

        if (!nioService.isConnected()) {
            ToastCompat.makeText(RadarApp.AppContext,
                    R.string.tip_connect,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        switch (view.getId()) {
            //Get vehicle count
            case R.id.btn_get_vehicle_count:
                //Use dialog to show the vehicle count
                VehicleCountDialog.create(getActivity(), fromDateStrBackup, toDateStrBackup);
                break;
            case R.id.btn_clear_vehicle_statistic://Clear vehicle count
                // The view is cleared before the dialog, so cancelling keeps the device data but
                // leaves the view empty.
                VehicleCount.setText("");
                VehicleCountBackup = "";
                updateTotalCount("0");
                selected_count_tv.setText("0");
                // On confirm the command "c3 ff" is sent, followed by the save command.
                confirmSave("c3 ff", "Are you sure to delete all vehicle data?", view);
                break;
        }
    }

    private void confirmSave(final String cmd,
            String msg,
            final View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.label_title_confirm_save);
        b.setMessage(msg);
        b.setPositiveButton(R.string.btn_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the command first, then logs it with the user name and time, shows
                        // a toast and schedules the save.
                        sendShortData(cmd);
                        String username = Prefs.getInstance(
                                RadarApp.AppContext).getUserName();
                        LoggerWrap.i(cmd, "Save", username, Utils.getChinaTime(), cmd);
                        ToastCompat.makeText(RadarApp.AppContext,
                                R.string.info_send_data,
                                Toast.LENGTH_SHORT).show();
                        // The save command "bf 00" follows 500 ms later on the view's handler.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nioService.send("bf 00");//Delay save command
                            }
                        }, 500);
                    }
                });

        b.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        b.show();
    }

    /**
     * Sends only while connected; send exceptions are printed, and a disconnected service produces
     * a toast instead.
     */
    private void sendShortData(String cmd) {
        if (nioService == null)
            return;

        if (nioService.isConnected()) {
            try {
                nioService.send(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastCompat.makeText(RadarApp.AppContext,
                    R.string.info_connect_please,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
