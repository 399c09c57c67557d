// Stand-in for the com.lzy imagepicker library (not served): the shared picker settings.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

public class ImagePicker {

    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_BACK = 1005;

    private static final ImagePicker INSTANCE = new ImagePicker();

    private ImageLoader imageLoader;
    /**
     * This starts false here, while the library's picker shows the camera unless told otherwise.
     */
    private boolean showCamera;
    private int selectLimit = 9;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    // This stand-in offers no cropping: crop and its output size are taken and not used.
    public void setCrop(boolean crop) {
    }

    public void setOutPutX(int outPutX) {
    }

    public void setOutPutY(int outPutY) {
    }
}
