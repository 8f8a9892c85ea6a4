/*
 * Shows a drop-down list of AreaDefault.mCountries under the anchor view. When a row is picked, it
 * writes the row's position to AreaDefault.index and that country's Cname into the area TextView.
 * The PopupWindow is built on the first call to showAreaPopupWindowOptimized and reused
 * afterwards, so later calls only show it again.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区选择弹窗：列出AreaDefault.mCountries，选中后更新AreaDefault.index和地区名
 */
public class ShowPopupWindowUtils {
	private Context mContext;
	private TextView mAreaName;
	private View mParentView;
	private View mAnchorView;
	/**
	 * Null until the first show. After that it holds the list built at that moment, so neither its
	 * rows nor its width are ever recomputed.
	 */
	private PopupWindow mPopupWindow;

	/**
	 * @param areaName   显示地区名的控件
	 * @param titleView  标题栏（不使用）
	 * @param parentView 弹窗宽度取其宽度
	 * @param anchorView 弹窗显示在其下方
	 */
	public ShowPopupWindowUtils(Context context, TextView areaName, View titleView, View parentView, View anchorView) {
		mContext = context;
		mAreaName = areaName;
		mParentView = parentView;
		mAnchorView = anchorView;
	}

	public void showAreaPopupWindowOptimized() {
		if (mPopupWindow == null) {
			List<String> items = new ArrayList<String>();
			for (AreaDefault.Area area : AreaDefault.mCountries) {
				// Each row is the Cname, two spaces, a plus sign and the id, e.g. "Name  +1". Rows
				// keep mCountries order, so a list position is also an index into mCountries.
				items.add(area.getCname() + "  +" + area.getId());
			}
			ListView listView = new ListView(mContext);
			listView.setBackgroundColor(Color.WHITE);
			listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AreaDefault.index = position;
					mAreaName.setText(AreaDefault.mCountries.get(position).getCname());
					mPopupWindow.dismiss();
				}
			});
			// Before the parent has been laid out its width is 0, so the popup falls back to
			// MATCH_PARENT rather than opening with zero width.
			int width = mParentView.getWidth() > 0 ? mParentView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
			mPopupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			// Because the window is focusable, has a background and allows outside touches, a tap
			// outside it dismisses it.
			mPopupWindow.setOutsideTouchable(true);
		}
		mPopupWindow.showAsDropDown(mAnchorView);
	}
}
