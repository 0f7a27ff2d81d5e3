/*
 * Serializable holder for one downloadable recording: its file name, size and list position, plus
 * a source and an output location for both a video and an image. Each field is only set and read
 * through plain accessors, with no checks or derived values.
 */
package www.glinkwin.com.glink.mode;

import java.io.Serializable;

/**
 * Every field is a String, int or long, so an instance can be written whole to an object stream.
 */
public class DownloadAviMode implements Serializable{
	private String FileName;
	private String ImgUrl;
	private String AviUrl;
	private String AviOutUrl;
	private String ImgOutUrl;
	private int Position;
	private long FileSize;

	public String getImgOutUrl() {
		return ImgOutUrl;
	}
	public void setImgOutUrl(String imgOutUrl) {
		ImgOutUrl = imgOutUrl;
	}
	public String getAviOutUrl() {
		return AviOutUrl;
	}
	public void setAviOutUrl(String aviOutUrl) {
		AviOutUrl = aviOutUrl;
	}
	
	public int getPosition() {
		return Position;
	}
	public void setPosition(int position) {
		Position = position;
	}
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	public long getFileSize() {
		return FileSize;
	}
	public void setFileSize(long fileSize) {
		FileSize = fileSize;
	}
	public String getImgUrl() {
		return ImgUrl;
	}
	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}
	public String getAviUrl() {
		return AviUrl;
	}
	public void setAviUrl(String aviUrl) {
		AviUrl = aviUrl;
	}


}
