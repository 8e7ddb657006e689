/*
 * Stores the app's settings and lists in one private SharedPreferences file named "local", reached
 * through a single shared instance. Simple values are read with fixed defaults when nothing has
 * been saved. Account and log maps are stored as Gson JSON objects. The device-location map is
 * stored as an org.json array holding one object. Each map is read, changed and written back
 * whole.
 */
package com.bratero.radar60g.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratero.radar60g.data.LogModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {
    private static Prefs instance;
    private SharedPreferences sharedPreferences;

    private static final String IS_NEW_USER = "new";
    private static final String SHOW_HIDDEN_NETWORK = "showhidden";
    private static final String IS_LOG_ENABLED = "log";
    private static final String USERNAME = "username";
    private static final String USER_ACCOUNTS = "accounts";
    private static final String LOGS = "logs";
    private static final String SERVER_ADDR = "";
    private static final String WIFI_PWD = "wifipwd";
    private static final String TIME_X = "time";

    private static final String CURRENT_DEV = "currdev";
    private static final String DEV_LIST = "devlist";
    private static final String SHOW_CONFIG_DATA = "showdata";

    private static final String PROTOCOL_VER = "protocol";

    private static final String DEV_LOC = "devlocation";

    private Prefs(Context context) {
        sharedPreferences = context.getSharedPreferences("local", Context.MODE_PRIVATE);
    }

    /**
     * The first call creates the instance from the given context; later calls return that instance
     * and ignore their context argument.
     */
    public static Prefs getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new Prefs(context);
        return instance;
    }

    public boolean isNew() {
        return sharedPreferences.getBoolean(IS_NEW_USER, true);
    }

    public void setOperaLogEnabled(boolean what) {
        sharedPreferences.edit().putBoolean(IS_LOG_ENABLED, what).apply();
    }

    public void setShowHiddenNetWork(boolean what) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_NETWORK, what).apply();
    }

    public boolean isOperaLogState() {
        return sharedPreferences.getBoolean(IS_LOG_ENABLED, true);
    }

    public boolean isShowHiddenNetWork() {
        return sharedPreferences.getBoolean(SHOW_HIDDEN_NETWORK, false);
    }

    public void setTime() {
        sharedPreferences.edit().putLong(TIME_X, System.currentTimeMillis()).apply();
    }

    public void setServerAddr(String addr) {
        sharedPreferences.edit().putString(SERVER_ADDR, addr).apply();
    }

    public String getServerAddr() {
        return sharedPreferences.getString(SERVER_ADDR, "203.0.113.10:8085");
    }

    public void setWiFiPwd(String what) {
        sharedPreferences.edit().putString(WIFI_PWD, what).apply();
    }

    public String getWiFiPwd() {
        return sharedPreferences.getString(WIFI_PWD, "11111111");
    }

    public void setUserName(String what) {
        sharedPreferences.edit().putString(USERNAME, what).apply();
    }

    public String getUserName() {
        return sharedPreferences.getString(USERNAME, "defaultUser");
    }

    public <K, V> void setUserAccountList(Map<K, V> map) {
        setHashMap(map, USER_ACCOUNTS);
    }

    public <K, V> Map<K, V> getUserAccountList() {
        return getHashMap(USER_ACCOUNTS);
    }

    /**
     * The new key is the current entry count, so keys stay 0..n-1 as long as only this method and
     * clearLogList write the list: with {"0":…,"1":…} stored, the new entry gets key 2. doUpload
     * relies on these consecutive keys.
     */
    public void addLogList(LogModel log) {
        Map<Integer, LogModel> m = getHashMap(LOGS);
        if (m == null) {
            m = new HashMap<>();
        }
        m.put(m.size(), log);
        setHashMap(m, LOGS);
    }

    /**
     * Returns null until a first entry or a clear has been saved.
     */
    public <K, V> Map<K, V> getLogList() {
        return getHashMap(LOGS);
    }

    public void clearLogList() {
        // Writes an empty map rather than removing the key, so getLogList then returns an empty
        // map, not null.
        setHashMap(new HashMap<Integer, LogModel>(), LOGS);
    }

    /**
     * Gson writes map keys as JSON strings, and apply saves asynchronously; on an exception the
     * stack trace is printed and the old value stays.
     */
    private <K, V> void setHashMap(Map<K, V> map, String PrefKey) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(map);
            sharedPreferences.edit().putString(PrefKey, json).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the empty default, Gson returns null, so callers must handle a missing map; the
     * TypeToken is built from type variables, so it carries no element types from the caller.
     */
    private <K, V> Map<K, V> getHashMap(String PrefKey) {
        String json = sharedPreferences.getString(PrefKey, "");
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<Map<K, V>>(){}.getType());
    }

    public void setCurrDev(String what) {
        sharedPreferences.edit().putString(CURRENT_DEV, what).apply();
    }

    public String getCurrDev() {
        return sharedPreferences.getString(CURRENT_DEV, "");
    }

    public void setShowConfigData(boolean what) {
        sharedPreferences.edit().putBoolean(SHOW_CONFIG_DATA, what).apply();
    }

    public boolean getShowConfigData() {
        return sharedPreferences.getBoolean(SHOW_CONFIG_DATA, false);
    }

    public void setProtocolVer(int what) {
        sharedPreferences.edit().putInt(PROTOCOL_VER, what).apply();
    }

    public int getProtocolVer() {
        return sharedPreferences.getInt(PROTOCOL_VER, 0);
    }

    /**
     * The whole map is read and rewritten; a device already present has its location type
     * replaced.
     */
    public void updateDevLocMap(String devAddr, String locType) {
        Map<String, String> tmp = getDevLocMap();
        tmp.put(devAddr, locType);
        putHashMapData(DEV_LOC, tmp);
    }

    public Map<String, String> getDevLocMap() {
        return getHashMapData(DEV_LOC);
    }

    /**
     * getHashMapData never returns null, so this works before anything has been stored.
     */
    public boolean containsDevLoc(String devId) {
        return getHashMapData(DEV_LOC).containsKey(devId);
    }

    /**
     * All entries go into a single JSONObject inside a JSONArray, for example [{"dev1":"typeA"}];
     * an entry that JSONObject rejects is skipped.
     */
    private void putHashMapData(String key, Map<String, String> datas) {
        JSONArray mJsonArray = new JSONArray();
        Iterator<Map.Entry<String, String>> iterator = datas.entrySet().iterator();
        JSONObject object = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
            }
        }
        mJsonArray.put(object);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, mJsonArray.toString());
        // commit writes synchronously, unlike the apply calls elsewhere, so the map is saved when
        // this returns.
        editor.commit();
    }

    /**
     * Reads a string map stored in SharedPreferences as a JSON array of objects.
     */
    private Map<String, String> getHashMapData(String key) {
        // Missing or unparsable text makes the JSONArray constructor throw, and the catch then
        // returns the map built so far, which is empty in that case.
        Map<String, String> datas = new HashMap<>();
        String result = sharedPreferences.getString(key, "");
        try {
            JSONArray array = new JSONArray(result);
            // Keys from every object in the array are merged, and a later object overwrites an
            // earlier value with the same name.
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);
                JSONArray names = itemObject.names();
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        String value = itemObject.getString(name);
                        datas.put(name, value);
                    }
                }
            }
        } catch (JSONException e) {
        }
        return datas;
    }
}
