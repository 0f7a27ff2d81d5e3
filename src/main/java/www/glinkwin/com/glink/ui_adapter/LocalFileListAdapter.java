/*
 * Binds a list of local file entries, each a HashMap with keys isdir, filename, deep, ctime,
 * filesize, isChecked and process, to rows of the camera_fileitem layout. For the entry at a row's
 * position, getView picks a label and an icon. For files it also formats the time and size, and it
 * swaps the checkbox for a progress bar while process lies strictly between 0 and 100. Every row
 * tap goes to the OnItemClickListener, with -1 for directories and the position for files.
 * Checkbox changes go to the CheckboxListener, which must be set before rows are bound.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.FTPUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.View.DownloadProcess;

public class LocalFileListAdapter extends BaseAdapter {

    private Context context;
    private FTPClient ftp = FTPUtils.getInstance().getftp();

    /**
     * Backing entries, held by reference from the caller; getView reads them by position and the
     * listeners re-read them when they fire.
     */
    private List<HashMap<String, Object>> list;

    private LayoutInflater inflater;

    /**
     * Set from the current entry at the start of each getView call and read only within that call.
     */
    private boolean isdir;

    private boolean checked = false;

    /**
     * Called on every checkbox change without a null check, so setCheckboxListener must run before
     * rows are bound.
     */
    private CheckboxListener checkboxListener;

    private FileController fileController;

    /**
     * Public and static, so one list is shared by every instance and readable from other classes;
     * entries include the dot and match case-sensitively.
     */
    public static final ArrayList<String> movFileEixt = new ArrayList<String>(Arrays.asList(new String[]{
            ".MKV", ".mkv", ".MOV", ".mov", ".AVI", ".avi", ".MP4", ".mp4", ".M4V", ".m4v", ".3GP", ".3gp", ".3GPP", ".3gpp",
            ".3G2", ".3g2", ".3GPP2", ".3gpp2", ".WMV", ".wmv"}
    ));

    /**
     * Same matching rules as the video list; "IMG.Jpg" matches neither list and falls to the
     * unknown icon.
     */
    public static final ArrayList<String> photoFileEixt = new ArrayList<String>(Arrays.asList(new String[]{
            ".JPG", ".jpg", ".JPEG", ".jpeg", ".GIF", ".gif", ".PNG", ".png", ".BMP", ".bmp", ".WBMP", ".wbmp"
    }));

    private OnItemClickListener mOnItemClickListener;         //item点击回调

    /**
     * Receives taps for every row, directories and files alike.
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public interface OnItemClickListener {
        void OnItemClick(int position, String filename);
    }

    /**
     * Keeps the caller's list reference as is and gets the FileController instance used for the
     * row height.
     */
    public LocalFileListAdapter(Context context, List<HashMap<String, Object>> list) {
        super();
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
        fileController = FileController.getInstance();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        isdir = list.get(position).get("isdir").toString().equals("yes");
        final ViewHolder holder;
        // A row is inflated only when there is no recycled view; its children are looked up once
        // and cached in a ViewHolder set as the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.camera_fileitem, parent, false);
            // Row height is a twelfth of FileController.ScreenHeight(context), e.g. 2400 gives
            // 200.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fileController
                    .ScreenHeight(context) / 12));
            holder.tv_fcreate_time = (TextView) convertView.findViewById(R.id.tv_fcreate_time);
            holder.tv_process = (TextView) convertView.findViewById(R.id.tv_process);
            holder.download_process = (DownloadProcess) convertView.findViewById(R.id.process);
            holder.box = (CheckBox) convertView.findViewById(R.id.id_checkBox);
            holder.tv_filename = (TextView) convertView.findViewById(R.id.tv_filename);
            holder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // A new listener is attached each bind so a recycled row reports its current position, and
        // the entry is re-read at tap time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mOnItemClickListener != null) {
                    if (list.get(position).get("isdir").toString().equals("yes")) {
                        // Directories are reported as position -1 with the stored folder name and
                        // files with their row position, so the callback can tell the two apart by
                        // the sign of the first argument.
                        mOnItemClickListener.OnItemClick(-1, list.get(position).get("filename").toString());
                    } else {
                        mOnItemClickListener.OnItemClick(position, list.get(position).get("filename").toString());
                    }
                }
            }
        });
        holder.box.setClickable(true);
        // Attached before setChecked below, so a change from the recycled box's state to the
        // stored state is also sent through sendStatu for this position.
        holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkboxListener.sendStatu(isChecked, position);
            }
        });


        // Only the exact string "yes" ticks the box.
        if ((list.get(position).get("isChecked").toString()).equals("yes")) {
            holder.box.setChecked(true);
        } else {
            holder.box.setChecked(false);
        }
        // Clears any selected state a recycled box may carry; the checked state was set just
        // above.
        holder.box.setSelected(false);
        String filename = list.get(position).get("filename").toString();

        // Only top-level directories (deep 0) with one of five known names get a localized label;
        // deep must be stored as an Integer.
        if ((int) (list.get(position).get("deep")) == 0 && isdir) {
            if (filename.equals("camphoto")) {
                filename = context.getString(R.string.str_disk_camphoto);
            } else if (filename.equals("camvideo")) {
                filename = context.getString(R.string.str_disk_camvideo);
            } else if (filename.equals("document")) {
                filename = context.getString(R.string.str_disk_document);
            } else if (filename.equals("photo")) {
                filename = context.getString(R.string.str_disk_photo);
            } else if (filename.equals("video")) {
                filename = context.getString(R.string.str_disk_movie);
            }
        }
        holder.tv_filename.setText(filename);
        BitmapDrawable bd;
        // The directory at position 0 gets the fileback icon; every other directory gets the
        // folder icon.
        if (isdir) {
            if (position == 0) {
                bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fileback);
            } else {
                bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_icon);
            }
        } else {
            // With no dot, fileExit stays null and the unknown icon is used. Otherwise the text
            // from the last dot on is matched, so "a.tar.gz" gives ".gz" and the unknown icon, and
            // "clip.MOV" gives the video icon.
            int idx = filename.lastIndexOf(".");
            String fileExit = null;
            if (idx >= 0) {
                fileExit = filename.substring(idx);
            }

            if (fileExit == null) {
                bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
            } else {
                if (movFileEixt.contains(fileExit)) {
                    bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.video_icon);
                } else {
                    if (photoFileEixt.contains(fileExit)) {
                        bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.picture_icon);
                    } else {
                        bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
                    }

                }
            }
        }
        holder.file_icon.setImageBitmap(bd.getBitmap());
        if (!isdir) {
            // ctime holds seconds as text; it is parsed and scaled to milliseconds, then formatted
            // in the default time zone.
            long ctime = Long.parseLong(list.get(position).get("ctime").toString()) * 1000;
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sDateFormat.format(ctime);
            // filesize must be a Long. Division truncates, so 1023 bytes shows "1023B", 2047 bytes
            // "1KB" and 2,097,152 bytes "2MB".
            long filesize = (long) (list.get(position).get("filesize"));
            if (filesize < 1024) {
                date += "  " + filesize + "B";
            } else {
                if (filesize >= 1024 * 1024) {
                    date += "  " + filesize / 1024 / 1024 + "MB";
                } else
                    date += "  " + filesize / 1024 + "KB";
            }


            holder.tv_fcreate_time.setText(date);
        } else {
            // Directories show a blank in place of the time and size.
            holder.tv_fcreate_time.setText(" ");
        }
        // process is an Integer percentage; 0 and 100 show the checkbox, while e.g. 30 hides it
        // and shows the bar with "30%".
        int process = (int) (list.get(position).get("process"));
        if (process == 100 || process == 0) {
            holder.download_process.setVisibility(View.INVISIBLE);
            holder.box.setVisibility(View.VISIBLE);
            holder.tv_process.setVisibility(View.INVISIBLE);

        } else {
            holder.box.setVisibility(View.INVISIBLE);
            holder.download_process.setVisibility(View.VISIBLE);
            holder.download_process.setProcess(process);
            holder.tv_process.setVisibility(View.VISIBLE);
            holder.tv_process.setText(process + "%");
        }


        return convertView;
    }

    /**
     * Must be called before the list binds rows, since every checkbox change calls this listener.
     */
    public void setCheckboxListener(CheckboxListener mcheckboxListener) {
        this.checkboxListener = mcheckboxListener;
    }

    public interface CheckboxListener {
        void sendStatu(boolean istrue, int position);
    }

    /**
     * Caches a row's child views so recycled rows skip the lookups.
     */
    class ViewHolder {
        public CheckBox box;
        public TextView tv_filename;
        public TextView tv_fcreate_time;
        public ImageView file_icon;
        public TextView tv_process;
        public DownloadProcess download_process;
    }
}
