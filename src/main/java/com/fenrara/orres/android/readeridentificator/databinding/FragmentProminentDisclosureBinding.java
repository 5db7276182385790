/*
 * Holds typed references to the disclosure layout's root and its cancel and OK buttons. inflate
 * creates the layout and hands its root to bind. bind can also wrap a view inflated elsewhere, and
 * it either finds both buttons or throws.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

/**
 * Binding for R.layout.fragment_prominent_disclosure. The root must be a LinearLayout.
 */
public final class FragmentProminentDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button pgCancel;

  @NonNull
  public final Button pgOk;

  private FragmentProminentDisclosureBinding(@NonNull LinearLayout rootView, @NonNull Button pgCancel, @NonNull Button pgOk) {
    this.rootView = rootView;
    this.pgCancel = pgCancel;
    this.pgOk = pgOk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProminentDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProminentDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. Attaching is done below, and
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_prominent_disclosure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProminentDisclosureBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves the id of the first missing button.
    // pg_cancel is checked before pg_ok, so a layout lacking both reports pg_cancel.
    missingId: {
      id = R.id.pg_cancel;
      Button pgCancel = ViewBindings.findChildViewById(rootView, id);
      if (pgCancel == null) {
        break missingId;
      }

      id = R.id.pg_ok;
      Button pgOk = ViewBindings.findChildViewById(rootView, id);
      if (pgOk == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentProminentDisclosureBinding((LinearLayout) rootView, pgCancel, pgOk);
    }
    // The message names the missing id in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
