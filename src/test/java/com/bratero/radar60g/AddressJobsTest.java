package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.utils.GetLocationInfo;
import com.bratero.radar60g.utils.Prefs;
import com.draratra.admin.loglib.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.RadarDevice;

/**
 * The install address of the connected radar, from the phone's location or the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

    @Test
    public void addressFromLocationOrPickerIsStoredForTheRadarLoggedAndShownAgain() throws Exception {
        final RadarDevice radar = new RadarDevice().start(8848);
        ActivityController<MainActivity> controller = Screen.start();
        try {
            controller.get().findViewById(R.id.fab_action_connect).performClick();
            Screen.waitFor(() -> radar.wifiName.equals(Constants.WIFI_NAME));
            phoneIsAt(controller.get(), "广东省", "深圳市", "南山区");

            Dialog info = open(controller);
            assertEquals(controller.get().getString(R.string.action_install_addr),
                    ((TextView) info.findViewById(R.id.dialog_info_title)).getText().toString());
            info.findViewById(R.id.btn_location_get).performClick();
            assertEquals("广东省,深圳市,南山区", address(info));
            picker(info).getWindow().getDecorView().findViewWithTag("submit").performClick();
            assertEquals("江苏省,南京市,玄武区", address(info));
            ((EditText) info.findViewById(R.id.dialog_dev_addr_detail)).setText("Gate 2");
            info.findViewById(R.id.btn_confirm_info).performClick();
            Screen.idle();

            assertFalse(info.isShowing());
            assertEquals("江苏省,南京市,玄武区 Gate 2[]", Prefs.getInstance(RadarApp.AppContext).getDevLocMap().get(radar.wifiName));
            String[] log = FileUtils.readDevLogLines();
            assertTrue(log[log.length - 1].endsWith(";" + radar.wifiName + ";Position and type information is update;;"));
            assertEquals("江苏省,南京市,玄武区 Gate 2", address(open(controller)));
        } finally {
            if (NioService.getInstance().isConnected()) {
                NioService.getInstance().disConnectToDevice();
            }
            Screen.idle();
            controller.pause().stop().destroy();
            radar.close();
        }
    }

    @Test
    public void tooShortAddressOrEmptyDetailIsRefusedAndTheDialogStays() throws Exception {
        ActivityController<MainActivity> controller = Screen.start();
        try {
            Map<String, String> stored = Prefs.getInstance(RadarApp.AppContext).getDevLocMap();
            Dialog info = open(controller);
            info.findViewById(R.id.btn_confirm_info).performClick();
            String error = controller.get().getString(R.string.info_loc_error);
            assertEquals(error, address(info));

            picker(info).getWindow().getDecorView().findViewWithTag("submit").performClick();
            info.findViewById(R.id.btn_confirm_info).performClick();
            assertEquals(error, ((TextView) info.findViewById(R.id.dialog_dev_addr_detail)).getText().toString());
            Screen.idle();
            assertTrue(info.isShowing());
            assertEquals(stored, Prefs.getInstance(RadarApp.AppContext).getDevLocMap());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** The phone's last known place, with location allowed. */
    private static void phoneIsAt(MainActivity activity, String province, String city, String area) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(22.53);
        location.setLongitude(113.93);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setSubLocality(area);
        GetLocationInfo.geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        shadowOf(GetLocationInfo.geocoder).setFromLocation(Collections.singletonList(address));
    }

    /** Opens the install address dialog from the action menu. */
    static Dialog open(ActivityController<MainActivity> controller) {
        controller.get().findViewById(R.id.fab_action_install_addr).performClick();
        Screen.idle();
        return newest(false);
    }

    /** Taps "select" until the picker opens (the first taps only wait for its data). */
    static Dialog picker(final Dialog info) throws Exception {
        final Dialog before = newest(true);
        Screen.waitFor(() -> {
            info.findViewById(R.id.btn_location_select).performClick();
            return newest(true) != before;
        });
        return newest(true);
    }

    /**
     * The newest dialog shown that is the picker, or else the install address dialog (the
     * Settings page may show its summary meanwhile).
     */
    private static Dialog newest(boolean picker) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View root = dialogs.get(i).getWindow().getDecorView();
            if ((picker ? root.findViewWithTag("wheel0") : root.findViewById(R.id.dialog_info_title)) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    static String address(Dialog info) {
        return ((TextView) info.findViewById(R.id.dialog_dev_addr)).getText().toString();
    }
}
