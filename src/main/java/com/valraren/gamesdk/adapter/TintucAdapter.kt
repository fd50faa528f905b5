/*
 * Lists Tintuc items as rows whose text colour shows whether each item has been read. An item
 * counts as read when SharedPrefHelper holds its own id under a key equal to that id. While rows
 * are drawn, unread rows are counted and the total is written to "count_sukien" when the last
 * position is drawn. Only the first row shows an image, and each subtitle is the end-date text
 * from Utils.getTimeSuKien.
 */
package com.valraren.gamesdk.adapter

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class TintucAdapter(private val mContext: Context, private val mListTinTuc: ArrayList<Tintuc>): BaseAdapter() {
    private val TAG = javaClass.simpleName;
    /**
     * The stored total equals the unread count only when every row is drawn once, in order, from
     * position 0 to the last.
     */
    private var count_number=0;
    override fun getCount(): Int {
        return mListTinTuc.size
    }

    override fun getItem(i: Int): Any {
        return mListTinTuc.get(i)
    }

    /**
     * Every row reports the same id, 0.
     */
    override fun getItemId(i: Int): Long {
        return 0
    }
    /**
     * A new row is inflated on every call; the recycled view argument is not reused.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_tintuc, viewGroup, false)
        val ivUrlImage = view.findViewById<ImageView>(R.id.ivUrlimage)
        ivUrlImage.clipToOutline = true
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val tvNameFull = view.findViewById<TextView>(R.id.tvNamefull)
        val llTintuc = view.findViewById<LinearLayout>(R.id.llTintuc)
        // Drawing row 0 starts a new count.
        if (i == 0) count_number = 0;
        // Item 42 counts as read when key "42" holds 42; the default is 0, so an item whose mId is
        // 0 always shows as read.
        if (SharedPrefHelper.readInteger(mContext, "" + mListTinTuc.get(i).mId, 0) == mListTinTuc.get(i).mId) {
            tvName.setTextColor((mContext.getResources().getColor(R.color.txt_unfocus)));
            tvNameFull.setTextColor((mContext.getResources().getColor(R.color.tab_unfocus)));
        } else {
            // The running count of rows drawn as unread since the first row is written to
            // "count_sukien" once the last position is drawn.
            count_number++;
            tvName.setTextColor((mContext.getResources().getColor(R.color.tintuc_unselect)));
            tvNameFull.setTextColor((mContext.getResources().getColor(R.color.tintuc_unselect)));
        }
        // Drawing the last position saves the count gathered so far, e.g. 3 unread of 5 rows
        // stores 3.
        if (i==mListTinTuc.size-1) {
            Log.i(TAG, "" + count_number)
            SharedPrefHelper.writeInteger(mContext, "count_sukien", count_number);
        }
        val url = mListTinTuc.get(i).mUrlImage;
        Log.i(TAG, "mListKhoahoc.get(i).getUrlImage() = " + mListTinTuc.get(i).mUrlImage)
        Log.i(TAG, "url = $url")
        val maxWH: Int = if (ivUrlImage.width < ivUrlImage.height) {
            ivUrlImage.height
        } else {
            ivUrlImage.width
        }
        // Only the first row, and only when it has an image url, shows a centre-cropped image;
        // every other row hides the image view.
        if (i == 0 && !TextUtils.isEmpty(mListTinTuc.get(i).mUrlImage)) {
            ivUrlImage.visibility = View.VISIBLE
            Glide.with(ivUrlImage.context)
                .load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .error(R.drawable.banner_default).into(ivUrlImage)
        } else {
            ivUrlImage.visibility = View.GONE
        }
        tvName.text = mListTinTuc.get(i).mName
        Log.i(
            TAG,
            "mListTinTuc.get(i).mEventEndDateInt - tictucAdapter = " + mListTinTuc.get(i).mId + " = "
        )
        // The subtitle shows the time text Utils.getTimeSuKien builds from mEventEndDateInt, not a
        // full name.
        tvNameFull.text = Utils.getTimeSuKien(mListTinTuc.get(i).mEventEndDateInt)

        return view
    }
}
