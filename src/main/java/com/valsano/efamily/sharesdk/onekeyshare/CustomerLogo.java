/*
 * Describes one extra entry for the share panel, made of an icon, a label and a click handler.
 */
package com.valsano.efamily.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
    /**
     * Logo的图标，如果不提供，显示label对应的文字
     */
    public Bitmap logo;

    /**
     * Logo 的文字，使用者必须提供该内容
     */
    public String label;

    /**
     * Logo 的单击监听器
     */
    public View.OnClickListener listener;
}
