package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui_adapter.CameraListAdapter;

/**
 * Tab 3 of the main screen: one CameraListAdapter row per client in SSUDPClientGroup, refreshed
 * on the group's link and notify events and on resume.
 */
public class CameraListFragment extends Fragment {

    private List<Map<String, Object>> mDatas = new ArrayList<>();

    private CameraListAdapter adapter;

    /**
     * What 0 rebuilds the rows; what 2 (the row's setting button, arg1 = row) opens Device_Setting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    upList();
                    break;
                case 2:
                    Intent intent = new Intent(getActivity(), Device_Setting.class);
                    intent.putExtra("device_position", msg.arg1);
                    startActivity(intent);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            // As in EquipmentCenter: a link event (null client) or a notify (type 96).
            if (client == null || client.stream.type == 96) {
                handler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_list, container, false);
        adapter = new CameraListAdapter(getActivity(), mDatas);
        adapter.handler = handler;
        ((ListView) view.findViewById(R.id.camera_list)).setAdapter(adapter);
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        upList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    }

    /**
     * One map per client, in the group's order, with the "name" that the adapter shows.
     */
    private void upList() {
        mDatas.clear();
        for (SSUDPClient client : SSUDPClientGroup.getInstance().clientArrayList) {
            Map<String, Object> m = new HashMap<>();
            m.put("name", client.device.name);
            mDatas.add(m);
        }
        adapter.notifyDataSetChanged();
    }
}
