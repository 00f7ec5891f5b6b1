/*
 * Answers app queries through the context's PackageManager: it lists launcher packages and looks
 * up a package's label or icon.
 */
package com.android.utils

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable

/** Reads the launcher apps, their labels and icons from the PackageManager. */
class ApkInfoExtractor(context: Context) {

    private val pm = context.packageManager

    /**
     * When a package has several launcher activities, distinct leaves one name for it, in
     * first-seen order.
     */
    fun getAllInstalledApkInfo(): List<String> =
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }.distinct()

    /**
     * Throws NameNotFoundException for an uninstalled package.
     */
    fun getAppName(packageName: String): String =
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()

    fun getAppIconByPackageName(packageName: String): Drawable =
        pm.getApplicationIcon(pm.getApplicationInfo(packageName, 0))
}
