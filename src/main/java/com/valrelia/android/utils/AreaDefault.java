/*
 * Static list of phone-area names with their calling codes, plus index, a shared selected position
 * into that list.
 */
package com.valrelia.android.utils;

import java.util.Arrays;
import java.util.List;

/**
 * 手机号可选的地区，index为当前选中的地区
 */
public class AreaDefault {
	public static int index = 0;
	/**
	 * Arrays.asList gives a fixed-size list, so entries can be replaced but not added or removed.
	 * Index 0 selects the first entry.
	 */
	public static final List<Area> mCountries = Arrays.asList(
			new Area("China", "86"),
			new Area("Hong Kong", "852"),
			new Area("Taiwan", "886"),
			new Area("Japan", "81"),
			new Area("USA", "1"));

	/** 地区：名称和区号 */
	public static class Area {
		private String cname;
		private String id;

		public Area(String cname, String id) {
			this.cname = cname;
			this.id = id;
		}

		public String getCname() {
			return cname;
		}

		public String getId() {
			return id;
		}
	}
}
