/*
 * Backs a list of downloadable levels: addLevels parses JSON arrays into LevelInfo entries and
 * appends them, and getView shows one row per level plus an optional footer row. The footer shows
 * a loading message or a retry button; setFooterState stores that mode and listener, and
 * updateFooter applies them whenever the state or the footer view changes. Rows for levels already
 * in the activity's level store get a bold title and a tinted background.
 */
package com.fenrelio.prism;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LevelAdapter extends BaseAdapter {

    private Main activity;
    /**
     * Last footer view handed out by getView; null until the footer is first shown, so
     * setFooterState calls made before that only store state.
     */
    private View footerView;
    private boolean retryMode;
    private View.OnClickListener footerListener;

    ArrayList levels = new ArrayList();
    boolean showFooter;

    LevelAdapter(Main activity) {
        this.activity = activity;
    }

    private void updateFooter() {
        if (footerView != null) {
            // Retry mode shows the retry button and hides the retryFooter view; loading mode does
            // the reverse, and the text switches to match.
            footerView.findViewById(R.id.retryBtn).setVisibility(retryMode ? View.VISIBLE : View.INVISIBLE);
            footerView.findViewById(R.id.retryBtn).setOnClickListener(footerListener);
            footerView.findViewById(R.id.retryFooter).setVisibility(retryMode ? View.GONE : View.VISIBLE);
            ((TextView) footerView.findViewById(R.id.retryText)).setText(retryMode ? R.string.levels_pack_retry_message : R.string.levels_pack_content_loading);
        }
    }

    public final void setFooterState(boolean retryMode, View.OnClickListener listener) {
        this.retryMode = retryMode;
        this.footerListener = listener;
        updateFooter();
    }

    public final boolean addLevels(JSONArray newLevels) {
        boolean retval;
        try {
            JSONObject thisLevel;
            int i, numLevels;
            for (i = 0, numLevels = newLevels.length(); i < numLevels; i++) {
                // Each element must hold uuid, name, author, version, rating, rating_count and
                // downloads; escaped apostrophes in name and author are unescaped and the text
                // trimmed.
                thisLevel = newLevels.getJSONObject(i);
                final LevelInfo newLevel = new LevelInfo();
                newLevel.uuid = UUID.fromString(thisLevel.getString("uuid"));
                newLevel.name = thisLevel.getString("name").replace("\\'", "'").trim();
                newLevel.author = thisLevel.getString("author").replace("\\'", "'").trim();
                newLevel.version = thisLevel.getInt("version");
                newLevel.rating = thisLevel.getInt("rating");
                newLevel.ratingCount = thisLevel.getInt("rating_count");
                newLevel.downloads = thisLevel.getInt("downloads");
                levels.add(newLevel);
            }
            notifyDataSetChanged();
            retval = true;
        } catch (JSONException e) {
            // A bad entry returns false, but entries parsed before it stay in levels without a
            // notifyDataSetChanged call; a malformed uuid throws IllegalArgumentException, which
            // is not caught here.
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }

    @Override
    public final int getViewTypeCount() {
        // Type 0 is a level row and type 1 the footer, so recycled footer and level views are
        // never swapped.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return position == levels.size() ? 1 : 0;
    }

    @Override
    public final int getCount() {
        // The footer adds one row after the levels, but only when some exist: 3 levels give 4
        // rows, and none give 0.
        return !showFooter ? levels.size() : (levels.isEmpty() ? 0 : levels.size() + 1);
    }

    @Override
    public final Object getItem(int position) {
        // Valid only for level positions; the footer position is levels.size(), past the end of
        // the list.
        return levels.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.downloadable_levels_item, null);
            }
            // The stars shown are rating divided by ratingCount. For example, 14 / 4 gives 3.5, and
            // an unrated level shows none.
            final LevelInfo level = (LevelInfo) levels.get(position);
            ((TextView) convertView.findViewById(R.id.static_title)).setText(level.name);
            // A recycled row may still be bold from an earlier level, so both branches set the
            // typeface and background afresh.
            final Typeface t = ((TextView) (convertView.findViewById(R.id.static_title))).getTypeface();

            if (activity.levelStore.containsLevel(level.uuid)) {
                ((TextView) convertView.findViewById(R.id.static_title)).setTypeface(Typeface.create(t, Typeface.BOLD));
                convertView.setBackgroundColor(0x222222FF);
            } else {
                ((TextView) convertView.findViewById(R.id.static_title)).setTypeface(Typeface.create(t, Typeface.NORMAL));
                convertView.setBackgroundColor(0x00000000);
            }
            ((TextView) convertView.findViewById(R.id.static_author)).setText(activity.getString(R.string.levels_pack_author, level.author));
            ((TextView) convertView.findViewById(R.id.static_version)).setText(activity.getString(R.string.levels_pack_version, level.version));
            ((TextView) convertView.findViewById(R.id.static_ratings)).setText(activity.getString(R.string.levels_pack_ratings, level.ratingCount));
            ((TextView) convertView.findViewById(R.id.static_downloads)).setText(activity.getString(R.string.levels_pack_downloads, level.downloads));
            ((RatingBar) convertView.findViewById(R.id.static_rating)).setRating(level.ratingCount == 0 ? 0f : (float) level.rating / level.ratingCount);
            view = convertView;
        } else {
            view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.downloadable_levels_footer, null);
            // Kept so later setFooterState calls can update the footer row that is on screen.
            footerView = view;
            updateFooter();
        }
        return view;
    }
}
