/*
 * Holds typed references to the badge layout's root frame, its card background and its two
 * identifier text views. inflate creates the layout and passes its root to bind, while bind on its
 * own wraps a view inflated elsewhere. bind looks the three views up in a fixed order and either
 * returns a complete binding or throws, so a caller never gets a binding with a null field.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

/**
 * Binding for R.layout.fragment_badge. The root must be a FrameLayout.
 */
public final class FragmentBadgeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout badgeCardBackground;

  @NonNull
  public final TextView badgeTextIdentifier;

  @NonNull
  public final TextView badgeTextIdentifierActive;

  private FragmentBadgeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout badgeCardBackground, @NonNull TextView badgeTextIdentifier, @NonNull TextView badgeTextIdentifierActive) {
    this.rootView = rootView;
    this.badgeCardBackground = badgeCardBackground;
    this.badgeTextIdentifier = badgeTextIdentifier;
    this.badgeTextIdentifierActive = badgeTextIdentifierActive;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params. It is attached below, and only when asked, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBadgeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so after a break id holds the first missing one.
    // For example, a layout lacking both text views reports badge_text_identifier.
    missingId: {
      id = R.id.badge_card_background;
      LinearLayout badgeCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (badgeCardBackground == null) {
        break missingId;
      }

      id = R.id.badge_text_identifier;
      TextView badgeTextIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (badgeTextIdentifier == null) {
        break missingId;
      }

      id = R.id.badge_text_identifier_active;
      TextView badgeTextIdentifierActive = ViewBindings.findChildViewById(rootView, id);
      if (badgeTextIdentifierActive == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw ClassCastException instead of the
      // NullPointerException below.
      return new FragmentBadgeBinding((FrameLayout) rootView, badgeCardBackground, badgeTextIdentifier, badgeTextIdentifierActive);
    }
    // The message carries the full resource name, in package:type/entry form, of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
