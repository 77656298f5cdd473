/*
 * Subclass of the maps library view, built from layout attributes and adding no behavior.
 */
package com.braroria.ldb.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 地图界面 R.layout.map 中的地图
 */
public class MapView extends com.google.android.maps.MapView {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
