/*
 * Holds typed references to the found-devices layout: its root, the list, the in-progress text and
 * the swipe-to-refresh container. inflate creates the layout and passes its root to bind, and bind
 * can also wrap a view inflated elsewhere. bind looks up the three views in order and returns only
 * when all are present; otherwise it throws.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

/**
 * Binding for R.layout.fragment_found_devices. The root must be a LinearLayout.
 */
public final class FragmentFoundDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView readersFindInProcess;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private FragmentFoundDevicesBinding(@NonNull LinearLayout rootView, @NonNull ListView list, @NonNull TextView readersFindInProcess, @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView = rootView;
    this.list = list;
    this.readersFindInProcess = readersFindInProcess;
    this.swipeContainer = swipeContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFoundDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFoundDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, a non-null parent supplies only layout params. Attaching happens
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_found_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFoundDevicesBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves the id of the first view not found. With
    // list and readers_find_in_process present but swipe_container missing, the message names
    // swipe_container.
    missingId: {
      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.readers_find_in_process;
      TextView readersFindInProcess = ViewBindings.findChildViewById(rootView, id);
      if (readersFindInProcess == null) {
        break missingId;
      }

      id = R.id.swipe_container;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentFoundDevicesBinding((LinearLayout) rootView, list, readersFindInProcess, swipeContainer);
    }
    // getResourceName expands the numeric id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
