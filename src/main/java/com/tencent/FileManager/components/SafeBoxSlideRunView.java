/*
 * Draws a two-panel safe-box screen: a left panel with a "create" button, and a right panel with a
 * slider knob that opens the box when it is dragged far enough to the right. Bitmaps and clip
 * paths are built lazily on the first draws, once the view size is known. They are built in a
 * fixed order because later steps read sizes that earlier steps set. Touch handlers only update
 * targets and flags. onDraw then calls isRunAgain, which advances the opening slide or the knob by
 * one step per frame and invalidates again while motion remains. Outcomes are reported through
 * three Listen callbacks that the owner sets.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.LyFileManager.R;

public class SafeBoxSlideRunView extends View{

    /**
     * Context for resources and display density; every constructor sets it, and dip2px and every
     * bitmap decode read it.
     */
    Context con = null;
    /**
     * View size in pixels, cached by onDraw on the first draw that sees a nonzero width; every
     * cached bitmap and path is sized from these values.
     */
    int w = 0;
    int h = 0;
    
    // 左侧
    float Lx = 0;
    
    // 右侧
    float Rx = 0;
    
    // 分隔圆心扩展半径
    float Cr = 0;
    
    // 绘制滑动距离
    float silpCx = 0;
    
    // 左侧图片 只画一次
    Bitmap mLeftBmp = null;
    /**
     * Outline of the left panel, built in drawLeftBmp: a closed shape whose right edge has a
     * semicircular notch of radius Cr around the view center.
     */
    Path mLPath;
    Paint mLinePaint;
    Paint mLpaint;
    
    /**
     * Records which element the current gesture began on; onTouchEvent sets it on ACTION_DOWN and
     * uses it to route the following MOVE and UP events.
     */
    final int in_no = -1; // button上无焦点
    final int in_newButtton = 1; // newButton上有焦点
    final int in_slip = 2; // slip 上有焦点
    int touchFocus = in_no;
    // new 创建保险箱
    Rect mNewButtonRect = null; // 创建保险箱按钮rect 规定此矩形为后期绘制按钮大小类似tip帖子右侧有字体的tip按钮大小
    /**
     * Top-left position of the button in dip, converted with dip2px on each draw.
     */
    float mNewButtonRectLeft = 29;
    float mNewButtonRectTop = 24;
    Bitmap mNewButtonNormal = null;
    Bitmap mNewButtonTouch = null;
    /**
     * Pressed state: set on ACTION_DOWN, cleared when the finger moves out of the button or lifts.
     */
    boolean mNewButtonIsTouch = false;
    Listen onNewSafeBox = null;
    
    // right 分隔圆形一半 只画一次
    Bitmap mCircleHalfBmp = null;
    // 向上箭头bmp
    Bitmap mCircleUpBmp = null;
    // 向下箭头bmp
    Bitmap mCircleDownBmp = null;
    // circle 背景box
    Bitmap mCircleBackBmp = null;
    // 移动点按钮
    Bitmap mCircleBmp = null;
    /**
     * Knob bounds in view coordinates, created by initBmp; isRunAgain moves its left edge toward
     * silpGotoX. It is drawn offset by Rx but hit-tested without that offset.
     */
    RectF mSlipCircleRect = null;
    
    // 滑动点 记录当前滑动到的点坐标
    boolean mSlipCircleIsTouch = false;
    /**
     * Finger x at ACTION_DOWN; silpCx holds the knob's left edge at that same moment, and the drag
     * distance is added to it.
     */
    int silpDownX = 0;
    /**
     * Left edge the knob is animating toward; the touch handling never sets it below the centered
     * position (w - knob width)/2.
     */
    int silpGotoX = 0;
    /**
     * Fired when the knob's left edge reaches three quarters of the view width.
     */
    Listen onOpenSafeBox = null;
    

    // 右侧图片 只画一次
    Bitmap mRightBmp = null;
    Path mRPath;
    Paint mRpaint;
    
    // boot 相关
    boolean isOpenRun = false;
    /**
     * Opening slide duration in milliseconds, counted after a 200 ms hold.
     */
    long RUNTIMER = 1500;
    long startOpenRunTime = 0;
    /**
     * Invoked by isRunAgain once the left panel has moved a full width off-screen.
     */
    Listen onOpenRunCB= null;
    
    /**
     * Every constructor only keeps the context; no drawing resources exist until the first onDraw.
     */
    public SafeBoxSlideRunView(Context context) {
        super(context);
        this.con = context;
    }
    
    public SafeBoxSlideRunView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.con = context;
    }
    public SafeBoxSlideRunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.con = context;
    }	

    /**
     * Puts both panels back in the closed position and records the start time; invalidate starts
     * the frame loop in onDraw, which plays the slide.
     */
    public void start()
    {
        Lx = 0;
        Rx = 0;
        touchFocus = in_no;
        isOpenRun = true;
        startOpenRunTime = System.currentTimeMillis();
        invalidate();
    }
    /**
     * Clears the run flag and the offsets without invalidating, so the panels reappear in place on
     * the next draw.
     */
    public void stop() {
        touchFocus = in_no;
        Lx = 0;
        Rx = 0;
        isOpenRun = false;
    }
    // 是否还需要调用动画
    // 1 ---boot开始动画
    // 2---设置固定位置和焦点位置移动处理
    private boolean isRunAgain()
    {
        // Returns true when another frame is needed. While the opening slide runs, only the panel
        // offsets advance. Otherwise the knob is stepped toward its target, and the code decides
        // whether it springs back or opens.
        boolean _isRunAgain = false;
        if (isOpenRun) {
            if (Lx > -w) {
                long ts = System.currentTimeMillis();
                // A clock set backwards would give a negative elapsed time, so the start is
                // clamped to now.
                if (startOpenRunTime > ts) { // 出现错误
                    startOpenRunTime = ts;
                }
                ts -= startOpenRunTime;
                // Example with w=720: 950 ms elapsed gives ts=750, so Lx = -720*750/1500 = -360
                // and Rx = 360. The division is on long values, so the result is truncated before
                // it is stored as a float.
                ts = ts<200?0:(ts-200); //开始一段时间后再动画并减去静止
                Lx = -w*ts/RUNTIMER;
                Rx = -Lx;
                // The early return keeps the knob still while the panels slide.
                return true;
            }
            else {
                // Once Lx <= -w, this branch runs on every later pass while isOpenRun stays true,
                // so the callback repeats until stop() clears the flag.
                if (onOpenRunCB != null) {
                    onOpenRunCB.Listen();
                }
            }
        }
        
        if (mSlipCircleRect != null) { // 中间的点点
            if (mSlipCircleRect.left != silpGotoX) {
                final float sbw = mSlipCircleRect.width();
                // Step per frame: 15 dip, for example 30 px at density 2.
                int speed = dip2px(15);
                // The knob is animated only while its left edge is below 3w/4; a knob already
                // beyond that point is snapped to the center by the else branch.
                if (mSlipCircleRect.left < w*3/4) {
                    if (silpGotoX > mSlipCircleRect.left) {
                        if (silpGotoX - mSlipCircleRect.left > speed) {
                            mSlipCircleRect.left += speed;
                        }
                        else {
                            // When the remaining gap is within one step, the edge is set exactly
                            // to the target, so the equality tests below can succeed.
                            mSlipCircleRect.left = silpGotoX; // 误差调整
                        }
                        
                    }
                    else if (silpGotoX < mSlipCircleRect.left) {
                        if (mSlipCircleRect.left - silpGotoX > speed) {
                            mSlipCircleRect.left -= speed;
                        }
                        else {
                            mSlipCircleRect.left = silpGotoX; // 误差调整
                        }
                    }
                    mSlipCircleRect.right = mSlipCircleRect.left + sbw;
                    
                    // 中心点 自我满足
                    if (mSlipCircleRect.left == silpGotoX && !mSlipCircleIsTouch) {
                        mSlipCircleIsTouch = true;
                        slipOnTouchEvent(MotionEvent.ACTION_UP, w/2, h/2);
                        mSlipCircleIsTouch = false;
                    }
                    // 推动标准操作
                    if (mSlipCircleRect.left >= w*3/4) {
                        mSlipCircleRect.left = (w-sbw)/2;
                        mSlipCircleRect.right = mSlipCircleRect.left + sbw;
                        slipOnTouchEvent(MotionEvent.ACTION_UP, w/2, h/2);
                        onOpenSafeBox.Listen();
                    }
                    _isRunAgain = true;
                }
                else if (mSlipCircleRect.left != (w-sbw)/2) {
                    mSlipCircleRect.left = (w-sbw)/2;
                    mSlipCircleRect.right = mSlipCircleRect.left + sbw;
                    _isRunAgain = true;
                }
            }
            else {
                // 中心点 自我满足
                if (silpGotoX == w/2 || mSlipCircleIsTouch) {
                    
                }
                else {
                    // At rest and untouched, the same synthetic release re-targets the center.
                    // Nothing moves, and the method returns false, so the frame loop stops.
                    mSlipCircleIsTouch = true;
                    slipOnTouchEvent(MotionEvent.ACTION_UP, w/2, h/2);
                    mSlipCircleIsTouch = false;
                }
                
            }
        }
        return _isRunAgain;
    }
    
   /**
    * True only when the gesture began on the button and the finger has not left it;
    * drawNewSafeBoxButton uses this to choose the pressed image.
    */
   private boolean isTouchOnNewSafeBox()
    {
        if (touchFocus == in_newButtton && mNewButtonIsTouch) {
            return true;
        }
        return false;
    }
    
    /**
     * UP fires onNewSafeBox only when the lift point is inside the button. A MOVE outside clears
     * the pressed state, and moving back in does not restore it. Always returns true.
     */
    private boolean newSafeBoxOnTouchEvent(int action, int _x, int _y)
    {
        switch (action) {
            case MotionEvent.ACTION_DOWN :
                mNewButtonIsTouch = true;
                break;
            case MotionEvent.ACTION_UP :
                mNewButtonIsTouch = false;
                // mNewButtonRect is created in drawNewSafeBoxButton; onTouchEvent routes events
                // here only after hit-testing that rect, so a draw has already happened.
                if (mNewButtonRect.contains(_x, _y)) {
                    if (onNewSafeBox!=null) {
                        onNewSafeBox.Listen();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE : // 滑动出按钮
                if (!mNewButtonRect.contains(_x, _y)) {
                    mNewButtonIsTouch = false;
                }
                break;
            default:
                break;
        }
        return true;
    }
    
    // 始终返回 true
    private boolean slipOnTouchEvent(int action, int _x, int _y)
    {
        switch (action) {
            case MotionEvent.ACTION_DOWN :
                mSlipCircleIsTouch = true;
                // On press, the target is set to the knob's current left edge, because the added
                // difference is zero, so the knob does not jump.
                silpDownX = _x;
                silpCx = mSlipCircleRect.left;
                silpGotoX = (int)silpCx + (silpDownX-silpDownX);
                break;
            case MotionEvent.ACTION_UP : // 无论是否touch下，都处理
                // A release inside the knob's own rect springs it back to the center. This also
                // covers the synthetic center release while the knob sits centered.
                if (mSlipCircleRect.contains(_x, _y)) { // 点击~~~回到中心
                    // 弹回中心点
                    silpDownX = 0;
                    silpCx = (w-mSlipCircleRect.width())/2;
                    silpGotoX = (int)silpCx;
                    mSlipCircleIsTouch = false;
                }
                else
                {
                    if (mSlipCircleIsTouch) {
                        // If the knob already reached its target, it springs back. Otherwise a
                        // rightward drag sets the target to the start edge plus the drag: start
                        // 310, down at 350, up at 500 gives a target of 460.
                        if (mSlipCircleRect.left == silpGotoX) {
                            // 弹回中心点
                            silpDownX = 0;
                            silpCx = (w-mSlipCircleRect.width())/2;
                            silpGotoX = (int)silpCx;
                        }
                        else {
                            if (_x-silpDownX > 0) {
                                silpGotoX = (int)silpCx + (_x-silpDownX);
                            }
                        }
                        // The clamp keeps leftward drags from moving the knob left of center.
                        if (silpGotoX < (w-mSlipCircleRect.width())/2) {
                            silpGotoX = (int) (w-mSlipCircleRect.width())/2;
                        }
                        mSlipCircleIsTouch = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE : // 滑动出按钮
                if (mSlipCircleIsTouch) {
                    // Only rightward drags count: with silpCx 310 and down at 350, a move to 330
                    // leaves the target unchanged.
                    if (_x-silpDownX > 0) { // 向右滑
                        silpGotoX = (int)silpCx + (_x-silpDownX);
                    }
                }
                // This clamp applies even when the knob is not being touched.
                if (silpGotoX < (w-mSlipCircleRect.width())/2) {
                    silpGotoX = (int) (w-mSlipCircleRect.width())/2;
                }
                break;
            default:
                break;
        }
        
        return true;
    }
    
    //px 转 dip
    public int px2dip(float px)
    {   
        // Converts by dividing by density and rounding: 45 px at density 1.5 gives 30.
        return (int) (px/con.getResources().getDisplayMetrics().density+0.5f);
    }
    //标准dip == 160ppi ==h160
    public int dip2px(float dip)
    {
        // Density is 1 at 160 dpi, so 15 dip at density 2 gives 30 px; adding 0.5 rounds positive
        // values to the nearest integer.
        float scale = con.getResources().getDisplayMetrics().density;//160==1
        return (int)(dip*scale+0.5f);//四舍五入
    }
    
    // onDraw事件时只绘制一次后不再绘制处理再画布上
    public void drawLeftBmp(Canvas canvas)
    {
        // Built once; later calls only blit the cached bitmap at Lx.
        if (mLeftBmp == null) {
            if (mLpaint == null) {
                mLpaint = new Paint();
                mLpaint.setARGB(255, 27, 80, 116); // 背景底色 测试
                mLpaint.setAntiAlias(true);
                mLpaint.setStyle(Paint.Style.FILL);
            }
            mLPath = new Path();
            mLPath.moveTo(0, 0);
            // The top corner sits at w/2 + (h/2+Cr)/2 and the bottom corner at w/2 - (h/2-Cr)/2,
            // so the dividing edge slants.
            mLPath.lineTo((w/2+(h/2+Cr)/2), 0); // 分界线辅助线
            mLPath.lineTo(w/2+Cr, h/2-Cr); //基线核心线
            // 基线核心线圆角
            float x = w/2;
            float y = h/2;
            RectF oval3 = new RectF();    //RectF对象
            oval3.set( (int)(x-Cr), (int)(y-Cr), (int)(x+Cr),(int)(y+Cr));  //左上角和右下角的坐标设定圆弧的大小
            // arcTo first draws a line from (w/2+Cr, h/2-Cr) to the arc's top point. The arc then
            // sweeps -180 degrees from the top, through the leftmost point, to the bottom. The
            // left panel therefore wraps around the circle, and the right panel's path fills that
            // notch.
            mLPath.arcTo(oval3, -90, -180);  //绘制圆弧，设定了路径的起点、圆心和终点
            mLPath.lineTo(w/2-(h/2-Cr)/2, h);  // 分界线辅助线
            mLPath.lineTo(0, h);
            mLPath.close();
            // 背景内容bmp 限定到mLPath内
            // 原bmp内容
            Bitmap bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.safeboxleftpoint));
            Rect oldRect = new Rect();
            oldRect.left = 0;
            oldRect.right = oldRect.left + dip2px(bms.getWidth()/1.5f);
            oldRect.top = 0;
            oldRect.bottom = oldRect.top + dip2px(bms.getHeight()/1.5f);
            bms = Bitmap.createScaledBitmap(bms, oldRect.width(), oldRect.height(), true);
            // A full-view bitmap, so the whole panel can be shifted by Lx.
            mLeftBmp= Bitmap.createBitmap(w, h, bms.getConfig());
            Canvas lc= new Canvas(mLeftBmp);
            lc.save();
            lc.clipPath(mLPath);
            lc.drawColor(0xff1b5074); //背景色
            // 背景内容绘制
            int bh = h/2-oldRect.height()/2;
            int bw = oldRect.width();
            if (bw == 0) {return;}
            for(int i=0; i<w/2; i+=bw) {
                lc.drawBitmap(bms, i, bh, mLpaint);
            }
            lc.restore();
            // After the clipped fill, the paint switches to a stroke to draw a 2 px outline; it
            // stays in stroke mode, which does not affect drawBitmap.
            mLpaint.setStyle(Paint.Style.STROKE);
            mLpaint.setStrokeWidth(2);
            lc.drawPath(mLPath, mLpaint); // 边框测试
        }
        
        // Shifting by Lx slides the whole left panel off to the left during opening.
        canvas.drawBitmap(mLeftBmp, Lx, 0, mLpaint);
    }

    /**
     * Order matters: initBmp sets Cr and the circle bitmaps used by both panels, and
     * drawNewSafeBoxButton creates mNewButtonRect, whose height sets the text size in
     * drawRightBmp.
     */
    public void drawback(Canvas canvas)
    {
        initBmp(canvas);
        drawLeftBmp(canvas);
        drawNewSafeBoxButton(canvas);
        drawRightBmp(canvas);
    }
    
    //全局构造私有变量init
    public void initBmp(Canvas canvas)
    {
        // Cr == 0 means nothing has been built yet; afterwards Cr is half the scaled circle height
        // plus 5 dip.
        if (Cr == 0) {
            Rect oldRect = new Rect();
            oldRect.left = 0;
            oldRect.top = 0;
            // 分离圆形
            Bitmap bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.safeboxslide_circle));
            oldRect.right = oldRect.left + dip2px(bms.getWidth()/1.5f);
            oldRect.bottom = oldRect.top + dip2px(bms.getHeight()/1.5f);
            mCircleHalfBmp= Bitmap.createScaledBitmap(bms, oldRect.width(), oldRect.height(), true);
            // Example: a scaled height of 80 px at density 2 gives Cr = 40 + 10 = 50.
            Cr = oldRect.height()/2 + dip2px(5);// 分离圆形扩展内径
             
            // up
            bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.safeboxslide_up));
            oldRect.right = oldRect.left + dip2px(bms.getWidth()/1.5f);
            oldRect.bottom = oldRect.top + dip2px(bms.getHeight()/1.5f);
            // The arrow images are stretched to half the view width and keep their scaled height;
            // onDraw sets w before this runs.
            mCircleUpBmp = Bitmap.createScaledBitmap(bms, w/2, oldRect.height(), true);

            // down
            bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.safeboxslide_down));
            oldRect.right = oldRect.left + dip2px(bms.getWidth()/1.5f);
            oldRect.bottom = oldRect.top + dip2px(bms.getHeight()/1.5f);
            mCircleDownBmp = Bitmap.createScaledBitmap(bms, w/2, oldRect.height(), true);

            // back
            bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.safeboxslide_back));
            oldRect.right = oldRect.left + dip2px(bms.getWidth()/1.5f);
            oldRect.bottom = oldRect.top + dip2px(bms.getHeight()/1.5f);
            mCircleBackBmp = Bitmap.createScaledBitmap(bms, oldRect.width(), oldRect.height(), true);

            // buttonCircle
            bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.safeboxslide_buttoncircle));
            oldRect.right = oldRect.left + dip2px(bms.getWidth()/1.5f);
            oldRect.bottom = oldRect.top + dip2px(bms.getHeight()/1.5f);
            mCircleBmp = Bitmap.createScaledBitmap(bms, oldRect.width(), oldRect.height(), true);
            // The knob starts centered with its target equal to its left edge, so there is no
            // initial motion.
            mSlipCircleRect = new RectF();
            mSlipCircleRect.top = (h-mCircleBmp.getHeight())/2;
            mSlipCircleRect.left = (w-mCircleBmp.getWidth())/2;
            mSlipCircleRect.right = (w+mCircleBmp.getWidth())/2;
            mSlipCircleRect.bottom = (h+mCircleBmp.getHeight())/2;
            silpGotoX = (int)mSlipCircleRect.left;
        }
        
    }
    
    public void drawNewSafeBoxButton(Canvas canvas)
    {
        // Built once; the normal and pressed images share the same size and label.
        if (mNewButtonNormal == null || mNewButtonTouch == null) {
            Bitmap bms = BitmapFactory.decodeStream(con.getResources().openRawResource(R.drawable.newsafeboxbutton));
            int oldWidth = bms.getWidth();
            int oldHeight = bms.getHeight();
            mNewButtonRect = new Rect();
            // At density 2 this places the button at left 58 px, top 48 px.
            mNewButtonRect.left = dip2px(mNewButtonRectLeft);
            mNewButtonRect.right = mNewButtonRect.left + dip2px(oldWidth/1.5f);
            mNewButtonRect.top = dip2px(mNewButtonRectTop);
            mNewButtonRect.bottom = mNewButtonRect.top + dip2px(oldHeight/1.5f);
            
            mNewButtonNormal = Bitmap.createScaledBitmap(bms, mNewButtonRect.width(),mNewButtonRect.height(), true); // 当成tip使用常见被用在此处图片应该最大
            bms = BitmapFactory.decodeResource(con.getResources(), R.drawable.newsafeboxbuttontouch);
            mNewButtonTouch = Bitmap.createScaledBitmap(bms, mNewButtonRect.width(), mNewButtonRect.height(), true);
            // 按钮上绘制字段
            Paint p = new Paint();
            // The text is half the button height. Since ascent is negative, the baseline formula
            // centers the text: height 60, ascent -28, descent 7 gives y = (60+28-7)/2 = 40.
            p.setTextSize(mNewButtonRect.height()/2);
            p.setColor(0xffa2d9ff);
            p.setAntiAlias(true);
            String txt = "创建保险箱";
            Rect bounds = new Rect();
            p.getTextBounds(txt, 0, txt.length(), bounds); 
            Paint.FontMetrics fm = p.getFontMetrics(); 
            int x = mNewButtonRect.width()+5;
            int y = (int)(mNewButtonRect.height()-fm.ascent-fm.descent)/2;
            // The rect is widened by a 5 px gap, the text width and 5 px more; both composites are
            // rebuilt at that width, with the label to the right of the image.
            mNewButtonRect.right = mNewButtonRect.right + 5 + bounds.width() + 5; // x + 5 + width + 5;
            
            bms = Bitmap.createBitmap(mNewButtonRect.width(), mNewButtonRect.height(), Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(bms);
            cs.drawBitmap(mNewButtonNormal, 0, 0, null);
            cs.drawText(txt, x, y, p);
            mNewButtonNormal = bms;
            
            bms = Bitmap.createBitmap(mNewButtonRect.width(), mNewButtonRect.height(), Bitmap.Config.ARGB_8888);
            cs = new Canvas(bms);
            cs.drawBitmap(mNewButtonTouch, 0, 0, null);
            cs.drawText(txt, x, y, p);
            mNewButtonTouch = bms;
        }
        // 此处处理动画情况下的实际左端点位置
        mNewButtonRect.left = dip2px(mNewButtonRectLeft)+ (int)Lx; // 通过设置这几个值
        if (isTouchOnNewSafeBox()) { // 焦点点击处理
            canvas.drawBitmap(mNewButtonTouch, mNewButtonRect.left, mNewButtonRect.top, null);
        }
        else { // 普通绘制状态
            canvas.drawBitmap(mNewButtonNormal, mNewButtonRect.left, mNewButtonRect.top, null);
        }
    }
    
    public void drawRightBmp(Canvas canvas)
    {
        // Built once, after drawNewSafeBoxButton.
        if (mRightBmp == null) {
            if (mRpaint == null) {
                mRpaint = new Paint();
                mRpaint.setColor(0xff3c8fb7); // 背景底色 测试
                mRpaint.setAntiAlias(true);
                mRpaint.setStyle(Paint.Style.FILL);
            }
            mRPath = new Path();
            mRPath.moveTo(w/2+(h/2+Cr)/2, 0);
            mRPath.lineTo(w/2+Cr, h/2-Cr); //基线核心线
            // 基线核心线圆角
            float x = w/2;
            float y = h/2;
            RectF oval3 = new RectF();    //RectF对象
            oval3.set( (int)(x-Cr), (int)(y-Cr), (int)(x+Cr),(int)(y+Cr));  //左上角和右下角的坐标设定圆弧的大小
            mRPath.arcTo(oval3, -90, -180);  //绘制圆弧，设定了路径的起点、圆心和终点
            mRPath.lineTo(w/2-(h/2-Cr)/2, h);  // 分界线辅助线
            mRPath.lineTo(w, h); // 扩充到右侧边框			
            mRPath.lineTo(w, 0); // 扩充到右上角边框
            mRPath.close(); // 闭合
            // 背景内容bmp 限定到mRPath内
            mRightBmp= Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas rc= new Canvas(mRightBmp); // mRightBmp

            //画圆模糊影轮廓 画两遍异色模拟阴影与路径共用 无法模糊阴影
            mRpaint.setColor(Color.BLACK); // 阴影
            mRpaint.setStyle(Paint.Style.STROKE);
            mRpaint.setStrokeWidth(8);
            mRpaint.setAlpha(10);
            rc.drawPath(mRPath, mRpaint);
            mRpaint.setStrokeWidth(6);
            mRpaint.setAlpha(45);
            rc.drawPath(mRPath, mRpaint);
            mRpaint.setStrokeWidth(4);
            mRpaint.setAlpha(90);
            rc.drawPath(mRPath, mRpaint);
            mRpaint.setStrokeWidth(2);
            mRpaint.setAlpha(140);
            rc.drawPath(mRPath, mRpaint);

            // 涉及到clipPath方法，一定要先调用Canvas save方法，操作完成后再restore
            rc.save();
            rc.clipPath(mRPath); //设置挖空路径
            // setColor also restores full opacity after the alpha changes above.
            mRpaint.setColor(0xff3c8fb7); // 草绘去掉阴影区
            rc.drawColor(mRpaint.getColor()); // 背景色
            rc.restore(); // 此处还原后以下内容不再受挖空RPath限制

            // 画轮廓
            mRpaint.setStyle(Paint.Style.STROKE);
            mRpaint.setStrokeWidth(3);
            rc.drawPath(mRPath, mRpaint);

            // 画circle操作
            float bx,by;
            // The half-circle image's right edge sits at w/2, vertically centered.
            bx = w/2-mCircleHalfBmp.getWidth();
            by = (h-mCircleHalfBmp.getHeight())/2;
            rc.drawBitmap(mCircleHalfBmp, bx, by, null);
            // CircleBack
            int bmsc = mCircleBackBmp.getWidth();
            // The strip image repeats from the center to the right edge.
            bx = w/2; // 开始位置
            by = (h-mCircleBackBmp.getHeight())/2;
            while (bx<w) {
                rc.drawBitmap(mCircleBackBmp, bx, by, null);
                bx += bmsc;
            }
            
            // text
            Paint p = new Paint();
            p.setTextSize(mNewButtonRect.height()/2);
            p.setColor(0xffb6b6b6);
            p.setAntiAlias(true);
            String txt = "打开保险箱";
            Rect bounds = new Rect();
            p.getTextBounds(txt, 0, txt.length(), bounds); 
            Paint.FontMetrics fm = p.getFontMetrics(); 
            
            // Centers the label in the space right of the knob: w=720, knob 100, text 200 gives
            // 360+50+(360-50-200)/2 = 465.
            int x1 = w/2+mCircleBmp.getWidth()/2 +(w/2-(mCircleBmp.getWidth()/2)-bounds.width())/2; // (右侧宽度 - 文字宽度) / 2
            int y1 = (int)(h-fm.ascent-fm.descent)/2;
            
            rc.drawText(txt, x1, y1, p);
            
            // up
            bx = w/2;
            by = (h-mCircleHalfBmp.getHeight())/2;
            rc.drawBitmap(mCircleUpBmp, bx, by, null);
            // down
            bx = w/2;
            by = (h+mCircleBmp.getHeight())/2 - mCircleDownBmp.getHeight();
            rc.drawBitmap(mCircleDownBmp, bx, by, null);
        }
        // Rx moves the right panel to the right during opening.
        canvas.drawBitmap(mRightBmp, Rx, 0, null); // 每次移动一点
    }
    
    // 绘制软体游标
    public void drawSlideCircle(Canvas canvas)
    {
        // The knob is drawn at left + Rx so it moves with the right panel during opening, while
        // its rect stays unshifted.
        float oldx = mSlipCircleRect.left;
        oldx += Rx; // 中心线加右起点画线
        
        // 画拉动容灾图片
        canvas.drawBitmap(mCircleBmp, oldx, mSlipCircleRect.top , null); //mCircleBmp
    }

    // 调试用：绘制滑动点坐标
    public void test(Canvas mCanvas)
    {
        // Overlay that prints the knob rect at the top-left corner.
        Paint paint = new Paint();
        paint.setTextSize(25);
        paint.setColor(0xffffffff);
        paint.setAntiAlias(true);
        
        String txt = mSlipCircleRect!=null?("---坐标"+mSlipCircleRect.toString()):"---坐标";
        mCanvas.drawText(txt, 10, 20, paint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Cached only while w is still 0.
        if (w==0) {
            w = this.getWidth();
            h = this.getHeight();
        }

        // The knob is drawn after the background so it sits on top; it needs mSlipCircleRect,
        // which drawback creates.
        drawback(canvas);
        drawSlideCircle(canvas);//进行move时实时变化
        
        // Frame loop: keeps invalidating while isRunAgain reports motion.
        if (isRunAgain()) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        int touchEvent = event.getAction();
        
        boolean ret = false;
        
        // During opening, any event ends the current gesture with a synthetic UP at the event
        // position and clears the focus. The event is consumed, and isOpenRun is left unchanged.
        if (isOpenRun) { // run状态,如果此时触发移动则取消run状态，并使控制参数为boot后续状态
            switch (touchFocus) {
                case in_newButtton :
                	newSafeBoxOnTouchEvent(MotionEvent.ACTION_UP, x, y); // 跳出移动模拟up
                    break;
                case in_slip :
                	slipOnTouchEvent(MotionEvent.ACTION_UP, x, y); // 跳出移动模拟up
                    break;
                default:
                    break;
            }
            // 基本值设置
            touchFocus = in_no;
            ret = true;
        }
        else {
            // Only ACTION_DOWN picks the focus. The button is tested first, so it wins where the
            // two areas overlap; before the first draw both rects are null, so no element takes
            // focus.
            if (touchEvent == MotionEvent.ACTION_DOWN) {
                touchFocus = in_no;
                if (mNewButtonRect != null && mNewButtonRect.contains(x, y)) {
                    touchFocus = in_newButtton;
                }
                else if (mSlipCircleRect != null && mSlipCircleRect.contains(x, y)) {
                    touchFocus = in_slip;
                }
            }
            // 其它的则触发拖动
            switch (touchFocus) {
                case in_newButtton :
                    newSafeBoxOnTouchEvent(touchEvent, x, y);
                    break;
                case in_slip :
                    slipOnTouchEvent(touchEvent, x, y);
                    break;
                default:
                    break;
            }
            
            // 检查当前是否需要刷新画布
            if (touchEvent != -1) {
                // Invalidating lets onDraw run isRunAgain, which picks up the new target or
                // pressed state.
                this.invalidate();
                ret = true;
            }
            else {
                ret = super.onTouchEvent(event);
            }
        }

        return ret;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
    
    public class PointAnimation {
    }
    
	/**
	 * A single no-argument callback type, used for all three events.
	 */
	public interface Listen {
        void Listen();
    }
	
	/**
	 * isRunAgain calls this directly when the knob crosses 3w/4, so it must be set before the view
	 * accepts drags.
	 */
	public void setOnOpenSafeBox(Listen _onOpenSafeBox)
    {
        onOpenSafeBox = _onOpenSafeBox;
    }
	
	/**
	 * Optional; onNewSafeBox is checked for null before the call.
	 */
	public void setOnNewSafeBox(Listen listen)
    {
        onNewSafeBox = listen;
    }

    /**
     * Optional; checked for null before each call.
     */
    public void setOnOpenRunCB(Listen listen)
    {
        onOpenRunCB = listen;
    }
}
