/*
 * FrameLayout that keeps a width-to-height ratio read from the whScale XML attribute. A ratio of
 * zero or less, the default, leaves measuring to FrameLayout. Otherwise onMeasure shrinks
 * whichever AT_MOST side breaks the ratio and records its own size. It then re-measures each child
 * against a box fitted to the ratio: match_parent children get the box exactly and wrap_content
 * children get it as an upper bound.
 */
package com.sollenia.bhhelper.updater;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sollenia.bhhelper.R;

/**
 * 固定比例布局
 */

public class FixScaleLayout extends FrameLayout {

    protected static final String TAG = FixScaleLayout.class.getSimpleName();

    /**
     * Width divided by height; zero or less turns the fixed ratio off.
     */
    protected float mWHScale = 0f;

    public FixScaleLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FixScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixScaleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixScaleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {

        // 属性
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixScaleLayout);
            if (typedArray != null) {

                // 宽高比例
                if (typedArray.hasValue(R.styleable.FixScaleLayout_whScale))
                    mWHScale = typedArray.getFloat(R.styleable.FixScaleLayout_whScale, 0f);
                // Recycled whether or not the attribute was present, so the TypedArray is always
                // released.
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 无比例，默认测量逻辑
        if (mWHScale <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return ;
        }

        // 获取测量标志与数据
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // 高度固定，宽度自适应（不超过可用宽度）
        if (wMode == MeasureSpec.AT_MOST && hMode != MeasureSpec.AT_MOST) {
            // Example: ratio 1.5 and height 400 want width 600, capped at the available width;
            // adding 0.5 before the cast rounds to nearest.
            wSize = Math.min((int) (hSize * mWHScale + 0.5), wSize);
        }

        // 宽度固定，高度自适应（不超过可用高度）
        else if (wMode != MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            hSize = Math.min((int) (wSize / mWHScale + 0.5), hSize);
        }

        // 宽高都自适应
        else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            // Both sides are bounded, so the side too long for the ratio is shrunk. With 1000x400
            // and ratio 1.5, scale 2.5 > 1.5, so width becomes 600.
            float scale = wSize * 1.0f / hSize;
            if (scale > mWHScale)
                wSize = (int) (hSize * mWHScale + 0.5);
            else if (scale < mWHScale)
                hSize = (int) (wSize / mWHScale + 0.5);
        }

        // 保存测量数据
        setMeasuredDimension(wSize, hSize);

        // 通知子视图重新设置数据
        float scale = wSize * 1.0f / hSize;
        // Recomputed after setMeasuredDimension so children get a ratio-correct box even when both
        // specs were EXACTLY and the layout kept its size; exact 800x800 at ratio 2 gives children
        // an 800x400 box.
        if (scale > mWHScale)
            wSize = (int) (hSize * mWHScale + 0.5);
        else if (scale < mWHScale)
            hSize = (int) (wSize / mWHScale + 0.5);
        for (int i = 0; i < getChildCount(); i ++) {
            View v = getChildAt(i);

            int newWidthMeasureSpec = 0;
            int newHeightMeasureSpec = 0;

            // 固定宽度
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // A fixed pixel size is kept exactly, whatever the box. A size of 0 matches no branch
            // and leaves spec 0, which is UNSPECIFIED with size 0.
            if (params.width > 0)
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT)
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY);
            else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.AT_MOST);

            // 固定高度
            if (params.height > 0)
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT)
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY);
            else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.AT_MOST);

            // 重新测量
            v.measure(newWidthMeasureSpec, newHeightMeasureSpec);
        }
    }

}
