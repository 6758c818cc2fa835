/*
 * Displays one torrent topic row and lazily fetches its detail page to show a poster.
 * onBindViewHolder fills the text fields and routes clicks to the shared listener. It then picks a
 * poster path from the TopicInfo's detailed status: an error image, a placeholder while loading, a
 * Coil load when details are cached, or a new GetDetailsTask. The task callback writes status and
 * details back into the TopicInfo, so later binds of the same item reuse them instead of fetching
 * again. setInfoButtonActiveState and getPosterErrorImageResource serve both the bind path and the
 * callback path.
 */
package com.alvotro.torba.ui.adapter.item;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import coil.Coil;
import coil.request.ImageRequest;
import coil.transform.RoundedCornersTransformation;
import coil.util.CoilUtils;

import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.tasks.GetDetailsTask;
import com.alvotro.torba.tasks.ProxyResultTask;
import com.alvotro.torba.tasks.result.DetailsTaskResult;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.adapter.TopicAdapter;
import com.alvotro.torba.ui.model.ReadyStatus;

import java.util.Objects;
import java.util.Random;

public class TopicListItem extends ListItem {
    private final TopicInfo topicInfo;
    /**
     * A single Random shared by all instances, used only to pick each item's error placeholder.
     */
    private static final Random random = new Random();
    private static final int[] ERROR_IMAGES = {R.drawable.notloaded_placeholder_1,
            R.drawable.notloaded_placeholder_2,
            R.drawable.notloaded_placeholder_3,
            R.drawable.notloaded_placeholder_4};
    /**
     * Picked once per item, from 0 to 3 for the four images, so a row shows the same error image
     * on every rebind and in both the direct and the Coil error paths.
     */
    private final int placeholderErrIndex = random.nextInt(ERROR_IMAGES.length);

    public TopicListItem(TopicInfo topicInfo) {
        this.topicInfo = topicInfo;
    }

    public TopicInfo getTopicInfo() {
        return topicInfo;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public int getItemViewType() {
        return TopicAdapter.ViewTypes.VIEW_TOPIC.ordinal();
    }

    @Override
    public boolean areItemTheSame(ListItem newItem) {
        // Rows are the same topic when their relative URLs match. A null relative URL on this
        // item, or a null TopicInfo on the other, never matches.
        if (!(newItem instanceof TopicListItem)) return false;
        TopicInfo oldTopicInfo = topicInfo;
        TopicInfo newTopicInfo = ((TopicListItem) newItem).getTopicInfo();

        if (oldTopicInfo.getRelativeUrl() == null
                || newTopicInfo == null) return false;

        return oldTopicInfo.getRelativeUrl().equals(newTopicInfo.getRelativeUrl());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof TopicViewHolder)) return;

        TopicViewHolder tholder = (TopicViewHolder) holder;
        // Clears the image left over from the holder's previous item.
        tholder.posterView.setImageBitmap(null);
        // Cancels any Coil request still aimed at this recycled ImageView, so an earlier item's
        // poster cannot land on this row.
        CoilUtils.clear(tholder.posterView);
        tholder.titleView.setText(topicInfo.getTitle());
        tholder.subtitleView.setText(topicInfo.getSubtitle());
        tholder.authorView.setText(topicInfo.getTorrentAuthor());
        tholder.seedView.setText(topicInfo.getSeedCount());
        tholder.leechView.setText(topicInfo.getLeechCount());
        tholder.sizeView.setText(topicInfo.getSize());

        tholder.menuButton.setOnClickListener(view -> getListener().onOptionButtonClicked(topicInfo));
        tholder.itemView.setOnClickListener(view -> getListener().onItemClick(topicInfo));

        // Read from app preferences on every bind, defaulting to true, so a changed setting takes
        // effect at the next bind.
        boolean showPosters = App.get().prefs().getBoolean("show_posters", true);
        tholder.posterView.setVisibility(showPosters ? View.VISIBLE : View.GONE);
        // Resets the info button and poster to inactive, undoing clickable state that a recycled
        // holder kept from its previous item.
        setInfoButtonActiveState(tholder, false, null);

        if (!showPosters) {
            // Tapping the inactive info button shows a short Snackbar hint on the list; no details
            // fetch starts in this branch.
            View.OnClickListener onClickListener = view -> Snackbar.make(getListener().getRecyclerView(),
                            "Для предпросмотра включите показ постеров в настройках", Snackbar.LENGTH_SHORT)
                    .show();
            setInfoButtonActiveState(tholder, false, onClickListener);
            return;
        }

        if (topicInfo.getDetailedStatus() == ReadyStatus.Error) {
            tholder.posterView.setImageResource(getPosterErrorImageResource(placeholderErrIndex));
        } else if (topicInfo.getDetailedStatus() == ReadyStatus.Loading) {
            tholder.posterView.setImageResource(R.drawable.poster_placeholder);
        } else if (topicInfo.getDetailedInfo() != null) {
            showPoster(tholder.posterView, topicInfo.getDetailedInfo().getPictureUrl(), placeholderErrIndex);
            setInfoButtonActiveState(tholder, true, view -> getListener().onInfoButtonClicked(topicInfo));
        } else {
            // Runs when the details request finishes. It captures this bind's holder and position,
            // which may no longer belong together by then.
            ProxyResultTask.PostCallback<DetailsTaskResult> taskCallback = result -> {
                if (result.isError()) {
                    Logger.e(result.getException().toString());
                    // The status is kept even when the row is off-screen, so a later bind takes
                    // the error branch instead of fetching again.
                    topicInfo.setDetailedStatus(ReadyStatus.Error);
                    // A holder rebound to another row meanwhile keeps that row's poster.
                    if (tholder.getAdapterPosition() != position) return;
                    tholder.posterView.setImageResource(getPosterErrorImageResource(placeholderErrIndex));
                } else {
                    topicInfo.setDetailedStatus(ReadyStatus.Ready);
                    // Details are stored before the checks below, so a later bind finds them and
                    // takes the cached branch even if the view is not updated now.
                    topicInfo.setDetailedInfo(result.getDetails());

                    if (getListener() == null) return;
                    if (getListener().getRecyclerView() == null) return;
                    if (getListener().getRecyclerView().getLayoutManager() == null) return;

                    // With any other layout manager the view is left as is; the poster appears on
                    // the next bind through the cached-details branch.
                    if (getListener().getRecyclerView().getLayoutManager() instanceof LinearLayoutManager) {
                        int lastVisiblePos = ((LinearLayoutManager) getListener()
                                .getRecyclerView().getLayoutManager())
                                .findLastVisibleItemPosition();

                        // The holder may have been recycled; only update it while the item is still near the visible range
                        // and the holder is still bound to this item
                        if (position < ((LinearLayoutManager) getListener()
                                .getRecyclerView().getLayoutManager())
                                .findFirstVisibleItemPosition() - 1
                                || position > lastVisiblePos + 1
                                || tholder.getAdapterPosition() != position) return;

                        // position is the value captured at bind time. With first visible 10 and
                        // last visible 20, positions 9 through 21 reach this line when their holder
                        // still shows this item.
                        showPoster(tholder.posterView, result.getDetails().getPictureUrl(), placeholderErrIndex);
                        setInfoButtonActiveState(tholder, true, view -> getListener().onInfoButtonClicked(topicInfo));
                    }
                }
            };
            // The absolute URL is built from MainActivity's protocol and host plus the topic's own
            // path.
            String fullUrl = topicInfo.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost());
            tholder.posterView.setImageResource(R.drawable.poster_placeholder);
            // Set before the task starts, so a rebind while the request is pending takes the
            // Loading branch.
            topicInfo.setDetailedStatus(ReadyStatus.Loading);
            new GetDetailsTask(App.get().getPP(), fullUrl).execute(taskCallback);
        }
    }

    private void showPoster(ImageView posterView, String url, int placeholderErrIndex) {
        // Asynchronous load: the placeholder shows during download and the item's error image on
        // failure, corners are rounded by 30f, and the second crossfade call sets a 500 ms fade.
        Coil.imageLoader(App.get()).enqueue(new ImageRequest.Builder(posterView.getContext())
                .data(url)
                .placeholder(R.drawable.poster_placeholder)
                .error(getPosterErrorImageResource(placeholderErrIndex))
                .transformations(new RoundedCornersTransformation(30f))
                .crossfade(true)
                .crossfade(500)
                .target(posterView)
                .build());
    }

    /**
     * False means a grey icon and no click handling on the poster; the info button gets the
     * given listener either way (null for none). Only true makes the poster clickable. The color
     * lookup needs the listener's Context.
     */
    private void setInfoButtonActiveState(TopicViewHolder holder, boolean isPosterAvailable, View.OnClickListener listener) {
        // getListener() must already be set when a row binds, since its Context resolves the tint
        // color.
        holder.infoButton.setColorFilter(ContextCompat.getColor(getListener().getContext(),
                isPosterAvailable ? R.color.greenLight : R.color.mutedGrey), PorterDuff.Mode.SRC_IN);
        holder.infoButton.setOnClickListener(listener);
        holder.posterView.setOnClickListener(isPosterAvailable ? listener : null);
        holder.posterView.setClickable(isPosterAvailable);
        holder.posterView.setFocusable(isPosterAvailable);
    }

    private int getPosterErrorImageResource(int index) {
        // Fallback to the first image for an out-of-range index; the random index chosen above
        // always lies within 0 to 3.
        if (index < 0 || index >= ERROR_IMAGES.length)
            return ERROR_IMAGES[0];
        return ERROR_IMAGES[index];
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView authorView;
        TextView seedView;
        TextView leechView;
        TextView sizeView;
        ImageView posterView;
        ImageButton menuButton;
        ImageButton infoButton;

        TopicViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
            authorView = view.findViewById(R.id.author);
            seedView = view.findViewById(R.id.seedCount);
            leechView = view.findViewById(R.id.leechCount);
            sizeView = view.findViewById(R.id.size);
            posterView = view.findViewById(R.id.poster);
            menuButton = view.findViewById(R.id.menuButton);
            infoButton = view.findViewById(R.id.infoButton);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicListItem that = (TopicListItem) o;
        // Compares the whole TopicInfo, whereas areItemTheSame looks only at the relative URL.
        return topicInfo.equals(that.topicInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicInfo);
    }

    @Override
    public String toString() {
        return "TopicListItem{" +
                "topicInfo=" + topicInfo +
                '}';
    }
}
