/*
 * Holds the map and location preferences. Most fields are loaded from PreferencesUtils when the
 * object is built, and every setter writes its value back straight away, so the stored value and
 * the field stay in step. Three boolean flags keep a default of true until a value has been saved.
 */
package com.braroria.ldb.bean;

import com.braroria.utils.android.PreferencesUtils;

public class Settings {
	/**
	 * These defaults only take effect when the constructor finds no stored key.
	 */
	private boolean showDeal = true;
	private boolean showCompass = true;
	private boolean openGravify = PreferencesUtils.getb("openGravify");
	/**
	 * The constructor always overwrites this 14 with the stored value.
	 */
	private int zoomLevel = 14;
	private boolean networkLocation = true;
	private boolean showSatellite = PreferencesUtils.getb("showSatellite");
	private boolean autoAuthorization = PreferencesUtils.getb("autoAuthorization");

	public Settings() {
		// The contains guard keeps the true default on first run and lets a stored false override
		// it.
		if (PreferencesUtils.contains("networkLocation"))
			networkLocation = PreferencesUtils.getb("networkLocation");
		// There is no contains check here, so whatever geti returns always replaces the initial
		// 14.
		zoomLevel = PreferencesUtils.geti("zoomLevel");
		if (PreferencesUtils.contains("showDeal"))
			showDeal = PreferencesUtils.getb("showDeal");
		if (PreferencesUtils.contains("showCompass"))
			showCompass = PreferencesUtils.getb("showCompass");
	}

	/**
	 * 是否显示侯选地址结果列表
	 * @return showDeal
	 */
	public boolean isShowDeal() {
		return showDeal;
	}

	/**
	 * 是否显示侯选地址结果列表
	 * @param showDeal 
	 */
	public void setShowDeal(boolean showDeal) {
		this.showDeal = showDeal;
		// Each setter persists right away; no separate save step exists.
		PreferencesUtils.save("showDeal", showDeal);
	}

	/**
	 * 是否根据网络定位
	 * @return networkLocation
	 */
	public boolean isNetworkLocation() {
		return networkLocation;
	}

	/**
	 * 设置是否根据网络定位
	 * @param networkLocation
	 */
	public void setNetworkLocation(boolean networkLocation) {
		this.networkLocation = networkLocation;
		PreferencesUtils.save("networkLocation", networkLocation);
	}

	/**
	 * 是否开启陀螺仪
	 * @return openGravify
	 */
	public boolean isOpenGravify() {
		return openGravify;
	}

	/**
	 * 启/停陀螺仪
	 * @param openGravify
	 */
	public void setOpenGravify(boolean openGravify) {
		this.openGravify = openGravify;
		PreferencesUtils.save("openGravify", openGravify);
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		PreferencesUtils.save("zoomLevel", zoomLevel);
	}

	/**
	 * 是否显示指南针
	 * @return showCompass
	 */
	public boolean isShowCompass() {
		return showCompass;
	}

	/**
	 * 显示指南针
	 * @param showCompass
	 */
	public void setShowCompass(boolean showCompass) {
		this.showCompass = showCompass;
		PreferencesUtils.save("showCompass", showCompass);
	}

	/**
	 * 同意授权请页面
	 * @return autoAuthorization
	 */
	public boolean isAutoAuthorization() {
		return autoAuthorization;
	}

	/**
	 * 同意授权请页面
	 * @param autoAuthorization
	 */
	public void setAutoAuthorization(boolean autoAuthorization) {
		this.autoAuthorization = autoAuthorization;
		PreferencesUtils.save("autoAuthorization", autoAuthorization);
	}
	/**
	 * 是否显示地图卫星图层
	 * @return showSatellite
	 */
	public boolean isShowSatellite() {
		return showSatellite;
	}
	/**
	 * 启/停地图卫星图层
	 * @param showSatellite
	 */
	public void setShowSatellite(boolean showSatellite) {
		this.showSatellite = showSatellite;
		PreferencesUtils.save("showSatellite", showSatellite);
	}

}
