/*
 * Shows one device's cover picture as a page. The page index comes from the "position" argument
 * and picks the matching client from the shared client group. The cover is loaded again on each
 * resume from the file named after that client's id.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class ViewPagerFragment extends Fragment{
    private ImageView img;

    private int position;
    private SSUDPClient client;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            // Without arguments, position stays 0, so the page shows the first client.
            position = getArguments().getInt("position");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_fragment, container,
                false);
        img = (ImageView) view.findViewById(R.id.viewpager_image);
        // This runs after onAttach, so position already holds the argument value.
        client= SSUDPClientGroup.getInstance().clientArrayList.get(position);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bitmap bitmap = BitmapUtils.getDeviceCover(FilePathManager.getInstance()
                .getFacePhotoName(client.clientCfg.strcid));
        // When no cover file loads, the image keeps whatever the layout gave it.
        if (bitmap != null){img.setImageBitmap(bitmap);}
    }
}
