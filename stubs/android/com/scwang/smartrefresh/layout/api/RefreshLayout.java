// Stand-in for the com.scwang smartrefresh 1.x library (not served): the refresh layout's API.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    void setOnRefreshListener(OnRefreshListener listener);

    /** Ends the refresh after delayed ms. */
    void finishRefresh(int delayed);
}
