package www.glinkwin.com.glink.mode;

/**
 * One grid cell: a picture (local path), a name and a checkbox that may be hidden.
 */
public class LGGridViewItemMode {
	private String name;
	private String imgURL;
	private boolean check;
	private boolean checkVisibility;

	public String getName() {
		return name;
	}

	public String getImgURL() {
		return imgURL;
	}

	public boolean isCheck() {
		return check;
	}

	public boolean isCheckVisibility() {
		return checkVisibility;
	}
}
