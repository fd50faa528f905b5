/*
 * Reuses BXHAdapter's item_bxh layout for guild rows. The leader name goes in the name column and
 * the guild name in the VIP column, while the stat column is hidden. Rows are recycled through
 * convertView.
 */
package com.valraren.gamesdk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.splay.R

/**
 * Guild ranking rows of FragmentBXH: rank, leader ("Bang chủ") and guild name ("Tên bang").
 */
class BXHBangHoiAdapter(private val context: Context, private val list: ArrayList<BXHBangHoi>) : BaseAdapter() {
    override fun getCount(): Int = list.size

    override fun getItem(i: Int): Any = list[i]

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_bxh, parent, false)
        val item = list[i]
        view.findViewById<TextView>(R.id.txtHang).text = item.rank.toString()
        view.findViewById<TextView>(R.id.txtName).text = item.leaderName
        // Set on every bind; this adapter never shows the column, so recycled rows stay
        // consistent.
        view.findViewById<View>(R.id.txtLucChien).visibility = View.GONE
        view.findViewById<TextView>(R.id.txtVip).text = item.groupName
        return view
    }
}
