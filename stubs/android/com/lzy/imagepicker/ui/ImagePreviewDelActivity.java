// Stand-in for the com.lzy imagepicker library (not served): preview with delete. It shows
// extra_image_items from selected_image_position (a tap on the image shows the next one); 删除
// removes the one shown; back (or 返回) returns RESULT_CODE_BACK with what is left.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public class ImagePreviewDelActivity extends Activity {

    private ArrayList<ImageItem> images;
    private int current;
    private ImageView image;
    private TextView title;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
        current = getIntent().getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0);
        title = new TextView(this);
        image = new ImageView(this);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap wraps from the last image back to the first, for example current 2 of 3
                // images gives 0, where the library pages by swiping.
                current = (current + 1) % images.size();
                show();
            }
        });
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button delete = new Button(this);
        delete.setText("删除");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This deletes at once, whereas the library first asks for confirmation in a
                // dialog.
                images.remove(current);
                if (images.isEmpty()) {
                    onBackPressed();
                } else {
                    current = Math.min(current, images.size() - 1);
                    show();
                }
            }
        });
        LinearLayout bar = new LinearLayout(this);
        bar.addView(back);
        bar.addView(delete);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(title);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
        show();
    }

    private void show() {
        title.setText((current + 1) + "/" + images.size());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImagePicker.getInstance().getImageLoader().displayImage(this, images.get(current).path, image, dm.widthPixels, dm.heightPixels);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, images);
        setResult(ImagePicker.RESULT_CODE_BACK, data);
        finish();
    }
}
