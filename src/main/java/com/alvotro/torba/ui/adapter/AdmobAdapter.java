/*
 * Topic adapter whose per-page step first checks an AdConfig; the base TopicAdapter calls
 * addTopicsPerPage once for each page while it builds its list.
 */
package com.alvotro.torba.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.ui.adapter.item.ListItem;
import com.alvotro.torba.ui.adapter.item.TopicListItem;
import com.alvotro.torba.ui.fragment.misc.AdConfig;

import java.util.ArrayList;
import java.util.List;

public class AdmobAdapter extends TopicAdapter {
    private final AdConfig adConf;

    public final static int VIEW_AD = 100;

    public AdmobAdapter(TopicListListener listener, AdConfig adConf) {
        super(listener);
        this.adConf = adConf;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    void addTopicsPerPage(List<TopicInfo> topics, ArrayList<ListItem> list) {
        // With native ads off or a step of zero, the base behaviour is used unchanged.
        if (!adConf.isNativeEnabled() || adConf.getNativeStep() == 0) {
            super.addTopicsPerPage(topics, list);

            return;
        }

        // Otherwise each topic becomes one TopicListItem wired to the shared listener, kept in the
        // page's order.
        for (int i = 0; i < topics.size(); i++) {
            TopicInfo topic = topics.get(i);
            TopicListItem item = new TopicListItem(topic);
            item.setListener(listener);
            list.add(item);
        }
    }
}
