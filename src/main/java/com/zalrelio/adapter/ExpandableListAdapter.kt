/*
 * Feeds an expandable list from two collections. Groups are counted and found by position in
 * headerList. Each group's children are found by using that MenuModel as the key into childList,
 * so the lookup depends on how MenuModel defines equals and hashCode. Row views are reused through
 * convertView, and only their text is set.
 */
package com.zalrelio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter

import com.zalrelio.R
import com.zalrelio.pojo.MenuModel
import kotlinx.android.synthetic.main.item_menu_child.view.*
import kotlinx.android.synthetic.main.item_menu_group.view.*

/**
 * Drawer menu: groups from headerList, children from childList keyed by the group's MenuModel. A
 * group whose child list is null has no children.
 */
class ExpandableListAdapter(
        private val context: Context,
        private val headerList: List<MenuModel>,
        private val childList: Map<MenuModel, List<MenuModel>?>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = headerList.size

    // A group with a null entry, or with no entry at all, counts 0 children.
    override fun getChildrenCount(groupPosition: Int): Int = childList[headerList[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): MenuModel = headerList[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): MenuModel =
            childList[headerList[groupPosition]]!![childPosition]

    // IDs are plain positions, in line with hasStableIds returning false.
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A reused view keeps its layout, and only the text is overwritten.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_menu_group, parent, false)
        view.tv_menu_group.text = getGroup(groupPosition).menuName
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_menu_child, parent, false)
        view.tv_menu_child.text = getChild(groupPosition, childPosition).menuName
        return view
    }
}
