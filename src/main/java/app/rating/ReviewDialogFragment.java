/*
 * Shows a dialog with a row of star buttons and a remind-later option, and records the user's
 * choice through RatingPreferences. Creating the dialog's view marks the prompt as shown. Tapping
 * a star stores the rating and the review click, which makes shouldShowRating return false from
 * then on, and sends 4 or 5 stars to the store and 1 to 3 to feedback. Remind later only stamps
 * the time. Each step also logs an analytics event.
 */
package app.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsKt;
import app.util.SupportLinks;

import kotlin.collections.CollectionsKt;

import java.util.HashMap;
import java.util.List;

import org.solvivia.gratefuldead.R;

public final class ReviewDialogFragment extends androidx.fragment.app.DialogFragment {

    public static final Companion Companion = new Companion();

    public static final void show(androidx.appcompat.app.AppCompatActivity activity) {
        Companion.show(activity);
    }

    public static final class Companion {
        public final void show(androidx.appcompat.app.AppCompatActivity activity) {
            // The tag lookup stops a second dialog from stacking when show is called while one is
            // already attached under the same tag.
            if (activity.getSupportFragmentManager().findFragmentByTag("ReviewDialogFragment") == null) {
                new ReviewDialogFragment().show(activity.getSupportFragmentManager(), "ReviewDialogFragment");
            }
        }

        private Companion() {
        }
    }

    public final class StarAdapter extends RecyclerView.Adapter<StarAdapter.StarViewHolder> {
        @Override
        public int getItemCount() {
            return ReviewDialogFragment.getStarValues().size();
        }

        @Override
        public void onBindViewHolder(final StarViewHolder holder, int position) {
            // The position maps straight to the rating: position 0 is 1 star and position 4 is 5
            // stars.
            final int rating = (Integer)ReviewDialogFragment.getStarValues().get(position);

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // These two writes together are what stop future prompts, whichever star was
                    // chosen.
                    RatingPreferences.instance.setCurrentRating(rating, requireContext());
                    RatingPreferences.instance.recordReviewNowClicked(requireContext());
                    dismiss();

                    AnalyticsKt.logEvent(requireContext(), AnalyticsEvent.RATING_STARS_CLICKED, null);
                    final AnalyticsEvent followupEvent;

                    // Ratings of 4 and 5 go to the store listing and ratings of 1 to 3 go to the
                    // feedback link. The follow-up analytics event names which path was taken.
                    if (rating >= 4) {
                        RatingPreferences.instance.openStore(requireContext());
                        followupEvent = AnalyticsEvent.RATING_FRAGMENT_REVIEW_NOW_CLICKED;
                    } else {
                        SupportLinks.feedback(requireContext());
                        followupEvent = AnalyticsEvent.FEEDBACK_FROM_REVIEW_DIALOG;
                    }

                    AnalyticsKt.logEvent(requireContext(), followupEvent, null);
                }
            };

            // The listener is set on every bind, replacing any listener left on a recycled holder.
            holder.getStarView().setOnClickListener(clickListener);
        }

        @Override
        public StarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View starView = inflater.inflate(R.layout.star_view, parent, false);

            return new StarViewHolder(starView);
        }

        public final class StarViewHolder extends RecyclerView.ViewHolder {
            private final View starView;

            public final View getStarView() {
                return starView;
            }

            public StarViewHolder(View starView) {
                super(starView);
                this.starView = starView;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.review_stars);
        // A fixed size fits here because the item count never changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new StarAdapter());
        TextView reviewLater = view.findViewById(R.id.review_later);
        reviewLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                dismiss();
                // Only the time is stored. The prompt returns once five days have passed since
                // this tap and enough tracks are done.
                RatingPreferences.instance.recordRemindLater(requireContext());
                AnalyticsKt.logEvent(requireContext(), AnalyticsEvent.RATING_FRAGMENT_REMIND_ME_LATER_CLICKED, null);
            }
        });
        // The showing is recorded each time the view is created. This resets the track count and
        // starts the five-day wait, even if the user closes the dialog without choosing.
        RatingPreferences.instance.recordRatingShown(requireContext());
        AnalyticsKt.logEvent(requireContext(), AnalyticsEvent.RATING_FRAGMENT_SHOWN, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.fragment_review_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    private HashMap viewCache;

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * The star ratings 1 to 5 in display order. StarAdapter reads both its item count and each
     * item's rating from this list, so the row holds five stars.
     */
    private static final List STAR_VALUES;

    public static final List getStarValues() {
        return STAR_VALUES;
    }

    static {
        STAR_VALUES = CollectionsKt.listOf(new Integer[]{1, 2, 3, 4, 5});
    }
}
