/*
 * Shows the camera's photos in a three-column grid, and a tap on one starts DetailActivity with
 * the full-size URLs. Loading is driven by connectivity. A broadcast receiver registered in
 * onCreate calls updateNetworkStatus, which sets status from the active network and calls
 * checkHost. checkHost queries modelUrl(), and once the body's errCode is 200 and the grid is
 * still empty, it calls fetchPhotos. fetchPhotos can also be reached from pull-to-refresh and from
 * taps on the empty view; it reads the album listing and replaces the adapter's data with
 * view-size URLs, while tv_status mirrors the shared status field.
 */
package com.fenriren.grsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.fenriren.grsync.model.ConnectStatus
import com.fenriren.grsync.network.api.albumUrl
import com.fenriren.grsync.network.api.apiInterceptor
import com.fenriren.grsync.network.api.modelUrl
import com.fenriren.grsync.network.api.photoBaseUrl
import com.fenriren.grsync.widget.ClickDebounceListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class GalleryActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, AnkoLogger {

    /**
     * Request timeout in milliseconds (5 × 1000 = 5000), passed to both the album and the model
     * request.
     */
    private val timeout = 5 * 1000
    private var adapter: GalleryAdapter = GalleryAdapter()

    private lateinit var emptyView: View
    private lateinit var errorView: View

    /**
     * Last known connection state; updateNetworkStatus and checkHost's callbacks write it, and
     * checkHost reads it to decide whether to query the host at all.
     */
    private var status = ConnectStatus.INITIALIZATION

    /**
     * Interceptors are added to the shared FuelManager instance once, when the class is first used.
     */
    companion object {
        /**
         * Because this sits in the companion object, recreating the activity does not stack
         * duplicate interceptors; both the fetchPhotos and the checkHost requests go through this
         * shared manager.
         */
        init {
            FuelManager.instance.addRequestInterceptor(apiInterceptor())
            FuelManager.instance.addRequestInterceptor(com.github.kittinunf.fuel.core.interceptors.loggingRequestInterceptor())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""

        // Views must exist before the receiver is registered, because the receiver's path writes
        // tv_status and may call fetchPhotos, which touches swipe_refresh_layout and the adapter.
        setupViews()
        registerNetworkReceiver()
    }

    private fun registerNetworkReceiver() {
        val filter = IntentFilter()
        // Nothing else in onCreate starts a load; the first fetch comes only through this
        // connectivity broadcast path.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkReceiver, filter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_about) {
            startActivity<AboutActivity>()
        }
        // Returns true for every item, so all menu selections are treated as handled here, not
        // just action_about.
        return true
    }

    private fun setupViews() {
        swipe_refresh_layout.setOnRefreshListener(this)
        swipe_refresh_layout.setColorSchemeColors(getColor(R.color.colorPrimary))
        // Three columns, matching the widthPixels / 3 cell width that GalleryAdapter computes.
        recycler_view.layoutManager = GridLayoutManager(this, 3)
        recycler_view.adapter = adapter

        // Inflated against the recycler's parent to get layout params but not attached; the
        // adapter shows emptyView itself while its data is empty.
        emptyView = layoutInflater.inflate(R.layout.view_empty, recycler_view.parent as ViewGroup, false)
        errorView = layoutInflater.inflate(R.layout.view_error, recycler_view.parent as ViewGroup, false)

        // Tapping the empty placeholder retries the album fetch.
        emptyView.setOnClickListener(
            ClickDebounceListener(View.OnClickListener { fetchPhotos() }))
        errorView.setOnClickListener(
            ClickDebounceListener(View.OnClickListener { fetchPhotos() }))

        adapter.setEmptyView(emptyView)
        adapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)
        adapter.isFirstOnly(false)
        // The full-size URLs are built from the current data in the same order, so position
        // indexes the same photo in DetailActivity.
        adapter.setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { _, _, position ->
            startActivity(intentFor<DetailActivity>(
                "bundle_photo_urls" to adapter.getFullUrls(),
                "bundle_current_position" to position))
        })
    }

    override fun onRefresh() {
        fetchPhotos()
    }

    private fun fetchPhotos() {
        // Set here so that retries from the empty view also show the spinner; both branches of the
        // callback turn it off again.
        swipe_refresh_layout.isRefreshing = true
        albumUrl().httpGet()
            .timeout(timeout)
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // Expects {"dirs":[{"name":..., "files":[{"n":...}]}]}; getJSONArray and
                        // get throw JSONException when "dirs", "files" or "n" is missing, while
                        // opt lets a missing "name" through as null, which the template renders as
                        // the text "null".
                        val json = result.value.obj()
                        val urls = ArrayList<String>()
                        val dirs = json.getJSONArray("dirs")
                        for (i in 0 until dirs.length()) {
                            val dir: JSONObject = dirs.get(i) as JSONObject
                            val dirName: Any? = dir.opt("name")
                            val files = dir.getJSONArray("files")
                            for (j in 0 until files.length()) {
                                val file = files.get(j) as JSONObject
                                val fileName: Any? = file.get("n")
                                // For dir "100A" and file "IMG1.JPG" this yields
                                // photoBaseUrl()/100A/IMG1.JPG?size=view; getFullUrls later
                                // rewrites the size parameter.
                                urls.add(
                                    "${photoBaseUrl()}/$dirName/" +
                                            "$fileName?size=view"
                                )
                            }
                        }
                        // Replaces rather than appends, so a refresh never duplicates photos; an
                        // empty result makes the adapter show emptyView.
                        adapter.setNewData(urls)
                        swipe_refresh_layout.isRefreshing = false
                    }
                    is Result.Failure -> {
                        // On failure the existing grid is left as it was, and only a toast reports
                        // the error.
                        Toast.makeText(this, getString(R.string.load_failed), Toast.LENGTH_SHORT).show()
                        swipe_refresh_layout.isRefreshing = false
                    }
                }
            }
    }

    /**
     * Each connectivity broadcast re-runs the whole status check, which may end in a photo fetch.
     */
    private val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateNetworkStatus()
        }
    }

    // 检查连接状态
    private fun updateNetworkStatus() {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // Only a Wi-Fi network counts as connected; mobile data or no network both yield
        // WIFI_DISCONNECT.
        val isConnected = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI

        status = if (isConnected) ConnectStatus.WIFI_CONNECTED else ConnectStatus.WIFI_DISCONNECT

        checkHost()
    }

    private fun checkHost() {
        if (status == ConnectStatus.WIFI_CONNECTED) {
            // Shows the initialization text while the probe is in flight.
            tv_status.text = ConnectStatus.INITIALIZATION.dec
            modelUrl().httpGet()
                .timeout(timeout)
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val json = result.value
                            // Success is judged by errCode in the JSON body, not only by the HTTP
                            // result; the status text then appends the body's model string.
                            if (json.obj().getInt("errCode") == 200) {
                                status = ConnectStatus.CONNECT_COMPLETED
                                tv_status.text = status.dec + json.obj().getString("model")
                                // Loads photos only while the grid is empty, so later reconnects
                                // keep the current grid.
                                if (adapter.data.isEmpty()) {
                                    fetchPhotos()
                                }
                            } else {
                                status = ConnectStatus.CONNECT_ERROR
                                tv_status.text = status.dec
                            }
                        }
                        is Result.Failure -> {
                            status = ConnectStatus.CONNECT_ERROR
                            tv_status.text = status.dec
                        }
                    }
                }
        } else {
            // Without Wi-Fi no request is made, and only the status text changes.
            tv_status.text = status.dec
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate so the receiver is not left registered after the
        // activity is destroyed.
        unregisterReceiver(networkReceiver)
    }

}
