/*
 * Callback that receives a platform and its share parameters, so the implementer can edit the
 * parameters it is handed.
 */
package com.valsano.efamily.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback
{
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
