/*
 * Builds a sectioned list in which each LGListViewItemMose is either a title row with text or a
 * content row holding a GridView of LGGridViewItemMode cells. Two view types keep each recycled
 * row matched to its layout. Each content bind gives its GridView a new LGGridViewAdapter over the
 * item's content list. A tap on a grid cell passes that cell's checkbox, its model and its index
 * to the OnItemAdapterClikcList callback, then the whole list is refreshed so changed models are
 * redrawn.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.mode.LGGridViewItemMode;
import www.glinkwin.com.glink.mode.LGListViewItemMose;

public class LGListViewAdapter extends BaseAdapter {

    private static final String TAG = LGListViewAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private ArrayList<LGListViewItemMose> mData;
    private Context context;

    /**
     * Keeps the Context so each content row can build its own LGGridViewAdapter.
     */
    public LGListViewAdapter(Context context, ArrayList<LGListViewItemMose> mData) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mData = mData;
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

    /**
     * Title items are type 0 and every other type is 1; getView uses these values to pick a
     * layout, and they must stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        LGListViewItemMose item = (LGListViewItemMose) getItem(position);
        return item.getmType() == LGListViewItemMose.Type.title ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // With two types, the list only hands back a recycled view that was built for a row of the
        // same type.
        return 2;
    }

    @Override
    public View getView(final int itemPosition, View convertView, ViewGroup parent) {
        LGListViewItemMose item = (LGListViewItemMose) getItem(itemPosition);
        int type = this.getItemViewType(itemPosition);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Only the holder field that matches the layout is filled; the other stays null and is
            // read only for rows of the other type.
            if (type == 0) {
                convertView = inflater.inflate(R.layout.item_title, parent, false);
                holder.titleTv = (TextView) convertView.findViewById(R.id.tv);
            } else if (type == 1) {
                convertView = inflater.inflate(R.layout.item_context, parent, false);
                holder.gv = (GridView) convertView.findViewById(R.id.gridview);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The item's own type decides the binding, so a non-title type other than content gets the
        // grid layout but no binding.
        if (item.getmType() == LGListViewItemMose.Type.title) {
            holder.titleTv.setText(item.getTitleName());
        } else if (item.getmType() == LGListViewItemMose.Type.content) {
            if (item.getContentList() != null) {
                holder.gv.setAdapter(new LGGridViewAdapter(context, item.getContentList()));
            } else {
                // A reused row keeps no cells of the row bound into it before.
                holder.gv.setAdapter(null);
            }
            // A new listener on each bind captures itemPosition, so a recycled row reports the
            // item it now shows.
            holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The row's model is fetched again at tap time, so the callback gets whatever
                    // model is at that position now.
                    LGListViewItemMose item = (LGListViewItemMose) getItem(itemPosition);
                    // The box is the tapped cell's own: cells are recycled, so the grid's box list is
                    // in inflation order, not item order.
                    CheckBox bx = (CheckBox) view.findViewById(R.id.grid_item_check);
                    OnItemAdapterClickList.itemClickList(bx, item.getContentList().get(position), position);
                    // Redraws every row, which rebuilds each content grid with a fresh
                    // LGGridViewAdapter from the possibly changed models.
                    LGListViewAdapter.this.notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    private OnItemAdapterClikcList OnItemAdapterClickList;

    /**
     * Must be set before any grid cell is tapped, as the cell listener calls it without a null
     * check.
     */
    public void setOnItemAdapterClickList(OnItemAdapterClikcList li) {
        OnItemAdapterClickList = li;
    }

    public interface OnItemAdapterClikcList {
        void itemClickList(CheckBox check, LGGridViewItemMode mode, int position);
    }

    public static class ViewHolder {
        public TextView titleTv;
        public GridView gv;
    }
}
