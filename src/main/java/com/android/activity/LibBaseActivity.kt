package com.android.activity

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

abstract class LibBaseActivity : AppCompatActivity() {

    /** Content placed in the screen's container. */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /** Custom view shown in the toolbar. */
    @LayoutRes
    protected abstract fun getToolbarId(): Int
}
