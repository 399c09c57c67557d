// Stand-in for the com.joanzapata pdfview renderer (not served): a plain view that shows which
// file and page it holds ("PDF: <name>, page N", also its content description); it renders no PDF.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), 20, 20 - paint.ascent(), paint);
        }
    }

    public class Configurator {
        private final File file;
        private int page = 1;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            this.page = page;
            return this;
        }

        public void load() {
            setContentDescription("PDF: " + file.getName() + ", page " + page);
            invalidate();
        }
    }
}
