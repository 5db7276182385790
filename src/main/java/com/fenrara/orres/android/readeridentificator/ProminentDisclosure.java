/*
 * Shows a disclosure screen and passes the user's answer back to the destination below it in the
 * navigation stack. The answer goes into that entry's SavedStateHandle under
 * "ProminentDisclosureResult", and then this fragment pops itself. Cancel stores false. OK asks
 * CardActivity for background location and stores whatever grant result comes back. The support
 * action bar is hidden from onResume until onStop.
 */
package com.fenrara.orres.android.readeridentificator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.fenrara.orres.android.readeridentificator.databinding.FragmentProminentDisclosureBinding;

public class ProminentDisclosure extends Fragment {
    /**
     * Valid only between onCreateView and onDestroyView, where it is cleared so the fragment does
     * not keep the view tree alive.
     */
    private FragmentProminentDisclosureBinding binding;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ){

        binding = FragmentProminentDisclosureBinding.inflate(inflater, container, false);
        this.setHasOptionsMenu(true);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.pgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is written to the previous entry before popping, because after
                // popBackStack there is no previous entry to reach from here.
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment_content_card)
                    .getPreviousBackStackEntry()
                    .getSavedStateHandle()
                    .set("ProminentDisclosureResult", false);

                NavHostFragment.findNavController(ProminentDisclosure.this)
                        .popBackStack();
            }
        });

        binding.pgOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CardActivity) getActivity()).requestBackgroundLocation(isGranted -> {
                    // Runs when CardActivity reports the location request result, which may be
                    // after the click. The grant flag is stored instead of a fixed value, then the
                    // fragment pops the same way as on cancel.
                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment_content_card)
                        .getPreviousBackStackEntry()
                        .getSavedStateHandle()
                        .set("ProminentDisclosureResult", isGranted);
                    NavHostFragment.findNavController(ProminentDisclosure.this)
                            .popBackStack();
                });
            }
        });

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onResume() {
        // Hidden on resume but restored only in onStop, so the bar stays hidden while the fragment
        // is merely paused.
        super.onResume();
        ((CardActivity)getActivity()).getSupportActionBar().hide();
    }
    @Override
    public void onStop() {
        super.onStop();
        ((CardActivity)getActivity()).getSupportActionBar().show();
    }
}
