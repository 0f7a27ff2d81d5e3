package www.glinkwin.com.glink.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import www.glinkwin.com.glink.R;

/**
 * Tab 2 of the main screen: a short guide to the app's screens.
 */
public class UseGuide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_use_guide, container, false);
    }
}
