// Stand-in for Material's Chip and ChipGroup: a checkable label and the row that holds them; a
// single-selection group (app:singleSelection) keeps at most one chip checked, and the group tells
// its listeners the checked chips' ids.
package com.google.android.material.chip

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

class Chip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CheckBox(context, attrs) {
    /**
     * Only stored: the chip checks even when this is false, unlike Material's Chip.
     */
    var isCheckable = true

    init {
        if (id == View.NO_ID) id = View.generateViewId()
    }
}

class ChipGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun interface OnCheckedStateChangeListener {
        fun onCheckedChanged(group: ChipGroup, checkedIds: List<Int>)
    }

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(group: ChipGroup, checkedId: Int)
    }

    var isSingleSelection: Boolean = attrs?.let { a ->
        (0 until a.attributeCount).any { a.getAttributeName(it) == "singleSelection" && a.getAttributeBooleanValue(it, false) }
    } ?: false

    private var stateListener: OnCheckedStateChangeListener? = null
    private var changeListener: OnCheckedChangeListener? = null
    private var updating = false

    val checkedChipIds: List<Int> get() = chips().filter { it.isChecked }.map { it.id }

    val checkedChipId: Int get() = checkedChipIds.firstOrNull() ?: View.NO_ID

    fun setOnCheckedStateChangeListener(listener: OnCheckedStateChangeListener?) {
        stateListener = listener
    }

    @Deprecated("Use setOnCheckedStateChangeListener")
    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        changeListener = listener
    }

    fun check(id: Int) {
        findViewById<Chip>(id)?.isChecked = true
    }

    fun clearCheck() {
        chips().forEach { it.isChecked = false }
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        // Takes the chip's one checked-change listener, so one set on the chip replaces the
        // group's, or is replaced by it; Material's group keeps its own hook.
        if (child is Chip) child.setOnCheckedChangeListener { chip, checked -> onChipChanged(chip as Chip, checked) }
    }

    private fun onChipChanged(chip: Chip, checked: Boolean) {
        if (updating) return
        updating = true
        if (checked && isSingleSelection) chips().filter { it !== chip }.forEach { it.isChecked = false }
        updating = false
        stateListener?.onCheckedChanged(this, checkedChipIds)
        changeListener?.onCheckedChanged(this, checkedChipId)
    }

    private fun chips(): List<Chip> = (0 until childCount).map { getChildAt(it) }.filterIsInstance<Chip>()
}
