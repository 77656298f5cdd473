/*
 * Feeds a list of activities to ActivityListitem rows bound to the MapActivity. It keeps its own
 * copy of the given collection, and item ids are activity ids. setActivities replaces that copy
 * but does not call notifyDataSetChanged, so the caller must do so for the list to redraw.
 */
package com.braroria.ldb.view.listitem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.braroria.ldb.MapActivity;
import com.braroria.ldb.bean.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActivitiesAdapter extends BaseAdapter {
  private MapActivity mapActivity;

  private List<Activity> activities = new ArrayList<Activity>(0);

  public ActivitiesAdapter(MapActivity mapActivity, Collection<Activity> activities) {
    this.mapActivity = mapActivity;
    this.activities.addAll(activities);
  }

  @Override
  public int getCount() {
    return activities.size();
  }

  @Override
  public Object getItem(int position) {
    return activities.get(position);
  }

  @Override
  public long getItemId(int position) {
    return activities.get(position).getId();
  }

  @Override
  public View getView(int position, View view, ViewGroup vg) {
    // A recycled row is cast straight to ActivityListitem, the only row type this adapter creates.
    ActivityListitem l = view == null ? new ActivityListitem(mapActivity) : (ActivityListitem) view;
    return l.setData(activities.get(position), mapActivity);
  }

  public void setActivities(Collection<Activity> activities) {
    this.activities.clear();
    this.activities.addAll(activities);
  }
}
