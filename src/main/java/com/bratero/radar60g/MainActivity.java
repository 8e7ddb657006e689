package com.bratero.radar60g;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratero.radar60g.dialog.ConfirmDialog;
import com.bratero.radar60g.dialog.InfoDialog;
import com.bratero.radar60g.events.DeleteLogEvent;
import com.bratero.radar60g.events.HttpErrorEvent;
import com.bratero.radar60g.events.LoginEvent;
import com.bratero.radar60g.events.PageChangeEvent;
import com.bratero.radar60g.events.SetupDeviceInfoEvent;
import com.bratero.radar60g.events.XmodemInfoChangeEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.ui.ScrollableViewPager;
import com.bratero.radar60g.ui.advanceFragment.AdvanceFragment;
import com.bratero.radar60g.ui.logFragment.LogFragment;
import com.bratero.radar60g.ui.logFragment.Tab1;
import com.bratero.radar60g.ui.moreFragment.MoreFragment;
import com.bratero.radar60g.ui.scanFragment.ScanFragment;
import com.bratero.radar60g.ui.setFragment.SettingsFragment;
import com.bratero.radar60g.ui.upgradeFragment.UpgradeFragment;
import com.bratero.radar60g.utils.HttpUtils;
import com.bratero.radar60g.utils.LoggerWrap;
import com.bratero.radar60g.utils.Prefs;
import com.bratero.radar60g.utils.Utils;
import com.draratra.admin.loglib.FileUtils;
import com.github.clans.fab.FloatingActionMenu;

import java.util.HashMap;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start: six pages (Scan, Settings, More, then Log, Upgrade and Advance, reached from More)
 * and the action menu: connect, log server login and logout, delete the log, the app settings and
 * the connected radar's install address.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The radar is the Wi-Fi access point the phone joined; NioService also tries port 8848.
     */
    private static final int DEVICE_PORT = 8848;

    private ScrollableViewPager viewPager;
    private FloatingActionMenu fabMenu;
    private NioService nioService;
    private String account = "";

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
        findViewById(R.id.fab_action_login).setOnClickListener(this);
        findViewById(R.id.fab_action_logout).setOnClickListener(this);
        findViewById(R.id.fab_action_delete_log).setOnClickListener(this);
        findViewById(R.id.fab_action_protocol).setOnClickListener(this);
        findViewById(R.id.fab_action_show_data).setOnClickListener(this);
        findViewById(R.id.fab_action_install_addr).setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final Prefs prefs = Prefs.getInstance(RadarApp.AppContext);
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
            case R.id.fab_action_login:
                final View form = getLayoutInflater().inflate(R.layout.dialog_login, null);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.action_login)
                        .setView(form)
                        .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                account = ((EditText) form.findViewById(R.id.login_account)).getText().toString();
                                Map<String, String> params = new HashMap<>();
                                params.put("account", account);
                                params.put("pwd", ((EditText) form.findViewById(R.id.login_password)).getText().toString());
                                HttpUtils.doLogin(params);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
                break;
            case R.id.fab_action_logout:
                LoggerWrap.i("", "Logout", prefs.getUserName(), Utils.getChinaTime(), "");
                prefs.setUserName("");
                break;
            case R.id.fab_action_delete_log:
                ConfirmDialog.create(this, getString(R.string.action_delete_log),
                        getString(R.string.label_confirm_delete_log), prefs.getUserName(),
                        ConfirmDialog.DELETELOG, "", "");
                break;
            case R.id.fab_action_protocol:
                // Taken into Constants.PROTOCOL_VER at the next start
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_protocol)
                        .setSingleChoiceItems(R.array.protocol_ver, prefs.getProtocolVer(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.setProtocolVer(which);
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.fab_action_show_data:
                new AlertDialog.Builder(this)
                        .setMultiChoiceItems(new CharSequence[]{getString(R.string.action_show_data)},
                                new boolean[]{prefs.getShowConfigData()}, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                prefs.setShowConfigData(isChecked);
                            }
                        })
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
                break;
            case R.id.fab_action_install_addr:
                InfoDialog.create(this, getString(R.string.action_install_addr), Constants.WIFI_NAME);
                break;
        }
        fabMenu.close(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        if (event.getResult()) {
            Prefs.getInstance(RadarApp.AppContext).setUserName(account);
            LoggerWrap.i("", "Login", account, Utils.getChinaTime(), "");
            HttpUtils.tryUpload();
        } else {
            ToastCompat.makeText(this, R.string.info_login_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The delete log action of the menu, from whatever page is shown; the Log page's list follows
     * where it exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteLogEvent(DeleteLogEvent event) {
        FileUtils.deleteLogFile();
        Tab1.getInstance().showLocalLog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupDeviceInfoEvent(SetupDeviceInfoEvent event) {
        Prefs prefs = Prefs.getInstance(RadarApp.AppContext);
        prefs.updateDevLocMap(Constants.WIFI_NAME, event.getInfo());
        LoggerWrap.i("", "Update Location", prefs.getUserName(), Utils.getChinaTime(), event.getInfo());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpErrorEvent(HttpErrorEvent event) {
        ToastCompat.makeText(this, getString(R.string.info_http_error, event.getException().getMessage()),
                Toast.LENGTH_SHORT).show();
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
            Constants.FIRMWARE_PATH = data.getData().getPath();
            EventBus.getDefault().post(new XmodemInfoChangeEvent(Constants.FIRMWARE_PATH, 1, 0));
        }
    }
}
