/*
 * A row that inflates listitem_peoples and shows a person as two texts.
 */
package com.braroria.ldb.view.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.braroria.ldb.R;
import com.braroria.utils.android.Utils;

public class PeoplesListitem extends LinearLayout {

  public PeoplesListitem(Context context) {
    super(context);
    initialize();
  }

  public PeoplesListitem(Context context, AttributeSet attr) {
    super(context, attr);
    initialize();
  }

  private void initialize() {
    View v = LayoutInflater.from(getContext()).inflate(R.layout.listitem_peoples, null);
    addView(v);
  }

  /**
   * people[0] is shown as the name and people[1] as the account; an array with fewer than two
   * entries throws ArrayIndexOutOfBoundsException.
   */
  public PeoplesListitem setData(String[] people) {
    Utils.$t(this, R.id.t_name).setText(people[0]);
    Utils.$t(this, R.id.text_account).setText(people[1]);
    return this;
  }
}
