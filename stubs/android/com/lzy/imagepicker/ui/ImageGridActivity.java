// Stand-in for the com.lzy imagepicker library (not served): the image grid. It lists the image
// files of the device's pictures folder; the user selects up to the picker's limit and 完成
// returns RESULT_CODE_ITEMS with them. "TAKE" (or 拍照) takes a photo with the camera instead and
// returns that one.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {

    private static final int REQUEST_CAMERA = 1001;
    private static final int SELECTED = 0xFF2196F3;
    private final ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    private final ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
    private Button btDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImagePicker picker = ImagePicker.getInstance();
        // Only files directly in the public Pictures folder are listed, with no subfolders and no
        // other folders, whereas the library's grid gathers images from the device's media store.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    ImageItem item = new ImageItem();
                    item.path = f.getAbsolutePath();
                    images.add(item);
                }
            }
        }
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = new ImageView(ImageGridActivity.this);
                iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setPadding(8, 8, 8, 8);
                iv.setBackgroundColor(selected.contains(images.get(position)) ? SELECTED : Color.TRANSPARENT);
                picker.getImageLoader().displayImage(ImageGridActivity.this, images.get(position).path, iv, size, size);
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = images.get(position);
                if (selected.remove(item)) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else if (selected.size() < picker.getSelectLimit()) {
                    selected.add(item);
                    view.setBackgroundColor(SELECTED);
                } else {
                    Toast.makeText(ImageGridActivity.this, "最多选择" + picker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
                }
                updateDone();
            }
        });
        LinearLayout bar = new LinearLayout(this);
        if (picker.isShowCamera()) {
            Button btCamera = new Button(this);
            btCamera.setText("拍照");
            btCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });
            bar.addView(btCamera);
        }
        btDone = new Button(this);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        bar.addView(btDone);
        updateDone();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
        if (getIntent().getBooleanExtra("TAKE", false)) {
            takePicture();
        }
    }

    private void updateDone() {
        btDone.setText("完成(" + selected.size() + "/" + ImagePicker.getInstance().getSelectLimit() + ")");
        btDone.setEnabled(!selected.isEmpty());
    }

    // The camera hands back its picture in "data" (no EXTRA_OUTPUT: a file:// target needs a
    // provider on newer Android); it is written to a file of its own.
    private void takePicture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            // Without EXTRA_OUTPUT the camera returns only a small thumbnail bitmap, so the JPEG
            // written here is that thumbnail rather than the full-size capture the library stores.
            File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(photo);
                ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (IOException e) {
                Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
                return;
            }
            ImageItem item = new ImageItem();
            item.path = photo.getAbsolutePath();
            ArrayList<ImageItem> taken = new ArrayList<ImageItem>();
            taken.add(item);
            finishWith(taken);
        } else if (getIntent().getBooleanExtra("TAKE", false)) {
            finish();
        }
    }

    private void finishWith(ArrayList<ImageItem> items) {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }
}
