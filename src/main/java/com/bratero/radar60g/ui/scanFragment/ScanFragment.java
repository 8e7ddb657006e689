/*
 * Runs a scan screen whose buttons start, pause and stop scanning on a connected device. Commands
 * go out as text through the activity's NioService, and target data comes back as messages to a
 * handler the fragment registers in onCreate. That handler decodes the data with a Codec and posts
 * the targets on EventBus, so other subscribers receive them, not this fragment's views. The
 * fragment is a reused singleton and keeps its root view across view recreations.
 */
package com.bratero.radar60g.ui.scanFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.Codec;
import com.bratero.radar60g.data.Target;
import com.bratero.radar60g.events.FindTargetsEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.ui.view.ScanTextView;
import com.bratero.radar60g.ui.view.ScanView;

import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;

public class ScanFragment extends Fragment implements View.OnClickListener{

    /**
     * Shared by getInstance(), so handler registration and the root view persist across uses of
     * the page.
     */
    private static ScanFragment fragment = null;

    private Button btnStartScan;
    private ScanViewModel scanViewModel;

    private ScanTextView scanTextView;
    private ScanView scanView;
    private Codec mCodec;

    /**
     * Kept across onCreateView calls, so the layout is inflated only once per fragment object.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Next the service receives mTargetHandler, so the activity's service must already exist
        // when this fragment is created.
        super.onCreate(savedInstanceState);

        ((MainActivity)getActivity()).getNioService().setTargetHandler(mTargetHandler);
        mCodec = new Codec();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Depends on onCreateView having assigned scanView; since onDestroy clears it, a view
        // created after destroy relies on that reassignment.
        scanView.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only scanView is released; rootView and the button references are still held by the
        // singleton.
        scanView = null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        scanViewModel =
                ViewModelProviders.of(this).get(ScanViewModel.class);
        // A second call reuses the inflated view, and every findViewById and listener below is
        // applied to it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        }


        btnStartScan = rootView.findViewById(R.id.btn_scan_start);
        Button btnStopScan = rootView.findViewById(R.id.btn_scan_stop);
        Button btnPauseScan = rootView.findViewById(R.id.btn_scan_pause);

        scanTextView = rootView.findViewById(R.id.scale_text_view);
        scanView = rootView.findViewById(R.id.scale_view);
        scanViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });

        btnStartScan.setOnClickListener(this);
        btnStopScan.setOnClickListener(this);
        btnPauseScan.setOnClickListener(this);
        return rootView;
    }


    public static ScanFragment getInstance(){
        if (fragment == null){
            fragment = new ScanFragment();
        }
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // The connection check covers all three buttons, so pausing is also refused while
        // disconnected.
        if (!((MainActivity)getActivity()).getNioService().isConnected()) {
            ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()){
            case R.id.btn_scan_start:
                // Unpauses both views, then sends the start command string "a9 04" to the service.
                scanTextView.setPause(false);
                scanView.setPause(false);

                ((MainActivity) getActivity()).getNioService().send("a9 04");
                break;

            case R.id.btn_scan_stop:
                scanTextView.setStop();
                scanView.setStop();

                // send the stop command several times, spaced out
                btnStartScan.post(stopScanRunnable);
                // Four sends in all, at 0, 400, 800 and 1200 ms, all queued on the start button's
                // handler.
                btnStartScan.postDelayed(stopScanRunnable, 400);
                btnStartScan.postDelayed(stopScanRunnable, 800);
                btnStartScan.postDelayed(stopScanRunnable, 1200);
                break;

            // Pause only freezes the two views; no command goes to the device.
            case R.id.btn_scan_pause:
                scanTextView.setPause(true);
                scanView.setPause(true);
                break;
        }
    }

    // Create runnable for posting. The service outlives the screen, which may close before the
    // last of these runs.
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the static service instance instead of the activity, and checks the connection
            // on every run, so a delayed run after a disconnect sends nothing.
            if (NioService.getInstance().isConnected()) {
                NioService.getInstance().send("a9 00");
            }

        }
    };

    /**
     * Created as a field initializer, so it binds to the looper of the thread that constructs the
     * fragment and handles messages on that thread.
     */
    private final Handler mTargetHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // Message 1 must carry a String; its platform-default bytes are decoded into
                // targets and posted as a FindTargetsEvent. Other message codes are ignored.
                case 1:
                    try {
                        final String readData = (String) msg.obj;

                        List<Target> targets = mCodec.doTargetDecode(readData.getBytes());

                        EventBus.getDefault().post(new FindTargetsEvent(targets));

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };
}
