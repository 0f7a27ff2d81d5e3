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

	public void setName(String name) {
		this.name = name;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean isCheckVisibility() {
		return checkVisibility;
	}

	public void setCheckVisibility(boolean checkVisibility) {
		this.checkVisibility = checkVisibility;
	}
}
