package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import www.glinkwin.com.glink.R;

/**
 * Scrollable grid of image cells with titles, optional checkboxes and progress text. The cell list
 * is guarded by this view's monitor, and scroll state is changed on mHandler's thread.
 */
public class MDView extends View
{
    @SuppressWarnings("unused")
	private final String TAG = "MDView";

    // define message marks for handler message.
    private final int MSG_SCROLL_DRAW    = 0;
    private final int MSG_UPDATE         = 1;
    @SuppressWarnings("unused")
	private final int MSG_ADD            = 2;
    @SuppressWarnings("unused")
	private final int MSG_REMOVE         = 3;
    @SuppressWarnings("unused")
	private final int MSG_DRAW           = 4;
	
    
    // colume and ratio of width to height.
    private int mColumes    = 1;
    // computed size of cell with and height.
    private int cellWidth   = 0;
    private int cellHeight  = 0;
    // paddings of the cells.
    @SuppressWarnings("unused")
	private int cellWidthPads   = 0;
    @SuppressWarnings("unused")
	private int cellHeightPads  = 0;
    private float mViewRatio = 1.0f;
    // the scroll information of view.
    private int mScrollY      = 0;
    private int mScrollMaxY   = 0;
    private int mScrollHeight = 0;
    
    // the view width and height of this class.
    private int parentWidth;
    private int parentHeight;
    // flag of move or change for cell.
    private boolean mCellChangeed = false;
    // flag of edit or no mode.
    private boolean isEdit        = false;

    // the Bitmap variable of check box checked picture And unChecked picture.
    private Bitmap ucheckedImage;
    private Bitmap checkedImage;
    private int checkImageWidth;
    
    // variable of title height.
    private int titleHeight;
    
    private int titleFontSize;
    private Typeface titleTont = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    // define variables for touch operation.
    private boolean isTouched     = false;
    
    // point value of el y of touched.
    private int downY;
    // move difference between down and up evt.
    private int moveDTY = 0;
    // move speed of scroll.
    private float mScrollSpeeds = 0.0f;

    // time of touch down, then the duration of the touch.
    private long touchTimesMs  = 0;
    // flag of is move after touch down evt.
    private boolean isActionMove    = false;
    // flag of move event enable.
    private boolean moveActionEanble =false;

    // enable or unenable view for operation to disabled.
    private boolean isEnabled       = true;
    
    //item onclick listener and its flag enable.
    private OnItemClickListener  mOnItemClickListener = null;
    
    //mark for timer and timer task.
    private Timer mTimer;
    private TimerTask task;
    
    // cell class, each cell composed of: the image path name, the image, the rectangle of the cell showed.
    // the rectangle of select image, the rectangle of file name text.
    public class Cell
    {
        public String fileName;                // the file name string.
        public String imagePathName;          // the image name of cell.
        public String strTitle;
        public int    titleColor;
        public Bitmap bitmap;                 // the image bitmap of cell.
        public Rect   showRect;               // outer rectangle of the cell.
        public Rect   selectRect;             // select rectangle of the cell.
        public boolean isCheck;               // the flag of cell selected or not.
        public boolean isShow;
        public boolean isDefImage;
        public int progress;
        private long   date;             // date time of the cell.
        private long   x;                // x motion of the cell.
        private long   y;                // y motion of the cell.

        // constructor of cell.
        public Cell(String fileName, String imagePathName, String title, long date)
        {
            this.imagePathName = imagePathName;
            
            this.date = date;
            this.fileName = fileName;
            this.strTitle = title;
            
            this.showRect     = new Rect();
            this.selectRect   = new Rect();
            this.bitmap       = null;
            this.isCheck      = false;
            this.isShow       = false;//刚添加时不显示，绘制后变为显示
            this.isDefImage   = false;
            this.titleColor   = Color.WHITE;
            this.progress     = -1;
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 30 dp at density 3.0 gives 90 px, and 5 dp at density 2.0
     * gives 10 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public MDView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    // constructor of MDView class.
    public MDView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // load chack box picture.
        ucheckedImage = BitmapFactory.decodeResource(getResources(), R.drawable.file_unselect);
        checkedImage = BitmapFactory.decodeResource(getResources(), R.drawable.file_select);
        
        checkImageWidth = MDView.dip2px(getContext(), 30);
        titleHeight = MDView.dip2px(getContext(), 20);
        titleFontSize = MDView.dip2px(getContext(), 10);
    }

    /**
     * Fling animation. It cancels any running fling, then runs every 16 ms. Speed is in px per ms,
     * so each tick moves speed × 16 px.
     */
    private void startTimer()
    {
        synchronized (this)
        {
            if(mTimer != null)
            {
                mTimer.cancel();
                task.cancel();
                mTimer = null;
            }

            task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Speed decays by 0.04 per tick toward zero. It stops once |speed| < 0.08:
                    // starting at 1.0 it sends about 23 steps (about 370 ms), the first one 15 px.
                    if(mScrollSpeeds < 0)
                    {
                        mScrollSpeeds += 0.04f;
                    }
                    else
                    {
                        mScrollSpeeds -= 0.04f;
                    }
                    
                    if(mScrollSpeeds < 0.08f &&
                        mScrollSpeeds > -0.08f)
                    {
                        // Under the view's lock, and only while this is still the current task:
                        // a newer fling's timer is left running, and a stopped one is not there.
                        synchronized (MDView.this)
                        {
                            if (task == this && mTimer != null)
                            {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            cancel();
                        }
                        return;
                    }
                    else
                    {
                        Message msg = Message.obtain();
                        msg.what = MSG_SCROLL_DRAW;
                        msg.arg1 = (int)(mScrollSpeeds * 16);
                        mHandler.sendMessage(msg);
                    }
                }

            };

            mTimer = new Timer();
            mTimer.schedule(task, 1, 16);
        }
    }

    private void stopTimer()
    {
        synchronized (this)
        {
            if (mTimer != null)
            {
                task.cancel();
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
    
    /**
     * Created when the view is constructed, so scroll updates and invalidate run on that thread's
     * looper, normally the UI thread.
     */
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            message(msg);
            super.handleMessage(msg);
        }

    };
    
    void message(Message msg)
    {

        switch (msg.what)
        {
        case MSG_SCROLL_DRAW:
        {
            // While the finger is down, scrolling is unclamped, so a drag can pass either edge.
            if(isTouched)
            {
                mScrollY += msg.arg1;
            }
            else
            {
                // After release, mScrollY is kept within [0, mScrollMaxY - mScrollHeight]. When
                // the content is shorter than the view it is 0. Hitting an edge stops the fling.
                int dty = mScrollY + msg.arg1;
                if(dty < 0)
                {//向上
                    mScrollY = 0;
                    mScrollSpeeds = 0.0f;
                }
                else if((mScrollHeight + dty) >= mScrollMaxY)
                {//向下

                    if (mScrollMaxY >= mScrollHeight)
                    {
                        mScrollY = mScrollMaxY - mScrollHeight;
                    }
                    else
                    {
                        mScrollY = 0;
                    }
                    mScrollSpeeds = 0.0f;
                }
                else
                {
                    mScrollY = dty;
                }

            }
        }

        // MSG_SCROLL_DRAW has no break and falls through to here, so every scroll step also
        // redraws.
        case MSG_UPDATE:
        {
            invalidate();
            break;
        }

        case MSG_ADD:
        {
            break;
        }

        case MSG_REMOVE:
        {
            break;
        }

        case MSG_DRAW:
        {
            break;
        }
        }
    }

    /**
     * Expects content coordinates (touch y plus mScrollY). Only cells drawn in the last frame are
     * hit-tested.
     */
    private Cell cellOnTouched(int touchX, int touchY)
    {
        Cell cell   = null;
        Cell cellItem = null;
        int cellCnt = cells.size();
        
        for (int n = 0; n < cellCnt; n++)
        {
            cellItem = cells.get(n);
            if(cellItem.isShow == false) continue;
            
            if (cellItem.showRect.contains(touchX, touchY))
            {
                cell = cellItem;
                break;
            }
        }
        return cell;
    }
    
    /**
     * Expects screen coordinates, because selectRect is set after the scroll offset is subtracted.
     */
    private Cell cellCheckBoxOnTouched(int touchX, int touchY)
    {
        Cell cell   = null;
        Cell cellItem = null;
        int cellCnt = cells.size();
        
        for (int n = 0; n < cellCnt; n++)
        {
            cellItem = cells.get(n);
            if(cellItem.isShow == false) continue;
            
            if (cellItem.selectRect.contains(touchX, touchY))
            {
                cell = cellItem;
                break;
            }
        }
        return cell;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        Paint p = new Paint();
        p.setShadowLayer(5, 3, 3, Color.BLACK);
        p.setTextSize(titleFontSize);
        p.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics   fontMetrics   = p.getFontMetrics();
        float fontHeight    = fontMetrics.top;
        float fontDescent   = fontMetrics.bottom;

        synchronized (this)
        {
            prevDraw(w, h);
            int cellCnt = cells.size();

            for (int n = 0; n < cellCnt; n++)
            {
                Cell cell = cells.get(n);

                // A cell is visible when its showRect overlaps [mScrollY, mScrollY +
                // mScrollHeight].
                if(mScrollY <= cell.showRect.bottom && 
                        (mScrollY + mScrollHeight) >= cell.showRect.top)
                {
                    cell.isShow = true;
                    // draw cell bitmap.
                    if (cell.bitmap == null || cell.isDefImage)
                    {
                    	if(cell.bitmap != null)
                    	{
                    		cell.bitmap.recycle();
                    		cell.bitmap = null;
                    	}
                    	BitmapFactory.Options  options = new BitmapFactory.Options();
                    	
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 2;
                        cell.bitmap = BitmapFactory.decodeFile(cell.imagePathName, options);
                    }
                    if(cell.bitmap == null)
                	{
                		cell.bitmap = BitmapFactory.decodeResource(this.getResources(), mDefImageID);
                		cell.isDefImage = true;
                	}
                	else
                	{
                		cell.isDefImage = false;
                	}

                    if (cell.bitmap != null)
                    {

                        Rect rSrc = new Rect(0, 0, cell.bitmap.getWidth(), cell.bitmap.getHeight());
                        Rect rDst = new Rect(cell.showRect.left, cell.showRect.top - mScrollY, cell.showRect.right, cell.showRect.bottom - mScrollY);
            
						canvas.drawBitmap(cell.bitmap, rSrc, rDst, p);
						
						// if in edit mode then draw checkbox pic.
						if (isEdit)
						{
							Bitmap bitmap;
							if (cell.isCheck)
							{
								bitmap = checkedImage;
							}
							else
							{
								bitmap = ucheckedImage;
							}
							
							rSrc.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
							// Square checkbox of checkImageWidth, inset by a quarter of its width
							// from the top and right edges. For example, 90 px is inset 22 px.
							cell.selectRect.set(rDst.right - checkImageWidth - checkImageWidth / 4,
										rDst.top + checkImageWidth / 4,rDst.right - checkImageWidth - checkImageWidth / 4 + checkImageWidth,
										rDst.top + checkImageWidth / 4 + checkImageWidth);
							canvas.drawBitmap(bitmap, rSrc, cell.selectRect, p);
							
							Log.e(TAG, this+"onDraw: ");
						}
						
						// draw the title bar of the cell.
						Rect r = new Rect(rDst.left, rDst.bottom - titleHeight, rDst.right, rDst.bottom);
						p.setColor(Color.BLACK);
						p.setAlpha(160);
						canvas.drawRect(r, p);
						
						p.setAlpha(255);
						p.setTypeface(titleTont);
						p.setColor(cell.titleColor);
						// fontMetrics.top is negative, so subtracting the average of top and
						// bottom centres the text vertically in r.
						int baseLineY = 
						    (int) (r.centerY() - fontHeight / 2 - fontDescent / 2);
						canvas.drawText(cell.strTitle, r.centerX(), baseLineY, p);
						
						// -1 means no progress. Otherwise the percentage is drawn at six times the
						// title size, and the size is then restored.
						if(cell.progress != -1)
						{
							p.setTextSize(titleFontSize * 6);
							baseLineY = (int) (rDst.centerY() - fontHeight / 2 - fontDescent / 2);
							canvas.drawText(String.format("%d%%", cell.progress), rDst.centerX(), baseLineY, p);
							p.setTextSize(titleFontSize);
						}
                    }
                }
                else
                {
                    // Off-screen cells release their bitmaps and are excluded from hit tests.
                    if(cell.bitmap != null)
                    {
                    	cell.bitmap.recycle();
                        cell.bitmap = null;
                    }
                    cell.isShow = false;//此部分内容并未被显示
                }
            }
        }
    }

    // function  for reprocession.
    private void prevDraw(int w, int h)
    {
        // Layout is recomputed only when mCellChangeed is set, as updateChange does.
        if (mCellChangeed)
            mCellChangeed = true;
        else
            return;

        int cellCnt = cells.size();

        if (mColumes == 0)
            mColumes = 1;

        // Example: w 1080, 3 columns, ratio 0.75 gives cells of 360×270. Row 1, column 2 becomes
        // (725, 275, 1075, 535), inset 5 px on each side.
        mScrollHeight = h;
        cellWidth = w / mColumes;
        cellHeight = (int) (mViewRatio * cellWidth);
        int n = 0;
        mScrollMaxY = 0;
        
        for (int i = 0; i < cellCnt;)
        {
            // Added once per row started, so a partly filled last row counts as a full row. With
            // no cells it stays 0.
            mScrollMaxY += cellHeight;
            
            for (int j = 0; j < mColumes; j++)
            {
                Cell cell = cells.get(n);

                int iLeft = j * cellWidth + 5;
                int iTop =  i * cellHeight + 5;
                int right = iLeft + cellWidth - 10;
                int bottom = iTop + cellHeight - 10;
                cell.showRect.set(iLeft, iTop, right, bottom);
                
                n++;

                if (n == cellCnt)
                    return;
            }

            i++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);//把得到的width与height设置进去
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    
    public void setIsEnabled(boolean enabled)
    {
        this.isEnabled = enabled;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        // When disabled, all touches are consumed and ignored.
        if(isEnabled == false)
            return true;
        
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            mScrollSpeeds = 0.0f;
            moveActionEanble = true;
            
            isActionMove = false;
            downY = (int) y;
            moveDTY = (int)y;
            
            Date dt = new Date();
            touchTimesMs = dt.getTime();
            
            //单击选择在编辑模式时有效
            if(isEdit)
            {
                Cell cell = cellCheckBoxOnTouched((int)x, (int)y);
                // A checkbox hit in edit mode toggles the check and suppresses the item click on
                // release.
                if(cell != null)
                {
                    cell.isCheck = !cell.isCheck;
                    update();
                    
                    moveActionEanble = false;// prevent the item click on release.
                }
            }
            
            mScrollSpeeds = 0.0f;
            break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        {
            isTouched = false;
            
            // Nothing to scroll or click with an empty list.
            if(cells.size() < 1)
                return true;
            
            if(isActionMove)
            {
                Date dt = new Date();
                touchTimesMs = dt.getTime() - touchTimesMs;

                // Speed is total travel over touch duration, e.g. 300 px upward in 150 ms gives
                // 2.0 px/ms, or 32 px per tick.
                mScrollSpeeds = (float)(moveDTY - (int)y) / touchTimesMs;

                startTimer();
            }
            else
            {
                // A zero step still runs the clamp in MSG_SCROLL_DRAW, so a drag past an edge
                // snaps back.
                Message msg = Message.obtain();
                msg.what = MSG_SCROLL_DRAW;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
            
            // A click needs less than 5 dp of vertical travel between down and up.
            if(moveActionEanble && Math.abs(moveDTY - (int)y) < MDView.dip2px(getContext(), 5))
            {
                //触发单击操作--没有进移动
                Cell cell   = null;

                cell = cellOnTouched((int) x, (int) y + mScrollY);
                if(cell != null && mOnItemClickListener != null)
                {
                    mOnItemClickListener.OnItemClick(cell);
                }
            }
            break;
        }

        case MotionEvent.ACTION_MOVE:
        {//实现上下滑动操作MSG_SCROLL_DRAW消息
            if(moveActionEanble)
            {
                if(cells.size() < 1)
                    return true;

                isTouched = true;

                Message msg = Message.obtain();
                msg.what = MSG_SCROLL_DRAW;
                msg.arg1 = downY -(int) y;
                mHandler.sendMessage(msg);

                downY = (int) y;
                isActionMove = true;
            }
            break;
        }

        }
        
        return true;
    }

    // function for set ratio of width to height of cell.
    public void setViewRatio(float ratio)
    {
        mViewRatio = ratio;
    }

    public void setColumes(int clums)
    {
        mColumes = clums;
    }
    
    public void updateScroll()
    {
        Message msg = Message.obtain();
        msg.what = MSG_SCROLL_DRAW;
        msg.arg1 = 0;
        // Sends MSG_SCROLL_DRAW with arg1 0, which clamps the scroll and redraws.
        mHandler.sendEmptyMessage(MSG_SCROLL_DRAW);
    }
    
    // function for update view, if in external thread call this function,
    // then the view will be re-draw.
    public void updateChange()
    {
        mCellChangeed = true;
        update();
    }

    // function for update view, if in external thread call this function,
    // then the view will be re-draw.
    public void update()
    {
        // Only posts to mHandler, so it can be called from another thread.
        mHandler.sendEmptyMessage(MSG_UPDATE);
    }

    // function for remove a cell at assigned position.
    public boolean removeCell(int n)
    {
        synchronized (this)
        {
            if (cells.size() > n)
            {
                cells.remove(n);
                return true;
            }

            return false;
        }
    }

    // cell vector of the whole cells.
    public ArrayList<Cell> cells = new ArrayList<Cell>();

    // function for add a cell at the at the bottom o the vector list.
    public Cell addCell(String fileName, String imagePathName, String title, long date)
    {
        synchronized (this)
        {
            Cell cell = new Cell(fileName, imagePathName, title, date);
            cells.add(cell);
            return cell;
        }
    }

    // function for add a cell at assigned position of the vector list.
    public Cell addCell(int pos, String fileName, String imagePathName, String title, long date)
    {
        synchronized (this)
        {
            Cell cell = new Cell(fileName, imagePathName, title, date);
            cells.add(pos, cell);
            return cell;
        }
    }

    // function for set mode for edit, if in edit mode, then
    // a check box will be added at the right-top of the cell,
    // using for delete the selected file and so on.
    public boolean setEditEnable(boolean editMode)
    {
        // Edit mode can be entered only when there are cells, and then it returns true. Leaving it
        // clears every check.
        boolean result = false;
        int     cellCnt = cells.size();

        if (cellCnt > 0)
        {
            isEdit = editMode;
            if(isEdit == false)
            {
                for (int n = 0; n < cellCnt; n++)
                {
                    Cell cell = cells.get(n);
                    cell.isCheck = false;
                }
            }
            update();
            result = true;
        }
        else
        {
            isEdit = false;
        }

        return result;
    }

    public int mDefImageID = 0;
    public void setDefaultImage(int id)
    {
    	mDefImageID = id;
    }
    
    // function for set the title color of cell.
    public boolean setCellTitleColor(int pos, int color)
    {
        boolean result = false;
        int     cellCnt = cells.size();

        if (cellCnt >= 1 && cellCnt > pos)
        {
            Cell cell = cells.get(pos);
            
            cell.titleColor = color;
            result = true;
        }
        
        return result;
    }

    // function for get cell size or cell count.
    public int getCellSize()
    {
        return cells.size();
    }

    // function for get the cell object at assigned position.
    public Cell getCell(int pos)
    {
        return cells.get(pos);
    }
    public interface OnItemClickListener
    {
        public void OnItemClick(Cell cell);
    }
    
    // function for get the file name string of the cell at assigned position.
    public String getCellFileName(int pos)
    {
        Cell cell = cells.get(pos);
        return cell.fileName;
    }

    // function for set the item of the listener, the listener is called when
    // user touched the cell move operation is not performed.
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }
}
