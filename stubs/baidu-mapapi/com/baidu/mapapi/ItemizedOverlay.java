/*
 * Stand-in for the Baidu map SDK's layer of marked items (see BMapManager): populate reads size
 * and createItem; tapping an item focuses it and tells the OnFocusChangeListener.
 */
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay extends Overlay {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private OnFocusChangeListener focusListener;
	private int focusIndex = -1;

	/**
	 * The default marker is ignored here, whereas the SDK draws it for every item that has no
	 * marker of its own.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Sets the marker's bounds so that its bottom centre stands on the point. */
	public static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract OverlayItem createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		if (focusIndex >= items.size()) {
			focusIndex = -1;
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		focusListener = listener;
	}

	protected void setLastFocusedIndex(int index) {
		focusIndex = index;
	}

	public OverlayItem getFocus() {
		return focusIndex >= 0 && focusIndex < items.size() ? items.get(focusIndex) : null;
	}

	protected boolean onTap(int index) {
		focusIndex = index;
		if (focusListener != null) {
			focusListener.onFocusChanged(this, getFocus());
		}
		return true;
	}

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem item);
	}
}
