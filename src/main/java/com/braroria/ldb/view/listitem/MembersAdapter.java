/*
 * A BaseAdapter over a private list of MemberOverlay items that renders each one as a
 * MemberListitem. The same showInActivity, isManager and actId values go to every row. A recycled
 * convertView is cast back to MemberListitem and refilled through setData, which resets button
 * visibility and listeners.
 */
package com.braroria.ldb.view.listitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.braroria.ldb.view.overlay.MemberOverlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MembersAdapter extends BaseAdapter {
  private Context context;

  private List<MemberOverlay> peoples = new ArrayList<MemberOverlay>(0);

  /**创建者模式，是否显示删除队员按钮，是否显示定位导航按钮*/
  private boolean showInActivity;

  private boolean isManager;

  private long actId;

  public MembersAdapter(Context context, Collection<MemberOverlay> peoples) {
    this.context = context;
    // Copies the given collection, so later changes to it do not reach the adapter; setPeoples
    // replaces the contents.
    this.peoples.addAll(peoples);
  }

  public MembersAdapter(Context context, Collection<MemberOverlay> peoples,
      boolean showInActivity, boolean isManager, long actId) {
    this(context, peoples);
    this.showInActivity = showInActivity;
    this.isManager = isManager;
    this.actId = actId;
  }

  @Override
  public int getCount() {
    return peoples.size();
  }

  @Override
  public Object getItem(int position) {
    return peoples.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids change when setPeoples reorders items.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup vg) {
    MemberListitem l = null;
    // With an empty list, getView returns null.
    if (peoples.size() <= 0)
      return null;

    final MemberOverlay p = peoples.get(position);
    if (view == null) {
      l = new MemberListitem(context).setData(p, showInActivity, isManager, actId);
    } else {
      // The cast assumes convertView came from this adapter.
      l = (MemberListitem) view;
      l.setData(p, showInActivity, isManager, actId);
    }
    return l;
  }

  /**
   * Returns the live internal list, not a copy.
   */
  public List<MemberOverlay> getPeoples() {
    return peoples;
  }

  public void setPeoples(Collection<MemberOverlay> peoples) {
    // Replaces contents in place; the list redraws only after notifyDataSetChanged.
    this.peoples.clear();
    this.peoples.addAll(peoples);
  }
}
