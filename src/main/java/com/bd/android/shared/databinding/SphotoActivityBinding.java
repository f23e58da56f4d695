/*
 * Binds the sphoto_activity layout, whose root must be a LinearLayout holding a PreviewView with
 * ID unlock_frame, and exposes that preview as a field. Both inflate overloads inflate without
 * attaching, add the root to the parent themselves when asked, and end in bind, which looks up the
 * child and builds the instance through the private constructor.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bd.android.shared.R;

public final class SphotoActivityBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final PreviewView unlockFrame;

   @NonNull
   public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflating with attachToParent false makes inflate return the layout root itself, so bind
      // can cast it to LinearLayout.
      View root = inflater.inflate(R.layout.sphoto_activity, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static SphotoActivityBinding bind(@NonNull View view) {
      PreviewView unlockFrame = (PreviewView)ViewBindings.findChildViewById(view, R.id.unlock_frame);
      // A layout lacking unlock_frame fails at once, naming the resource, instead of yielding a
      // binding with a null field.
      if (unlockFrame == null) {
         String resourceName = view.getResources().getResourceName(R.id.unlock_frame);
         throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
      } else {
         return new SphotoActivityBinding((LinearLayout)view, unlockFrame);
      }
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   private SphotoActivityBinding(@NonNull LinearLayout rootView, @NonNull PreviewView unlockFrame) {
      this.rootView = rootView;
      this.unlockFrame = unlockFrame;
   }
}
