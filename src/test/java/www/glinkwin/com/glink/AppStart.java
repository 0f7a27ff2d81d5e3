package www.glinkwin.com.glink;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ui.GLinkMainActivity;
import www.glinkwin.com.glink.ui.Load;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn -q test -Dtest=AppStart). Robolectric is the host, and this does the
 * host's part only: with the dashcam stand-in running (DashcamTest), it launches Load as the
 * launcher intent does, lets the splash hand over, saves the stand-in as a device the way the add
 * screen does, prints what the main screen shows as the link comes up, then the list tab's row.
 */
public class AppStart extends DashcamTest {

    @Override
    protected boolean saveDevice() {
        return false;
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Activity load = Robolectric.buildActivity(Load.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(load).getNextStartedActivity();
        System.out.println("splash -> " + next.getComponent().getShortClassName());
        FragmentActivity main = Robolectric.buildActivity(GLinkMainActivity.class, next).setup().get();
        DataBase.getInstance().addDevice(main, CID, "我的记录仪", PWD);
        main.getSupportFragmentManager().findFragmentByTag("EquipmentCenter")
                .onActivityResult(1, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        String last = "";
        for (int i = 0; i < 40; i++) {
            String shown = "device center: "
                    + ((TextView) main.findViewById(R.id.fragment_equipment_device_name)).getText() + " | "
                    + ((TextView) main.findViewById(R.id.fragment_equipment_device_sts)).getText();
            if (!shown.equals(last)) {
                System.out.println(shown);
                last = shown;
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        main.findViewById(R.id.activity_index_radio3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((ListView) main.findViewById(R.id.camera_list)).getChildAt(0);
        System.out.println("device list: " + ((TextView) row.findViewById(R.id.camera_name)).getText() + " | "
                + ((TextView) row.findViewById(R.id.camera_sts)).getText());
    }
}
