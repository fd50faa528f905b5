/*
 * Shows game ranking lists in a tabbed screen: three tab buttons, each shown only when its stored
 * flag is true, plus a server spinner and one ListView. Clicking a tab restyles the buttons, sets
 * the header captions and calls requestData with a type code (1, 2 or 3) and the current server
 * id. The Volley listeners then parse the JSON and replace the list adapter. POSITION_TYPE and
 * VALUE_SERVERID are shared state: the click handlers and the server spinner set them, and the
 * response listeners read them. onCreateView must bind every view before the visibility checks and
 * the first request, because those use the lateinit views.
 */
package com.valraren.gamesdk.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.valraren.gamesdk.adapter.BXHAdapter
import com.valraren.gamesdk.adapter.BXHBangHoiAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject

/**
 * Builds the whole screen in onCreateView; the rest of the class is request and response plumbing
 * driven from there.
 */
class FragmentBXH : Fragment() {

    private lateinit var mNetworkHelper: SplayNetworkHelper
    private var mParent: View? = null
    private val TAG = javaClass.simpleName
    private lateinit var mContext: Context
    /**
     * Type code of the selected tab: 1 for LucChien, 2 for CapDo, 3 for BangHoi. onSuccessBXH
     * passes it to BXHAdapter, and the spinner reuses it when the server changes.
     */
    private var POSITION_TYPE = 1
    private lateinit var btnLucChien: Button
    private lateinit var btnCapDo: Button
    private lateinit var btnBangHoi: Button
    private lateinit var tvVip: TextView
    private lateinit var tvTenNhanVat: TextView
    private lateinit var spServer: Spinner
    private lateinit var lvBXH: ListView
    private lateinit var llItemBXH: LinearLayout
    /**
     * Starts at 0, so every request made before a server is picked from the spinner sends server
     * id 0.
     */
    var VALUE_SERVERID = 0
    private lateinit var nwHelper: SplayNetworkHelper
    /**
     * Becomes true after the first requestData, so the server list is fetched once per view of
     * this fragment.
     */
    private var REQUEST_SERVER = false
    private lateinit var ivImageSpinner: ImageView
    private lateinit var rlSpinner: RelativeLayout
    private var preferenceHelper: SplayPrefHelper? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stores the hosting activity instead of the given context; mContext is later used for
        // resources and adapters.
        mContext = requireActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_bxh, container, false)
        // Reset on each new view, so a recreated view fetches the server list again and refills
        // its own spinner.
        REQUEST_SERVER = false
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        btnLucChien = mParent!!.findViewById(R.id.btnLucChien)
        btnBangHoi = mParent!!.findViewById(R.id.btnBangHoi)
        btnCapDo = mParent!!.findViewById(R.id.btnCapDo)
        lvBXH = mParent!!.findViewById(R.id.lvBXH)
        llItemBXH = mParent!!.findViewById(R.id.llItemBXH)
        tvTenNhanVat = mParent!!.findViewById(R.id.tvTenNhanVat)
        tvVip = mParent!!.findViewById(R.id.tvVip)

        spServer = mParent!!.findViewById(R.id.spServer)

        ivImageSpinner = mParent!!.findViewById(R.id.ivImageSpinner)
        rlSpinner = mParent!!.findViewById(R.id.rlSpinner)

        ivImageSpinner.clipToOutline = true
        rlSpinner.clipToOutline = true

        // Each check hides its tab when the flag is off; this must happen before the visibility
        // tests below, which pick the starting tab.
        checkShowButtonLucChien()
        checkShowButtonBangHoi()
        checkShowButtonCapDo()

        // Focus the first ranking tab that is enabled
        if (btnLucChien.visibility == View.VISIBLE)
        {
            Log.i(TAG, "btnLucChien focus")
            btnLucChien.requestFocus()
            requestData(1, VALUE_SERVERID)
            POSITION_TYPE = 1
        }
        else if (btnBangHoi.visibility == View.VISIBLE)
        {
            Log.i(TAG, "btnBangHoi focus")
            btnBangHoi.requestFocus()
            btnBangHoi.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
            btnBangHoi.setBackground(mContext.resources.getDrawable(R.drawable.button_default_click))
            // Group rankings relabel the two header columns as leader and group name instead of
            // character name and Vip.
            tvTenNhanVat.setText("Bang chủ")
            tvVip.setText("Tên bang")
            requestData(3, VALUE_SERVERID)
            POSITION_TYPE = 3
        }
        else
        {
            // Also reached when all three tabs are hidden, so the CapDo data (type 2) is still
            // requested.
            Log.i(TAG, "btnCapDo focus")
            btnCapDo.requestFocus()
            btnCapDo.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
            btnCapDo.setBackground(mContext.resources.getDrawable(R.drawable.button_default_click))
            requestData(2, VALUE_SERVERID)
            POSITION_TYPE = 2
        }

        // Each click handler resets all three buttons together, so exactly one looks selected,
        // then requests its type for the current server.
        btnLucChien.setOnClickListener {
            Log.d(TAG, "click lucchien")
            btnLucChien.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_click))
            btnBangHoi.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
            btnLucChien.setTextColor(requireActivity().resources.getColor(R.color.txt_color_focus))
            btnBangHoi.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
            tvTenNhanVat.setText("Tên nhân vật")
            tvVip.setText("Vip")
            requestData(1, VALUE_SERVERID)
            // Listeners read POSITION_TYPE only when the response arrives, so it must hold the new
            // type by then.
            POSITION_TYPE = 1
        }

        btnCapDo.setOnClickListener {
            Log.d(TAG, "click capdo")
            btnLucChien.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_normal))
            btnBangHoi.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_click))
            btnCapDo.setTextColor(requireActivity().resources.getColor(R.color.txt_color_focus))
            btnLucChien.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
            btnBangHoi.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
            tvTenNhanVat.setText("Tên nhân vật")
            tvVip.setText("Vip")
            requestData(2, VALUE_SERVERID)
            POSITION_TYPE = 2
        }

        btnBangHoi.setOnClickListener {
            Log.d(TAG, "click banghoi")
            btnLucChien.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_normal))
            btnBangHoi.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_click))
            btnCapDo.setBackground(requireActivity().resources.getDrawable(R.drawable.button_default_normal))
            btnCapDo.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
            btnLucChien.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
            btnBangHoi.setTextColor(requireActivity().resources.getColor(R.color.txt_color_focus))
            tvTenNhanVat.setText("Bang chủ")
            tvVip.setText("Tên bang")
            requestData(3, VALUE_SERVERID)
            POSITION_TYPE = 3
        }

        return mParent
    }

    private fun checkShowButtonLucChien()
    {
        // A missing key reads as false, so a tab stays hidden unless its flag was stored as true.
        val valueShow = SharedPrefHelper.readBoolean(requireActivity(), "rankPower", false)
        if (!valueShow)
        {
            btnLucChien.visibility = View.GONE
        }
    }

    private fun checkShowButtonBangHoi()
    {
        val valueShow = SharedPrefHelper.readBoolean(requireActivity(), "rankGroup", false)
        if (!valueShow)
        {
            btnBangHoi.visibility = View.GONE
        }
    }

    private fun checkShowButtonCapDo()
    {
        val valueShow = SharedPrefHelper.readBoolean(requireActivity(), "rankLevel", false)
        if (!valueShow)
        {
            btnCapDo.visibility = View.GONE
        }
    }

    /**
     * Starts the ranking request for the given tab type and server, and the server-list request
     * the first time per view. Results arrive through the listener factories below, which swap the
     * list adapter or fill the spinner.
     */
    fun requestData(type: Int, serverID: Int)
    {
        // Looks up the singleton on every call; the !! throws if the helper has not been created.
        mNetworkHelper = SplayNetworkHelper.getInstance()!!

        // The llItemBXH row is shown only in landscape and re-checked on every request, so
        // rotation is picked up on the next tab or server change.
        val orientation = Utils.getScreenOrientation(requireActivity())
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            llItemBXH.visibility = View.VISIBLE
        }
        else
        {
            llItemBXH.visibility = View.GONE
        }

        // Types 1 and 2 share one endpoint that takes the type as a parameter. Any other value,
        // not just 3, goes to the group endpoint with its own parser and adapter.
        if (type == 1 || type == 2)
        {
            mNetworkHelper.requestDataBXHLucChien(type, serverID, preferenceHelper!!.getServiceId(), onSuccessBXH(), onFailedBXH())
        }
        else
        {
            mNetworkHelper.requestDataBXHBangHoi(serverID, preferenceHelper!!.getServiceId(), onSuccessBXHBangHoi(), onFailedBXH())
        }

        // The server list is only fetched once
        if (!REQUEST_SERVER)
        {
            // Its success listener installs the spinner's selection listener, which calls back
            // into requestData. Because the flag is already true by then, those calls do not fetch
            // the list again.
            mNetworkHelper.requestDataBXHServer(preferenceHelper!!.getServiceId(), onSuccessBXHListServer(), onFailedBXH())
            REQUEST_SERVER = true
        }
    }

    /**
     * Parses a LucChien or CapDo ranking and shows it through BXHAdapter, which also gets the tab
     * type current at response time.
     */
    private fun onSuccessBXH(): Response.Listener<JSONObject>
    {
        return Response.Listener {
            response ->
                Log.i(TAG, "onSuccessTinTuc = $response")
                try
                {
                    val arrayBXH: ArrayList<BXH>? =  SplayHelper.parseJsonObjectBXH(response)
                    // An empty result empties the list, so it no longer shows the earlier tab or
                    // server.
                    if (arrayBXH != null)
                    {
                        val bxhAdapter = BXHAdapter(mContext, arrayBXH, POSITION_TYPE)
                        lvBXH.adapter = bxhAdapter
                    }
                } catch (e: Exception)
                {
                    Log.e(TAG, "onSuccessTinTuc - Exception " + e.message)
                }
        }
    }

    /**
     * Shared by all three requests; a failure is only logged, so the list and spinner stay as they
     * were.
     */
    private fun onFailedBXH (): Response.ErrorListener{
        return Response.ErrorListener { error ->
            Log.e(TAG, "onFailedTinTuc = $error")
        }
    }

    /**
     * Parses the group ranking and replaces the list adapter with a BXHBangHoiAdapter, which,
     * unlike BXHAdapter, takes no tab type.
     */
    private fun onSuccessBXHBangHoi(): Response.Listener<JSONObject>
    {
        return Response.Listener {
            response ->
            Log.i(TAG, "onSuccessBXHBangHoi = $response")
            val arrayBXHBangHoi: ArrayList<BXHBangHoi> =  SplayHelper.parseJsonObjectBXHBangHoi(response)
            val bxhBangHoiAdapter = BXHBangHoiAdapter(mContext, arrayBXHBangHoi)
            lvBXH.adapter = bxhBangHoiAdapter
        }
    }

    /**
     * Fills the spinner with server names and installs the listener that reloads the current tab
     * when a server is picked.
     */
    private fun onSuccessBXHListServer(): Response.Listener<JSONObject>
    {
        return Response.Listener {
            response ->
            Log.i(TAG, "onSuccessBXHListServer = $response")
            try
            {
                val arraySpServer: ArrayList<Server> = SplayHelper.parseJsonObjectBXHServer(response)
                // Names are added in the same order as the servers, so a spinner position is also
                // an index into arraySpServer.
                val dataSpinner = ArrayList<String>()
                for (i in 0 until arraySpServer.size)
                {
                    dataSpinner.add(arraySpServer[i].serverName)
                }
                // The response can arrive after the fragment has left its activity, where
                // requireActivity would throw; in that case the spinner gets no new adapter.
                if (activity != null)
                {
                    val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, dataSpinner)
                    adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
                    spServer.adapter = adapter
                }
                // Example: with servers A (id 5), B (id 7) and C (id 9), picking position 2 sets
                // VALUE_SERVERID to 9 and requests the current tab for server 9.
                spServer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
                {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Servers are matched by position, so of two servers with the same name
                        // only the selected one is requested.
                        for (i in 0 until arraySpServer.size)
                        {
                            if (i == position)
                            {
                                VALUE_SERVERID = arraySpServer[i].serverId
                                requestData(POSITION_TYPE, VALUE_SERVERID)
                            }
                        }
                    }

                    // Nothing is done here, so the last chosen server id stays in use.
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            } catch (e: Exception)
            {
                Log.e(TAG, "onSuccessBXHListServer - Exception = " + e.message)
            }
        }
    }
}
