/*
 * Binds a list of UserProfile rows to sub_level_item views and reuses a view holder kept in each
 * row view's tag. getView shows the thumbnail, level, title, class number and description, prints
 * the raw status, turns its "current/total" form into a progress image, and borders the row whose
 * classno matches AppPrefs.getClassNo(). The read button starts LectureMovieActivity for a result
 * with request code 1002, passing the row's cateno, classno, level and title. addItem and
 * clearItems change the constructor's list, which ArrayAdapter shares.
 */
package com.obvelio.realplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.libraries.imageview.MGImageView;

import app.model.UserProfile;
import app.core.AppLog;
import app.core.AppPrefs;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Adapter that lists the lectures of one level.
 */
public class SubLevelListAdapter extends ArrayAdapter<UserProfile> {
    private static final String TAG = SubLevelListAdapter.class.getSimpleName();
    /**
     * The constructor replaces this empty list with the caller's, which is the same object the
     * superclass holds.
     */
    private ArrayList<UserProfile> items = new ArrayList<UserProfile>();

    public SubLevelListAdapter(Context context, ArrayList<UserProfile> objects) {
        super(context, 0, objects);

        this.items = objects;
    }

    public void clearItems() {
        // The list view changes only after the caller calls notifyDataSetChanged.
        items.clear();
    }

    /**
     * getView reads status as the "current/total" progress.
     */
    public void addItem(String cateno, String classno, String thumbnail, String level, String title,
            String status, String description) {
        // Each call appends a new row at the end without checking for a repeated classno and
        // without notifying the view.
        UserProfile item = new UserProfile();

        item.setCateno(cateno);
        item.setClassno(classno);
        item.setThumbnail(thumbnail);
        item.setLevel(level);
        item.setTitle(title);
        item.setStatus(status);
        item.setDescription(description);

        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UserProfile getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when earlier rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SubLevelViewHolder holder;
        Context ctx = parent.getContext();
        UserProfile item = items.get(position);
        String status;

        // Views are inflated and looked up only for a new row. A recycled view returns its holder
        // through the tag, so each field must be set again below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sub_level_item, parent, false);
            holder = new SubLevelViewHolder();
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.list_item);
            holder.thumbnail = (MGImageView) convertView.findViewById(R.id.image_sub_thumbnail);
            holder.levelText = (TextView) convertView.findViewById(R.id.text_sub_level);
            holder.titleText = (TextView) convertView.findViewById(R.id.text_sub_title);
            holder.detailTitleText = (TextView) convertView.findViewById(R.id.text_sub_detail_title);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.text_sub_description);
            holder.readButton = (Button) convertView.findViewById(R.id.button_sub_read);
            // These two views are found by the same ids the level list uses, looked up inside
            // sub_level_item.
            holder.progressImage = (ImageView) convertView.findViewById(R.id.image_main_progress);
            holder.statusText = (TextView) convertView.findViewById(R.id.text_main_status);
            convertView.setTag(holder);

        } else {
            holder = (SubLevelViewHolder) convertView.getTag();
        }

        holder.thumbnail.setCornerRadius(20);

        // Without a URL, the loader's empty-URL image replaces what a recycled row showed.
        ObvelioApplication.getImageLoader(ctx).displayImage(item.getThumbnail(), holder.thumbnail,
                ObvelioApplication.getDisplayOptions());

        holder.levelText.setText("[" + item.getLevel() + "]");
        holder.titleText.setText(item.getTitle());
        // The detail title line shows the class number.
        holder.detailTitleText.setText(item.getClassno());
        holder.descriptionText.setText(item.getDescription());

        // The position in the tag lets the click read the row shown now, since the listener is
        // replaced on each bind.
        holder.readButton.setTag(Integer.valueOf(position));
        holder.readButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.log(TAG, "v tag =" + v.getTag());

                int index = ((Integer) v.getTag()).intValue();
                UserProfile item = items.get(index);

                // Request code 1002 returns to the Activity's onActivityResult. If ctx is not an
                // Activity, the cast below throws ClassCastException.
                Intent playIntent = new Intent(ctx, LectureMovieActivity.class);
                playIntent.putExtra("cateno", item.getCateno());
                playIntent.putExtra("classno", item.getClassno());
                playIntent.putExtra("level", item.getLevel());
                playIntent.putExtra("title", item.getTitle());

                ((Activity) ctx).startActivityForResult(playIntent, 1002);
            }
        });

        // The row is bordered on press and white on release or cancel. Returning false lets the
        // click listener still run.
        holder.readButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holder.itemLayout.setBackgroundResource(R.drawable.list_item_border);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder.itemLayout.setBackgroundResource(R.drawable.list_item_white);
                }
                return false;
            }
        });

        status = item.getStatus(); // "current/total"
        // The text shows the status as given, for example "3/10". A null status makes the
        // StringTokenizer below throw NullPointerException, which the catch does not cover.
        holder.statusText.setText(status);
        // Splitting on '/' skips empty pieces, so "3//10" gives two tokens. "3/10/x" gives three
        // tokens, and only the first two are read.
        StringTokenizer stkPercent = new StringTokenizer(status, "/");
        String[] percentTokens = new String[stkPercent.countTokens()];
        int i = 0;

        while (stkPercent.hasMoreTokens()) {
            percentTokens[i] = stkPercent.nextToken();
            i++;
        }
        // A non-integer or missing part is only logged, and the progress image is cleared.
        try {
            // "3/10" yields 30 and list_prog_30. A status of "5" has one token, so reading index 1
            // throws ArrayIndexOutOfBoundsException. An empty status has none and fails at index
            // 0. Both cases end in the catch.
            int current = Integer.parseInt(percentTokens[0]);
            int total = Integer.parseInt(percentTokens[1]);
            // Float division truncated to int: 119/120 shows list_prog_90, and current equal to or
            // above total reaches list_prog_100, as does a positive current over a total of 0
            // (infinity). 0/0 gives NaN and ends on list_prog_0.
            int progress = (int) (((float) current / total) * 100);
            // The buckets are ten wide with the lower bound included. Here any value of 100 or
            // more shows list_prog_100, and a negative value shows list_prog_0.
            if (progress >= 0 && progress < 10) {
                holder.progressImage.setImageResource(R.drawable.list_prog_0);
            } else if (10 <= progress && progress < 20) {
                holder.progressImage.setImageResource(R.drawable.list_prog_10);
            } else if (20 <= progress && progress < 30) {
                holder.progressImage.setImageResource(R.drawable.list_prog_20);
            } else if (30 <= progress && progress < 40) {
                holder.progressImage.setImageResource(R.drawable.list_prog_30);
            } else if (40 <= progress && progress < 50) {
                holder.progressImage.setImageResource(R.drawable.list_prog_40);
            } else if (50 <= progress && progress < 60) {
                holder.progressImage.setImageResource(R.drawable.list_prog_50);
            } else if (60 <= progress && progress < 70) {
                holder.progressImage.setImageResource(R.drawable.list_prog_60);
            } else if (70 <= progress && progress < 80) {
                holder.progressImage.setImageResource(R.drawable.list_prog_70);
            } else if (80 <= progress && progress < 90) {
                holder.progressImage.setImageResource(R.drawable.list_prog_80);
            } else if (90 <= progress && progress < 100) {
                holder.progressImage.setImageResource(R.drawable.list_prog_90);
            } else if (progress >= 100) {
                holder.progressImage.setImageResource(R.drawable.list_prog_100);
            } else {
                holder.progressImage.setImageResource(R.drawable.list_prog_0);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
            // Only standard output records the failure. The status text set above still shows the
            // raw string.
            System.out.println("Could not parse " + nfe);
            holder.progressImage.setImageDrawable(null);
        }

        // An empty stored class number borders no row. Otherwise, the row whose classno equals it,
        // ignoring case, is bordered, and every other row is reset to white.
        String classnoCurrent = AppPrefs.getClassNo();
        if (classnoCurrent.length() > 0 && classnoCurrent.equalsIgnoreCase(item.getClassno())) {
            holder.itemLayout.setBackgroundResource(R.drawable.list_item_border);
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.list_item_white);
        }

        return convertView;
    }

    /**
     * Holds the views found once per inflated row view, and getView reuses them on every bind.
     */
    static class SubLevelViewHolder {
        LinearLayout itemLayout;
        MGImageView thumbnail;
        TextView levelText;
        TextView titleText;
        TextView detailTitleText;
        TextView descriptionText;
        Button readButton;
        ImageView progressImage;
        TextView statusText;
    }

}
