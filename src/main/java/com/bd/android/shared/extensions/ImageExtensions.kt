package com.bd.android.shared.extensions

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

// Extension function to clear the image drawable from ImageView
fun ImageView.clear() {
    setImageDrawable(null)
}

// Extension function to handle loading circular images
fun ImageView.loadCircularImageFromUrl(url: String, placeholderDrawable: Int) {
    // Glide.with(this) ties the request to the view's lifecycle; the placeholder shows while
    // loading.
    Glide.with(this).load(url)
            .placeholder(placeholderDrawable)
            .apply(RequestOptions.circleCropTransform())
            .into(this)
}

// Extension function to handle loading images
fun ImageView.loadImageFromUrl(url: String, errorDrawable: Int, tintColor: Int = -1) {
    // The error drawable also serves as the placeholder.
    val requestBuilder = Glide.with(this).load(url).placeholder(errorDrawable)
    val errorDrawableObject = ContextCompat.getDrawable(this.context, errorDrawable)
    // A tintColor of -1 means no tint. clearColorFilter removes a tint left by an earlier call on
    // the same view.
    if (tintColor != -1) {
        setColorFilter(ContextCompat.getColor(this.context, tintColor))
    } else {
        clearColorFilter()
    }
    requestBuilder.error(errorDrawableObject).into(this)
}

// Extension function to set image color for ImageView
fun ImageView.setImageColor(iconId: Int) {
    setColorFilter(ContextCompat.getColor(context, iconId))
}
