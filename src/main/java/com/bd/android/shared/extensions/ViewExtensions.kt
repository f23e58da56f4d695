package com.bd.android.shared.extensions

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

private val TAG = "ViewExtensions"

// Returns a string from quantity
fun Fragment.getQuantityStringWithValue(id: Int, number: Int): String {
    // number is passed twice: once to pick the plural form and once as the format argument.
    return this.resources.getQuantityString(id, number, number);
}

// Returns a string from quantity
fun Context.getQuantityStringWithValue(id: Int, number: Int): String {
    return this.resources.getQuantityString(id, number, number);
}

// For each list of TextView, it sets the text color
fun applyToTextViews(
        textColor: Int,
        views: List<TextView>
) {
    views.forEach {
        it.setTextColor(textColor)
    }
}

fun Fragment.getQuantityString(id: Int, number: Int): String {
    // Only picks the plural form; no format arguments are applied.
    return this.resources.getQuantityString(id, number)
}

fun ViewGroup.getViewForViewHolder(layoutId: Int) : View {
    // attachToRoot is false, so the parent only supplies layout params and the caller adds the
    // view later.
    return LayoutInflater.from(this.context).inflate(layoutId, this, false)
}

fun gone(view: View?) {
    // Only a VISIBLE view is changed, so an INVISIBLE view stays INVISIBLE.
    if (view != null && view.visibility == View.VISIBLE) view.visibility =
            View.GONE
}

fun invisible(view: View?) {
    if (view != null && view.visibility != View.INVISIBLE) view.visibility =
            View.INVISIBLE
}

/**
 * Checks if the NestedScrollView is scrolled to the top.
 * @return true if scrolled to the top, false otherwise.
 */
fun NestedScrollView.isAtTop(): Boolean {
    // Needs at least one child; getChildAt(0) gives null otherwise.
    return this.scrollY == this.getChildAt(0).top // Compare with child top
}

// Set given clickListener for list of views
fun Fragment.setClickListenerOnViews(
        clickListener: View.OnClickListener,
        views: List<View>
) {
    views.forEach { view -> view.setOnClickListener(clickListener) }
}

// Apply a color filter to each drawable in a TextView.
fun TextView.setDrawablesColor(resId: Int) {
    compoundDrawables.filterNotNull().forEach {
        // SRC_IN replaces each drawable's color while keeping its alpha.
        it.setColorFilter(ContextCompat.getColor(context, resId), PorterDuff.Mode.SRC_IN)
    }
}

// Set's the color for the icon
fun ImageView.setIconColor(
    iconId: Int
) {
    // -1 means keep the current filter; any other value must be a color resource id.
    if (iconId != -1) {
        setColorFilter(ContextCompat.getColor(context, iconId))
    }
}

// Extension function to apply a click listener to the list of sub view
fun List<View>.setOnClickListener(clickListener: View.OnClickListener) {
    forEach { view -> view.setOnClickListener(clickListener) }
}

// Set's the resId if the resId is valid
fun ImageView.setSafeImageResource(
    resId: Int
) {
    // -1 means keep the current image.
    if (resId != -1) {
        setImageResource(resId)
    }
}

// Set's the text color for text view
fun TextView.setTextColorByResId(
    colorId: Int
) {
    // -1 means keep the current text color.
    if (colorId != -1) {
        setTextColor(ContextCompat.getColor(context, colorId))
    }
}

// Set's the text for text view if the text resource id is valid
fun TextView.setTextSafe(
        textId: Int
) {
    // -1 means keep the current text.
    if (textId != -1) {
        setText(textId)
    }
}

fun visible(view: View?) {
    if (view != null && view.visibility != View.VISIBLE) view.visibility =
            View.VISIBLE
}

// Visible if and only if the parameter is true, otherwise hidden
fun visibleIf(view: View?, visible: Boolean) {
    // false gives GONE, never INVISIBLE; a null view is ignored.
    if (visible) visible(view) else gone(view)
}
