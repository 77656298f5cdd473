/*
 * A CursorAdapter that suggests phone contacts from the Contacts.Phones provider. Each row is a
 * one-line dropdown text showing "name(number)" or just the number. convertToString turns a chosen
 * row into a normalized number. Filtering goes through runQueryOnBackgroundThread. It uses a
 * FilterQueryProvider if one is set. Otherwise it queries the provider with PEOPLE_PROJECTION,
 * sorted by name.
 */
package com.braroria.ldb.view.listitem;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

public class PeoplesAdapter extends CursorAdapter implements Filterable {
  /**
   * Must include NAME and NUMBER, because text and convertToString look both up by column name.
   */
  public static final String[] PEOPLE_PROJECTION = new String[] {
      Contacts.Phones._ID,
      Contacts.Phones.NUMBER,
      Contacts.Phones.NAME
  };

  protected ContentResolver mContent;

  public PeoplesAdapter(Context context, Cursor c) {
    super(context, c);
    // Resolver used by the default filter query.
    mContent = context.getContentResolver();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    TextView ret = (TextView) LayoutInflater.from(context).inflate(
          android.R.layout.simple_dropdown_item_1line, parent, false);
    ret.setText(text(cursor));
    return ret;
  }

  protected String str(Cursor cursor, String col) {
    // getColumnIndex returns -1 for a column absent from the cursor, and getString then fails.
    return cursor.getString(cursor.getColumnIndex(col));
  }

  protected String text(Cursor cursor) {
    final String name = str(cursor, Contacts.Phones.NAME);
    final String number = str(cursor, Contacts.Phones.NUMBER);
    // Example: name Ann and number 555 give "Ann(555)"; a null name gives "555".
    return null == name ? number : name + "(" + number + ")";
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ((TextView) view).setText(text(cursor));
  }

  @Override
  public String convertToString(Cursor cursor) {
    // Drops hyphens first, then a leading +86: "+86-10-1234" becomes "101234". No number gives "".
    String s = cursor.getString(cursor.getColumnIndex(Contacts.Phones.NUMBER));
    if (s == null)
      return "";
    s = s.replaceAll("-", "");
    return s.startsWith("+86") ? s.substring(3, s.length()) : s;
  }

  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    Cursor cursor = null;
    if (getFilterQueryProvider() != null) {
      cursor = getFilterQueryProvider().runQuery(constraint);
    } else {
      StringBuilder buffer = null;
      String[] args = null;
      // A null constraint leaves the selection and args null, so every phone row is returned,
      // including rows without a number.
      if (constraint != null) {
        buffer = new StringBuilder();
        buffer.append(Contacts.Phones.NUMBER +" NOT NULL ");
        buffer.append(" AND ");
        buffer.append(" ( UPPER(");
        buffer.append(Contacts.Phones.NAME);
        buffer.append(") GLOB ? OR ");
        buffer.append(Contacts.Phones.NUMBER);
        buffer.append(" GLOB ? ");
        buffer.append(" )");
        // Wraps the upper-cased constraint in GLOB wildcards: "li" becomes "*LI*". It matches
        // names containing it in any case, since names are upper-cased in SQL, and numbers
        // containing it as typed.
        final String param = "*" + constraint.toString().toUpperCase() + "*";
        args = new String[] { param, param };
      }

      cursor = mContent.query(Contacts.Phones.CONTENT_URI,
        PEOPLE_PROJECTION,
        buffer == null ? null : buffer.toString(),
        args,
        Contacts.Phones.NAME + " ASC");
    }

    return cursor;
  }
}
