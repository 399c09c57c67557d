// Stand-in for the com.lzy imagepicker library (not served): one picked image.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String path;
}
