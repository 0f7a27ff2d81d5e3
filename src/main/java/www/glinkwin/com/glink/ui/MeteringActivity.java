/*
 * Screen that only shows the activity_metering layout; initView is empty, so it sets up no further
 * views or behaviour.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.os.Bundle;

import www.glinkwin.com.glink.R;

public class MeteringActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metering);
        initView();
    }

    private void initView() {

    }
}
