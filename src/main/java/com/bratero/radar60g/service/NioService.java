/*
 * Keeps one TCP link to the radar through NioClient and routes each received message according to
 * a state. Normally, target reports and config replies go to two Handlers. An UpdateFirmwareEvent
 * switches to the firmware state, sends "c1" and waits for a reply containing "XMO"; a worker
 * thread then runs the native XMODEM sender. The static callbacks whose names end in Native let
 * that sender write bytes, reset the watchdog and post progress, while one-character replies are
 * passed back to it through ReceiveCallBack. setActivity and both Handler setters must run before
 * connecting, because the callbacks use them unchecked.
 */
package com.bratero.radar60g.service;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.github.clans.fab.FloatingActionButton;
import com.bratero.radar60g.Constants;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.events.DeviceConnectStateChangedEvent;
import com.bratero.radar60g.events.UpdateFirmwareEvent;
import com.bratero.radar60g.events.XmodemAbortEvent;
import com.bratero.radar60g.events.XmodemFinishEvent;
import com.bratero.radar60g.events.XmodemInfoChangeEvent;
import com.bratero.radar60g.utils.Prefs;
import com.bratero.radar60g.utils.Utils;
import com.open.net.client.impl.tcp.nio.NioClient;
import com.open.net.client.structures.BaseClient;
import com.open.net.client.structures.BaseMessageProcessor;
import com.open.net.client.structures.IConnectListener;
import com.open.net.client.structures.TcpAddress;
import com.open.net.client.structures.message.Message;
import com.draratra.admin.loglib.FileUtils;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NioService {

    enum ServiceState {
        normal, firmwareUpdate
    }

    static {
        // Runs once, when the class is first used. If the library is missing, an
        // UnsatisfiedLinkError stops class initialisation.
        System.loadLibrary("xmodem");
    }

    private FragmentActivity mActivity;

    private Thread updateThread;

    private NioClient mClient = null;

    /**
     * Created lazily by getInstance; the static native callbacks reach the instance through it.
     */
    private static NioService service = null;

    private static final String TAG = "NioService";

    /**
     * Number of ticks of the one-second watchdog before it gives up, so about 110 seconds of
     * silence.
     */
    private static final int TIMEOUT = 110;

    /**
     * In bytes, as the native sender counts what it has sent.
     */
    private static int FirmwareFileSize = 0;

    /**
     * These Handlers receive normal-state messages: config replies as what 0 and target reports as
     * what 1. Both must be set before any data arrives.
     */
    private Handler mConfigHandler = null;
    private Handler mTargetHandler = null;

    /**
     * Together with readyToUpdate, this decides where each incoming message goes. It is written by
     * the event handler, the receive callback, the worker thread and the watchdog.
     */
    private ServiceState state = ServiceState.normal;

    /**
     * False while waiting for the device's XMO reply; true once the XMODEM worker has started.
     */
    private boolean readyToUpdate = false;

    private Timer timer = new Timer();

    /**
     * Counts down once per tick. The timer and inByteNative change it only while holding the
     * instance lock.
     */
    private int timerCount = TIMEOUT;

    private final BaseMessageProcessor mMessageProcessor = new BaseMessageProcessor()  {

        @Override
        public void onReceiveMessages(BaseClient c, final LinkedList<Message> mQueen) {
            // Each queued message is decoded to a String with the platform default charset before
            // it is routed.
            for(int i=0;i<mQueen.size();i++) {
                Message msg = mQueen.get(i);
                final String rawData = new String(msg.data, msg.offset, msg.length);
                Log.d(TAG, rawData);

                if(rawData.equals("")) {
                    continue;
                }

                if (state.equals(ServiceState.normal)) {
                    // A target report is recognised by the substring "TarNum"; everything else
                    // counts as a config reply.
                    if (rawData.contains("TarNum")) {
                        mTargetHandler.obtainMessage(1, 0, 0, rawData).sendToTarget();
                    } else {
                        mConfigHandler.obtainMessage(0, 0, 0, rawData).sendToTarget();
                    }
                } else if(state.equals(ServiceState.firmwareUpdate)) {
                    // Before the transfer starts, only a reply containing "XMO" matters and every
                    // other message is ignored. startFirmwareUpdate then returns early if no file
                    // path is set yet.
                    if (!readyToUpdate) {
                        if (rawData.length() > 0 && rawData.contains("XMO")) {
                            startFirmwareUpdate();
                        }
                    }else {
                        // During the transfer, only one-character replies reach the native
                        // receiver, passed as the char code; longer messages are not forwarded.
                        if (rawData.length() == 1) {
                            Log.d(TAG, rawData);
                            ReceiveCallBack(rawData.charAt(0));
                        }
                    }
                    if (Prefs.getInstance(RadarApp.AppContext).getShowConfigData()){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastCompat.makeText(mActivity,"App receive:"+ rawData, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                if(readyToUpdate){
                    char[] hexArray = "0123456789ABCDEF".toCharArray();
                    StringBuilder str = new StringBuilder(rawData.getBytes().length * 2);
                    for (byte b : rawData.getBytes()) {
                        str.append(hexArray[(b >> 4) & 0x0F]);
                        str.append(hexArray[b & 0x0F]);
                    }
                }else {
                    Log.d(TAG, "Receive:"+rawData);
                }
            }
        }

    };

    /**
     * Both callbacks switch to the UI thread because they change views and show toasts.
     */
    private IConnectListener mConnectResultListener = new IConnectListener() {

        @Override
        public void onConnectionSuccess() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingActionButton fab_connect_btn =  mActivity.findViewById(R.id.fab_action_connect);
                    fab_connect_btn.setImageResource(R.drawable.ic_connect_off_24);
                    fab_connect_btn.setLabelText(mActivity.getResources().getString(R.string.action_disconnect));

                    // Only a placeholder name is replaced: "Unknown WLAN" in lower case contains
                    // "unknow". A name already known from an earlier connection is kept.
                    if(Constants.WIFI_NAME.toLowerCase().contains("unknow")){
                        Constants.WIFI_NAME = Utils.getConnectedWifiMacAddress(mActivity.getBaseContext());
                    }
                    EventBus.getDefault().post(new DeviceConnectStateChangedEvent(true, Constants.WIFI_NAME));
                    ToastCompat.makeText(mActivity,R.string.info_connect_dev_succss,Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onConnectionFailed() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingActionButton fab_connect_btn =  mActivity.findViewById(R.id.fab_action_connect);
                    fab_connect_btn.setImageResource(R.drawable.ic_connect_on_24);
                    fab_connect_btn.setLabelText(mActivity.getResources().getString(R.string.action_connect));

                    EventBus.getDefault().post(new DeviceConnectStateChangedEvent(false, "Unknown Device"));
                    ToastCompat.makeText(mActivity,R.string.info_connect_dev_failed,Toast.LENGTH_SHORT).show();
                    // Resetting the name to the placeholder makes the next successful connection
                    // look it up again.
                    Constants.WIFI_NAME = "Unknown WLAN";
                }
            });
        }

    };

    public NioService() {
        // Registering lets onUpdateFirmware receive UpdateFirmwareEvent; the check avoids
        // registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mClient = new NioClient(mMessageProcessor, mConnectResultListener);
        timerCount = TIMEOUT;
    }

    private void startCount(){
        // One watchdog at a time: a new one replaces the last.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This takes the same lock as inByteNative, so a reset and a decrement never
                // interleave.
                synchronized (NioService.this) {
                    // Trace: after a reset to 110, the first tick runs at once and leaves 109; the
                    // tick at 110 seconds leaves -1 and fires, unless a reset comes first.
                    timerCount -= 1;
                    if (timerCount < 0) {
                        // no answer in time: abort the transfer, or the wait for "XMO" (the page
                        // gets the timeout), and reset the update state
                        if (!NioService.this.readyToUpdate) {
                            EventBus.getDefault().post(new XmodemAbortEvent(-3));
                        }
                        NioService.this.ReceiveCallBack(0x5555 & 0xFFFF);
                        NioService.this.timer.cancel();
                        NioService.this.state = ServiceState.normal;
                        NioService.this.readyToUpdate = false;
                        NioService.this.FirmwareFilePath = "";
                        // A full count is left so that the next startCount does not fire at once.
                        NioService.this.timerCount = TIMEOUT;
                        Log.d(TAG, "Receive time out");
                    }
                }
            }
        }, 0, 1000);
    }

    public void setActivity(FragmentActivity a) {
        mActivity = a;
    }
    public void setConfigHandler(Handler handler) {mConfigHandler = handler;}
    public void setTargetHandler(Handler handler) {mTargetHandler = handler;}

    /**
     * Registers two addresses on the same host: the given port, then port 8848.
     */
    public void setServerAddress(String address, int port) {
        if(mClient != null)
            mClient.setConnectAddress(new TcpAddress[]{new TcpAddress(address, port), new TcpAddress(address, 8848)});
    }


    /**
     * The result of the connection arrives later through mConnectResultListener, not as a return
     * value.
     */
    public void connectToDevice() {
        if(mClient != null)
            mClient.connect();
    }

    /**
     * Resets the button, posts the event and resets the WLAN name like onConnectionFailed, but on
     * the calling thread. It must therefore be called from the UI thread, with mActivity set.
     */
    public void disConnectToDevice() {
        if(mClient != null) {
            mClient.disconnect();
            FloatingActionButton fab_connect_btn =  mActivity.findViewById(R.id.fab_action_connect);
            fab_connect_btn.setImageResource(R.drawable.ic_connect_on_24);
            fab_connect_btn.setLabelText(mActivity.getResources().getString(R.string.action_connect));
            EventBus.getDefault().post(new DeviceConnectStateChangedEvent(false, "Unknown Device"));
            Constants.WIFI_NAME = "Unknown WLAN";
        }
    }

    /**
     * Each send overload silently drops the data when the link is down, so callers get no error.
     */
    public void send(byte data) {
        if (mMessageProcessor != null && mClient != null && mClient.isConnected()) {
            mMessageProcessor.send(mClient, new byte[]{data});
        }
    }

    public void send(String data) {
        if (mMessageProcessor != null && mClient != null && mClient.isConnected())
            mMessageProcessor.send(mClient, data.getBytes());
    }

    public void send(byte[] data) {
        if(mMessageProcessor != null && mClient != null && mClient.isConnected())
            mMessageProcessor.send(mClient, data);
    }

    public boolean isConnected(){
        if(mClient != null)
            return mClient.isConnected();
        else
            return false;
    }

    public static NioService getInstance() {
        if (service == null) {
            service = new NioService();
        }
        return service;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFirmware(UpdateFirmwareEvent event) {
        // Switching state before sending "c1" routes the device's XMO reply to startFirmwareUpdate
        // instead of the config handler. The watchdog runs from here, so an update that gets no
        // reply also ends.
        readyToUpdate = false;
        state = ServiceState.firmwareUpdate;
        timerCount = TIMEOUT;
        startCount();
        // Sends through the static instance, which is this object when it was created through
        // getInstance.
        service.send("c1");
        FirmwareFilePath = event.getPath();
    }

    private String FirmwareFilePath = "";

    /**
     * Runs on updateThread. XmodemSend blocks until the transfer ends; then the watchdog, path,
     * size and state are reset before the outcome is posted.
     */
    Runnable startUpdate = new Runnable() {
        @Override
        public void run() {
            byte[] content = FileUtils.readFirmware(FirmwareFilePath);

            if (content != null) {
                // Set before XmodemSend starts, so infoUpdateNative can turn the number of bytes
                // sent into a percentage.
                FirmwareFileSize = content.length;
                Log.d(TAG, "Start Xmodem Send.");
                int ret = XmodemSend(content, content.length);
                Log.d(TAG, "Xmodem Send return: "+ret);
                timer.cancel();
                FirmwareFilePath = "";
                FirmwareFileSize = 0;
                readyToUpdate = false;
                state = ServiceState.normal;

                // A negative return code becomes an XmodemAbortEvent; any other value becomes an
                // XmodemFinishEvent.
                if(ret < 0){
                    EventBus.getDefault().post(new XmodemAbortEvent(ret));
                }else {
                    EventBus.getDefault().post(new XmodemFinishEvent(ret));
                }
            } else {
                // No event is posted here and the watchdog keeps running. Because readyToUpdate is
                // now false, the watchdog's timeout later posts XmodemAbortEvent(-3).
                Log.d(TAG, "Can not read this file.");
                FirmwareFilePath = "";
                readyToUpdate = false;
                state = ServiceState.normal;
            }
            Log.d(TAG, "UpdateThread finished.");
        }
    };

    private void startFirmwareUpdate() {
        updateThread = null;
        if (FirmwareFilePath.equals("")) {
            return;
        }

        // Set before the thread starts, so replies that arrive right away already go to
        // ReceiveCallBack.
        readyToUpdate = true;
        updateThread = new Thread(startUpdate);
        updateThread.start();
        timerCount = TIMEOUT;
        startCount();
        Log.d(TAG, "UpdateThread start.");
    }

    /**
     * Hands one received character to the native XMODEM code; the watchdog also calls it with
     * 0x5555 on timeout.
     */
    private native void ReceiveCallBack(int ret);

    /**
     * Blocks until the transfer ends and returns a code; startUpdate treats a negative code as an
     * abort.
     */
    private native int XmodemSend(byte[] content, int size);

    /**
     * Nothing in Java calls this method, so it is reached from native code. It sends one byte,
     * keeping the low 8 bits of what, so 0x1FF goes out as 0xFF.
     */
    private static void outByteNative(final int what) {

        if (Prefs.getInstance(RadarApp.AppContext).getShowConfigData()) {
            getInstance().mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(getInstance().mActivity, "app send:" + what, Toast.LENGTH_SHORT).show();
                }
            });
        }
        service.send((byte) what);
    }

    /**
     * Each call from native code resets the watchdog count to TIMEOUT under the lock that the
     * timer uses, so regular calls keep the watchdog from firing.
     */
    private static void inByteNative(){
        synchronized (NioService.getInstance()) {
            NioService.getInstance().timerCount = TIMEOUT;
        }
    }
    /**
     * Called from native code; it shows a toast with the byte count when the debug option is on
     * and sends the array through send(byte[]).
     */
    private static void outBytesNative(final byte[] what, final int size) {
        if (Prefs.getInstance(RadarApp.AppContext).getShowConfigData()) {
            getInstance().mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(getInstance().mActivity, "app send:" + size+"bytes", Toast.LENGTH_SHORT).show();
                }
            });
        }
        service.send(what);
    }

    private static void infoUpdateNative(final int b) {
        // For example, 2048 bytes of a 4096-byte file give 50.0, posted as "50%" with progress 50.
        float progress = ((float) b / FirmwareFileSize) * 100;
        // The "%.0f" format rounds while the cast truncates, so 49.6 is posted as "50%" with
        // progress 49.
        String info = String.format("%.0f", progress);

        EventBus.getDefault().post(new XmodemInfoChangeEvent(info + "%", 0,(int)progress));
    }

}
