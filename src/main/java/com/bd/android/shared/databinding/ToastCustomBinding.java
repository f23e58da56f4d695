/*
 * Binds the toast_custom layout: a RelativeLayout root holding an ImageView ToastImage and a
 * TextView ToastText. Both inflate overloads end in bind, which resolves the two children in order
 * and hands the root to the constructor twice, as rootView and as toastLayoutRoot.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bd.android.shared.R;

public final class ToastCustomBinding implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final ImageView ToastImage;

   @NonNull
   public final TextView ToastText;

   @NonNull
   public final RelativeLayout toastLayoutRoot;

   @NonNull
   public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflating with attachToParent false makes inflate return the layout root, so the
      // RelativeLayout cast in bind holds; the root is added to parent afterwards only when
      // requested.
      View root = inflater.inflate(R.layout.toast_custom, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ToastCustomBinding bind(@NonNull View view) {
      // id follows the view being looked up, so the shared error path below names whichever ID was
      // missing first; if ToastImage is absent, ToastText is never searched.
      int id = R.id.ToastImage;
      ImageView toastImage = (ImageView)ViewBindings.findChildViewById(view, id);
      if (toastImage != null) {
         id = R.id.ToastText;
         TextView toastText = (TextView)ViewBindings.findChildViewById(view, id);
         if (toastText != null) {
            // The root is itself the toastLayoutRoot view, so it needs no lookup, and the same
            // object fills both rootView and toastLayoutRoot.
            RelativeLayout layoutRoot = (RelativeLayout)view;
            return new ToastCustomBinding(layoutRoot, toastImage, toastText, layoutRoot);
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
      return this.rootView;
   }

   private ToastCustomBinding(@NonNull RelativeLayout rootView, @NonNull ImageView toastImage, @NonNull TextView toastText, @NonNull RelativeLayout toastLayoutRoot) {
      this.rootView = rootView;
      this.ToastImage = toastImage;
      this.ToastText = toastText;
      this.toastLayoutRoot = toastLayoutRoot;
   }
}
