package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.fragment.group.GroupPanel;

/**
 * @description create adapter item
 */
public class GroupFunctionItem
{
	/**
	 * Text shown in the function list row.
	 */
	public final String label; // 功能名稱
	public final int iconRes; // 功能ICON
	public GroupPanel.GroupFunction kind;

	/**
	 * @param kind
	 *            - Function
	 * @param label
	 *            - String
	 * @param iconRes
	 *            - Function icon resource id
	 */
	public GroupFunctionItem(GroupPanel.GroupFunction kind, String label, int iconRes)
	{
		this.kind = kind;
		this.label = label;
		this.iconRes = iconRes;
	}
}
