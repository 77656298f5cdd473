/*
 * Click-listener base that stores the Activity bean it was built for, so anonymous subclasses can
 * act on it.
 */
package com.braroria.ldb.view.listitem;

import android.view.View;

import com.braroria.ldb.bean.Activity;

abstract class ActivityListener implements View.OnClickListener {
  Activity act;

  public ActivityListener(Activity act) {
    this.act = act;
  }

  @Override
  public abstract void onClick(View v);
}
