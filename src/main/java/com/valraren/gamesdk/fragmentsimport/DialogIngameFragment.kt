/*
 * A full-screen dialog that picks its layout from the TYPE_DIALOG_FRAG argument. The in-game
 * button type gets tabs, a news list and support-link buttons; any other type, including a missing
 * one, gets a banner pager. The window is stretched in onStart, and dismissal finishes the host
 * activity unless the activity is being recreated for a configuration change. The news list and
 * banners are filled from network callbacks, while read flags, link values and banner counters
 * live in SharedPrefHelper storage.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.adapter.TintucAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.fragments.FragmentBXH
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

/**
 * "frag_dialog": the in-game button UI (rankings, news, support links) for
 * "frag_show_ingame_button", otherwise the banner pager of "frag_show_image_login"/"_call".
 * Closing it ends the host activity.
 */
class DialogIngameFragment : DialogFragment() {
    private val TAG = javaClass.simpleName

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog window exists, to replace the default dialog size with
        // the full window.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skipped while the activity is changing configuration, so a recreation does not close the
        // screen the user is still on.
        activity?.run { if (!isChangingConfigurations) finish() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val type = arguments?.getString(Constants.TYPE_DIALOG_FRAG)
        val view = inflater.inflate(
            if (type == Constants.FRAGMENT_SHOW_INGAME_BUTTON) R.layout.fragment_image_button else R.layout.fragment_show_image,
            container, false
        )
        // Closing goes through dismiss, so onDismiss above ends the host activity.
        view.findViewById<View>(R.id.btnClose).setOnClickListener { dismiss() }
        if (type == Constants.FRAGMENT_SHOW_INGAME_BUTTON) initIngameButton(view) else initBanner(view, type)
        return view
    }

    private fun initIngameButton(view: View) {
        val ctx = requireActivity()
        // tabs and panels are parallel lists: the tab at index i shows the panel at the same
        // index.
        val tabs = listOf<View>(view.findViewById(R.id.txtBXH), view.findViewById(R.id.txtTinTuc), view.findViewById(R.id.txtThongBao))
        val panels = listOf<View>(view.findViewById(R.id.mainFragment), view.findViewById(R.id.lvTintuc), view.findViewById(R.id.ll_end))
        tabs.forEachIndexed { i, tab ->
            tab.setOnClickListener {
                // Compared by identity, so only the tapped tab gets the clicked background and the
                // other two are reset.
                tabs.forEach { it.setBackgroundResource(if (it === tab) R.drawable.button_default_click else R.drawable.button_default_normal) }
                // Example: tapping txtTinTuc (i = 1) shows lvTintuc and hides mainFragment and
                // ll_end.
                panels.forEachIndexed { j, panel -> panel.visibility = if (i == j) View.VISIBLE else View.GONE }
            }
        }
        // Rankings only when the game has them; the tab then hosts FragmentBXH
        if (SharedPrefHelper.readBoolean(ctx, Constants.HAS_RANKING, false)) {
            // Checked so that a recreated view does not add a second FragmentBXH on top of the one
            // the child fragment manager already restored.
            if (childFragmentManager.findFragmentById(R.id.mainFragment) == null)
                childFragmentManager.beginTransaction().add(R.id.mainFragment, FragmentBXH()).commit()
            // performClick runs the listener above, making the rankings tab and panel the starting
            // state.
            tabs[0].performClick()
        } else {
            // The rankings tab is hidden, and news becomes the starting tab instead.
            tabs[0].visibility = View.GONE
            tabs[1].performClick()
        }

        val lvTintuc: ListView = view.findViewById(R.id.lvTintuc)
        // The list stays empty until this response arrives; the adapter and the click handler are
        // only set inside the callback.
        SplayNetworkHelper.getInstance()!!.requestDataTinTuc(SplayPrefHelper.getInstance(ctx).serviceId, { response ->
            val list = SplayHelper.parseJsonObjectTinTuc(response)
            val adapter = TintucAdapter(ctx, list)
            lvTintuc.adapter = adapter
            lvTintuc.setOnItemClickListener { _, _, i, _ ->
                // Marks the item read (TintucAdapter greys it), then opens its detail
                SharedPrefHelper.writeInteger(ctx, "" + list[i].mId, list[i].mId)
                // Redraws the list so the read styling applies at once.
                adapter.notifyDataSetChanged()
                Utils.showDialogDetail(list[i].mId, "", ctx, parentFragmentManager)
            }
        }, { error -> Log.e(TAG, "requestDataTinTuc = $error") })

        // Support links from the game config; an unset one hides its button
        mapOf(
            R.id.btn_trangchu to Constants.WEBSITE_URL, R.id.btn_ib_fb to Constants.FANPAGE_URL,
            R.id.btn_group to Constants.GROUP_URL, R.id.btn_chat to Constants.MESSAGER_URL, R.id.btn_cskh to Constants.MOBILE
        ).forEach { (id, key) ->
            val value = SharedPrefHelper.readString(ctx, key, "")
            val button = view.findViewById<View>(id)
            // The literal text "null" counts as unset too, alongside a missing or empty value.
            if (value.isNullOrEmpty() || value == "null") button.visibility = View.GONE
            else button.setOnClickListener {
                // The support-phone button dials its value as a tel: number; every other button
                // opens its value as a URI in whatever app handles it.
                try {
                    startActivity(
                        if (id == R.id.btn_cskh) Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value"))
                        else Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    )
                } catch (e: Exception) {
                    // A failed launch, such as having no app for the intent, is only logged, and
                    // the dialog stays open.
                    Log.e(TAG, "open $key - Exception = " + e.message)
                }
            }
        }
    }

    /**
     * Shows the banners of this type whose per-user counter ("<userId>_<bannerId>", reset daily by
     * the SDK) is still 0, and sets their counters so each shows once a day.
     */
    private fun initBanner(view: View, type: String?) {
        val ctx = requireActivity()
        val pref = SplayPrefHelper.getInstance(ctx)
        val pager: ViewPager = view.findViewById(R.id.pager)
        SplayNetworkHelper.getInstance()!!.requestDataBanner(pref.serviceId, { response ->
            // Volley may deliver a cached answer and then the fresh one: only the first counts
            if (pager.adapter != null) return@requestDataBanner
            // The banner kind is chosen here: frag_show_image_call maps to TYPE_POPUP_WHEN_CALL,
            // and every other type maps to TYPE_POPUP. Only banners whose counter still reads 0
            // are kept.
            val banners = ArrayList(
                SplayHelper.parseJsonObjectListUrlShowImage(
                    if (type == Constants.FRAGMENT_SHOW_IMAGE_CALL) Constants.TYPE_POPUP_WHEN_CALL else Constants.TYPE_POPUP, response
                ).filter { SharedPrefHelper.readInteger(ctx, pref.userId + "_" + it.id, 0) == 0 }
            )
            // With nothing left to show, or once the fragment is detached, the dialog closes
            // itself. dismissAllowingStateLoss tolerates a callback that arrives after the state
            // was saved.
            if (banners.isEmpty() || !isAdded) {
                dismissAllowingStateLoss()
            } else {
                // Counters are written before display, so every banner handed to the pager counts
                // as shown. Example: user 7 and banner 12 write 1 under "7_12".
                banners.forEach { SharedPrefHelper.writeInteger(ctx, pref.userId + "_" + it.id, 1) }
                val metrics = resources.displayMetrics
                // The full screen width and height from the display metrics go to the adapter
                // along with the filtered list.
                pager.adapter = CustomPagerAdapter(ctx, banners, parentFragmentManager, metrics.widthPixels, metrics.heightPixels)
            }
        }, { error ->
            Log.e(TAG, "requestDataBanner = $error")
            // A failed request closes the dialog, and with it the activity.
            dismissAllowingStateLoss()
        })
    }
}
