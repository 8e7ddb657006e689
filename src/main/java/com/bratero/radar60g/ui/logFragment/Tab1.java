/*
 * Shows operation log entries in a list, read either from the local device log file or from
 * records delivered through showRemoteLog. Two lists are kept: logItemList backs the adapter and
 * is what the user sees, while logItemListBackup holds the full set so a keyword filter can be
 * applied and undone. Filtering arrives as DoLogFilterEvent of type 0, and a PageChangeEvent or
 * showLocalLog reloads the local file through the same click path. Both lists are created in
 * onCreateView, so loading and filtering need the view to have been created first.
 */
package com.bratero.radar60g.ui.logFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratero.radar60g.Constants;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.LogModel;
import com.bratero.radar60g.events.DoLogFilterEvent;
import com.bratero.radar60g.events.PageChangeEvent;
import com.bratero.radar60g.ui.LogTableAdapter;
import com.bratero.radar60g.ui.model.LogItem;
import com.bratero.radar60g.utils.HttpUtils;
import com.bratero.radar60g.utils.Prefs;
import com.bratero.radar60g.utils.Utils;
import com.draratra.admin.loglib.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tab1 extends Fragment implements View.OnClickListener {

    /**
     * Adapter bound to logItemList; every change to that list is followed by notifyDataSetChanged.
     */
    private LogTableAdapter logViewAdapter;
    private List<LogItem> logItemList;
    /**
     * Unfiltered copy of the last loaded log; filtering rebuilds the visible list from it.
     */
    private List<LogItem> logItemListBackup;
    private Button btnReadLocalLog;

    public static Tab1 getInstance() {
        if (tab1 == null)
            tab1 = new Tab1();
        return tab1;
    }

    /**
     * Static instance returned by getInstance and used by LogFragment to deliver remote logs.
     */
    private static Tab1 tab1 = null;

    public Tab1() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so events still arrive while the view is torn
        // down and rebuilt.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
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

        View root = inflater.inflate(R.layout.fragment_tab_1, container, false);
        ListView logLv = root.findViewById(R.id.log_list);
        // The adapter keeps a reference to this list, so later code changes it in place with clear
        // and add instead of assigning a new list.
        logItemList = new ArrayList<>();
        logItemListBackup = new ArrayList<>();
        logViewAdapter = new LogTableAdapter(getContext(), logItemList);
        logLv.setAdapter(logViewAdapter);

        btnReadLocalLog = root.findViewById(R.id.btn_read_local_log);
        Button btnReadRemoteLog = root.findViewById(R.id.btn_read_remote_log);

        btnReadLocalLog.setOnClickListener(this);
        btnReadRemoteLog.setOnClickListener(this);

        // Measured here while the list is still empty.
        Utils.setListViewHeightBasedOnChildren(logLv);

        return root;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoLogFilterEvent(DoLogFilterEvent event) {
        // Type 1 belongs to Tab2 and is ignored here.
        if (event.getType() == 0) {
            String keyWord = event.getKeyWord();
            // A non-empty keyword keeps backup items for which contains matches; for example, with
            // backup [A, B, C] and only B holding "x", the list becomes [B]. An empty keyword
            // restores every item.
            if (keyWord.length() > 0) {
                logItemList.clear();
                for (LogItem logItem : logItemListBackup)
                    if (logItem.contains(keyWord))
                        logItemList.add(logItem);
                logViewAdapter.notifyDataSetChanged();
            } else {
                logItemList.clear();
                for (LogItem logItem: logItemListBackup)
                    logItemList.add(logItem);
                logViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageChangeEvent(PageChangeEvent event) {
        // Any page change reloads the local log exactly as the button does.
        onClick(btnReadLocalLog);
    }

    public void showLocalLog() {
        if (btnReadLocalLog != null)
            btnReadLocalLog.post(new Runnable() {
                @Override
                public void run() {
                    onClick(btnReadLocalLog);
                }
            });
    }

    public void showRemoteLog(List<LogModel> logs) {
        // Replaces both the visible and the backup lists, so any earlier filter is dropped.
        logItemList.clear();
        logItemListBackup.clear();
        for (LogModel log : logs) {
            LogItem logItem = new LogItem(true, false, log.operateTime, log.username, log.mac, log.cmdName);
            logItemList.add(logItem);
            logItemListBackup.add(logItem);
        }
        logViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_read_local_log://Read from local device
                logItemList.clear();
                logItemListBackup.clear();
                // Used below to keep only lines of the current user.
                String username = Prefs.getInstance(RadarApp.AppContext).getUserName();

                String[] lines = FileUtils.readDevLogLines();
                // Walks from the last line down to index 1, so the list shows the file in reverse
                // order.
                for (int i=lines.length-1; i>0; i--) {
                    String l = lines[i];
                    // Keeps lines that mention either the unknown user marker or the current user
                    // name.
                    if (l.contains("unknownUser") | l.contains(username)) { //just show current user's log
                        String[] sub = l.split(";");
                        // Lines with fewer than four ";" fields are skipped.
                        if (sub.length > 3) {
                            // Drop the log prefix up to "]:"
                            String[] tmp = sub[0].split("]:");
                            // Without a "]:" marker the split yields one element and the first
                            // field stays unchanged.
                            if (tmp.length > 1)
                                sub[0] = tmp[1];
                            // First flag is true when the third field is non-empty, second when
                            // there are exactly five fields; for example "a;b;;d" gives false and
                            // false.
                            LogItem logItem = new LogItem(!sub[2].equals(""),
                                    sub.length == 5,
                                    sub);
                            logItemList.add(logItem);
                            logItemListBackup.add(logItem);
                        }
                    }
                }
                logViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_read_remote_log://Read from server
                // The Wi-Fi name constant is sent as the MAC address parameter.
                String macAddress = Constants.WIFI_NAME;
                String userName = Prefs.getInstance(RadarApp.AppContext).getUserName();
                Map<String, String> params = new HashMap<>();
                //Add parameter
                params.put("get", "all");
                params.put("userID", userName);
                params.put("MAC Address", macAddress);
                // The response is not read here; the list is filled only when showRemoteLog is
                // called.
                HttpUtils.post(params, "/Record");
                break;

        }
    }
}
