/*
 * Shows one bitmap through a matrix and lets the user pan with one finger, pinch with two, and
 * double-tap to zoom. The starting pose is a centered fit that never enlarges the bitmap.
 * onTouchEvent first offers each event to transmitTouchEventToParent; otherwise down, move and up
 * events drive drag, zoom and the click counters, which all change m_currentMatrix and
 * m_currentScale through postScale and postTranslate. On finger lift, animateAdjust computes a
 * corrected pose with adjust, keeps it as m_destMatrix and restores the old pose, and
 * animationFrame then steps toward that target on a Handler until it becomes the live matrix. Taps
 * and double taps call the hosting ImageGalleryActivity to switch fullscreen.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmefen.base.ImageGalleryActivity;
import com.ixmefen.base.R;
import com.ixmefen.utility.Dimension;

/**
 * The view must be created with an ImageGalleryActivity as its context, because tap handling casts
 * getContext() to that type.
 */
public class MultiTouchImageView extends View
{
    // 动画时间间隔，单位ms
    public static final int S_ANIMATION_FRAME_INTERVAL = 10;
    // 动画时长，单位ms
    public static final int S_ANIMATION_DURATION = 150;

    // 开始缩放的最小手指距离，单位像素
    public static final float S_MIN_TOUCH_DISTANCE = 5.0f;
    // 缩放因数限制0.3表示30%
    public static final float S_SCALE_LIMIT = 0.3f;
    // 最大缩放
    public static final float S_MAX_SCALE = 1.8f;
    // 缩放系数
    public static final float S_FACT_SCALE = 1.5f;
    // 最小缩放
    public static final float S_MIN_SCALE = 0.7f;

    // 放弃移动的阈值-距离
    public static final int S_GIVE_UP_DISTANCE = Dimension.dip2px(60.0f);

    /**
     * These are bit flags for m_dragOrientation; the mask combines both bits into 3.
     */
    public static final int S_DRAG_HORIZONTAL = 1;
    public static final int S_DRAG_VERTICAL = 2;
    public static final int S_DRAG_ORIENTATION_MASK = S_DRAG_VERTICAL | S_DRAG_HORIZONTAL;

    // 双击判定时间间隔限制，小于此值的时间间隔才判定为双击
    public static final int S_DOUBLE_CLICK_INTERVAL_LIMIT = 300;
    // 双击判定范围矩形（X，Y)
    public static final int S_DOUBLE_CLICK_RANGE_LIMIT = Dimension.dip2px(20.0f);
    // 简单单击有最长时间和最大范围限制
    public static final int S_CLICK_INTERVAL_LIMIT = 300;
    public static final int S_CLICK_RANGE_LIMIT = Dimension.dip2px(20.0f);
    // 用于判定是否能全屏的距离-矩形
    public static final float S_MOVE_FULLSCREEN_DISTANCE = Dimension.dip2px(20.0f);

    // matrix矩阵
    private Matrix m_currentMatrix = new Matrix();
    /**
     * This is the fit pose built by updateOptimalMatrix, and it stays null until both the view and
     * the bitmap have positive sizes. Comparing it with m_currentMatrix tells whether the image is
     * at rest.
     */
    private Matrix m_optimalMatrix;

    // 用bitmap来设置
    private Bitmap m_bmp;

    /**
     * This is the upper bound that postScale enforces. Both limits are relative to the fit: with a
     * fit scale of 0.5 they become 3.6 and 3.0, which is 1.8x and 1.5x the bitmap's own pixel
     * size.
     */
    private float m_maxScale = S_MAX_SCALE;
    /**
     * A double tap zooms to this scale, and adjust pulls an over-zoomed image back down to it.
     */
    private float m_factScale = S_FACT_SCALE;
    /**
     * In practice this is measured against the fit pose: resetCurrentMatrix sets it to 1.0, and
     * each step that postScale accepts multiplies it.
     */
    private float m_currentScale = 1.0f; // 这个是指看到的图相比原始图的比值，如0.5表示是缩小为原始图的1/2
    /**
     * zoom divides the new finger distance by this value to get each incremental step factor, then
     * overwrites it.
     */
    private float m_prevDistance = 0.0f; //上一次两手指之间距离
    /**
     * This is the pivot for postScale; it stays null until the first two-finger press or double
     * tap sets it.
     */
    private PointF m_midPoint = null;

    public enum TouchAction
    {
        NONE,
        DRAG,
        ZOOM,
    };

    private TouchAction m_touchAction = TouchAction.NONE; // 当前是否在缩放中，主要用于做放大预览
    /**
     * Each zooming POINTER_DOWN sets this flag. When it is true, shrinking pivots on the view
     * center instead of between the fingers.
     */
    private boolean m_zoomOutByCenter = false; // 应该以中心为标准来缩小
    /**
     * This is true when the fit scale is exactly 1, meaning the bitmap fits inside the view
     * unscaled. Enlarging then pivots on the center, adjust always snaps back to the fit, and
     * double taps are ignored.
     */
    private boolean m_zoomInByCenter = false; // 应该以中心为标准来放大
    private PointF m_dragBeginPoint = new PointF(); // dragging时最新拖动的位置
    /**
     * This holds S_DRAG_* bits; ACTION_DOWN sets both bits whenever a drag starts.
     */
    private int m_dragOrientation = 0; // dragging时候哪个方向可以动

    // 动画相关
    private Matrix m_destMatrix = null; // 期望的matrix位置, 不为null时表示动画正在进行中
    private Handler m_handler = new Handler();
    private Runnable m_animationRunnable = null; // the frame chain last started
    /**
     * This counts elapsed milliseconds of the running animation and advances by
     * S_ANIMATION_FRAME_INTERVAL per frame; animationFrame derives the remaining frames from it.
     */
    private int m_animationDuration = 0; // 表示已经动画的时长

    /**
     * This records where, during the current drag, the image first stopped covering the view
     * width. Each new drag clears it, and so does a hand-off to the parent.
     */
    private PointF m_giveUpPoint = null; // 起始的放弃滑动位置，TODO: 想想定义为null合适吗？

    /**
     * While this is true, transmitTouchEventToParent forwards every event and onTouchEvent does no
     * local handling.
     */
    private boolean m_inParent = false; // 用于向parent传递touch事件的标记，并非表示手指是否在parent中..

    private int m_clickCount = 0; // 点击次数
    private long m_firstClickTime; // 第一次点击时间
    private PointF m_firstClickPoint = new PointF(); // 第一次点击坐标
    /**
     * Each down, each drag step that keeps the width covered, and each zoom step increment this
     * value. The delayed single-click runnable fires only if the value it captured is still
     * current.
     */
    private int m_clickID = 0; // 用来在收到点击后再过一段时间看是否是真的点击了，真的话则全屏，等400毫秒，第一时间是要给双击的机会的，否则单击感觉是卡了

    /**
     * transmitTouchEventToParent refreshes this cache on every event, and drag give-ups and
     * fit-state moves send rewritten events to it.
     */
    private View m_parentView = null;


    public MultiTouchImageView(Context context) {
        super(context);
    }

    /**
     * This constructor reads the src resource id from the XML attributes and falls back to
     * default_image. Before layout the view has zero size, so the fit is skipped here and built
     * later in onSizeChanged.
     */
    public MultiTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // 初始化src指向的资源
        setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
        		"src", R.drawable.default_image));
    }

    /**
     * This constructor does the same src lookup as the two-argument constructor.
     */
    public MultiTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
      
        // 初始化src指向的资源
        setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
        		"src", R.drawable.default_image));
    }
	
    /**
     * Each setter recomputes the fit before resetting, because resetCurrentMatrix copies
     * m_optimalMatrix; any current zoom or pan is discarded.
     */
    public void setImageResource(int resId) {
        // A drawable that is not a BitmapDrawable yields a null bitmap, and onDraw then draws
        // nothing.
        m_bmp = getBitmapFromDrawable(getResources().getDrawable(resId));
        updateOptimalMatrix();
        resetCurrentMatrix();
        invalidate();
    }
    
    public void setImageDrawable(Drawable drawable) {
    	m_bmp = getBitmapFromDrawable(drawable);
    	updateOptimalMatrix();
        resetCurrentMatrix();
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        m_bmp = bitmap;
        updateOptimalMatrix();
        resetCurrentMatrix();
        invalidate();
    }

    public Bitmap getBitmap() {
        return m_bmp;
    }

	/**
	 * The method returns the backing bitmap of a BitmapDrawable; any other drawable type fails the
	 * cast, which is caught, so null is returned.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bmp = null;

        try {
            bmp = ((BitmapDrawable)drawable).getBitmap();
        } catch (ClassCastException e) {

        }

        return bmp;
    }

    /**
     * The fit pose is built by scaling with calcOptimalScale and then translating to center the
     * scaled size. For example, a 2000x1000 bitmap in a 1000x1000 view gets scale 0.5, a scaled
     * size of 1000x500 and an offset of (0, 250). If either size is not positive, the method
     * returns early and keeps the previous fit and limits.
     */
    protected void updateOptimalMatrix() {
        if(m_bmp == null)
            return;

        int xBmpSize = m_bmp.getWidth();
        int yBmpSize = m_bmp.getHeight();
        int xViewSize = getWidth();
        int yViewSize = getHeight();

        if(xBmpSize <= 0 || yBmpSize <= 0) {
            return;
        }

        if(xViewSize <= 0 || yViewSize <= 0) {
            return;
        }

        m_optimalMatrix = new Matrix();

        // 应缩放后尺寸
        int xScaledSize;
        int yScaledSize;

        // 计算缩放系数
        float fScale = calcOptimalScale(xBmpSize, yBmpSize, xViewSize, yViewSize);

        xScaledSize = (int)(xBmpSize * fScale);
        yScaledSize = (int)(yBmpSize * fScale);

        m_optimalMatrix.postScale(fScale, fScale);

        // 计算缩放后的最大系数
        // Flag and limits are set anew on each fit, as the bitmap or the view size may have changed.
        if(Float.compare(fScale, 1.0f) < 0){
            // When the fit shrinks the image, the caps are divided by the fit scale so they stay
            // fixed multiples of the bitmap's pixel size. calcOptimalScale never returns more than
            // 1, so the else branch means exactly 1.
            m_maxScale = S_MAX_SCALE / fScale;
            m_factScale = S_FACT_SCALE / fScale;
            m_zoomInByCenter = false;
        }else{
            m_maxScale = S_MAX_SCALE;
            m_factScale = S_FACT_SCALE;
            m_zoomInByCenter = true;
        }

        // 计算偏移量
        float xOffset = calcOptimalOffsetX(xScaledSize, xViewSize);
        float yOffset = calcOptimalOffsetY(yScaledSize, yViewSize);

        m_optimalMatrix.postTranslate(xOffset, yOffset);
    }

    /**
     * This puts the image back at the fit pose and declares its scale to be 1. updateOptimalMatrix
     * must run first so the fit matches the current sizes.
     */
    public void resetCurrentMatrix() {
        m_currentMatrix.set(m_optimalMatrix);
        m_currentScale = 1.0f;
    }

    /**
     * A multiplicative step is applied only if the resulting scale stays within S_MIN_SCALE and
     * m_maxScale; otherwise nothing changes and false is returned, so out-of-range steps are
     * rejected rather than clamped. For example, at 3.5 with a cap of 3.6, a step of 1.1 (giving
     * 3.85) is dropped. The method requires m_midPoint to be set.
     */
    public boolean postScale(float fScale) {
        boolean bScaled = false;
        float fCurrentScale = m_currentScale *fScale;
        if(Float.compare(fCurrentScale, S_MIN_SCALE) >= 0 && Float.compare(fCurrentScale, m_maxScale) <= 0){
            // 需要修改缩放中心
            if(Float.compare(fScale, 1.0f) < 0){
                if(m_zoomOutByCenter){
                    // Rewriting m_midPoint keeps later steps of the same gesture on the view
                    // center as well.
                    m_midPoint.set(getWidth()/2.0f, getHeight()/2.0f);
                }
            }else if(Float.compare(fScale, 1.0f) > 0){
                if(m_zoomInByCenter){
                    m_midPoint.set(getWidth()/2.0f, getHeight()/2.0f);
                }
            }

            m_currentMatrix.postScale(fScale, fScale, m_midPoint.x, m_midPoint.y);
            m_currentScale = fCurrentScale;

            bScaled = true;
        }
        return bScaled;
    }

    /**
     * This translation is applied unconditionally and always returns true; adjust relies on that
     * to count any nonzero shift as a change.
     */
    public boolean postTranslate(float dx,float dy){
        m_currentMatrix.postTranslate(dx,dy);
        return true;
    }

    /**
     * The scale step is the ratio of the current finger distance to the previous one, and the
     * current distance is then stored so each MOVE applies only its own increment: 200 px followed
     * by 220 px gives a step of 1.1. The method reports true whenever the fingers are more than 5
     * px apart, even if postScale rejected the step.
     */
    protected boolean zoom(MotionEvent event){
        boolean bPostScaled = false;
        float distance = calcTouchDistance(event);
        if (Float.compare(distance, S_MIN_TOUCH_DISTANCE) > 0) {
            float scale = distance / m_prevDistance;

            postScale(scale);

            m_prevDistance = distance;

            bPostScaled = true;
        }
        return bPostScaled;
    };

    /**
     * The image moves by the finger's travel since the last MOVE. The return value is true only
     * when the image still covers the full view width after the horizontal shift, but the shift is
     * applied either way. For example, with a view width of 1000, an image spanning -100..1400 and
     * a 150 px move to the right gives a left edge of 50, so the result is false, which starts
     * give-up tracking in onTouchEvent.
     */
    protected boolean drag(MotionEvent event){
        // 返回水平方向拖动后是否仍在边界内
        boolean bDraged = false;
        float xOffset = 0.0f;
        float yOffset = 0.0f;

        // 如果当前方向还能动，则动
        if(((m_dragOrientation & S_DRAG_HORIZONTAL) & S_DRAG_ORIENTATION_MASK) != 0){
            xOffset = event.getX() - m_dragBeginPoint.x;
            // 来个rect来判定是否还能动呢
            RectF rect = new RectF(0.0f, 0.0f, m_bmp.getWidth(), m_bmp.getHeight());
            m_currentMatrix.mapRect(rect);

            rect.offset(xOffset, 0.0f);
            bDraged = !((Float.compare(rect.left, 0.0f) > 0) || (Float.compare(rect.right, getWidth()) < 0));
        }

        if(((m_dragOrientation & S_DRAG_VERTICAL) & S_DRAG_ORIENTATION_MASK) != 0){
            yOffset = event.getY() - m_dragBeginPoint.y;
        }

        if((Float.compare(xOffset, 0.0f) != 0) || (Float.compare(yOffset, 0.0f) != 0)){
            postTranslate(xOffset, yOffset);
            // Resetting the anchor makes the next MOVE translate by its own delta only.
            m_dragBeginPoint.set(event.getX(), event.getY());
        }

        return bDraged;
    }

    /**
     * This computes the resting pose in place and returns whether anything changed. In small-image
     * mode any moved or scaled pose snaps back to the fit, and a scale below 1 also snaps back.
     * Above 1, the scale is capped at m_factScale and each axis is shifted so that no gap shows on
     * one side while the image overhangs the other side.
     */
    protected boolean adjust(){
        // 1. 放大后的偏移
        // 2. 缩小后的动画及偏移
        // 3. 从不规则缩放状态回到复位缩放状态的动画
        // 修改可见区域的范围
        boolean bModified = false;

        if(m_zoomInByCenter){
            // 当不能放大了，应还原到初始位置，并不可以再动
            if(!m_currentMatrix.equals(m_optimalMatrix)){
                resetCurrentMatrix();
                bModified = true;
            }
        }else if(Float.compare(m_currentScale, 1.0f) < 0){
            resetCurrentMatrix();
            bModified = true;
        }else if(Float.compare(m_currentScale, 1.0f) > 0){
            float scale;
            boolean bScaled = false;

            float xOffset = 0.0f;
            float yOffset = 0.0f;

            if(Float.compare(m_currentScale, m_factScale) > 0){
                // For example, a scale of 3.6 with a cap of 3.0 applies a step of about 0.833
                // around m_midPoint.
                scale = m_factScale / m_currentScale;
                bScaled = postScale(scale);
            }

            // Horizontal rules: if the image is shifted left with a gap on the right, a narrower
            // image aligns its left edge to 0 and a wider one aligns its right edge to the view's
            // right. For example, with width 1000, a span of -200..800 gives an xOffset of 200.
            // The opposite gap is handled as the mirror case, and the vertical axis follows the
            // same rules. A narrower image lying wholly inside the view, or a wider one
            // overhanging both sides, is not moved.
            RectF rect = new RectF(0.0f, 0.0f, m_bmp.getWidth(), m_bmp.getHeight());
            m_currentMatrix.mapRect(rect);
            
            // 计算x方向减梁
            if(Float.compare(rect.left, 0.0f) < 0 && Float.compare(rect.right, getWidth()) < 0){
                // 贴右
                if(Float.compare(rect.width(), getWidth()) < 0){
                    xOffset = 0.0f - rect.left;
                }else{
                    // 图大，贴右
                    xOffset = getWidth() - rect.right;
                }
            }else if(Float.compare(rect.left, 0.0f) > 0 && Float.compare(rect.right, getWidth()) > 0){
                // 贴左
                if(Float.compare(rect.width(), getWidth()) < 0){
                    xOffset = getWidth() - rect.right;
                }else{
                    // 图大，贴左
                    xOffset = 0.0f - rect.left;
                }
            }

            // 计算y方向减梁
            if(Float.compare(rect.top, 0.0f) < 0 && Float.compare(rect.bottom, getHeight()) < 0){
                // 贴下
                if(Float.compare(rect.height(), getHeight()) < 0){
                    yOffset = 0.0f - rect.top;
                }else{
                    // 图大，贴下
                    yOffset = getHeight() - rect.bottom;
                }
            }else if(Float.compare(rect.top, 0.0f) > 0 && Float.compare(rect.bottom, getHeight()) > 0){
                // 贴上
                if(Float.compare(rect.height(), getHeight()) < 0){
                    yOffset = getHeight() - rect.bottom;
                }else{
                    // 图大，贴上
                    yOffset = 0.0f - rect.top;
                }
            }

            if(Float.compare(xOffset, 0.0f) != 0 || Float.compare(yOffset, 0.0f) != 0){
                if(postTranslate(xOffset, yOffset) || bScaled){
                    bModified = true;
                }
            }else{
                bModified = bScaled;
            }
        }

        if(bModified){
            invalidate();
        }

        return bModified;
    }

    /**
     * This runs adjust on the live matrix, stores the result in m_destMatrix, and restores the
     * previous matrix and scale, so startAnimation can show the change gradually. It does nothing
     * while an animation is running, and returns false when adjust found nothing to correct.
     */
    protected boolean animateAdjust(){
        // 动画的时候，就把当前赋值到目标变量中了，感觉没必要再逻辑上单独分开了
        // TODO: 滑动的时候先别让动画了，记录下期望的位置，则先进行动画，再进行滑动？ 手指抬起后再动画？
        boolean bAdjusted = false;
        if(!animationIsRunning()){
            Matrix bakMatrix = new Matrix(m_currentMatrix);
            float fPrevScale = m_currentScale;
            if(adjust()){
                // m_destMatrix takes over the adjusted object while the live field gets the
                // backup, so the two fields never share one instance.
                m_destMatrix = m_currentMatrix;
                m_currentMatrix = bakMatrix;
                m_currentScale = fPrevScale;
                bAdjusted = startAnimation();
            }
        }
        return bAdjusted;
    }

    /**
     * Restarts the frame count and posts a runnable that reposts itself every frame while
     * animationFrame returns true; a chain still pending from an earlier start is removed first.
     * stopAnimation only clears the target; the pending runnable then sees no animation and ends
     * the chain.
     */
    public boolean startAnimation(){
        // If no target is set, the method returns false without posting anything.
        boolean bStarted = false;

        if(m_destMatrix != null){
            m_animationDuration = 0;

            // 启动定时器
            m_handler.removeCallbacks(m_animationRunnable);
            m_animationRunnable = new Runnable() {
                @Override
                public void run() {
                    if(animationFrame()){
                        // 继续
                        m_handler.postDelayed(this, S_ANIMATION_FRAME_INTERVAL);
                    }
                }
            };
            m_handler.postDelayed(m_animationRunnable, S_ANIMATION_FRAME_INTERVAL);

            bStarted = true;
        }

        return bStarted;
    }

    public void stopAnimation(){
        m_destMatrix = null;
    }

    public boolean animationIsRunning(){
        return (null != m_destMatrix);
    }

    /**
     * Each call moves one step toward m_destMatrix and returns whether the chain should continue.
     * A frame closes 1/(framesLeft+1) of the remaining gap: width first through postScale, and
     * position only on frames where the widths already match. At the start framesLeft is 15, so
     * going from width 1000 to 1500 gives a first factor of (1000 + 500/16) / 1000 = 1.03125. When
     * framesLeft reaches 0 the target is taken over as is, so after 16 frames the pose is exact
     * even if a step was rounded or rejected.
     */
    protected boolean animationFrame(){

        boolean bPostDealt = false;

        // 首先判断动画是否该停止了
        if(animationIsRunning()){
            // 再来个动画的实施
            RectF dest = new RectF(0.0f, 0.0f, m_bmp.getWidth(), m_bmp.getHeight());
            m_destMatrix.mapRect(dest);
            RectF current= new RectF(0.0f, 0.0f, m_bmp.getWidth(), m_bmp.getHeight());
            m_currentMatrix.mapRect(current);

            int framesLeft = (S_ANIMATION_DURATION - m_animationDuration) / S_ANIMATION_FRAME_INTERVAL;
            float fKeyScale = (dest.width() - current.width()) / (framesLeft + 1) + current.width();
            fKeyScale /= current.width();
            if(Float.compare(fKeyScale, 1.0f) != 0){
                postScale(fKeyScale);
            }else{
                float xKeyMoveInc = (dest.left - current.left) / (framesLeft + 1);
                float yKeyMoveInc = (dest.top - current.top) / (framesLeft + 1);
                postTranslate(xKeyMoveInc, yKeyMoveInc);
            }

            // 判定是否动画完毕
            if(framesLeft <= 0){
                // The target is assigned rather than copied, so that object becomes the live
                // matrix, and stopAnimation then clears the field.
                m_currentMatrix = m_destMatrix;
                stopAnimation();
            }else{
                m_animationDuration += S_ANIMATION_FRAME_INTERVAL;
            }

            invalidate();
            bPostDealt = true;
        }

        return bPostDealt;
    }

    /**
     * At the fit pose, a double tap animates to m_factScale around the tap point; a fit scale of
     * 0.5 gives 3.0, which is 1.5x pixel size. When the image is enlarged, it animates back to the
     * fit. In small-image mode, and in any other state, the method does nothing.
     */
    protected void handleDoubleClick(MotionEvent event) {
        // 双击一定触发，但注意触发条件:
        // 数字化的情况是一旦不一致就才触发，中心化的一般就不触发了
        if(m_zoomInByCenter)
            return;

        if(m_currentMatrix.equals(m_optimalMatrix)) {
            // 数字化的原始状态时，以手指为中心放大
            if(null == m_midPoint){
                m_midPoint = new PointF(event.getX(), event.getY());
            }else{
                m_midPoint.set(event.getX(), event.getY());
            }

            // 备份当前matrix
            Matrix bakMatrix = new Matrix(m_currentMatrix);
            float fPrevScale = m_currentScale;

            postScale(m_factScale);

            // The scaled result becomes the target and the pre-tap pose is restored, which is the
            // same swap animateAdjust uses.
            m_destMatrix = m_currentMatrix;
            m_currentMatrix = bakMatrix;
            m_currentScale = fPrevScale;

            startAnimation();
        }else if(Float.compare(m_currentScale, 1.0f) > 0){
            // 其它放大时，直接恢复
            if(null == m_destMatrix){
                // This must be a copy, because the target object becomes the live matrix when the
                // animation ends and is then scaled and moved; m_optimalMatrix must not change
                // along with it.
                m_destMatrix = new Matrix(m_optimalMatrix);
            }else{
                m_destMatrix.set(m_optimalMatrix);
            }

            startAnimation();
        }
    }

    /**
     * While m_inParent is set, the event is forwarded to the parent, shifted into parent
     * coordinates by this view's left and top, and true is returned so onTouchEvent skips local
     * handling. Forwarding starts here only when the view is not at the parent's origin;
     * onTouchEvent can also start it. On up, pointer up or cancel, the flag is cleared and the
     * shift is undone, so that final event returns false and reaches the local handlers in this
     * view's coordinates.
     */
    protected boolean transmitTouchEventToParent(MotionEvent event) {
        View parent = (View)getParent();

        if(null != parent && (m_parentView != parent)) {
            // 说明parent发生变化了..
            m_parentView = parent;
        }

        if(null == m_parentView) {
            return false;
        }

        if(!m_inParent){
            // 不设置位置时，一定是大面积的TouchDown了，直接返回不处理，
            // 不这样条件判断的话，就得通过每次Event直接设置位置的方式来处理了..
            if((0 == getLeft()) && (0 == getTop())){
                return false;
            }

            // 关键条件是m_inParent
            m_inParent = true;
        }

        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                m_inParent = false;
                break;
        }

        // 直接修改成自己的坐标
        // 看抬起事件在scroll等parent中时候还继续么
        event.offsetLocation(getLeft(), getTop());
        m_parentView.onTouchEvent(event);
        if(!m_inParent){
            // 因为if m_inParent in ACTION_UP lately, we needn't offsetLocation if !m_inParent
            event.offsetLocation(-getLeft(),-getTop());
        }

        return m_inParent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(m_bmp != null)
            canvas.drawBitmap(m_bmp, m_currentMatrix, null);
    }

    /**
     * A new size invalidates the fit, so any zoom and pan are discarded and the image returns to
     * the recomputed fit pose.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateOptimalMatrix();
        resetCurrentMatrix();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every path through this method consumes the event.
        boolean bConsumed = true;

        // 能转给parent的事件都转吧

        if(!transmitTouchEventToParent(event)) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // A new touch freezes any running animation where it is. A drag starts only when
                // the image is enlarged and away from the fit pose.
                case MotionEvent.ACTION_DOWN: {
                    // 每次都标记为一次点击吧
                    stopAnimation();

                    if(!m_currentMatrix.equals(m_optimalMatrix)){
                        if(Float.compare(m_currentScale, 1.0f) > 0){
                            // 放大才拖动
                            m_touchAction = TouchAction.DRAG;
                            m_dragBeginPoint.set(event.getX(), event.getY());
                            m_giveUpPoint = null; // each drag records its own give-up point

                            // 重置可拖动，因为有可能变缩小了
                            RectF rect = new RectF(0.0f, 0.0f, m_bmp.getWidth(), m_bmp.getHeight());
                            m_currentMatrix.mapRect(rect);

                            m_dragOrientation = 0;
                            m_dragOrientation |= S_DRAG_HORIZONTAL;
                            m_dragOrientation |= S_DRAG_VERTICAL;
                        }
                    }

                    // 无论任何缩放状态，双击都可以处理，所以可以直接从这里处理了
                    // 计数点击
                    m_clickCount++;
                    // Incrementing m_clickID also voids any single-click check still waiting from
                    // an earlier up.
                    m_clickID++;

                    // The second down counts as a double tap only if it comes within 300 ms of the
                    // first down and within 20 dp of it on each axis. Otherwise the count drops to
                    // 1, and the block below records this down as the new first.
                    if(2 == m_clickCount){
                        if((S_DOUBLE_CLICK_INTERVAL_LIMIT > (System.currentTimeMillis() - m_firstClickTime))
                            && (S_DOUBLE_CLICK_RANGE_LIMIT > Math.abs(event.getX() - m_firstClickPoint.x))
                            && (S_DOUBLE_CLICK_RANGE_LIMIT > Math.abs(event.getY() - m_firstClickPoint.y))){

                            // 认为是双击
                            handleDoubleClick(event);
                            // 双击的瞬间也全屏吧
                            ((ImageGalleryActivity)getContext()).setFullScreen(true);
                            m_clickCount = 0;
                        }else{
                            // 时间或距离超过范围，则只能拿新点击当第一个点击了
                            m_clickCount = 1;
                        }
                    }

                    if(1 == m_clickCount){
                        m_firstClickPoint.set(event.getX(), event.getY());
                        m_firstClickTime = System.currentTimeMillis();
                    }

                    bConsumed = true;
                };break;
                // A single click needs one counted down and an up within 300 ms and 20 dp of that
                // down. The fullscreen toggle waits 400 ms and is skipped if m_clickID has moved
                // on, so a second tap, a covering drag step or a zoom step cancels it.
                case MotionEvent.ACTION_UP:
                    if((1 == m_clickCount)
                        && (S_CLICK_INTERVAL_LIMIT > (System.currentTimeMillis() - m_firstClickTime))
                        && (S_CLICK_RANGE_LIMIT > Math.abs(event.getX() - m_firstClickPoint.x))
                        && (S_CLICK_RANGE_LIMIT > Math.abs(event.getY() - m_firstClickPoint.y))) {
                        // 认为是点击
                        // 先响应单击，如果是双击，则会被替换的吧
                        final int clickID = m_clickID;
                        
                        m_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 在定义的时间内，点击事件没有变啊
                                if(m_clickID == clickID){
                                    ((ImageGalleryActivity)getContext()).setFullScreen();
                                }
                            }
                        }, 400); // 等400毫秒，防止本认为简单单击了，一会儿有双击事件过来了
                    }
                    // 这里没有break哦
                case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the current drag or zoom and animates to the resting
                // pose; if one finger remains, its later moves fall through to the default branch.
                case MotionEvent.ACTION_CANCEL: {
                    // 抬起时候，触发位置检查吧
                    m_touchAction = TouchAction.NONE;
                    animateAdjust();
                    bConsumed = true;
                }; break;
                case MotionEvent.ACTION_MOVE: {
                    switch(m_touchAction)
                    {
                        case DRAG:
                        {
                            if(drag(event)){
                            	
                                m_clickID++; //滑动中了，不是单击了，可以取消延时等待的单击事件
                            }else{
                                // The first point in this gesture where the drag stopped
                                // covering the width is recorded. After a further 60 dp horizontally, the image resets
                                // to the fit and the gesture is handed to the parent as a fresh
                                // down in parent coordinates.
                                if(null == m_giveUpPoint){
                                    m_giveUpPoint = new PointF(event.getX(), event.getY());
                                }
                                // 说明滑不动了，则把Action转变成DOWN，并把事件转发
                                if(Float.compare(Math.abs(event.getX() - m_giveUpPoint.x), S_GIVE_UP_DISTANCE) > 0){
                                    // 说明超出阈值了
                                    m_giveUpPoint = null; // 恢复基本值吧
                                    // Without a parent, only the give-up point is reset and the
                                    // event is consumed.
                                    if(m_parentView != null){
                                        resetCurrentMatrix();
                                        invalidate();
                                        // The event is rewritten as a DOWN so the parent sees the
                                        // start of a gesture, and m_inParent routes the rest of
                                        // the gesture through transmitTouchEventToParent.
                                        event.setAction(MotionEvent.ACTION_DOWN);
                                        m_inParent = true; // 转给parent时必需还得置此值，TODO: 注意这里采取了增值策略，更准确的应该重新计算，不管了，有问题再说
                                        event.offsetLocation(getLeft(), getTop());
                                        m_parentView.onTouchEvent(event);
                                    }
                                    return true;
                                }
                            }
                            invalidate();

                            // 只要处理了，就没必要让向父控件发消息了
                            bConsumed = true;
                        };break;
                        case ZOOM:
                        {
                            if (zoom(event)){ // 只有zoom后才invalidate
                            	m_clickID++;
                            	((ImageGalleryActivity)getContext()).setFullScreen(true);
                                invalidate();
                            }
                            // 只要处理了，就没必要让向父控件发消息了
                            bConsumed = true;
                        };break;
                        default:
                        {
                            // At the fit pose, one-finger movement is handed to the parent the
                            // same way as a drag give-up, so the parent receives the rest of the
                            // gesture.
                            if(null != m_parentView && (m_currentMatrix.equals(m_optimalMatrix))){
                                // 把原始事件修改并转发给Parent
                            	event.setAction(MotionEvent.ACTION_DOWN);
                    			m_inParent = true; // 转给parent时必需还得置此值，TODO: 注意这里采取了增值策略，更准确的应该重新计算，不管了，有问题再说
                    			event.offsetLocation(getLeft(), getTop());
                    			m_parentView.onTouchEvent(event);
                            }
                        }
                    }
                }; break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    stopAnimation();
                    // 确定是否缩放
                    m_prevDistance = calcTouchDistance(event);
                    // Fingers 5 px or closer do not start a zoom, although m_prevDistance still
                    // records their distance.
                    if (Float.compare(m_prevDistance, S_MIN_TOUCH_DISTANCE) > 0) {
                        m_touchAction = TouchAction.ZOOM;
                        m_midPoint = calcTouchMidPoint(event);

                        // Shrinking pivots on the view center in small-image mode, or when the
                        // image is not enlarged, so the image contracts in place instead of toward
                        // the fingers.
                        m_zoomOutByCenter = (m_zoomInByCenter || Float.compare(m_currentScale, 1.0f) <= 0);
                    }

                    bConsumed = true;
                } break;
            }
        }else{
            bConsumed = true;
        }

        return bConsumed;
    }

    // 计算最优缩放系数时，不放大小图
    public static float calcOptimalScale(int xBmpSize, int yBmpSize, int xViewSize, int yViewSize) {
        // On each axis the scale is view size divided by bitmap size, but only when the bitmap is
        // larger; otherwise it is 1. The smaller of the two wins, so the result never exceeds 1. A
        // 2000x1000 bitmap in a 1000x1000 view gives min(0.5, 1) = 0.5, and any non-positive size
        // gives 1.
        float xScale = 1.0f;
        float yScale = 1.0f;
        float fScale = 1.0f;
        if(xBmpSize > 0 && yBmpSize > 0 && xViewSize > 0 && yViewSize > 0) {
            if(xBmpSize > xViewSize){
                xScale = ((float)xViewSize) / xBmpSize;
            }

            if(yBmpSize > yViewSize){
                yScale = ((float)yViewSize) / yBmpSize;
            }

            // 取最小的，这步可以优化掉，应上面计算时，直接取就行了，目前这样可读吧..
            fScale = Math.min(xScale, yScale);
        }
        return fScale;
    }

    /**
     * This centers the scaled size: (1000 - 500) / 2 = 250.
     */
    public static float calcOptimalOffsetX(int xScaledSize, int xViewSize) {
        return (xViewSize - xScaledSize)/2.0f;
    }

    public static float calcOptimalOffsetY(int yScaledSize, int yViewSize) {
        return (yViewSize - yScaledSize)/2.0f;
    }

    /**
     * Only pointers 0 and 1 are used, so the event must carry at least two pointers; points (0,0)
     * and (30,40) give 50.
     */
    public static float calcTouchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The result is the average of pointers 0 and 1, used as the pinch pivot.
     */
    public static PointF calcTouchMidPoint(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }
}
