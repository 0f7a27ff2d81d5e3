/*
 * Holds every storage path under one root folder on external storage; initGlobalPath must run
 * first to set it and the database file names. Each device gets the folder root/cid with ten fixed
 * subfolders from usrFoderName. initUsrPath creates that tree and deleteUsrFolder removes it
 * recursively. The getters only join strings and create nothing.
 */
package www.glinkwin.com.glink.ui;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePathManager {

    public static String deviceDatabaseName;
    public static String rtmsgListName;
    public static String rtmsgCfgName;
    public static String pushMsgDatabaseName;
    public static String pathname;// 地址
    public static String soundPath;
    private static FilePathManager singleton = null;
    public static String usrPath;
    private static String folderName;

    /**
     * Getters use fixed indexes into this list; for example, index 7 is camcache. Reordering or
     * inserting entries changes which folder each getter returns.
     */
    private static final ArrayList<String> usrFoderName = new ArrayList<>(
            Arrays.asList("rtmsg", "camvideo", "camphoto", "video", "photo", "document", "hitvideo", "camcache",
                    "hitcache", "photocache"));

    public String getFacePhotoName(String cid) {
        // The face photo is kept in the rtmsg folder, at index 0.
        return pathname + "/" + cid + "/" + usrFoderName.get(0) + "/face.jpg";
    }

    public String getUsrSetingPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(0);
    }

    public String getUsrPath(String cid) {
        return pathname + "/" + cid;
    }

    public static String getRtmsgPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(0);
    }

    public static String getCamVideoCachePath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(7);
    }

    public static String getHitVideoCachePath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(8);
    }

    public static String getPhotoCachePath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(9);
    }

    public static String getHitVideoPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(6);
    }

    public static String getCamVideoPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(1);
    }

    public static String getCamPhotoPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(2);
    }

    public String getVideoPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(3);
    }

    public String getPhotoPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(4);
    }

    public String getDocumentPath(String cid) {
        return pathname + "/" + cid + "/" + usrFoderName.get(5);
    }

    // 初始化cid文件夹目录
    public static void initUsrPath(String cid) {//根据,cid设置文件夹
        // mkdir creates only the last level, so the root must already exist from initGlobalPath.
        // The results of mkdir are ignored.
        File file = new File(pathname + "/" + cid + "/");
        if (!file.exists()) {
            file.mkdir();//mkdir()：创建此抽象路径名指定的目录  mkdirs()：创建包括父路径名的此抽象路径名指定的目录
        }
        for (int i = 0; i < usrFoderName.size(); i++) {
            File file1 = new File(pathname + "/" + cid + "/" + usrFoderName.get(i) + "/");
            if (!file1.exists()) {
                file1.mkdir();
            }
        }
    }

    // 删除cid文件夹,并删除目录下所有
    public static void deleteUsrFolder(String cid) {
        // usrPath is set equal to pathname, so this removes the same tree that initUsrPath builds.
        DeleteFile(new File(usrPath + "/" + cid + "/"));
    }

    /**
     * Deletes depth first: children are removed before their directory, since delete fails on a
     * non-empty one. A null from listFiles is treated as an empty folder, and delete results are
     * ignored.
     */
    public static void DeleteFile(File file) {
        if (file.exists() == false) {
            return;
        } else {
            if (file.isFile()) {
                file.delete();
                return;// 结束此方法
            }
            if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                if (childFile == null || childFile.length == 0) {
                    file.delete();
                    return;
                }
                for (File childFile1 : childFile) {
                    DeleteFile(childFile1);
                }
                file.delete();
            }
        }
    }

    // 程序启动时候初始化路径
    public static void initGlobalPath(String name) {
        folderName = name;
        // Example: name "X" gives the root <external storage>/X, and the device database becomes
        // <external storage>/X/database/device.db.
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName;
        // 数据库文件地址
        deviceDatabaseName = pathname + "/database/device.db";
        rtmsgListName = pathname + "/database/rtmsg.lst";
        rtmsgCfgName = pathname + "/database/rtmsg.cfg";
        pushMsgDatabaseName = pathname + "/database/pushmsg.db";
        usrPath = pathname;
        soundPath = pathname + "/database/sound";
        File file = new File(pathname + "/");
        if (!file.exists()) {
            file.mkdir();
        }
        File file1 = new File(pathname + "/database/");
        if (!file1.exists()) {
            file1.mkdir();
        }
        File file2 = new File(soundPath);
        if (!file2.exists()) {
            file2.mkdir();
        }
        File file3 = new File(usrPath + "/");
        if (!file3.exists()) {
            file3.mkdir();
        }
    }

    /**
     * Creates the single instance on the first call and returns it afterwards. It holds no state
     * of its own; every path comes from static fields.
     */
    public static FilePathManager getInstance() {
        if (singleton == null) {
            singleton = new FilePathManager();
        }
        return singleton;
    }


}
