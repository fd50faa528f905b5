/*
 * Backs a list view with BXH rows. Each row inflates item_bxh once and reuses convertView
 * afterwards, filling in rank, role name, the stat column and "VIP n". Any type other than 1 shows
 * the level, not just type 2.
 */
package com.valraren.gamesdk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.valraren.gamesdk.models.BXH
import com.valraren.splay.R

/**
 * Ranking rows of FragmentBXH: type 1 shows the power, type 2 the level.
 */
class BXHAdapter(private val context: Context, private val list: ArrayList<BXH>, private val type: Int) : BaseAdapter() {
    override fun getCount(): Int = list.size

    override fun getItem(i: Int): Any = list[i]

    /**
     * The position serves as the id, so ids are not stable across list changes.
     */
    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused, and all four fields are rewritten, so no value from a previous
        // row remains.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_bxh, parent, false)
        val item = list[i]
        view.findViewById<TextView>(R.id.txtHang).text = item.rank.toString()
        view.findViewById<TextView>(R.id.txtName).text = item.roleName
        view.findViewById<TextView>(R.id.txtLucChien).text = (if (type == 1) item.power else item.level).toString()
        view.findViewById<TextView>(R.id.txtVip).text = "VIP " + item.vip
        return view
    }
}
