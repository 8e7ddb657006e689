/*
 * Sends the app's HTTP requests to the log server, whose address comes from Prefs, and reports
 * results through EventBus events or static fields. doLogin stores the session token in the static
 * field token. post sends that token as a header, while doUpload and doAddDevice return early
 * until it is non-empty, so a successful login must come before uploads go out. tryUpload reads
 * the locally kept log map, requests that this device be added, and uploads the logs; a confirmed
 * upload empties the local list.
 */
package com.bratero.radar60g.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bratero.radar60g.Constants;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.LogModel;
import com.bratero.radar60g.events.GetRemoteLogEvent;
import com.bratero.radar60g.events.HttpErrorEvent;
import com.bratero.radar60g.events.LoginEvent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class HttpUtils {
    private static final String WEB_REPO_LOGIN_SUCCESS = "loginSuccess";
    private static final String WEB_REPO_LOGIN_ERROR = "loginFaile";
    private static final String WEB_REPO_LOG_UPLOAD_SUCCESS = "logUploadSuccess";
    /**
     * Session token; empty means not logged in. Only doLogin's callbacks change it, and every
     * request method reads it.
     */
    private static String token = "";
    private static boolean register = false;

    public static void post(Map<String, String> params, final String route) {
        PostFormBuilder b = OkHttpUtils
                .post()
                .url(server() + route)
                .params(params);
        // Sent even when empty, unlike doUpload and doAddDevice, which send nothing without a
        // token.
        b.addHeader("token", token);
        b.build().execute(new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                EventBus.getDefault().post(new HttpErrorEvent(e, false));
            }

            @Override
            public void onResponse(String response) {
                // A reply that lists records carries them as its data array
                JsonElement data = JsonParser.parseString(response).getAsJsonObject().get("data");
                // A reply without a data field, or whose data is not an array, posts no event.
                if (data != null && data.isJsonArray()) {
                    List<LogModel> logs = new Gson().fromJson(data, new TypeToken<List<LogModel>>(){}.getType());
                    EventBus.getDefault().post(new GetRemoteLogEvent(logs));
                }
            }
        });
    }

    /**
     * Uploads the given entries as one JSON array; items must be keyed by consecutive indexes
     * 0..n-1, as Prefs.addLogList assigns them.
     */
    public static void doUpload(Map<Integer, LogModel> items) {
        // Without a token nothing is sent and the local list is kept, so the entries go out on a
        // later attempt.
        if (token.length() == 0) {
            return;
        }

        Gson gson = new Gson();
        String json = gson.toJson(items);
        // Turn the index-keyed map into a plain JSON array
        for (int i = 0; i < items.size(); i++) {
            json = json.replace("\"" + i + "\":", "");
        }
        json = json.replace("{{", "[{").replace("}}", "}]");

        PostStringBuilder b = OkHttpUtils
                .postString()
                .url(server() + "/manager/log/batch_add.do")
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"));
        b.addHeader("token", token);
        b.build().execute(new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // A failed request leaves the local list as it is, so the same entries are sent
                // again on the next tryUpload.
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ReponseObj obj = gson.fromJson(response, ReponseObj.class);
                // Uploaded: the kept list starts anew, so the next upload sends only newer entries
                if (obj.status == 200 && obj.msg.equals("插入成功")) {
                    Prefs.getInstance(RadarApp.AppContext).clearLogList();
                }
            }
        });

    }

    /**
     * Requests that this device be added, using the Wi-Fi name from Constants as both the mac and
     * wifiName query values and sending the token in the JSON body as well as in the header.
     */
    public static void doAddDevice() {
        if (token.length() == 0) {
            return;
        }

        Map<String, String> m = new HashMap<>();
        m.put("token", token);
        PostStringBuilder b = OkHttpUtils
                .postString()
                .url(server() + "/manager/device/device_add.do?mac=" + encode(Constants.WIFI_NAME) + "&wifiName=" + encode(Constants.WIFI_NAME))
                .content(new Gson().toJson(m))
                .mediaType(MediaType.parse("application/json; charset=utf-8"));
        b.addHeader("token", token);
        b.build().execute(new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                register = false;
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ReponseObj obj = gson.fromJson(response, ReponseObj.class);
                if (obj.status == 200 && obj.msg.equals("设备添加成功")) {
                    register = true;
                }
            }
        });

    }

    /**
     * Reads "account" and "pwd" from params and sends them percent-encoded in the URL query; the
     * reply decides whether token is set or cleared.
     */
    public static void doLogin(Map<String, String> params) {
        PostFormBuilder b = OkHttpUtils
                .post()
                .url(server() + "/manager/user/login.do?username=" + encode(params.get("account")) + "&password=" + encode(params.get("pwd")));
        b.build().execute(new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                token = "";
                EventBus.getDefault().post(new HttpErrorEvent(e, false));
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ReponseObj obj = gson.fromJson(response, ReponseObj.class);
                if (obj.status == 200 && obj.msg.equals("请求成功")) {
                    // If status and message match but data has no token key, the token keeps its
                    // old value and no LoginEvent is posted.
                    if (obj.data.containsKey("token")) {
                        token = obj.data.get("token");
                        EventBus.getDefault().post(new LoginEvent(true));
                    }
                } else {
                    // A non-200 status or any other message counts as rejection, even when data
                    // holds a token.
                    token = "";
                    EventBus.getDefault().post(new LoginEvent(false));
                }
            }
        });
    }

    /**
     * Both requests start here without waiting for each other, so the upload does not depend on
     * the device request's reply; each returns at once when there is no token.
     */
    public static void tryUpload() {
        Map<Integer, LogModel> logs = Prefs.getInstance(RadarApp.AppContext).getLogList();

        doAddDevice();
        doUpload(logs);
    }

    // The log server's base URL, from the address setting
    private static String server() {
        // The saved address is used as-is after the scheme, so it must hold no scheme of its own.
        return "http://" + Prefs.getInstance(RadarApp.AppContext).getServerAddr();
    }

    // Percent-encodes a query parameter value
    private static String encode(String value) {
        // String.valueOf turns a null value into the text "null", so a missing map entry is sent
        // as that word instead of failing.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private abstract static class HttpCallback extends Callback<String> {
        @Override
        public String parseNetworkResponse(Response response) throws IOException {
            return response.body().string();
        }
    }

    /**
     * Gson fills this from each JSON reply: a numeric status, the message text, and data as a
     * string-to-string map, from which doLogin takes the token.
     */
    private class ReponseObj {
        int status;
        String msg;
        Map<String, String> data;
    }
}
