/*
 * Holds one app's package, label and icon, with isSelected starting false.
 */
package com.android.model

import android.graphics.drawable.Drawable

class AppModel(val packageName: String, val labelName: String, val icon: Drawable) {
    var isSelected = false
}
