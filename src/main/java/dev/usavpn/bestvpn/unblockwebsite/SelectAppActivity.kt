/*
 * Supplies LibSelectAppActivity with this app's screen, toolbar and row layouts, and carries out
 * its select-all and loading callbacks on views in them.
 */
package dev.usavpn.bestvpn.unblockwebsite

import android.view.View
import android.widget.CheckedTextView
import com.android.activity.LibSelectAppActivity

class SelectAppActivity : LibSelectAppActivity() {

    override fun getLayoutId() = R.layout.activity_select_app

    override fun getToolbarId() = R.layout.toolbar_select_app

    override fun getItemSearchAppLayoutId() = R.layout.item_select_app

    /**
     * Each call looks the view up again, so the layouts above must contain tvSelectAll and
     * pbLoading, or the assignment throws.
     */
    override fun setStateSelectAll() {
        findViewById<CheckedTextView>(R.id.tvSelectAll).isChecked = true
    }

    override fun setStateUnSelectAll() {
        findViewById<CheckedTextView>(R.id.tvSelectAll).isChecked = false
    }

    override fun showLoading() {
        findViewById<View>(R.id.pbLoading).visibility = View.VISIBLE
    }

    override fun hideLoading() {
        findViewById<View>(R.id.pbLoading).visibility = View.GONE
    }
}
