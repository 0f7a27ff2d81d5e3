/*
 * Shows a menu for the device at index device_position, taken from the fragment arguments. It has
 * three entries: driving video, emergency video and photos. Clicking one opens
 * DrivingFileActivityEx for files on the device, or IocalFileActivityEx for local files; a radio
 * group sets browseDevice to choose between them. The intent carries a title, the device index,
 * and a label of 1, 2 or 3 naming the category.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * 文件
 */
public class FileManageFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FileManageFragment";

    /**
     * Stays 0 when the fragment has no arguments, so the first client is used.
     */
    private int devicePosition;

    private TextView tv;
    private RadioGroup rg;

    private LinearLayout layout3;
    /**
     * When true, files are browsed on the device; when false, locally. It is set only by the radio
     * group and starts as true.
     */
    private boolean browseDevice = true;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null)
            devicePosition = getArguments().getInt("device_position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_manage_fragment, container, false);
        initView(view);
        return view;
    }


    private void initView(View view) {
        // Click and radio listeners are attached only when devicePosition is a valid client index;
        // otherwise the page does not respond.
        if (devicePosition < SSUDPClientGroup.getInstance().clientArrayList.size()) {
            view.findViewById(R.id.file_manage_layout1).setOnClickListener(this);//行车视频
            view.findViewById(R.id.file_manage_layout2).setOnClickListener(this);//紧急视频
            tv = (TextView) view.findViewById(R.id.file_manage_tv1);
            layout3 = (LinearLayout) view.findViewById(R.id.file_manage_layout3);
            layout3.setOnClickListener(this);//拍照
            rg = (RadioGroup) view.findViewById(R.id.file_manage_rg);
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Switching the source also relabels the first entry, so its text matches
                    // where the files will come from.
                    switch (checkedId) {
                        case R.id.file_manage_rd1:
                            browseDevice = true;
                            tv.setText(R.string.file_manage_driving_video);
                            break;
                        case R.id.file_manage_rd2:
                            browseDevice = false;
                            tv.setText(R.string.file_manage_local_video);
                            break;

                    }
                }
            });
        }

    }

    /**
     * Sent as the "label" extra so the file activity knows which category to list.
     */
    private final int DRIVING = 1;//行车
    private final int URGENT = 2;//紧急，锁，事件

    private final int PhOTO = 3;//拍照

    @Override
    public void onClick(View v) {
        Log.e(TAG, "onClick: ==" + getString(R.string.file_manage_driving_video) + "");

        // Every branch passes devicePosition as "position"; the title is built from string resources
        // and the label selects the category.
        if (browseDevice) {

            Intent intent = new Intent(getActivity(), DrivingFileActivityEx.class);
            // Only the three entry views are registered with this listener, so one of the cases
            // always matches.
            switch (v.getId()) {

                case R.id.file_manage_layout1:
                    intent.putExtra("title", getString(R.string.file_manage_driving_video));//行车视频
                    // devicePosition: 设备的索引值
                    intent.putExtra("position", devicePosition);
                    intent.putExtra("label", DRIVING);
                    break;
                case R.id.file_manage_layout2:
                    intent.putExtra("title", getString(R.string.file_manage_driving) + getString(R.string.file_manage_emergency_video));//紧急视频
                    intent.putExtra("position", devicePosition);
                    intent.putExtra("label", URGENT);
                    break;
                case R.id.file_manage_layout3:
                    intent.putExtra("title", getString(R.string.file_manage_driving) + getString(R.string.file_manage_camera_photo));//行车拍照
                    intent.putExtra("position", devicePosition);
                    intent.putExtra("label", PhOTO);
                    break;
            }
            getActivity().startActivity(intent);
        } else {
            // Same labels and index as the device branch; only the target activity and the titles
            // differ.
            Intent intent = new Intent(getActivity(), IocalFileActivityEx.class);
            switch (v.getId()) {
                case R.id.file_manage_layout1:
                    intent.putExtra("label", DRIVING);
                    intent.putExtra("title", getString(R.string.file_manage_local_video));//本地视频
                    intent.putExtra("position", devicePosition);
                    break;
                case R.id.file_manage_layout2:
                    intent.putExtra("label", URGENT);
                    intent.putExtra("title", getString(R.string.file_manage_local) + getString(R.string.file_manage_emergency_video));//本地紧急视频
                    intent.putExtra("position", devicePosition);
                    break;
                case R.id.file_manage_layout3:
                    intent.putExtra("label", PhOTO);
                    intent.putExtra("title", getString(R.string.file_manage_local) + getString(R.string.file_manage_camera_photo));//本地拍照
                    intent.putExtra("position", devicePosition);
                    break;
            }
            getActivity().startActivity(intent);


        }


    }
}
