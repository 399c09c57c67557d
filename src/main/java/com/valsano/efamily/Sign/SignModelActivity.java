/*
 * Shows a PDF template: the title and URL come from the "how" and "how_url" Intent extras, the
 * file is downloaded into the Equity folder through DownloadUtil, and it is loaded into the
 * PDFView at page 1. A static progress dialog covers the download, and both the top back row and
 * the back text close the screen.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valsano.efamily.OkHttpUtils.DownloadUtil;
import com.valsano.efamily.R;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.ToastUtils;
import com.joanzapata.pdfview.PDFView;

import java.io.File;

public class SignModelActivity extends Activity implements View.OnClickListener {
    private PDFView mPDFView;
    private static ProgressDialog processDia;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_model);
        initView();
    }


    private void initView() {
        findViewById(R.id.ll_top_back).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);

        Intent intent = getIntent();
        String how = intent.getStringExtra("how");
        String how_url = intent.getStringExtra("how_url");


        TextView tv = (TextView) findViewById(R.id.tv_top_text);
        tv.setText(how);
        mPDFView = (PDFView) findViewById(R.id.pdfView);
        downPdf(how_url);
    }

    /**
     * Unlike Sign.downPdf, this opens the dialog itself and closes it in both download callbacks;
     * a failure only shows a toast.
     */
    public void downPdf(String pdfUrl) {
        showLoadingDialog(SignModelActivity.this, "获取模板...", false);
        DownloadUtil.getInstance().download(pdfUrl, PublicMethod.getFilePath(getApplicationContext(), "Equity"), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String path) {
                closeLoadingDialog();
                display(path, false);
            }

            @Override
            public void onDownloading(int progress) {

            }

            @Override
            public void onDownloadFailed() {
                closeLoadingDialog();
                ToastUtils.s(getApplicationContext(), "获取模板失败");
            }
        });
    }

    private void display(String path, boolean jumpToFirstPage) {
        // Opens at page 1; unlike Sign.display there is no catch, so a load exception propagates
        // to the caller.
        File file = new File(path);
        mPDFView.fromFile(file)
                .defaultPage(1)
                .load();
    }

    /**
     * Unlike the Sign and SignName versions, this checks only for null: a dialog from an earlier
     * call that was never closed blocks a new one even if it is no longer showing.
     */
    public static void showLoadingDialog(Context context, String message, boolean isCancelable) {
        if (processDia == null) {
            processDia = new ProgressDialog(context);
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            processDia.setCanceledOnTouchOutside(isCancelable);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(message);
            processDia.show();
        }
    }

    /**
     * Always resets the reference so the next download can build a fresh dialog.
     */
    public static void closeLoadingDialog() {
        if (processDia != null) {
            if (processDia.isShowing()) {
                processDia.cancel();
            }
            processDia = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only these two ids are registered with this listener, and both simply finish the screen.
        switch (v.getId()) {
            case R.id.ll_top_back:
                this.finish();
                break;
            case R.id.tv_back:
                this.finish();
                break;
        }
    }
}
