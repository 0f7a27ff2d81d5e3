/*
 * Row model for a list that mixes heading rows and content rows: mType picks the kind, titleName
 * holds the heading text and contentList holds the grid items shown in a content row.
 */
package www.glinkwin.com.glink.mode;

import java.util.ArrayList;

public class LGListViewItemMose {
	private static final String TAG = "LGListViewItemMose";
	
	private String titleName;
	private Type mType;
	private ArrayList<LGGridViewItemMode> contentList;
	
	public ArrayList<LGGridViewItemMode> getContentList() {
		return contentList;
	}

	/**
	 * Stores the list reference as given, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setContentList(ArrayList<LGGridViewItemMode> contentList) {
		this.contentList = contentList;
	}

	public Type getmType() {
		return mType;
	}

	public void setmType(Type mType) {
		this.mType = mType;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	/**
	 * The two row kinds that a list adapter can switch on.
	 */
	public  enum Type{
		title,
		content
	}
}
