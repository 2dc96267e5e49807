/*
 * Shows a list of years loaded through YearRepository and plays the collection for the year the
 * user taps. onCreateView builds the RecyclerView and, only if the network is connected,
 * subscribes to the repository's LiveData; otherwise it goes straight to the error screen. Each
 * emitted Resource state switches visibility between the progress bar and the list, and a success
 * builds a new YearAdapter whose listener starts playback. onViewCreated then sets the toolbar
 * title and logs an open event.
 */
package org.solvivia.gratefuldead.years;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsKt;
import app.model.Year;
import app.navigation.Navigator;
import app.navigation.PlaybackUtils;
import app.remote.CollectionType;
import app.remote.NetworkUtilsKt;
import app.remote.Resource;
import app.remote.ResourceState;
import app.remote.YearRepository;

import org.solvivia.gratefuldead.R;

import java.util.List;

/**
 * Fragment for viewing and selecting years. When a year is selected, its collection is played.
 */
public final class YearsFragment extends Fragment {
  private RecyclerView recyclerView;
  private ProgressBar progressIndicator;
  private RecyclerView.Adapter<?> adapter;
  private RecyclerView.LayoutManager layoutManager;

  private void observeYears() {
    YearRepository repository = YearRepository.instance;
    Context context = requireContext();
    Context applicationContext = context.getApplicationContext();
    LiveData<Resource<List<Year>>> yearResource =
        repository.loadYears(applicationContext);
    // Observing with the view lifecycle owner ends delivery when the view is destroyed, so
    // callbacks never reach recyclerView or progressIndicator from a dead view.
    yearResource.observe(getViewLifecycleOwner(), new Observer<Resource<List<Year>>>() {
      @Override
      public void onChanged(Resource<List<Year>> resource) {
        // A null resource is ignored and the current screen state is kept.
        if (resource != null) {
          ResourceState state = resource.getState();
          switch (state) {
            case PENDING:
              showProgress();
              break;
            case ERROR:
              showError(R.string.data_failure);
              AnalyticsKt.logEvent(requireContext(), AnalyticsEvent.YEARS_FRAGMENT_DATA_ERROR);
              break;
            case SUCCESS:
              recyclerView.setVisibility(View.VISIBLE);
              progressIndicator.setVisibility(View.INVISIBLE);
              List<Year> yearList = resource.getValue();
              // Every SUCCESS emission replaces the adapter with a new one built from the latest
              // list, rather than updating the old one.
              adapter = new YearAdapter(yearList, new YearSelectListener() {
                @Override
                public void onYearSelected(Year year) {
                  // The tapped year's value selects the BY_YEAR collection, with recyclerView
                  // passed as the view used for playback.
                  PlaybackUtils.playCollection(recyclerView, CollectionType.BY_YEAR, year.getYearValue());
                }
              });
              recyclerView.setAdapter(adapter);
              AnalyticsKt.logEvent(requireContext(), AnalyticsEvent.YEARS_FRAGMENT_DATA_SUCCESS);
              break;
            // Any other state leaves the views as they are.
            default:
              break;
          }
        }
      }
    });
  }

  /**
   * Both views are hidden before navigating, so neither the spinner nor a partial list stays
   * visible behind the error.
   */
  private void showError(int errorMessageId) {
    this.progressIndicator.setVisibility(View.INVISIBLE);
    this.recyclerView.setVisibility(View.INVISIBLE);
    Navigator.navigateToError(requireContext(), errorMessageId);
  }

  private void showProgress() {
    this.progressIndicator.setVisibility(View.VISIBLE);
    this.recyclerView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    Activity activity = getActivity();
    if (activity != null) {
      TextView toolbarTitle = activity.findViewById(R.id.toolbar_title);
      if (toolbarTitle != null) {
        toolbarTitle.setText(R.string.view_by_year);
      }
    }

    AnalyticsKt.logEvent(requireContext(), AnalyticsEvent.YEARS_FRAGMENT_OPEN);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
    // A new layout manager is made each time the view is created, because a layout manager can
    // serve only one RecyclerView.
    this.layoutManager = new LinearLayoutManager(getContext());
    View rootView = getLayoutInflater().inflate(R.layout.fragment_years, parent, false);

    recyclerView = rootView.findViewById(R.id.recyclerview);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(layoutManager);

    progressIndicator = rootView.findViewById(R.id.progress_indicator);
    // Connectivity is checked once, at view creation; when offline the repository is never queried
    // and this fragment does not retry.
    if (NetworkUtilsKt.isNetworkConnected(requireContext())) {
      observeYears();
    } else {
      showError(R.string.network_error);
    }

    return rootView;
  }
}
