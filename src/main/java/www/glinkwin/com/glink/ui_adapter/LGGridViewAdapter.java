/*
 * Adapts LGGridViewItemMode cells to the grid_itme_layout view, each showing a name, an image
 * loaded from the item's URL and a checkbox. The item sets both the box's checked state and its
 * visibility. Views are recycled through a ViewHolder, and every checkbox created by inflation is
 * also collected in a list that callers can read.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.Utils.ImageLoader;
import www.glinkwin.com.glink.mode.LGGridViewItemMode;

public class LGGridViewAdapter extends BaseAdapter {
    private static final String TAG = LGGridViewAdapter.class.getSimpleName();


    private LayoutInflater inflater;
    private ArrayList<LGGridViewItemMode> mData;

    /**
     * Grows by one box for each inflated cell, never on rebinds, so it holds one box per view the
     * grid created, in creation order, not one per item.
     */
    private ArrayList<CheckBox> CheckBoxList = new ArrayList<CheckBox>();

    public LGGridViewAdapter(Context context, ArrayList<LGGridViewItemMode> data) {
        super();
        inflater = LayoutInflater.from(context);
        mData = data;
    }

    /**
     * Returns the live list itself, so callers see boxes added by later inflation.
     */
    public ArrayList<CheckBox> getCheckBoxList() {
        return CheckBoxList;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LGGridViewItemMode item = (LGGridViewItemMode) getItem(position);
        ViewHolder v ;
            // A cell is inflated and its child views looked up only when there is no view to
            // recycle; otherwise the holder comes from the view's tag.
            if(convertView == null) {
                v = new ViewHolder();
                convertView = inflater.inflate(R.layout.grid_itme_layout, parent, false);

                v.img = (ImageView) convertView.findViewById(R.id.grid_item_img);
                v.tv = (TextView) convertView.findViewById(R.id.grid_item_tv);
                v.check = (CheckBox) convertView.findViewById(R.id.grid_item_check);
                CheckBoxList.add(v.check);
                convertView.setTag(v);
            }else {
                v = (ViewHolder) convertView.getTag();
            }
            v.tv.setText(item.getName());
            // The checked state comes from the item on every bind, so a recycled cell never keeps
            // the previous item's tick; GONE hides the box and frees its space.
            v.check.setChecked(item.isCheck());
            if(item.isCheckVisibility()) {
                v.check.setVisibility(View.VISIBLE);
            }else {
                v.check.setVisibility(View.GONE);
            }
            // On every bind, including recycled cells, asks the ImageLoader obtained with 3 and
            // Type.FIFO to load the item's image URL into this cell's ImageView.
            ImageLoader.getInstance(3, ImageLoader.Type.FIFO)
                    .loadImage(item.getImgURL(),v.img);
        return convertView;
    }

    class ViewHolder {
        public ImageView img;
        public TextView tv;
        public CheckBox check;
    }
}
