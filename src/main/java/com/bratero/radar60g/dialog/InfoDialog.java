/*
 * Collects a device location in a dialog and posts it as a SetupDeviceInfoEvent. The address comes
 * from a location lookup, from a previously stored value, or from a three-level province/city/area
 * picker; a detail field is filled in by hand. The picker data is parsed from province.json on a
 * worker thread, started through mHandler. That thread reports back with messages that set
 * isLoaded, and the select button checks isLoaded before it opens the picker. OK checks both
 * fields, posts the joined text and closes the dialog.
 */
package com.bratero.radar60g.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.bratero.radar60g.R;
import com.bratero.radar60g.data.JsonBean;
import com.bratero.radar60g.events.SetupDeviceInfoEvent;
import com.bratero.radar60g.utils.GetLocationInfo;
import com.bratero.radar60g.utils.JsonDataUtil;
import com.bratero.radar60g.utils.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class InfoDialog implements View.OnClickListener {
    /**
     * Static, so each create call replaces the title, device id and activity seen by any instance;
     * create also resets isLoaded.
     */
    private static String mTitle, devId;
    private AlertDialog mDialog;
    private View mRootView;
    private TextView devAddr;
    private TextView devAddr_detail;
    private static Activity mActivity;
    private Thread thread;

    /**
     * Message codes handled by mHandler: start loading, loading finished, and parsing failed.
     */
    private static final int MSG_LOAD_DATA = 0x0001;
    private static final int MSG_LOAD_SUCCESS = 0x0002;
    private static final int MSG_LOAD_FAILED = 0x0003;

    private static boolean isLoaded = false;

    /**
     * The three picker levels are parallel lists: options2Items.get(i) holds the city names of
     * province i, and options3Items.get(i).get(c) holds the areas of city c in that province.
     */
    private List<JsonBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    public static void create(final Activity activity, String title, String id) {
        InfoDialog infoDialog = new InfoDialog();
        mTitle = title;
        mActivity = activity;
        devId = id;
        isLoaded = false;
        infoDialog.initAndShow(activity);
    }

    private void initAndShow(final Activity activity) {

        if (mRootView == null) {
            // Starts loading the picker data as soon as the dialog opens; mHandler is already set
            // because field initialisers run before create calls this method.
            mHandler.sendEmptyMessage(MSG_LOAD_DATA);
            mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_fill_info, null);
            Button okBtn = mRootView.findViewById(R.id.btn_confirm_info);
            TextView title = mRootView.findViewById(R.id.dialog_info_title);
            title.setText(mTitle);
            devAddr = mRootView.findViewById(R.id.dialog_dev_addr);
            devAddr_detail =mRootView.findViewById(R.id.dialog_dev_addr_detail);
            Button btnG = mRootView.findViewById(R.id.btn_location_get);
            Button btnS = mRootView.findViewById(R.id.btn_location_select);
            btnG.setOnClickListener(this);
            btnS.setOnClickListener(this);
            Map<String, String> maps = Prefs.getInstance(mActivity.getBaseContext()).getDevLocMap();
            // A stored location keeps the address before the first "[" and a type after it, so a
            // stored "addr[t" fills the field with "addr".
            if (maps.containsKey(devId)) {
                String addr = maps.get(devId).split("\\[")[0];
                String type = maps.get(devId).split("\\[")[1];

                devAddr.setText(addr);
                String[] list = mActivity.getResources().getStringArray(R.array.type);
            }
            View.OnClickListener okCallBack = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String addr = devAddr.getText().toString();
                        String addr_detail=devAddr_detail.getText().toString();
                        // A too-short address is replaced with the error text, and the next check
                        // rejects any text containing it, so the user must enter or pick an
                        // address before OK can succeed.
                        if (addr.length() < 2) {
                            devAddr.setText(R.string.info_loc_error);
                            return;
                        }
                        if (addr.contains(mActivity.getResources().getString(R.string.info_loc_error)))
                            return;
                        // The detail field must be non-empty and, like the address, must not
                        // contain the error text.
                        if (addr_detail.length()<1){
                            devAddr_detail.setText(R.string.info_loc_error);
                            return;
                        }
                        if (addr_detail.contains(mActivity.getResources().getString(R.string.info_loc_error)))
                            return;

                        String type="";
                        // Address and detail are joined by one space, so "P,C,A" and "Room 1" post
                        // "P,C,A Room 1".
                        EventBus.getDefault().post(new SetupDeviceInfoEvent(addr+" "+addr_detail, type));
                        mDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            okBtn.setOnClickListener(okCallBack);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setView(mRootView)
                    .setCancelable(false);
            mDialog = builder.create();
            mDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_location_get:
                // Shows whatever GetLocationInfo.cityName holds right after the lookup call
                // returns.
                GetLocationInfo.getCNBylocation(mActivity.getBaseContext());
                devAddr.setText(GetLocationInfo.cityName);
                break;
            case R.id.btn_location_select:
                // Before the data has loaded, a press only asks for loading; the picker opens on a
                // later press, after MSG_LOAD_SUCCESS has set isLoaded.
                if (!isLoaded)
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA);
                else
                    showPickerView();
                break;
        }
    }

    private void showPickerView() {// 弹出选择器
        OptionsPickerView pvOptions = new OptionsPickerBuilder(mActivity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx;
                // Each level falls back to an empty string when its list is empty, and the three
                // are joined with commas, e.g. "P,C,A"; a city stored with one empty area gives
                // "P,C,".
                String opt1tx = options1Items.size() > 0 ?
                        options1Items.get(options1).getPickerViewText() : "";

                String opt2tx = options2Items.size() > 0
                        && options2Items.get(options1).size() > 0 ?
                        options2Items.get(options1).get(options2) : "";

                String opt3tx = options2Items.size() > 0
                        && options3Items.get(options1).size() > 0
                        && options3Items.get(options1).get(options2).size() > 0 ?
                        options3Items.get(options1).get(options2).get(options3) : "";

                tx = opt1tx.trim() + "," + opt2tx.trim() + "," + opt3tx.trim();
                devAddr.setText(tx);
            }
        }).setTitleText(mActivity.getResources().getString(R.string.select_location))
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK)
                .setContentTextSize(20)
                .isDialog(true)
                .build();
        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
        pvOptions.show();
    }

    /**
     * Runs on the worker thread. It sets options1Items to the parsed provinces, then appends each
     * province's city names and area lists to options2Items and options3Items in the same order.
     */
    private void initJsonData() {//解析数据
        String JsonData = new JsonDataUtil().getJson(mActivity, "province.json");

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体

        /**
         * 添加省份数据
         */
        options1Items = jsonBean;

        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {//遍历该省份的所有城市
                String CityName = jsonBean.get(i).getCityList().get(c).getName();
                CityList.add(CityName);//添加城市
                ArrayList<String> City_AreaList = new ArrayList<>();//该城市的所有地区列表

                // A city whose area list is null or empty still gets one empty entry, so the third
                // level has an item at every city index.
                if (jsonBean.get(i).getCityList().get(c).getArea() == null
                        || jsonBean.get(i).getCityList().get(c).getArea().size() == 0) {
                    City_AreaList.add("");
                } else {
                    City_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());
                }
                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList);
            /**
             * 添加地区数据
             */
            options3Items.add(Province_AreaList);
        }
        // Completion goes through the handler so that isLoaded is changed on the handler's thread,
        // not on the worker.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Turns each element of the JSON array into a JsonBean with Gson; on any exception it posts
     * MSG_LOAD_FAILED and returns the beans parsed so far, which may be none.
     */
    private ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

    /**
     * Bound to the looper of the thread that constructs the dialog, so messages sent from the
     * worker thread are handled there.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    // At most one worker thread per dialog; once it exists, later MSG_LOAD_DATA
                    // messages do nothing.
                    if (thread == null) {//如果已创建就不再重新创建子线程了

                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 写子线程中的操作,解析省市区数据
                                initJsonData();
                            }
                        });
                        thread.start();
                    }
                    break;

                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    break;

                case MSG_LOAD_FAILED:
                    isLoaded = false;
                    break;
            }
        }
    };
}
