/*
 * initData turns the intent's position and label into one local folder, initView wires the buttons
 * and a two-column MDView, and addCells fills it once from the folder. isEdit switches taps
 * between playing a video and selecting cells, and deleteFiles removes the selected cells and
 * their files.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * Local counterpart of DrivingFileActivityEx: the videos of one label's local folder, newest
 * first, with the thumbnail left beside each video. Tapping plays, edit mode deletes.
 */
public class IocalFileActivityEx extends Activity implements View.OnClickListener {
    private MDView mdView;
    private LinearLayout buttomLayout;
    private String title, filePath;
    private int position;
    private int label;
    /**
     * Starts true, so taps play videos until the edit button is pressed.
     */
    private boolean isEdit = true;
    /**
     * Label values from the intent: each selects one of the device's local folders.
     */
    private final int DRIVING = 1;
    private final int URGENT = 2;
    private final int PhOTO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving_fileex);
        WindowStyleUtils.setWindowStyle(this, false, "#4B5B59");
        initData();
        initView();
        addCells();
    }

    private void initData() {
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            title = bun.getString("title");
            // A missing extra reads as 0, which selects the first client.
            position = bun.getInt("position");
            label = bun.getInt("label");
        }
        SSUDPClient client = SSUDPClientGroup.getInstance().clientArrayList.get(position);
        switch (label) {
            case DRIVING:
                filePath = FilePathManager.getCamVideoPath(client.clientCfg.strcid);
                break;
            case URGENT:
                filePath = FilePathManager.getHitVideoPath(client.clientCfg.strcid);
                break;
            case PhOTO:
                filePath = FilePathManager.getCamPhotoPath(client.clientCfg.strcid);
                break;
        }
    }

    private void initView() {
        mdView = (MDView) findViewById(R.id.activity_driving_listviewex);
        findViewById(R.id.activity_driving_return).setOnClickListener(this);
        findViewById(R.id.activity_driving_bt).setOnClickListener(this);
        // Files here are already local, so the download button is hidden.
        findViewById(R.id.activity_driving_download).setVisibility(View.GONE);
        findViewById(R.id.activity_driving_delete).setOnClickListener(this);
        buttomLayout = (LinearLayout) findViewById(R.id.activity_driving_buttom_layout);
        ((TextView) findViewById(R.id.activity_driving_title)).setText(title);
        mdView.setDefaultImage(R.drawable.file_defimage);
        mdView.setColumes(2);
        mdView.setOnItemClickListener(new MDView.OnItemClickListener() {
            @Override
            public void OnItemClick(MDView.Cell cell) {
                // In edit mode a tap plays nothing here.
                if (isEdit) {
                    Intent intent = new Intent(IocalFileActivityEx.this, AviFilePlayer.class);
                    intent.putExtra("fileName", filePath + "/" + cell.fileName);
                    intent.putExtra("fileSize", 0L);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * One cell per .avi file, newest first. The thumbnail is the same-named .jpg, or the one named
     * by the first 8 characters as downloads leave it.
     */
    private void addCells() {
        File[] files = new File(filePath).listFiles();
        // Null when the folder is missing or unreadable, and the view then stays empty.
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a gives newest first.
                return Long.compare(fileDate(b), fileDate(a));
            }
        });
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        for (File f : files) {
            String name = f.getName();
            // Folders and non-.avi files are skipped; the extension check ignores case.
            if (!f.isFile() || !name.toLowerCase().endsWith(".avi"))
                continue;
            long fdate = fileDate(f);
            // E.g. "clip.avi" looks for "clip.jpg".
            File jpg = new File(filePath, name.substring(0, name.length() - 4) + ".jpg");
            // Length 12 or more means 8 characters plus ".avi", so substring(0, 8) cannot fail.
            // Videos sharing those 8 characters can share one thumbnail.
            if (!jpg.exists() && name.length() >= 12)
                jpg = new File(filePath, name.substring(0, 8) + ".jpg");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd EEE aa HH:mm:ss");
            // A video from today shows only its time, others the full date with the weekday.
            if (new SimpleDateFormat("yyyy-MM-dd").format(fdate * 1000).equals(today))
                format = new SimpleDateFormat(" aa HH:mm:ss");
            // fdate is in seconds and the formatter takes milliseconds.
            mdView.addCell(name, jpg.getPath(), format.format(fdate * 1000), fdate);
        }
        mdView.updateChange();
    }

    /** Seconds: a name starting with 8 hex digits gives its start time (as on the device). */
    private static long fileDate(File f) {
        try {
            // E.g. a name starting "0000003C" gives 60. Short names throw
            // StringIndexOutOfBoundsException and non-hex ones NumberFormatException; both fall
            // back to the modified time.
            return Long.parseLong(f.getName().substring(0, 8), 16);
        } catch (RuntimeException e) {
            return f.lastModified() / 1000;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_driving_return:
                finish();
                break;
            case R.id.activity_driving_bt:
                // As in DrivingFileActivityEx: isEdit true means browse mode.
                if (!mdView.setEditEnable(isEdit)) {
                    isEdit = false;
                }
                // When edit mode cannot be entered, isEdit is forced false, so the bar hides and
                // the toggle below returns to browse mode.
                buttomLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
                isEdit = !isEdit;
                break;
            case R.id.activity_driving_delete:
                deleteFiles();
                break;
        }
    }

    /** Deletes the checked videos, and each thumbnail no remaining cell shows. */
    private void deleteFiles() {
        ArrayList<MDView.Cell> removed = new ArrayList<MDView.Cell>();
        for (int i = 0; i < mdView.getCellSize(); i++) {
            MDView.Cell cell = mdView.getCell(i);
            if (cell.isCheck) {
                new File(filePath + "/" + cell.fileName).delete();
                removed.add(cell);
                // Removing shifts the next cell into index i, so i is stepped back to test it.
                mdView.removeCell(i);
                i--;
            }
        }
        // A thumbnail is deleted only when no remaining cell shows it, since videos can share one.
        for (MDView.Cell cell : removed) {
            boolean shared = false;
            for (int i = 0; i < mdView.getCellSize(); i++) {
                if (mdView.getCell(i).imagePathName.equals(cell.imagePathName))
                    shared = true;
            }
            if (!shared)
                new File(cell.imagePathName).delete();
        }
        // Redraws once after all removals.
        mdView.updateChange();
        mdView.updateScroll();
    }
}
