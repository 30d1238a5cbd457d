// Part of the Material stand-ins: reads a menu or layout attribute by name (library attributes have
// no ids here) and inflates a menu resource into a framework Menu.
package com.google.android.material.internal

import android.content.Context
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.PopupMenu

object MenuViews {
    fun resourceAttribute(attrs: AttributeSet?, name: String): Int {
        if (attrs == null) return 0
        for (i in 0 until attrs.attributeCount) {
            if (attrs.getAttributeName(i) == name) return attrs.getAttributeResourceValue(i, 0)
        }
        return 0
    }

    fun inflate(context: Context, anchor: View, menuRes: Int): Menu {
        val menu = PopupMenu(context, anchor).menu
        if (menuRes != 0) MenuInflater(context).inflate(menuRes, menu)
        return menu
    }
}
