/*
 * Keeps a list of activities for the whole app: screens register through addActivity, and closeAll
 * finishes every registered one and then empties the list.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class AppContext extends Application {
    private List<Activity> activities = new ArrayList<Activity>();

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    //关闭所有加入的页面
    public void closeAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
