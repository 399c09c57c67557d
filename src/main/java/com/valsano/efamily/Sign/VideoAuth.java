/*
 * Records a front camera video with sound, at most 30 seconds long, into one fixed file, then
 * passes that path and the cid to VideoShow. onCreate asks for the camera and then the microphone
 * permission and wires the views. The surface callback opens the camera and starts the preview
 * when the surface appears, and releases it when the surface goes. The record button calls
 * startRecord, which reopens and unlocks the camera, configures a new MediaRecorder, starts it and
 * starts the countdown. The countdown's end or a second press runs FinishVideo. The cancel button,
 * once confirmed, tears down the same way but closes without handing on the file.
 */
package com.valsano.efamily.Sign;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valsano.efamily.R;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoAuth extends Activity implements View.OnClickListener {

    /**
     * Sent as a delayed message from onClick and matched in MyHandler to re-enable the record
     * button. It is static so the static nested handler can use it as a case label.
     */
    public static final int CONTROL_CODE    = 1;
    private static final String TAG = "CustomRecordActivity";
    private long mPauseTime = 0; // 暂停时间
    private String saveVideoPath = "";

    private String Cid = "";

    private boolean isPause;
    private MediaRecorder mediaRecorder;
    private final int RESULT_CODE_STARTAUDIO = 1;
    private final int RESULT_CODE_STARTCAMERA = 2;
    private SurfaceView surfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private Button bt_video, bt_end;
    /**
     * Set to true only after mediaRecorder.start() succeeds, and back to false in stopRecord. It
     * decides whether a press on the record button starts or finishes, and whether stopRecord does
     * anything.
     */
    private boolean isRecording;
    /**
     * Set in setConfigRecord before each take and sent to VideoShow by FinishVideo. It stays null
     * until the first take has been configured.
     */
    private String currentVideoFilePath;
    private File mVecordFile;
    private TextView tv_time;



    /**
     * Only resets the recorder that reported the error. The mediaRecorder field, isRecording and
     * the countdown are left unchanged.
     */
    private MediaRecorder.OnErrorListener OnErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (null != mr){
                try{
                    mr.reset();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Counts 30000 ms down in 1000 ms ticks and shows the whole seconds left, so 29500 ms shows as
     * "29 S". When it reaches zero, onFinish ends the take through FinishVideo. It is started only
     * by startRecord and cancelled by stopRecord, FinishVideo and the cancel dialog.
     */
    private CountDownTimer timer = new CountDownTimer(30000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_time.setText(millisUntilFinished / 1000 + " S");
        }

        @Override
        public void onFinish() {
            FinishVideo();
        }
    };



    /**
     * Ties the camera's lifetime to the preview surface. surfaceChanged does no work.
     */
    private SurfaceHolder.Callback mCallBack = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            initCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            if (mSurfaceHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }


        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // When the surface goes away, for example when the screen is left, the camera is
            // released so other apps can open it.
            stopCamera();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoauth);
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent. The value is only passed on to
            // VideoShow.
            Cid = intent.getStringExtra("cid");
        }
        // Permission requests are asynchronous, and initView runs whatever the outcome. If the
        // camera is still denied, opening it fails into the catch in initCamera. The microphone is
        // asked for once the camera request has answered (at once when the camera is granted): a
        // request made while another is pending is answered with empty results. The two separate
        // request codes let each result be told apart.
        CameraAuth();
        initView();
    }

    /**
     * Asks for the camera only when it is not yet granted; when it is already granted, it goes
     * straight on to the microphone check.
     */
    private void CameraAuth() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // 第二个参数是一个字符串数组，里面是你需要申请的权限 可以设置申请多个权限
            // 最后一个参数是标示你请求的权限标示码，用于在回调方法中判断是哪些权限申请成功
            String[] perms = {android.Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, perms , RESULT_CODE_STARTCAMERA);
        } else {
            AudioAuth();
        }
    }

    /**
     * Asks for the microphone only when it is missing and does nothing when it is already granted.
     */
    private void AudioAuth() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 第二个参数是一个字符串数组，里面是你需要申请的权限 可以设置申请多个权限
            // 最后一个参数是标示你请求的权限标示码，用于在回调方法中判断是哪些权限申请成功
            String[] perms = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, perms , RESULT_CODE_STARTAUDIO);
        }
    }



    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        // Each request asks for exactly one permission, so index 0 is that permission; an
        // interrupted request has none and counts as a denial. A denial only shows a toast;
        // recording is not blocked here.
        switch (permsRequestCode) {

            case RESULT_CODE_STARTAUDIO:
                boolean isStartAudio = grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED;
                if (!isStartAudio) {
                    ToastUtils.s(getApplicationContext(),"请开启应用录音权限");
                }
                break;
            case RESULT_CODE_STARTCAMERA:
                isStartAudio = grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED;
                if (!isStartAudio) {
                    ToastUtils.s(getApplicationContext(),"请开启应用拍照权限");
                }
                AudioAuth();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running take so the file is finalised. The camera itself is released by
        // stopCamera, from surfaceDestroyed or FinishVideo.
        stopRecord();
    }

    private void initView(){
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        bt_video = (Button) findViewById(R.id.bt_video);
        bt_end = (Button) findViewById(R.id.bt_end);
        tv_time = (TextView) findViewById(R.id.tv_time);
        bt_video.setOnClickListener(this);
        bt_end.setOnClickListener(this);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The surface buffer is fixed at 320 by 280 pixels, whatever size the view is drawn at.
        mSurfaceHolder.setFixedSize(320, 280);
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.addCallback(mCallBack);
    }

    private void initCamera() {
        // initCamera runs from surfaceCreated and again from startRecord. Releasing the held
        // camera first is needed because opening a camera this process already holds would fail.
        if (mCamera != null){
            stopCamera();
        }
        try {
            // The facing constant is passed where Camera.open expects a camera id, so this opens
            // camera id 1.
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (mCamera == null) {
                Toast.makeText(this,"未能获取到相机！",Toast.LENGTH_SHORT).show();
            } else {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                setCameraParams();
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            Toast.makeText(this,"在手机的【设置】-》【更多应用】-》【你的应用名】-》【权限管理】设置相机权限！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rotates only the on-screen preview, by 90 degrees in portrait and 0 in landscape. The
     * orientation of the recorded file is set separately by setOrientationHint in setConfigRecord.
     */
    private void setCameraParams() {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                params.set("orientation", "portrait");
                mCamera.setDisplayOrientation(90);
            } else {
                params.set("orientation", "landscape");
                mCamera.setDisplayOrientation(0);
            }
            mCamera.setParameters(params);
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before stopping, so no frame is delivered to a
            // released camera. Nulling the field makes later calls skip this block.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Reopens the camera, then unlocks it so MediaRecorder can take it over. The order is init,
     * unlock, configure, prepare, start. Without a camera nothing is recorded; an IOException is
     * only printed and the recorder released, and the flag and timer below are then not set.
     */
    public void startRecord(){
        // This closes the camera used for the preview and opens it again, so the recorder gets a
        // freshly opened camera.
        initCamera();
        if (mCamera == null) {
            return;
        }
        // The camera must be unlocked before the MediaRecorder can take it through setCamera in
        // setConfigRecord.
        mCamera.unlock();
        setConfigRecord();
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        isRecording = true;
        timer.start();
    }

    /**
     * Does nothing unless a take is running. The error listener and preview are detached before
     * stop(), and the recorder is released and nulled, so each take builds a new one.
     */
    public void stopRecord() {
        if (isRecording && mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Cancelling here keeps onFinish from running FinishVideo again after a take has been
            // stopped.
            timer.cancel();
            isRecording = false;
        }
    }

    public void pauseRecord(){

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_video:
                // The first press starts the take, relabels the button and locks it for 5000 ms,
                // so a take lasts at least about 5 seconds before the button can finish it. The
                // label and the lock are applied even when startRecord returned without recording;
                // since isRecording is still false, the next press runs startRecord again.
                if (!isRecording) {
                    startRecord();
                    bt_video.setText("完 成");
                    bt_video.setEnabled(false);
                    mHandler.sendEmptyMessageDelayed(CONTROL_CODE,5000);
                } else {
                    FinishVideo();
                }
                break;
            case R.id.bt_end:
                // Confirming runs the same teardown as FinishVideo, stop then lock then release,
                // but closes without opening VideoShow.
                AlertDialog dialog = new AlertDialog.Builder(VideoAuth.this)
                        .setTitle("提示")
                        .setMessage("是否确定取消")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopRecord();
                                // Locking takes the camera back from the recorder before it is
                                // released.
                                if (mCamera != null) {
                                    mCamera.lock();
                                }
                                stopCamera();
                                timer.cancel();
                                mPauseTime = 0;
                                finish();

                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
                break;
        }
    }

    /**
     * Runs from the countdown's end and from the second press of the record button. Stopping the
     * recorder first finalises the MP4 file before its path is handed to VideoShow. This screen
     * then finishes, so going back does not return to it.
     */
    private void FinishVideo() {
        stopRecord();
        if (mCamera != null) {
            mCamera.lock();
        }
        stopCamera();
        timer.cancel();
        mPauseTime = 0;
        Intent intentVideoShow = new Intent(this, VideoShow.class);
        intentVideoShow.putExtra("VideoPath",currentVideoFilePath);
        intentVideoShow.putExtra("cid",Cid);
        startActivity(intentVideoShow);
        finish();
    }


    /**
     * Builds a new recorder for each take. The calls follow the order MediaRecorder requires:
     * camera and sources, then output format, then encoders, then output file. startRecord calls
     * prepare afterwards.
     */
    private void setConfigRecord() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        if (mCamera != null) {
            mediaRecorder.setCamera(mCamera);
        }
        mediaRecorder.setOnErrorListener(OnErrorListener);
        mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        //这两项需要放在setOutputFormat之前
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

        // 1*1024*1024 gives 1048576 bits per second.
        mediaRecorder.setVideoEncodingBitRate(1*1024*1024);
        // Marks the file to be rotated by 270 degrees on playback. Unlike the preview rotation,
        // this does not depend on the screen orientation.
        mediaRecorder.setOrientationHint(270);
        //设置录出来的视频的格式,这一项需要放在setAudioEncoder之前
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        //这两项需要放在setOutputFormat之后
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);


        // The file name is always confirm.mp4 in the "VIDEO" directory from
        // PublicMethod.getFilePath, so each take overwrites the previous one.
        currentVideoFilePath = PublicMethod.getFilePath(getApplicationContext(), "VIDEO")+"/confirm.mp4";

        mediaRecorder.setOutputFile(currentVideoFilePath);
    }

    /**
     * Returns the path to the caller under "videoPath" with RESULT_OK and closes this screen.
     */
    private void setToResult() {
        Intent intent = new Intent();
        intent.putExtra("videoPath", currentVideoFilePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Being static and holding the activity only weakly, a pending delayed message does not keep a
     * finished activity alive. If the activity has been collected, the message is ignored.
     */
    private static class MyHandler extends Handler{
        private final WeakReference<VideoAuth> mActivity;
        public MyHandler(VideoAuth activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            if(mActivity.get() != null)
            {
                switch (msg.what) {
                    case CONTROL_CODE:
                        mActivity.get().bt_video.setEnabled(true);
                        break;
                }
            }
        }
    }


    /**
     * Created while the activity is constructed on the main thread, so the handler runs its
     * messages on the main looper.
     */
    private Handler mHandler = new MyHandler(this);

}
