/*
 * A ViewPager adapter that builds one page per Banner in the list and loads its image with Glide.
 * When a banner has a link, its bitmap is scaled so its width matches the larger pager side. A tap
 * on the image opens an in-app detail dialog, a web-view dialog or an external view intent,
 * depending on the banner's link and url_open_type. Each page's root view is added to the
 * container in instantiateItem, returned as the page key, and removed again in destroyItem.
 */
package com.valraren.gamesdk.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

/**
 * width and height are the pager's size used for scaling; fragmentManage is only passed on to
 * Utils.showDialogDetail.
 */
class CustomPagerAdapter(
    private val context: Context,
    private val banners: ArrayList<Banner>,
    private val fragmentManage: FragmentManager,
    private val width: Int,
    private val height: Int
) : PagerAdapter() {
    private val TAG: String = javaClass.simpleName

    override fun getCount(): Int {
        return banners.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.pager_item, container, false)
        val ivPager = view.findViewById<ImageView>(R.id.ivBanner)
        ivPager.clipToOutline = true
        var url = banners.get(position).url
        Log.i(TAG, "mListKhoahoc.get(i).getUrlImage() = " + banners.get(position))
        if (url.startsWith("//")) {
            url = "https:" + url;
        }
        Log.i(TAG, "url = $url")
        // The larger pager side becomes the target width, e.g. 1080 x 400 gives 1080.
        var maxWH: Int = if (width < height) {
            height
        } else {
            width
        }
        // Only banners with a link load their remote url; banners without one always show
        // banner_default.
        if (!TextUtils.isEmpty(banners.get(position).link)) {
            Log.i(TAG, "vao day lay link")
            Glide.with(ivPager.context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(object : CustomTarget<Bitmap>() {
                    // Scales to maxWH wide, keeping the ratio with integer math, e.g. a 600 x 200
                    // bitmap with maxWH 1080 gives 200 * 1080 / 600 = 360 high; maxOf keeps the
                    // height at least 1, and a zero maxWH or bitmap width shows the bitmap
                    // unscaled.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Fit the banner to the larger pager side, keeping its aspect ratio
                        if (maxWH > 0 && resource.width > 0) {
                            val scaledHeight = resource.height * maxWH / resource.width
                            ivPager.setImageBitmap(
                                Bitmap.createScaledBitmap(resource, maxWH, maxOf(scaledHeight, 1), true)
                            )
                        } else {
                            ivPager.setImageBitmap(resource)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        ivPager.setImageDrawable(errorDrawable)
                    }

                    // Called when Glide releases the bitmap, so the view drops it and shows the
                    // placeholder instead.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        ivPager.setImageDrawable(placeholder)
                    }
                })
        } else {
            Glide.with(ivPager.context).load(R.drawable.banner_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(ivPager);
        }
        // The page must be attached to the container here, because ViewPager only tracks the
        // returned object.
        container.addView(view)
        // A numeric link such as "123" opens detail dialog 123; any other link makes toInt()
        // throw, and the catch either opens a web-view dialog with id 0 and the link, or fires
        // ACTION_VIEW on the link.
        ivPager.setOnClickListener {
            // Banners without a link ignore taps.
            if (!TextUtils.isEmpty(banners.get(position).link)) {
                try {
                    Log.i(TAG, "click banner = " + banners.get(position).link)
                    val linkId: Int = banners.get(position).link.toInt()
                    Utils.showDialogDetail(linkId, "", context, fragmentManage)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception = " + e.message)
                    try {
                        // The string literal is the receiver, so a null url_open_type compares as
                        // false instead of throwing.
                        if ("web-view".equals(
                                banners.get(position).url_open_type
                            )
                        ) {
                            Utils.showDialogDetail(
                                0,
                                banners.get(position).link,
                                context,
                                fragmentManage
                            )
                        } else {
                            val uri = Uri.parse(banners.get(position).link)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            context.startActivity(intent)
                        }

                    } catch (e: Exception) {
                        // Errors from the fallback, such as no activity to handle the Uri, are
                        // only logged.
                        Log.e(TAG, "ivBanner - click - Exception" + e.message)
                    }
                }
            }
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * The default result is POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild pages
     * that already exist.
     */
    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    /**
     * Pages are keyed by the view itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }
}
