/*
 * Hosts the log screen: a tabbed pager of log pages plus a shared filter text field and two
 * buttons. Pressing filter posts a DoLogFilterEvent whose type is the current page index, and each
 * tab reacts only to its own type. Remote log results arriving as GetRemoteLogEvent are handed to
 * the Tab1 singleton. Connection state events store the current device UUID in Prefs. Event bus
 * registration follows the view lifecycle, from onCreateView to onDestroyView.
 */
package com.bratero.radar60g.ui.logFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.LogModel;
import com.bratero.radar60g.events.DeviceConnectStateChangedEvent;
import com.bratero.radar60g.events.DoLogFilterEvent;
import com.bratero.radar60g.events.GetRemoteLogEvent;
import com.bratero.radar60g.ui.SectionsPagerAdapter;
import com.bratero.radar60g.utils.Prefs;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared instance handed out by getInstance; it is created on first request and kept for the
     * life of the process.
     */
    private static LogFragment fragment = null;
    private ViewPager viewPager;
    private EditText logFilterTv;

    /**
     * Holds the UUID from the latest connection state event; the default text stays until the
     * first event arrives.
     */
    private String devUUID = "Unknown Device";

    public LogFragment() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // EventBus throws when an already registered subscriber registers again, so this guard
        // lets onCreateView run more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        View root = inflater.inflate(R.layout.fragment_log, container, false);

        // The child fragment manager nests the tab pages inside this fragment's lifecycle.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(
                getContext(), getChildFragmentManager());

        viewPager = root.findViewById(R.id.view_pager);

        logFilterTv = root.findViewById(R.id.log_filter);

        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabs = root.findViewById(R.id.tabs);

        tabs.setupWithViewPager(viewPager);

        Button btnClearLog = root.findViewById(R.id.btn_clear_log);
        Button btnFilterLog = root.findViewById(R.id.btn_filter_log);

        btnClearLog.setOnClickListener(this);
        btnFilterLog.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers again.
        EventBus.getDefault().unregister(this);
    }

    public static LogFragment getInstance() {
        if (fragment == null)
            fragment = new LogFragment();
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear_log:
                // Only the filter text is emptied; no event is posted, so a filtered tab stays
                // filtered until filter is pressed again.
                logFilterTv.setText("");
                break;
            case R.id.btn_filter_log:
                // Page 0 maps to type 0 (Tab1) and any other page to type 1 (Tab2); for example,
                // on page 1 with text "abc" this posts DoLogFilterEvent(1, "abc").
                if (viewPager.getCurrentItem() == 0)
                    EventBus.getDefault()
                            .post(
                                    new DoLogFilterEvent(
                                            0, logFilterTv.getText().toString()));
                else EventBus.getDefault()
                        .post(
                                new DoLogFilterEvent(
                                        1, logFilterTv.getText().toString()));
                break;
        }
    }

    /**
     * MAIN thread mode runs this on the UI thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRemoteLog(GetRemoteLogEvent event) {
        List<LogModel> logs = event.getLogs();
        // Goes through Tab1.getInstance(), so the tab's lists must already exist from its
        // onCreateView.
        Tab1.getInstance().showRemoteLog(logs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectStateChanged(DeviceConnectStateChangedEvent event) {
        devUUID = event.getUUID();
        // Persisting the UUID lets other code read the current device from Prefs.
        Prefs.getInstance(RadarApp.AppContext).setCurrDev(devUUID);
    }

}
