// Stand-in for the com.scwang smartrefresh 1.x library (not served): told when a refresh starts.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshlayout);
}
