/*
 * Navigation state is curPath and deep. showFolder replaces both and rebuilds list, the rows the
 * adapter shows, and the click listener moves one level up or down from them. At depth 0, the
 * device's root folder, no back row is shown, so the list never leads above it. Check boxes only
 * record their state in each row's isChecked.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui_adapter.LocalFileListAdapter;

/**
 * The local folders of the device at "device_position" (FilePathManager.getUsrPath). A folder
 * opens, row 0 of a sub-folder leads back, and an .avi file plays in AviFilePlayer.
 */
public class SYWMediaPlayer extends Activity {

    private static final String BACK_ROW = "..";

    private LocalFileListAdapter adapter;
    private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    private String curPath;
    private int deep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        int position = getIntent().getIntExtra("device_position", 0);
        // position must index an existing client, or get throws; a missing extra means 0.
        String cid = SSUDPClientGroup.getInstance().clientArrayList.get(position).clientCfg.strcid;
        findViewById(R.id.media_player_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new LocalFileListAdapter(this, list);
        adapter.setCheckboxListener(new LocalFileListAdapter.CheckboxListener() {
            @Override
            public void sendStatu(boolean istrue, int position) {
                list.get(position).put("isChecked", istrue ? "yes" : "no");
            }
        });
        // Folders come with position -1.
        adapter.setOnItemClickListener(new LocalFileListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(int position, String filename) {
                if (position < 0) {
                    // Goes to the parent path one level up, e.g. from root/a/b at deep 2 to root/a
                    // at deep 1.
                    if (BACK_ROW.equals(filename)) {
                        showFolder(new File(curPath).getParent(), deep - 1);
                    } else {
                        // The sub-folder path is joined with "/", one level deeper.
                        showFolder(curPath + "/" + filename, deep + 1);
                    }
                } else if (filename.toLowerCase(Locale.ROOT).endsWith(".avi")) {
                    // Only .avi names open, in any letter case; other files ignore the click. The
                    // size is passed as 0.
                    Intent intent = new Intent(SYWMediaPlayer.this, AviFilePlayer.class);
                    intent.putExtra("fileName", curPath + "/" + filename);
                    intent.putExtra("fileSize", 0L);
                    startActivity(intent);
                }
            }
        });
        ((ListView) findViewById(R.id.media_player_list)).setAdapter(adapter);
        showFolder(FilePathManager.getInstance().getUsrPath(cid), 0);
    }

    /**
     * Shows path's folders, then its files, each by name.
     */
    private void showFolder(String path, int newDeep) {
        File[] files = new File(path).listFiles();
        // listFiles gives null when path is not a readable folder, which then shows an empty list.
        if (files == null) {
            files = new File[0];
        }
        // Folders come before files, then names in String order, so upper-case names precede
        // lower-case.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
        // State is set before rows are built, because row() stamps the current deep into each map.
        curPath = path;
        deep = newDeep;
        list.clear();
        if (deep > 0) {
            // The back row has time and size 0.
            list.add(row(true, BACK_ROW, 0, 0));
        }
        for (File file : files) {
            // ctime holds lastModified in seconds.
            list.add(row(file.isDirectory(), file.getName(), file.lastModified() / 1000, file.length()));
        }
        adapter.notifyDataSetChanged();
    }

    private HashMap<String, Object> row(boolean isdir, String filename, long ctime, long filesize) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("isdir", isdir ? "yes" : "no");
        map.put("filename", filename);
        map.put("isChecked", "no");
        map.put("deep", deep);
        map.put("process", 0);
        map.put("ctime", String.valueOf(ctime));
        map.put("filesize", filesize);
        return map;
    }
}
