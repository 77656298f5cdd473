/*
 * Pixel rectangle of a marker on screen. inner includes all four edges, so the point (right,
 * bottom) counts as inside.
 */
package com.braroria.ldb.view.overlay;

/**
 * 标志在屏幕上的像素范围
 */
public class Scope {
	private int left;
	private int top;
	private int right;
	private int bottom;

	public Scope(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public boolean inner(int x, int y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}
}
