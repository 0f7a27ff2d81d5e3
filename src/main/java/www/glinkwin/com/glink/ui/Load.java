package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.database.DataBase;

/**
 * Splash screen that prepares paths and the database, then hands over to GLinkMainActivity after
 * one second.
 */
public class Load extends Activity implements Thread.UncaughtExceptionHandler {
    static {
        // Runs when the class loads, before onCreate. If the library is missing, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("ssudp");
    }

    // The default handler that was set before the first splash replaced it.
    private static Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glink_load);
        // Replaces the process-wide default handler. Uncaught exceptions are printed, then passed
        // on to the handler it replaced, which ends the process. A later splash keeps that one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof Load)) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);

        ImageView img = (ImageView) findViewById(R.id.img);

        // CN gets one image, GB and US another. Any other country keeps the image set in the
        // layout.
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            img.setImageResource(R.drawable.meegou);
        }
        if (getResources().getConfiguration().locale.getCountry().equals("GB")) {
            img.setImageResource(R.drawable.loag_img);
        }
        if (getResources().getConfiguration().locale.getCountry().equals("US")) {
            img.setImageResource(R.drawable.loag_img);
        }

        FilePathManager.getInstance();
        FilePathManager.initGlobalPath("GlinkCarCamera");
        DataBase.getInstance().deviceInit(this);

        new Handler().postDelayed(new splashhandler(), 1000);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    class splashhandler implements Runnable {

        @Override
        public void run() {
            startActivity(new Intent(getApplication(), GLinkMainActivity.class));
            // Finishing the splash keeps Back from returning to it.
            Load.this.finish();
        }

    }

}
