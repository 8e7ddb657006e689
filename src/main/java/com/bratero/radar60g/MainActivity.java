package com.bratero.radar60g;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratero.radar60g.events.PageChangeEvent;
import com.bratero.radar60g.events.XmodemInfoChangeEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.ui.ScrollableViewPager;
import com.bratero.radar60g.ui.advanceFragment.AdvanceFragment;
import com.bratero.radar60g.ui.logFragment.LogFragment;
import com.bratero.radar60g.ui.moreFragment.MoreFragment;
import com.bratero.radar60g.ui.scanFragment.ScanFragment;
import com.bratero.radar60g.ui.setFragment.SettingsFragment;
import com.bratero.radar60g.ui.upgradeFragment.UpgradeFragment;
import com.bratero.radar60g.utils.Prefs;
import com.github.clans.fab.FloatingActionMenu;

import org.greenrobot.eventbus.EventBus;

/**
 * The start: six pages (Scan, Settings, More, then Log, Upgrade and Advance, reached from More)
 * and the action menu with the connect button.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The radar is the Wi-Fi access point the phone joined; NioService also tries port 8848.
     */
    private static final int DEVICE_PORT = 8848;

    private ScrollableViewPager viewPager;
    private FloatingActionMenu fabMenu;
    private NioService nioService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The protocol version chosen in the settings is applied at start.
        Constants.PROTOCOL_VER = Prefs.getInstance(RadarApp.AppContext).getProtocolVer();
        nioService = NioService.getInstance();
        nioService.setActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return ScanFragment.getInstance();
                    case 1:
                        return SettingsFragment.getInstance();
                    case 2:
                        return MoreFragment.getInstance();
                    case 3:
                        return LogFragment.getInstance();
                    case 4:
                        return UpgradeFragment.getInstance();
                    default:
                        return AdvanceFragment.getInstance();
                }
            }

            @Override
            public int getCount() {
                return 6;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Log, Upgrade and Advance are opened from the More page, not by swiping on.
                viewPager.leftScroll(position != 2);
                EventBus.getDefault().post(new PageChangeEvent());
            }
        });

        fabMenu = findViewById(R.id.fab_menu);
        findViewById(R.id.fab_action_connect).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_action_connect:
                if (nioService.isConnected()) {
                    nioService.disConnectToDevice();
                } else {
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    nioService.setServerAddress(Formatter.formatIpAddress(wifi.getDhcpInfo().gateway), DEVICE_PORT);
                    nioService.connectToDevice();
                }
                break;
        }
        fabMenu.close(true);
    }

    public NioService getNioService() {
        return nioService;
    }

    public ScrollableViewPager getViewPager() {
        return viewPager;
    }

    public void setPagingDisable(boolean disable) {
        viewPager.setPagingEnabled(!disable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1: the firmware file picked on the Upgrade page.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Constants.FIRMWARE_PATH = uri.getPath();
            EventBus.getDefault().post(new XmodemInfoChangeEvent(Constants.FIRMWARE_PATH, 1, 0));
        }
    }
}
