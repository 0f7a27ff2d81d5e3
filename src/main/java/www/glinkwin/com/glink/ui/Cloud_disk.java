/*
 * Connects on a single worker thread, records the top folder, and lists it. listFolder fetches and
 * sorts a listing on the worker, then sets curPath, deep and the rows together on the UI thread.
 * Row clicks move one level up or down. download reads the checked rows on the UI thread, picks a
 * local folder from the first path part below topPath, and queues one downloadFile task per file.
 * Because the executor has one thread, listings, downloads and the final disconnect never overlap
 * on the single FTPClient, and they run in the order they were queued. onDestroy raises closed
 * before queueing the disconnect.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.FTPUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui_adapter.FileListAdapter;

/**
 * Browses the dashcam's card over FTP and downloads the checked files of the shown folder into
 * the local folder of the device at "device_position" that matches the top folder (camphoto,
 * camvideo, hitvideo, photo, video; anything else goes to document). The top is the card's "usr"
 * folder when the FTP home has one, else the FTP home. All FTP work runs in order on one worker
 * thread; rows change only on the UI thread.
 */
public class Cloud_disk extends Activity implements View.OnClickListener {

    private FileListAdapter adapter;
    private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Id of the chosen device; it selects the local folders that downloads are written to.
     */
    private String cid;
    /**
     * Set and used only inside worker tasks; it stays null when the connection fails, and every
     * task then skips its FTP work.
     */
    private FTPClient ftp;
    /**
     * Set once on the worker before the first listing; download later reads it on the UI thread.
     */
    private String topPath;
    /**
     * Null until the first listing is shown, and written only on the UI thread.
     */
    private String curPath;
    /**
     * Depth of curPath below topPath; in a sub-folder row 0 is the way back.
     */
    private int deep = 0;
    private ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by onDestroy on the UI thread and read by the worker between reads, hence volatile.
     */
    private volatile boolean closed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_disk);
        int position = getIntent().getIntExtra("device_position", 0);
        cid = SSUDPClientGroup.getInstance().clientArrayList.get(position).clientCfg.strcid;
        findViewById(R.id.cloud_disk_back).setOnClickListener(this);
        findViewById(R.id.cloud_disk_download).setOnClickListener(this);
        adapter = new FileListAdapter(this, list);
        adapter.setCheckboxListener(new FileListAdapter.CheckboxListener() {
            @Override
            public void sendStatu(boolean istrue, int position) {
                // The flag is kept as "yes"/"no" in the row map, which download compares against.
                list.get(position).put("isChecked", istrue ? "yes" : "no");
            }
        });
        adapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(int position, String filename) {
                if (deep > 0 && position == 0) {
                    // E.g. "/usr/photo" gives "/usr", and "/usr" gives "", which becomes "/".
                    String parent = curPath.substring(0, curPath.lastIndexOf('/'));
                    listFolder(parent.isEmpty() ? "/" : parent, deep - 1);
                } else {
                    // Descends one level, e.g. join("/usr", "photo") gives "/usr/photo".
                    listFolder(join(curPath, filename), deep + 1);
                }
            }
        });
        ((ListView) findViewById(R.id.cloud_disk_list)).setAdapter(adapter);

        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (FTPUtils.getInstance().connect()) {
                        ftp = FTPUtils.getInstance().getftp();
                        // Stays in the FTP home when it has no "usr" folder.
                        ftp.changeWorkingDirectory("usr");
                        topPath = ftp.printWorkingDirectory();
                        if (topPath != null) {
                            // Called from the worker, so this only queues the listing behind the
                            // current task.
                            listFolder(topPath, 0);
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached when connect fails, an IOException is thrown, or no working directory is
                // returned.
                toast(getString(R.string.str_cloud_connect_failed));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cloud_disk_back:
                finish();
                break;
            case R.id.cloud_disk_download:
                download();
                break;
        }
    }

    /**
     * Avoids a double slash: "/" plus "a" gives "/a", and "/usr" plus "a" gives "/usr/a".
     */
    private static String join(String folder, String name) {
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /**
     * Lists path on the worker thread and shows it with the given depth: folders first, then
     * files, each by name.
     */
    private void listFolder(final String path, final int newDeep) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (ftp == null) {
                    return;
                }
                FTPFile[] files;
                try {
                    files = ftp.listFiles(path);
                } catch (IOException e) {
                    files = null;
                }
                // On failure curPath and the rows stay as they were, so the previous folder
                // remains shown.
                if (files == null) {
                    toast(getString(R.string.str_cloud_list_failed));
                    return;
                }
                Arrays.sort(files, new Comparator<FTPFile>() {
                    @Override
                    public int compare(FTPFile a, FTPFile b) {
                        // Folders sort before files, then names by String.compareTo, which is
                        // case-sensitive, so "B" comes before "a".
                        if (a.isDirectory() != b.isDirectory()) {
                            return a.isDirectory() ? -1 : 1;
                        }
                        return a.getName().compareTo(b.getName());
                    }
                });
                final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
                if (newDeep > 0) {
                    // The synthetic way back sits at position 0, which the click handler expects
                    // whenever deep > 0.
                    rows.add(row(true, "..", newDeep, 0, 0));
                }
                for (FTPFile file : files) {
                    // The server's own "." and ".." entries are dropped, so the only way back is
                    // the row above.
                    if (file == null || file.getName().equals(".") || file.getName().equals("..")) {
                        continue;
                    }
                    // Seconds since the epoch, or 0 when the server gives no time.
                    long ctime = file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis() / 1000;
                    rows.add(row(file.isDirectory(), file.getName(), newDeep, ctime, file.getSize()));
                }
                // Path, depth and rows change together on the UI thread, so clicks and download
                // always see a matching set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        curPath = path;
                        deep = newDeep;
                        list.clear();
                        list.addAll(rows);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private static HashMap<String, Object> row(boolean isdir, String filename, int deep, long ctime, long filesize) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("isdir", isdir ? "yes" : "no");
        map.put("filename", filename);
        map.put("isChecked", "no");
        map.put("deep", deep);
        // 0 is the idle state of the progress display.
        map.put("process", 0);
        map.put("ctime", String.valueOf(ctime));
        map.put("filesize", filesize);
        return map;
    }

    /**
     * Local folder for files under the top folder named top.
     */
    private String localFolder(String top) {
        FilePathManager fpm = FilePathManager.getInstance();
        switch (top) {
            case "camphoto":
                return FilePathManager.getCamPhotoPath(cid);
            case "camvideo":
                return FilePathManager.getCamVideoPath(cid);
            case "hitvideo":
                return FilePathManager.getHitVideoPath(cid);
            case "photo":
                return fpm.getPhotoPath(cid);
            case "video":
                return fpm.getVideoPath(cid);
            default:
                return fpm.getDocumentPath(cid);
        }
    }

    /**
     * Queues the checked files of the shown folder, unchecking them.
     */
    private void download() {
        if (curPath == null) {
            return;
        }
        // E.g. topPath "/usr" and curPath "/usr/camvideo/sub" give rel "camvideo/sub" and top
        // "camvideo". At the top itself rel is "", which maps to the document folder.
        String rel = curPath.substring(topPath.length());
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        String top = rel.indexOf('/') >= 0 ? rel.substring(0, rel.indexOf('/')) : rel;
        String localDir = localFolder(top);
        List<HashMap<String, Object>> checked = new ArrayList<>();
        for (HashMap<String, Object> map : list) {
            // Folders are skipped. Rows are unchecked at once, so pressing download again does not
            // queue them twice.
            if ("yes".equals(map.get("isChecked")) && !"yes".equals(map.get("isdir"))) {
                map.put("isChecked", "no");
                checked.add(map);
            }
        }
        if (checked.isEmpty()) {
            Toast.makeText(this, R.string.str_cloud_select_file, Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.notifyDataSetChanged();
        for (final HashMap<String, Object> map : checked) {
            // Name and paths are fixed now on the UI thread, because curPath may change before the
            // task runs.
            final String name = map.get("filename").toString();
            final String remote = join(curPath, name);
            final File local = new File(localDir, name);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    downloadFile(map, remote, local);
                }
            });
        }
    }

    /**
     * Runs on the worker thread. While the file arrives the row's "process" holds 1..99 (the
     * adapter shows 0 and 100 as idle), then 100; a failure sets it back to 0.
     */
    private void downloadFile(HashMap<String, Object> map, String remote, File local) {
        if (closed || ftp == null) {
            return;
        }
        // row() stores the size as a long, so the cast holds.
        long total = (Long) map.get("filesize");
        boolean ok = false;
        try {
            // Creates the device's local folder when it is missing.
            local.getParentFile().mkdirs();
            // Null means the server refused the transfer, and ok stays false.
            InputStream in = ftp.retrieveFileStream(remote);
            if (in != null) {
                OutputStream out = new FileOutputStream(local);
                long done = 0;
                int shown = 0;
                try {
                    byte[] buf = new byte[32768];
                    int n;
                    while (!closed && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // E.g. total 1000: after 5 bytes 0 is raised to 1; at 1000 bytes 100 is
                        // capped to 99. A zero total always shows 1, so 100 is only reached once
                        // the file is complete.
                        int percent = total > 0 ? (int) Math.min(99, Math.max(1, done * 100 / total)) : 1;
                        // Posts to the UI only when the percent changes, so the UI gets about 99
                        // posts at most.
                        if (percent != shown) {
                            shown = percent;
                            setProcess(map, percent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // completePendingCommand reads the server's end-of-transfer reply, which FTPClient
                // needs before the next command; a read stopped by closed counts as failed.
                ok = !closed && ftp.completePendingCommand();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!ok) {
            // Removes the partial or empty local file after any failure.
            local.delete();
        }
        if (closed) {
            // After destroy, the row and toast updates are skipped.
            return;
        }
        setProcess(map, ok ? 100 : 0);
        toast(getString(ok ? R.string.str_cloud_download_done : R.string.str_cloud_download_failed, local.getName()));
    }

    private void setProcess(final HashMap<String, Object> map, final int process) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Row maps change only on the UI thread, where the adapter also reads them.
                map.put("process", process);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Cloud_disk.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before queueing, so a running download stops at its next read and queued ones return
        // at once.
        closed = true;
        // Queued behind all pending tasks, so it runs after the current transfer ends.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (ftp != null) {
                    FTPUtils.getInstance().disconnect();
                }
            }
        });
        // Queued tasks, the disconnect included, still run; no new tasks are accepted.
        worker.shutdown();
    }
}
