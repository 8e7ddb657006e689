/*
 * Shows a menu of three rows that switch the main activity's view pager to other pages. The
 * advanced row is gated on the protocol version and on the connected device's firmware version
 * before it opens page 5, while the log and update rows open pages 3 and 4 directly.
 */
package com.bratero.radar60g.ui.moreFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bratero.radar60g.Constants;
import com.bratero.radar60g.MainActivity;
import com.bratero.radar60g.R;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.DataModel;

import me.drakeet.support.toast.ToastCompat;

public class MoreFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared by getInstance(), so the pager reuses one fragment object instead of creating a new
     * one each time.
     */
    private static MoreFragment fragment = null;

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each of the three rows must exist in fragment_more, or setOnClickListener throws on a
        // null view.
        LinearLayout advOpera = view.findViewById(R.id.adv_opera);
        LinearLayout logOpera = view.findViewById(R.id.log_opera);
        LinearLayout updateOpera = view.findViewById(R.id.update_opera);
        advOpera.setOnClickListener(this);
        logOpera.setOnClickListener(this);
        updateOpera.setOnClickListener(this);
    }

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static MoreFragment getInstance() {
        if (fragment == null) {
            fragment = new MoreFragment();
        }
        return fragment;
    }

    @Override
    public void onClick(View v) {
       // Assumes the fragment is attached to a MainActivity; getActivity() returns null after
       // detach.
       MainActivity mainActivity = (MainActivity) getActivity();
        switch (v.getId()){
            case R.id.adv_opera:
                // Protocol version 1 is refused outright, before the firmware version is looked
                // at.
                if (Constants.PROTOCOL_VER.intValue() == 1) {
                    ToastCompat.makeText(RadarApp.AppContext, "This feature is not supported.", Toast.LENGTH_LONG).show();
                }  else {
                    // Any firmware version string containing "2021" is refused. FirmVer must not
                    // be null here, or contains() throws.
                    if (DataModel.getInstance().FirmVer.contains("2021")) {
                        ToastCompat.makeText(RadarApp.AppContext, "This feature is not supported in current firmware.", Toast.LENGTH_LONG).show();
                    } else {
                        mainActivity.getViewPager().setCurrentItem(5);
                    }
                }
                break;
            case R.id.log_opera:
                mainActivity.getViewPager().setCurrentItem(3);
                break;

            case R.id.update_opera:
                mainActivity.getViewPager().setCurrentItem(4);
                break;
        }
    }
}
