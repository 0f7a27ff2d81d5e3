/*
 * Browses one camera's files stored under one of three folders on the device's card, chosen by the
 * "label" extra, and lets the user preview, fetch or remove the videos found there. A remote
 * directory listing fills a list sorted newest first. Thumbnails are then fetched into a cache
 * folder one after another, and each completion posts a message that resumes the loop and adds
 * grid cells. Transfer callbacks reach the widgets only through myHandler, whose messageProcess
 * drives these chained steps. Videos are downloaded into a shared "tempavi" file and renamed or
 * copied to their own names when complete, and tapping a cell streams into that same file while a
 * player opens it.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

//行车
public class DrivingFileActivityEx extends Activity implements View.OnClickListener {
    private static final String TAG = "DrivingFileActivity";
    private MDView mdView;
    private TextView editTv;
    private LinearLayout buttomLayout;
    private Button downloadBt, deleteBt;
    private String title, filePath;
    private int position;
    private int label;
    private boolean isExit;
    private SSUDPClient mCLient;
    private SSUDPFtp ssudpFtp;
    private ArrayList<FileAttrib> fileAttribArrayList;

    /**
     * drivingPath is the folder on the device's card that is listed and read from; filePath
     * receives finished videos and cachePath holds thumbnails, both chosen per camera id.
     */
    private String camVideoPath, drivingPath;
    private String cachePath;

    private final int MSG_UPDATE_MDVIEW = 8000001;

    /**
     * Codes are grouped by transfer kind (start, progress, ok, error); they are only sent through
     * myHandler and read in messageProcess.
     */
    private final int MSG_DOWNLOAD_FILENAME = 1000001;
    private final int MSG_DOWNLOAD_FILENAME_OK = 1000002;
    private final int MSG_DOWNLOAD_FILENAME_ERR = 1000003;

    private final int MSG_DOWNLOAD_AVIFILE = 2000001;
    private final int MSG_DOWNLOAD_AVIFILE_PROGRESS = 2000002;
    private final int MSG_DOWNLOAD_AVIFILE_OK = 2000003;
    private final int MSG_DOWNLOAD_AVIFILE_ERR = 2000004;

    private final int MSG_DOWNLOAD_CACHE_PICTURE = 3000001;
    private final int MSG_DOWNLOAD_CACHE_PICTURE_PROGRESS = 3000002;
    private final int MSG_DOWNLOAD_CACHE_PICTURE_OK = 3000003;
    private final int MSG_DOWNLOAD_CACHE_PICTURE_ERR = 3000004;

    private final int MSG_DOWNLOAD_CACHE_AVI = 4000001;
    private final int MSG_DOWNLOAD_CACHE_AVI_PROGRESS = 4000002;
    private final int MSG_DOWNLOAD_CACHE_AVI_OK = 4000003;
    private final int MSG_DOWNLOAD_CACHE_AVI_ERR = 4000004;

    /**
     * isEdit true means a tap on a cell plays its video; isDownload true means the next download
     * message starts a transfer rather than cancelling one.
     */
    private boolean isEdit = true, isDownload = true;
    private TextView titleTv;
    private String downLoadName;
    private final int DRIVING = 1;
    private final int URGENT = 2;
    private final int PhOTO = 3;
    private boolean isNull = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving_fileex);
        WindowStyleUtils.setWindowStyle(this, false, "#4B5B59");
        isExit = false;
		// Thumbnail loading resumes from this index, so each new screen starts again from the
		// first listed file.
		dwonpIndex = 0;
        mdviewDownloadOk = false;
        initData();
        initView();
    }

    private void initData() {
        // Without extras, position and label stay 0, so the first client is used and no case below
        // matches, leaving the folder paths null.
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            title = bun.getString("title");
            position = bun.getInt("position");
            label = bun.getInt("label");
        }
        // position indexes the shared client list, so it must be a valid index into it.
        mCLient = SSUDPClientGroup.getInstance().clientArrayList.get(position);
        switch (label) {
            case DRIVING:
                filePath = FilePathManager.getInstance().getCamVideoPath(mCLient.clientCfg.strcid);
                cachePath = FilePathManager.getInstance().getCamVideoCachePath(mCLient.clientCfg.strcid);
                drivingPath = "/mnt/sdmmc/usr/camvideo";
                break;
            case URGENT:
                filePath = FilePathManager.getInstance().getHitVideoPath(mCLient.clientCfg.strcid);
                cachePath = FilePathManager.getInstance().getHitVideoCachePath(mCLient.clientCfg.strcid);
                drivingPath = "/mnt/sdmmc/usr/hitvideo";
                break;
            case PhOTO:
                filePath = FilePathManager.getInstance().getCamPhotoPath(mCLient.clientCfg.strcid);
                cachePath = FilePathManager.getInstance().getPhotoCachePath(mCLient.clientCfg.strcid);
                drivingPath = "/mnt/sdmmc/usr/camphoto";
                break;
        }
        // The list must exist before lsdir, because the listing callback inserts into it.
        fileAttribArrayList = new ArrayList<FileAttrib>();
        ssudpFtp = new SSUDPFtp(mCLient);
        // Entries arrive one by one through mGetFileName; a null entry marks the end of the
        // listing.
        ssudpFtp.lsdir(drivingPath, mGetFileName);
    }

    /**
     * Runs on its own thread after the listing ends and removes cached files that no listed video
     * needs.
     */
    private void deleteCacheFile() {
        File sdPath = new File(cachePath);
        File[] files = sdPath.listFiles();
        if (files == null)
            return;
        if (files.length > 0) {
            for (File file : sdPath.listFiles()) {
                // Checked for each file so that leaving the screen stops this background sweep.
                if (isExit)
                    return;
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    // Names under 12 characters cannot be thumbnails of listed videos, since those
                    // image names are always 12 characters.
                    if (fileName.length() < 12)
                        file.delete();
                    else {
                        // Only a jpg that matches a listed video's thumbnail name is kept; every
                        // other file is deleted.
                        if (getExtensionName(file.getName()).equals("jpg")) {
                            boolean finded = false;
                            for (int i = 0; i < fileAttribArrayList.size(); i++) {
                                if (fileAttribArrayList.get(i).imgName.equals(fileName)) {
                                    finded = true;
                                    break;
                                }
                            }
                            if (!finded)
                                file.delete();
                        } else
                            file.delete();
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler's thread and moves each transfer chain to its next step; widget changes
     * happen only here.
     */
    void messageProcess(Message msg) {
        switch (msg.what) {
            case MSG_DOWNLOAD_FILENAME_OK:
                // Listing is complete, so the thumbnail chain starts.
                myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE);
                break;


            case MSG_DOWNLOAD_CACHE_PICTURE:
                // A 0 means every list entry has a cell or the screen is closing; a 1 means a
                // thumbnail transfer is running and its callback will post the next step.
                if (downloadAllPicture() == 0) {
                    Log.e("mdviewDownloadOk", "mdviewDownloadOk");
                    mdviewDownloadOk = true;
                }
                break;

            case MSG_DOWNLOAD_CACHE_PICTURE_OK:
            // Failure also moves on, because downloadAllPicture has already advanced past the
            // failed file.
            case MSG_DOWNLOAD_CACHE_PICTURE_ERR:
                myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE);
                break;
            case MSG_DOWNLOAD_AVIFILE_OK:
                // The finished download sits in tempavi; the rename gives it the remote name, and
                // the thumbnail copy uses the first eight characters, e.g. 5F3A1B2C.jpg for
                // 5F3A1B2C_0001.avi.
                File file = new File(filePath + "/" + "tempavi");
                file.renameTo(new File(filePath + "/" + downLoadName));
                copyFile(cachePath + "/" + downLoadName.substring(0, 8) + ".jpg",
                        filePath + "/" + downLoadName.substring(0, 8) + ".jpg");
                // isDownload was flipped when the transfer began, so this message now takes the
                // cancel branch, which re-enables the controls.
                myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);
                break;
            case MSG_DOWNLOAD_AVIFILE_PROGRESS:
                if (downloadCell != null) {
                    // prevprogress is written by the transfer callback; only the cell being
                    // downloaded shows it.
                    downloadCell.progress = prevprogress;
                    mdView.update();
                }
                break;
            case MSG_DOWNLOAD_AVIFILE_ERR:
                // An error restores the controls the same way a finished download does.
                myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);
                break;
            case MSG_DOWNLOAD_AVIFILE:
                // Clears the progress shown on the cell from the previous transfer.
                if (downloadCell != null)
                    downloadCell.progress = -1;
                // isDownload true starts the first checked video; false cancels the running
                // transfer and re-enables the buttons.
                if (isDownload) {
                    isNull = true;
                    for (int i = 0; i < mdView.getCellSize(); i++) {
                        MDView.Cell cell = mdView.getCell(i);
                        if (cell.isCheck) {
                            isNull = false;
                            break;
                        }
                    }
                    // With nothing checked the icon and the toggle stay as they were.
                    if (isNull) {
                        Toast.makeText(this, "请选择要下载的视频", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // Delete, edit and the grid stay disabled until a later download message
                        // takes the other branch.
                        downloadBt.setBackgroundResource(R.drawable.driving_file_tab_icon_load_off);
                        downloadAviList();
                        deleteBt.setEnabled(false);
                        editTv.setEnabled(false);
                        mdView.setIsEnabled(false);
                    }
                } else {
                    downloadBt.setBackgroundResource(R.drawable.driving_file_tab_icon_load);
                    ssudpFtp.cancelDownlaod();
                    deleteBt.setEnabled(true);
                    editTv.setEnabled(true);
                    mdView.setIsEnabled(true);
                }
                // Not reached when nothing was checked, because the toast branch breaks out of the
                // switch first.
                isDownload = !isDownload;
                mdView.update();
                break;
            case MSG_UPDATE_MDVIEW:
                mdView.update();
                break;
            case MSG_DOWNLOAD_CACHE_AVI_PROGRESS:
                // Sent once per streaming transfer, when the remote size is first known, so the
                // player opens tempavi while the download continues.
                Intent intent = new Intent(mCtx, AviFilePlayer.class);
                intent.putExtra("fileName", filePath + "/" + "tempavi");
                intent.putExtra("fileSize", getAviCacheFileSize);
                // Request code 144 marks a streamed play; onActivityResult cancels the transfer on
                // return either way.
                startActivityForResult(intent, 144);
                break;
            case MSG_DOWNLOAD_CACHE_AVI_OK:
                // The streamed file is copied rather than renamed, so tempavi stays in place.
                copyFile(filePath + "/" + "tempavi", filePath + "/" + downLoadName);
                copyFile(cachePath + "/" + downLoadName.substring(0, 8) + ".jpg",
                        filePath + "/" + downLoadName.substring(0, 8) + ".jpg");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the player, streamed or local, cancels whatever transfer is running,
        // including an unfinished streaming download.
        Log.e("onActivityResult", "onActivityResult");
        ssudpFtp.cancelDownlaod();
    }

    /**
     * Built on the main thread together with the activity, so messageProcess runs there; transfer
     * callbacks only post codes to it.
     */
    private Handler myHandler = new Handler() {
        //接收消息并且去更新UI线程上的控件内容
        @Override
        public void handleMessage(Message msg) {
            messageProcess(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * Filters each listed entry down to plain avi files and inserts them in date order; the
     * closing null entry starts thumbnails and the cache sweep.
     */
    private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener() {
        @Override
        public void getFileName(int code, SSUDPFtp.FileAttrib attrib) {
            if (code == 0 && attrib != null) {
                if (attrib.isdir == 1)
                    return;
                // Names under 12 characters are too short to hold the eight-character hex date
                // plus an extension.
                if (attrib.name.length() < 12)
                    return;
                // Drops names that carry a path part, keeping only plain file names.
                if (!attrib.name.equals(new File(attrib.name).getName()))
                    return;
                // In the DRIVING folder a name must be longer than 12, so a name like 5F3A1B2C.avi
                // is skipped there.
                if ((label == DRIVING) && (attrib.name.length() <= 12))
                    return;
                if (!getExtensionName(attrib.name).equals("avi"))
                    return;
                FileAttrib file = new FileAttrib();
                file.filename = attrib.name;

                file.imgName = getVideoPictureFileName(attrib.name);

                file.filesize = attrib.fsize;
                file.ctime = attrib.ctime;
                // The first eight characters are read as a hex count of seconds; parseInt throws
                // on non-hex text or on values above 7FFFFFFF.
                file.date = Integer.parseInt(attrib.name.substring(0, 8), 16);
                // Inserts before the first entry with an older date, keeping the list newest
                // first: with dates 30, 20, 10 a new 25 lands at index 1, and an equal date goes
                // after the existing one.
                boolean added = false;
                for (int it = 0; it < fileAttribArrayList.size(); it++) {
                    if (file.date > fileAttribArrayList.get(it).date) {
                        fileAttribArrayList.add(it, file);
                        added = true;
                        break;
                    }
                }
                if (!added)
                    fileAttribArrayList.add(file);
            }
            if (attrib == null) {
                myHandler.sendEmptyMessage(MSG_DOWNLOAD_FILENAME_OK);

                new Thread() {
                    @Override
                    public void run() {
                        deleteCacheFile();
                    }
                }.start();
            }
        }
    };

    /**
     * Both failure (-1) and completion (1) resume the thumbnail chain; progress reports are
     * ignored.
     */
    private SSUDPFtp.OnProgressChangeListener mOnJpegCacheProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int code, int progress) {
            switch (code) {
                case -1:
                case 1:
                    myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE_OK);
                    break;
            }
        }
    };

    private int dwonpIndex = 0;

    /**
     * Adds one cell per entry from dwonpIndex on and stops at the first missing thumbnail whose
     * transfer starts, returning 1 with the index already moved on.
     */
    private int downloadAllPicture() {
        long cdate = Calendar.getInstance().getTimeInMillis();
        for (; dwonpIndex < fileAttribArrayList.size(); ) {
            if (isExit)
                return 0;
            long fdate = fileAttribArrayList.get(dwonpIndex).date;
            String jpgname = fileAttribArrayList.get(dwonpIndex).imgName;

            SimpleDateFormat sDateFormatName = new SimpleDateFormat("yyyy-MM-dd EEE aa HH:mm:ss");
            SimpleDateFormat dateFormatName = new SimpleDateFormat("yyyy-MM-dd");
            // date is in seconds, so it is scaled to milliseconds; an entry from today shows only
            // the time with its AM/PM marker, older ones the full date and weekday.
            String fstrdate = dateFormatName.format(fdate * 1000);
            String cstrdate = dateFormatName.format(cdate);
            if (fstrdate.equals(cstrdate)) {
                sDateFormatName = new SimpleDateFormat(" aa HH:mm:ss");
            }

            String nametxt = sDateFormatName.format(fdate * 1000);
            MDView.Cell cell = mdView.addCell(fileAttribArrayList.get(dwonpIndex).filename,
                    cachePath + "/" + jpgname, nametxt, fdate);
            // Green titles mark videos already downloaded to filePath.
            if (new File(filePath + "/" + cell.fileName).exists())
                cell.titleColor = Color.GREEN;
            else
                cell.titleColor = Color.WHITE;
            mdView.updateChange();
            if (!new File(cachePath + "/" + jpgname).exists()) {
                // If the transfer cannot be started, the loop moves straight on to the next entry.
                if (ssudpFtp.downLoadFile(cachePath + "/" + jpgname,
                        drivingPath + "/" + jpgname, 0, mOnJpegCacheProgress) == 0) {
                    dwonpIndex++;
                    return 1;
                }
            }
            dwonpIndex++;
        }
        myHandler.sendEmptyMessage(MSG_UPDATE_MDVIEW);
        return 0;
    }

    /**
     * Reads the first eight characters as four hex bytes stored in reverse, e.g. "0A1B2C3D" gives
     * dst[3]=0x0A, dst[2]=0x1B, dst[1]=0x2C, dst[0]=0x3D; it expects at least eight characters,
     * all digits or A-F after upper-casing.
     */
    int nameStringHex2int(String str) {
        str = str.toUpperCase();
        byte[] dst = new byte[8];

        byte[] src = str.getBytes();

        int k = 3;
        for (int i = 0; i < 8; i += 2) {
            byte b0, b1;
            if (src[i] <= '9')
                b0 = (byte) (src[i] - '0');
            else
                b0 = (byte) (src[i] - 'A' + 10);

            if (src[i + 1] <= '9')
                b1 = (byte) (src[i + 1] - '0');
            else
                b1 = (byte) (src[i + 1] - 'A' + 10);

            dst[k--] = (byte) ((b0 << 4) | b1);
        }

        return JCType.byte2int(dst, 0);
    }

    private Context mCtx = this;
    private MDView.OnItemClickListener mOnItemClick = new MDView.OnItemClickListener() {
        @Override
        public void OnItemClick(MDView.Cell cell) {
            Log.e(TAG, "OnItemClick: " + isEdit);
            // Taps play only while isEdit is true; once the edit button turns selection on the
            // flag is false and taps are ignored here.
            if (isEdit) {
                downloadAviCache(cell);
            }
        }
    };

    private void initView() {
        mdView = (MDView) findViewById(R.id.activity_driving_listviewex);
        findViewById(R.id.activity_driving_return).setOnClickListener(this);
        editTv = (TextView) findViewById(R.id.activity_driving_bt);
        downloadBt = (Button) findViewById(R.id.activity_driving_download);
        deleteBt = (Button) findViewById(R.id.activity_driving_delete);
        buttomLayout = (LinearLayout) findViewById(R.id.activity_driving_buttom_layout);
        titleTv = (TextView) findViewById(R.id.activity_driving_title);
        titleTv.setText(title);
        editTv.setOnClickListener(this);
        downloadBt.setOnClickListener(this);
        deleteBt.setOnClickListener(this);
        mdView.setDefaultImage(R.drawable.file_defimage);
        mdView.setColumes(2);
        mdView.setOnItemClickListener(mOnItemClick);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the activity are also passed to the grid before the default handling.
        mdView.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_driving_return:
                // isExit stops the thumbnail loop and the cache sweep before the transfer object
                // is destroyed.
                isExit = true;
                ssudpFtp.destroy();
                finish();
                break;
            case R.id.activity_driving_bt:
                // If setEditEnable refuses, isEdit is forced false, so the bar is hidden and the
                // flag ends up true again.
                if (!mdView.setEditEnable(isEdit)) {
                    isEdit = false;
                }
                if (isEdit)
                    buttomLayout.setVisibility(View.VISIBLE);
                else
                    buttomLayout.setVisibility(View.GONE);
                isEdit = !isEdit;
                break;
            case R.id.activity_driving_download:
                // Goes through the handler so start and cancel share one toggle.
                myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);
                break;
            case R.id.activity_driving_delete:
                deliteFile();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the exit steps for closes that do not come through the return button.
        isExit = true;
        ssudpFtp.destroy();
        super.onDestroy();
    }

    /**
     * Cell whose progress is shown during a checked download; set in downloadAviList.
     */
    private MDView.Cell downloadCell = null;
    /**
     * Last progress value seen; shared by the download and streaming callbacks, which post only
     * when it changes.
     */
    private int prevprogress = -1;

    /**
     * Maps transfer codes -1, 0 and 1 to the error, progress and done messages of a checked
     * download.
     */
    private SSUDPFtp.OnProgressChangeListener mOnDownloadAviProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int type, int progress) {
            switch (type) {
                case -1:
                    myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE_ERR);
                    break;
                case 0:
                    if (prevprogress != progress) {
                        prevprogress = progress;
                        myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE_PROGRESS);
                    }
                    break;
                case 1:
                    myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE_OK);
                    break;
            }
        }
    };

    ArrayList<String> downList = new ArrayList<String>();

    /**
     * Starts at most one transfer: the first checked cell is unchecked, remembered and downloaded,
     * and later checked cells wait for another press.
     */
    private void downloadAviList() {
        downloadCell = null;
        boolean noneChecked = true;
        for (int i = 0; i < mdView.getCellSize(); i++) {
            MDView.Cell cell = mdView.getCell(i);
            if (cell.isCheck) {
                noneChecked = false;
                cell.isCheck = false;

                downloadCell = cell;
                downLoadName = cell.fileName;
                // A video already here or a transfer that did not start gets no progress
                // callback, so the toggle is sent at once to restore the controls.
                if (downloadFile(cell.fileName) != 0)
                    myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);
                break;
            }
        }
        if (noneChecked) {
            mdView.setIsEnabled(true);
            mdView.setIsEnabled(true);
        }
    }

    /**
     * Returns 1 when the video is already in filePath, 0 when a transfer into tempavi began, and
     * -1 when it could not start.
     */
    private int downloadFile(String name) {
        //判断文件是否存在
        File file = new File(filePath + "/" + name);
        if (file.exists())
            return 1;

        if (ssudpFtp.downLoadFile(filePath + "/tempavi", drivingPath + "/" + name, 0, mOnDownloadAviProgress) == 0)
            return 0;
        return -1;
    }

    // 复制单个文件
    public void copyFile(String oldPath, String newPath) {
        // Copies in 8 KB blocks, replacing any file at newPath; a missing source does nothing and
        // errors are only printed.
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[8192];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * Remote size of the file being streamed; 0 until the first progress report, so the player is
     * opened only once per tap.
     */
    private long getAviCacheFileSize = 0;

    /**
     * Plays a tapped video: a local copy opens at once with size 0 and request code 128, otherwise
     * it is fetched into tempavi and the player is opened from the progress callback.
     */
    private void downloadAviCache(MDView.Cell cell) {
        getAviCacheFileSize = 0;
        downLoadName = cell.fileName;
        //判断文件是否存在
        File file = new File(filePath + "/" + cell.fileName);

        Log.e("DrivingFileActivity", "downloadAviCache: " + cell.strTitle);
        if (file.exists()) {
            Intent intent = new Intent(mCtx, AviFilePlayer.class);
            intent.putExtra("fileName", filePath + "/" + cell.fileName);
            intent.putExtra("fileSize", 0);
            startActivityForResult(intent, 128);
            return;
        } else {
            if (ssudpFtp.downLoadFile(filePath + "/tempavi",
                    drivingPath + "/" + cell.fileName, 0, mOnDownloadAviCacheProgress) == 0) {
            }
        }
    }

    /**
     * When the remote size first becomes known, posts the message that opens the player;
     * completion posts the step that copies tempavi and its thumbnail.
     */
    private SSUDPFtp.OnProgressChangeListener mOnDownloadAviCacheProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int type, int progress) {
            switch (type) {
                case -1:
                    myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_AVI_ERR);
                    break;
                case 0:
                    if (prevprogress != progress) {
                        prevprogress = progress;
                        if (getAviCacheFileSize == 0 && ssudpFtp.fileSize > 0) {
                            getAviCacheFileSize = ssudpFtp.fileSize;
                            myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_AVI_PROGRESS);
                        }
                    }
                    break;
                case 1:
                    myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_AVI_OK);
                    break;
            }
        }
    };


    /**
     * For each checked cell, deletes the video and its thumbnail on the device, drops the cached
     * thumbnail unless the video was downloaded, and removes the cell.
     */
    private void deliteFile() {
        for (int i = 0; i < mdView.getCellSize(); i++) {
            MDView.Cell cell = mdView.getCell(i);
            if (cell.isCheck) {
                cell.isCheck = false;
                // imagePathName points into cachePath, so its file name is also the thumbnail name
                // on the device.
                File file = new File(cell.imagePathName);
                ssudpFtp.deleteFile(drivingPath + "/" + file.getName());
                ssudpFtp.deleteFile(drivingPath + "/" + cell.fileName);
                File fileAvi = new File(filePath + "/" + cell.fileName);
                if (!fileAvi.exists())
                    file.delete();
                // Removal shifts the later cells, so the scan restarts from index 0 once the loop
                // adds one to -1.
                if (mdView.removeCell(i)) {
                    i = -1;
                }
            }
        }
        mdView.updateChange();
        mdView.updateScroll();
    }

    private boolean mdviewDownloadOk;

    /**
     * Takes a full path rather than a private file name as Context.deleteFile does; returns true
     * only if the path was an existing regular file and the delete succeeded.
     */
    @Override
    public boolean deleteFile(String filePath) {
        boolean flag = false;
        //创建一个文件对象的实例，其抽象路径由给定完整执行的路径名的字符串的转换而转换而来。
        File file = new File(filePath);
        //isFile() = true的情况：文件必须存在。然后判断delete是否成功。
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * The name is the video's first eight characters plus .jpg, e.g. 5F3A1B2C_0001.avi gives
     * 5F3A1B2C.jpg; callers pass names of at least 12 characters, so the substring cannot fail.
     */
    private String getVideoPictureFileName(String videoName) {
        String jpgname = videoName.substring(0, 8);
        jpgname += ".jpg";
        if (jpgname.length() < 12)
            jpgname = null;
        return jpgname;
    }

    /**
     * Returns the text after the last dot, e.g. clip.avi gives avi; with no dot or a trailing dot
     * the whole name comes back, so "clip." fails the avi and jpg checks.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * One listed video: date holds the seconds parsed from its name and orders the list, and
     * imgName is the matching thumbnail name.
     */
    public class FileAttrib {
        String filename;
        String imgName;
        long ctime;
        long date;
        long filesize;
    }
}
