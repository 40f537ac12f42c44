/*
 * Custom view drawing a circular progress indicator: a faint full ring, a coloured arc from the
 * top whose length and opacity grow with progress, and the percentage as centred text. onDraw
 * derives every size from the smaller of width and height. setProgress stores the value and
 * requests a redraw with postInvalidate, so it may be called off the UI thread.
 */
package com.sollenia.bhhelper.updater;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度视图
 */

public class CircleProgressView extends View {

    protected static final String TAG = CircleProgressView.class.getSimpleName();

    protected Context mContext;
    protected Handler mHandler;

    /**
     * Treated as a 0 to 1 fraction: multiplied by 360 for the arc sweep and by 100 for the label.
     */
    protected float mProgress;
    protected Paint mOutCirclePaint;
    protected Paint mProgressPaint;
    protected Paint mTextPaint;

    public CircleProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // 初始化
    protected void init(Context context) {

        mContext = context;
        mHandler = new Handler();

        // 默认进度
        mProgress = 0;

        // 画外圈圆形
        mOutCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutCirclePaint.setColor(0x10000000);
        mOutCirclePaint.setStyle(Paint.Style.STROKE);

        // 画进度环
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(0xFF33A78F);
        mProgressPaint.setStyle(Paint.Style.STROKE);

        // 画文字
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFF33A78F);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int w = getWidth();
        int h = getHeight();

        // 参数
        int r = (w < h ? w : h) / 2;
        float x = w / 2;
        float y = h / 2;
        float sw = r / 20;

        // 画外圈圆形
        mOutCirclePaint.setStrokeWidth(sw);
        // Radius is reduced by half the stroke so the stroked ring stays inside the view.
        canvas.drawCircle(x, y, r - sw / 2f, mOutCirclePaint);

        // 画进度环
        RectF rectF = new RectF(x - r + sw / 2f, y - r + sw / 2f, x + r - sw / 2f, y + r - sw / 2f);
        // Alpha runs from 40% at progress 0 to full at 1; progress 0.5 gives (0.4 + 0.3) * 255 =
        // 178.
        mProgressPaint.setAlpha((int) ((0.4 + 0.6 * mProgress) * 0xFF));
        mProgressPaint.setStrokeWidth(sw);
        // Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 sweeps 90 degrees.
        canvas.drawArc(rectF, -90, mProgress * 360f, false, mProgressPaint);

        // 画文字
        float txtSize = r / 2.5f;
        mTextPaint.setTextSize(txtSize);
        // The label is truncated, not rounded, so 0.999 shows 99%; the y offset lowers the
        // baseline so the text sits near the centre.
        canvas.drawText((int) (mProgress * 100) + "%", x, y + txtSize / 2.7f, mTextPaint);

        super.onDraw(canvas);
    }

    // 设置进度
    public void setProgress(float progress) {
        mProgress = progress;
        postInvalidate();
    }

}
