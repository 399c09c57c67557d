/*
 * Every stroke goes into one Path, drawn with a 10 px black stroke with round caps and joins.
 * Touch events extend the path and trigger a redraw. getTouched reports whether any movement has
 * been drawn since creation or the last clear. save renders the path onto a bitmap the size of the
 * view and writes it as PNG.
 */
package com.valsano.efamily.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

//手写签名板
public class LinePathView extends View {
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isTouched = false;

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinePathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new subpath, so separate strokes are not joined.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                // Only movement counts as signing; a tap without movement draws nothing and leaves
                // isTouched false.
                isTouched = true;
                break;
        }
        invalidate();
        // Returning true claims the gesture, so move events keep arriving after the down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    //是否签过名
    public boolean getTouched() {
        return isTouched;
    }

    public void clear() {
        path.reset();
        isTouched = false;
        invalidate();
    }

    //把笔迹保存为PNG
    public void save(String filePath) throws IOException {
        // Needs a laid-out view, because a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The new bitmap starts transparent, so the PNG holds only the strokes with no background.
        new Canvas(bitmap).drawPath(path, paint);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The bitmap is recycled even if opening or writing the file fails; the IOException
            // still reaches the caller.
            bitmap.recycle();
        }
    }
}
