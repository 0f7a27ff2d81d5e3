package www.glinkwin.com.glink;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import www.glinkwin.com.glink.ui.GLinkMainActivity;
import www.glinkwin.com.glink.ui.Load;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn -q test -Dtest=AppStart). Robolectric is the host, and this does the
 * host's part only: with the dashcam stand-in running and saved as a device (DashcamTest), it
 * launches Load as the launcher intent does, lets the splash hand over and prints what the main
 * screen shows as the link comes up.
 */
public class AppStart extends DashcamTest {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Activity load = Robolectric.buildActivity(Load.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(load).getNextStartedActivity();
        System.out.println("splash -> " + next.getComponent().getShortClassName());
        Activity main = Robolectric.buildActivity(GLinkMainActivity.class, next).setup().get();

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
    }
}
