/*
 * Checks for a newer app version and installs it. The update info is fetched from
 * Uri.UPDATE_VERSION with OkHttp, parsed with Gson, and its version number is compared with the
 * installed versionCode. When the server's version is newer, a dialog is shown on the UI thread.
 * Its update button downloads the package through DownloadUtil into the app's APK directory,
 * showing a progress dialog, then opens the file for installation through a FileProvider URI. The
 * calls run checkAppUpdate, then showUpdateDialog, then downloadApk, and back to showUpdateDialog
 * when a forced download fails.
 */
package com.valsano.efamily.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.valsano.efamily.AppContext;
import com.valsano.efamily.OkHttpUtils.DownloadUtil;
import com.valsano.efamily.Sign.entity.Update;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//检查新版本，下载并安装
public class UpdateManager {
    private static UpdateManager updateManager;

    /**
     * Lazily creates one shared instance; it holds no fields, and each check works only from its
     * own arguments.
     */
    public static UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    //isShowMsg：已是最新或检查失败时是否提示
    public void checkAppUpdate(final AppContext appContext, final Context context, final Activity activity, final boolean isShowMsg) {
        Request request = new Request.Builder().url(Uri.UPDATE_VERSION).build();
        // OkHttp runs these callbacks on a background thread, so every UI step goes through
        // activity.runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showMsg("检查更新失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Update update;
                int versionCode;
                try {
                    // Malformed JSON surfaces from Gson as a RuntimeException and is treated as a
                    // failed check.
                    update = new Gson().fromJson(response.body().string(), Update.class);
                    versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
                } catch (RuntimeException | PackageManager.NameNotFoundException e) {
                    showMsg("检查更新失败");
                    return;
                }
                // A reply counts only with code 0 and a config block. For example, app_vesion 12
                // against an installed 11 offers the update, and 11 against 11 reports the app is
                // up to date.
                if (update == null || update.getCode() != 0 || update.config == null) {
                    showMsg("检查更新失败");
                } else if (update.config.getApp_vesion() > versionCode) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(context, activity, update.config);
                        }
                    });
                } else {
                    showMsg("已是最新版本");
                }
            }

            private void showMsg(final String msg) {
                // Failure and up-to-date messages appear only when isShowMsg is set; the update
                // dialog is shown either way.
                if (isShowMsg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.s(context, msg);
                        }
                    });
                }
            }
        });
    }

    //App_requst为"0"时强制更新：没有取消，不能跳过
    private void showUpdateDialog(final Context context, final Activity activity, final Update.UpdateModel config) {
        // Skips an activity that is finishing, since it can no longer host a dialog.
        if (activity.isFinishing()) {
            return;
        }
        // Any other value, including null, gives a cancellable dialog with a later button.
        boolean forced = "0".equals(config.getApp_requst());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(config.getApp_name());
        builder.setMessage(config.getApp_updatecontent());
        // When the update is forced, neither the back key nor a touch outside closes the dialog.
        builder.setCancelable(!forced);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadApk(context, activity, config);
            }
        });
        if (!forced) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    private void downloadApk(final Context context, final Activity activity, final Update.UpdateModel config) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        progressDialog.setMax(100);
        // The user cannot close the progress dialog; only the download's success or failure
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // getFilePath creates the directory first, which DownloadUtil needs because it only opens
        // a file inside it.
        DownloadUtil.getInstance().download(config.getApp_url(), PublicMethod.getFilePath(context, "APK"), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String path) {
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // getUriForFile throws unless a FileProvider with this authority covers the APK
                // directory.
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)),
                        "application/vnd.android.package-archive");
                // NEW_TASK allows starting from a non-activity context, and the read grant lets
                // the installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }

            @Override
            public void onDownloading(int progress) {
                // Receives whole percents, matching setMax(100).
                progressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed() {
                progressDialog.dismiss();
                ToastUtils.s(context, "下载失败");
                //强制更新时重新提示，不能跳过
                if ("0".equals(config.getApp_requst())) {
                    // Shows the dialog again so a forced update can be retried; an optional update
                    // ends with the toast.
                    showUpdateDialog(context, activity, config);
                }
            }
        });
    }
}
