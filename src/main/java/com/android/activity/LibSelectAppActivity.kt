/*
 * An abstract screen that lists installed apps with checkboxes, filters them by label as the user
 * types, and saves the chosen and unchosen package names as JSON through Saver. onCreate builds
 * the toolbar and adapter, wires the views, then starts a background coroutine that loads every
 * app's name and icon into listApps. That coroutine hands off to a main-thread coroutine, which
 * restores the saved selection, fills the adapter and hides the loading indicator. Subclasses
 * supply the row layout, the loading indicator and the select-all look, while the Apply button
 * rebuilds both lists from each AppModel's isSelected flag.
 */
package com.android.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.adapter.AppsAdapter
import com.android.model.AppModel
import com.android.utils.ApkInfoExtractor
import com.google.gson.Gson
import com.valtavo.vpnlib.R
import com.valtavo.vpnlib.Saver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

abstract class LibSelectAppActivity : LibBaseActivity(), TextWatcher {

    private fun onApplyPressed() {

        // Both lists are cleared first because listSelected already holds the restored names from
        // initListAppModelUi, and repeated Apply presses would otherwise pile up duplicates.
        listSelected.clear()
        listNotSelected.clear()

        listApps.forEach { app ->
            if (!app.isSelected) {
                listNotSelected.add(app.packageName)
            } else {
                listSelected.add(app.packageName)
            }
        }

        // initListAppModelUi reads the "selectedApp" key back on the next launch.
        Saver.write(this@LibSelectAppActivity, "selectedApp", Gson().toJson(listSelected))
        Saver.write(this@LibSelectAppActivity, "notSelectedApp", Gson().toJson(listNotSelected))
        Toast.makeText(this@LibSelectAppActivity, "Saved", Toast.LENGTH_SHORT).show()
    }

    @LayoutRes
    protected abstract fun getItemSearchAppLayoutId(): Int

    protected abstract fun setStateSelectAll()

    protected abstract fun setStateUnSelectAll()

    /**
     * This is the full, unfiltered list; filterName builds a separate list from it, so searching
     * never drops apps from here.
     */
    private val listApps = ArrayList<AppModel>()
    private val listSelected = ArrayList<String>()
    private val listNotSelected = ArrayList<String>()

    protected abstract fun showLoading()

    protected abstract fun hideLoading()

    /**
     * Set to true on a first launch with nothing saved, and flipped by each tap on tvSelectAll.
     */
    private var isSelectAll = false

    protected lateinit var btnApply: Button
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var edtSearch: EditText

    private lateinit var adapter: AppsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView: View = layoutInflater.inflate(getLayoutId(), null)

        setContentView(R.layout.app_bar_app_use)
        val frameLayout: FrameLayout = findViewById(R.id.container)
        frameLayout.addView(contentView)

        //Cho layout tràn xuống dưới thanh status bar
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        //Làm thanh status bar trong suốt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)

        val actionbar = layoutInflater.inflate(getToolbarId(), null)
        supportActionBar!!.customView = actionbar

        // The adapter has to exist before bindViews, which attaches it to the RecyclerView.
        adapter = AppsAdapter(
            this@LibSelectAppActivity,
            listApps,
            getItemSearchAppLayoutId()
        )

        bindViews()

        initListAppModel()

        // hideLoading is posted to the main thread from uiScope, so it runs only after onCreate
        // returns and cannot overtake this call.
        showLoading()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.stay, R.anim.right_out)
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.rvApps)
        edtSearch = findViewById(R.id.edtSearch)
        btnApply = findViewById(R.id.btnApply)

        edtSearch.addTextChangedListener(this@LibSelectAppActivity)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(this@LibSelectAppActivity)
        btnApply.setOnClickListener { onApplyPressed() }

        val tvSelectAll = findViewById<TextView>(R.id.tvSelectAll)

        tvSelectAll.setOnClickListener {
            // The adapter gets the new state before the flag flips: with isSelectAll false it
            // receives selectAll(true), the flag becomes true, and updateState shows the
            // select-all look.
            adapter.selectAll(!isSelectAll)
            isSelectAll = !isSelectAll
            updateState()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.app_bar_app_use
    }

    fun getAllInstalledApkInfo(): List<String> {
        val extractor = ApkInfoExtractor(this@LibSelectAppActivity)
        return extractor.getAllInstalledApkInfo()
    }

    fun initListAppModel() {
        // The scope has no dispatcher, so this runs on Dispatchers.Default and keeps the package
        // scan and icon loading off the main thread.
        backgroundScope.launch {
            val listAppPackage = getAllInstalledApkInfo()
            val extractor = ApkInfoExtractor(this@LibSelectAppActivity)

            listAppPackage.forEach {
                listApps.add(
                    AppModel(
                        it,
                        extractor.getAppName(it),
                        extractor.getAppIconByPackageName(it)
                    )
                )
            }

            // The raw package list is passed on so its size can be compared with the saved
            // selection.
            initListAppModelUi(listAppPackage)
        }
    }

    fun initListAppModelUi(listApp: List<String>) {
        uiScope.launch {
            val listItemFromJson: ArrayList<String>
            val savedDataJson =
                Saver.readString(this@LibSelectAppActivity, "selectedApp", "")

            // An empty read, which is the default passed above, means nothing was saved yet, so
            // every loaded app counts as selected.
            if (savedDataJson == "") {
                listItemFromJson = ArrayList()

                listApps.forEach { model ->
                    listItemFromJson.add(model.packageName)
                }

                isSelectAll = true
                setStateSelectAll()
            } else {
                // Gson is given the raw ArrayList class; JSON strings come back as String
                // elements, which the unchecked cast relies on.
                listItemFromJson = Gson().fromJson(savedDataJson, ArrayList::class.java) as ArrayList<String>
            }

            // Only the counts are compared, so with 40 installed apps a saved list of 40 shows
            // select-all and a list of 39 shows the unselected look.
            if (listItemFromJson.size == listApp.size) {
                setStateSelectAll()
            } else {
                setStateUnSelectAll()
            }

            adapter.setListData(listApps)
            // This seeds listSelected, which onApplyPressed later clears and rebuilds.
            listSelected.addAll(listItemFromJson)
            adapter.selectApp(listItemFromJson)

            hideLoading()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Leading and trailing spaces are ignored, so a query of only spaces restores the full list
     * instead of filtering.
     */
    override fun afterTextChanged(s: Editable?) {
        if (edtSearch.text.toString().trim().isNotEmpty()) {
            val filter = edtSearch.text.toString().trim().lowercase(Locale.getDefault())
            filterName(filter)
        } else {
            adapter.setListData(listApps)
        }
    }

    private fun updateState() {
        if (isSelectAll) setStateSelectAll()
        else if (!isSelectAll) setStateUnSelectAll()
    }

    /**
     * Matches labels case-insensitively in the default locale, e.g. "calc" keeps "Calculator"; it
     * searches the full app list, so a shorter query widens the result again.
     */
    private fun filterName(filter: String) {
        val tempList = ArrayList<AppModel>()

        listApps.forEach { app ->
            if (app.labelName.lowercase(Locale.getDefault()).contains(filter)) {
                tempList.add(app)
            }
        }

        adapter.setListData(tempList)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling both jobs stops a load that is still running, so its coroutines do not touch
        // the adapter after the activity is gone.
        viewModelJob.cancel()
        viewJob.cancel()
    }

    private val viewModelJob = Job()

    private val viewJob = Job()

    /**
     * Children of viewModelJob, meaning the background loading coroutine, are cancelled in
     * onDestroy.
     */
    private val backgroundScope = CoroutineScope(viewModelJob)

    /**
     * Coroutines here run on the main thread, where adapter updates and the subclass state
     * callbacks happen.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + viewJob)
}
