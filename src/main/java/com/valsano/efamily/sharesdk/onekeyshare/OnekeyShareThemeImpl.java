package com.valsano.efamily.sharesdk.onekeyshare;

import java.util.ArrayList;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/** What a share page shows and shares: the platforms, the customer logos, the share params. */
public class OnekeyShareThemeImpl {
    public ArrayList<Platform> platforms = new ArrayList<Platform>();
    public ArrayList<CustomerLogo> customerLogos = new ArrayList<CustomerLogo>();
    /** Run before each share, it may change the params for that platform. */
    public ShareContentCustomizeCallback customizeCallback;
    public HashMap<String, Object> shareParamsMap = new HashMap<String, Object>();
}
