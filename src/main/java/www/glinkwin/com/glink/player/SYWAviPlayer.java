/*
 * Java face of a native AVI player. openFile creates a native player and keeps its integer handle,
 * each control or query passes that handle and a command code to playerCommand, and closeFile
 * frees it and resets the handle to 0. A file size above 0 at construction marks the player as a
 * cache player, which limits seeks to the frames reported as available instead of the total. Calls
 * are expected in the order open, then play, seek or query, then close.
 */
package www.glinkwin.com.glink.player;

public class SYWAviPlayer {
	
	/**
	 * Command codes sent as the second argument of playerCommand; their values must match those
	 * the native side expects.
	 */
	private static final int CMD_PLAY             = 0;     
	private static final int CMD_PAUSE            = 1;     
	private static final int CMD_FRAMES_TO_MS     = 2;      
	private static final int CMD_CUR_MS           = 3;          
	private static final int CMD_TOTAL_MS         = 4;          
	private static final int CMD_TOTAL_FRAMES     = 5;
	private static final int CMD_CUR_FRAMES       = 6;
	private static final int CMD_SEEK_FRAMES      = 7;
	private static final int CMD_PLAY_SEEK_FRAMES = 8;
	private static final int CMD_VALUED_FRAMES    = 9;
	private static final int CMD_STATUS           = 10;  
	
	/**
	 * True only when built with a size above 0; getValuedFrames then asks the native side for
	 * available frames instead of using the total.
	 */
	private boolean isCacehPlayer;
	private long mFileSize = 0;
	
	public SYWAviPlayer(long fileSize){
		mFileSize = fileSize;
		if(mFileSize > 0){
			isCacehPlayer = true;
		}
		else{
			isCacehPlayer = false;
		}
	}
	
	/**
	 * Does nothing when no file is open.
	 */
	public void play(boolean play)
	{
		if(playerHandle != 0){
			if(play)
				playerCommand(playerHandle, CMD_PLAY, 0, 0, 0);
			else
				playerCommand(playerHandle, CMD_PAUSE, 0, 0, 0);
		}
	}
	public int getTotalFrames()
	{
		return playerCommand(playerHandle, CMD_TOTAL_FRAMES, 0, 0, 0);
	}
	public int getCurFrames()
	{
		return playerCommand(playerHandle, CMD_CUR_FRAMES, 0, 0, 0);
	}
	public int getCurTimes()
	{
		return playerCommand(playerHandle, CMD_CUR_MS, 0, 0, 0);
	}
	public int getTotalTimes()
	{
		return playerCommand(playerHandle, CMD_TOTAL_MS, 0, 0, 0);
	}
	public int getValuedFrames()
	{
		return isCacehPlayer?playerCommand(playerHandle,CMD_VALUED_FRAMES,0,0,0):getTotalFrames();				
	}
	public int seekFrames(int frames)
	{
		// Clamps the request to the frames available: asking for 500 when 320 are available seeks
		// to 320 and returns 320, so the caller learns where playback really went.
		if(frames>getValuedFrames()){
			frames = getValuedFrames();			
		}
		playerCommand(playerHandle, CMD_SEEK_FRAMES, frames, 0, 0);
		return frames;
	}
	
	/**
	 * 0 means no file is open; play, closeFile and getDecoder check for it.
	 */
	private int playerHandle = 0;
	public int openFile(String path)
	{		
		// The path is passed as bytes in the platform default charset, with the file size that
		// decides cache mode.
		playerHandle = playerNew(path.getBytes(),mFileSize);
		return playerHandle;
	}
	public void closeFile()
	{
		if(playerHandle != 0){
			playerFree(playerHandle);
			// Reset after freeing so a second closeFile does not free the same handle again.
			playerHandle = 0;
		}
	}
	public int getDecoder()
	{
		if(playerHandle != 0){
			playerGetDecoder(playerHandle);
			return playerGetDecoder(playerHandle);
		}
		return 0;
	}

	/**
	 * JNI methods; their library must be loaded before any call, or the call throws
	 * UnsatisfiedLinkError.
	 */
	private  native int playerNew(byte[] path,long mFileSize);
	private  native int playerFree(int handle);
	private  native int playerCommand(int handle,int command,int v1,int v2,int v3);
	private  native int playerGetDecoder(int handle);	
}
