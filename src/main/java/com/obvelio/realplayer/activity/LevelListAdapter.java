/*
 * Binds a list of CouponData rows to main_level_item views and reuses a view holder kept in each
 * row view's tag. getView fills the thumbnail and texts, picks a progress image from the status
 * percent, shows or hides a lock overlay, and borders the row whose cateno matches
 * AppPrefs.getCategoryNo(). The read button starts SubLevelActivity for a result with request code
 * 1001, passing the row's cateno, level and title. Lifting a finger on a visible overlay posts
 * message 2, 3 or 4 to dialogHandler, which shows that level's info dialog on the context given to
 * the constructor. Rows come from the constructor's list, which addItem and clearItems change.
 */
package com.obvelio.realplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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

import app.model.CouponData;
import app.core.AppLog;
import app.core.AppPrefs;

import java.util.ArrayList;

/**
 * Adapter that shows the course levels in a list.
 */
public class LevelListAdapter extends ArrayAdapter<CouponData> {
    private static final String TAG = LevelListAdapter.class.getSimpleName();
    /**
     * The empty list made here is replaced in the constructor, so items is always the caller's
     * list.
     */
    private ArrayList<CouponData> items = new ArrayList<CouponData>();
    /**
     * dialogHandler builds its dialogs and reads its strings from this context, so it needs a
     * window, as an Activity context has.
     */
    private Context context;

    /**
     * The same list object goes to ArrayAdapter and to items. Changes made by addItem and
     * clearItems therefore show through both, and the caller's list changes too.
     */
    public LevelListAdapter(Context context, ArrayList<CouponData> objects) {
        super(context, 0, objects);
        this.items = objects;
        this.context = context;
    }

    /**
     * No notifyDataSetChanged is sent here, so the visible list changes only after the caller
     * notifies the adapter.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * getView reads status as the progress percent and lock as the overlay flag.
     */
    public void addItem(String cateno, String thumbnail, String level, String title, String description, String status,
            String lock) {
        // Each call appends a new row at the end, so positions follow call order. A repeated
        // cateno is not checked, and the list view is not notified.
        CouponData item = new CouponData();

        item.setCateno(cateno);
        item.setThumbnail(thumbnail);
        item.setLevel(level);
        item.setTitle(title);
        item.setDescription(description);
        item.setStatus(status);
        item.setLock(lock);

        items.add(item);
    }

    @Override
    public int getCount() {
        // This reads items, which is the same list the superclass holds.
        return items.size();
    }

    @Override
    public CouponData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when rows are inserted before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LevelViewHolder holder;
        // The parent's context is used for inflating, for the image loader and for the intent, and
        // the click handler casts it to Activity.
        Context ctx = parent.getContext();
        CouponData item = items.get(position);

        // Views are inflated and looked up only when there is no recycled view. A recycled view
        // brings back its holder through the tag, so every field below is set again on each call,
        // or it would still show the previous row's state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.main_level_item, parent, false);
            holder = new LevelViewHolder();
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.list_item);
            holder.thumbnail = (MGImageView) convertView.findViewById(R.id.image_main_thumbnail);
            holder.levelText = (TextView) convertView.findViewById(R.id.text_main_level);
            holder.titleText = (TextView) convertView.findViewById(R.id.text_main_title);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.text_main_description);
            holder.readButton = (Button) convertView.findViewById(R.id.button_main_read);
            holder.progressImage = (ImageView) convertView.findViewById(R.id.image_main_progress);
            holder.statusText = (TextView) convertView.findViewById(R.id.text_main_status);
            holder.overlay = (LinearLayout) convertView.findViewById(R.id.main_overlay);
            convertView.setTag(holder);

        } else {
            holder = (LevelViewHolder) convertView.getTag();
        }

        holder.thumbnail.setCornerRadius(20);

        // Without a URL, the loader's empty-URL image replaces what a recycled row showed.
        ObvelioApplication.getImageLoader(ctx).displayImage(item.getThumbnail(), holder.thumbnail,
                ObvelioApplication.getDisplayOptions());

        // String concatenation gives "[A]" for level "A" and "[null]" for a null level.
        holder.levelText.setText("[" + item.getLevel() + "]");
        holder.titleText.setText(item.getTitle());
        holder.descriptionText.setText(item.getDescription());

        // The position sits in the button's tag, and the listener below is replaced on every bind,
        // so a click reads the row the view shows now.
        holder.readButton.setTag(Integer.valueOf(position));
        holder.readButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.log(TAG, "v tag =" + v.getTag());

                int index = ((Integer) v.getTag()).intValue();
                // The row is looked up at click time. If the list changed after binding, this can
                // be a different item than the one drawn.
                CouponData item = items.get(index);

                // Request code 1001 comes back to the Activity's onActivityResult. If ctx is not
                // an Activity, the cast below throws ClassCastException.
                Intent subIntent = new Intent(ctx, SubLevelActivity.class);
                subIntent.putExtra("cateno", item.getCateno());
                subIntent.putExtra("level", item.getLevel());
                subIntent.putExtra("title", item.getTitle());
                ((Activity) ctx).startActivityForResult(subIntent, 1001);
            }
        });

        // The row gets a border on press and turns white on release or cancel. The listener
        // returns false so the click listener still fires. After release, a current-category row
        // stays white until its next getView.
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

        // item.getStatus() is what gets parsed. For example, "45" shows "45%" and list_prog_40.
        try {
            // Title must hold an integer percent. Null or non-numeric text throws
            // NumberFormatException, which is only logged, and the status text and image are not
            // kept from another row: both are cleared.
            int progress = Integer.parseInt(item.getStatus());
            holder.statusText.setText(progress + "%");
            // Each bucket is ten wide with its lower bound included: 0 to 9 gives list_prog_0 and
            // 90 to 99 gives list_prog_90. Only exactly 100 gives list_prog_100. Negative values
            // and values over 100 fall to list_prog_0, while the text still shows, for example,
            // "120%".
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
            } else if (progress == 100) {
                holder.progressImage.setImageResource(R.drawable.list_prog_100);
            } else {
                holder.progressImage.setImageResource(R.drawable.list_prog_0);
            }
        } catch (NumberFormatException nfe) {
            // The failure goes to standard output, not through AppLog.
            System.out.println("Could not parse " + nfe);
            holder.statusText.setText("");
            holder.progressImage.setImageDrawable(null);
        }

        // A null lock hides the overlay. INVISIBLE still keeps its space in the layout.
        if (item.getLock() == null) {
            holder.overlay.setVisibility(View.INVISIBLE);
        } else {
            holder.overlay.setVisibility(View.VISIBLE);
        }

        // The overlay's tag gives its touch handler the row position, the same way the read button
        // does.
        holder.overlay.setTag(Integer.valueOf(position));

        // While the overlay receives events, it consumes every one of them by returning true, so
        // touches never reach the row beneath it. Only ACTION_UP leads to a dialog.
        holder.overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getVisibility() == View.GONE) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    System.out.println("v : " + v.getTag());
                    int position = (Integer) v.getTag();
                    CouponData data = items.get(position);
                    String level = data.getLevel();
                    // The level is compared, ignoring case, against three level names, which map
                    // to messages 2, 3 and 4. Any other level consumes the touch with no dialog. A
                    // null level throws NullPointerException here.
                    if (level.equalsIgnoreCase("초급")) {
                        // The dialog is not built here. The message makes handleMessage build it
                        // on the handler's looper.
                        dialogHandler.sendEmptyMessage(2);
                    } else if (level.equalsIgnoreCase("중급")) {
                        dialogHandler.sendEmptyMessage(3);
                    } else if (level.equalsIgnoreCase("고급")) {
                        dialogHandler.sendEmptyMessage(4);
                    } else {
                        return true;
                    }
                }

                return true;
            }
        });

        // An empty stored category borders no row. Otherwise, the row whose cateno equals it,
        // ignoring case, gets the border, and every other row is reset to white.
        String catenoCurrent = AppPrefs.getCategoryNo();
        if (catenoCurrent.length() > 0 && catenoCurrent.equalsIgnoreCase(item.getCateno())) {
            holder.itemLayout.setBackgroundResource(R.drawable.list_item_border);
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.list_item_white);
        }

        return convertView;
    }

    /**
     * Holds the views found once per inflated row view, so getView does not search for them on
     * every bind.
     */
    static class LevelViewHolder {
        LinearLayout itemLayout;
        LinearLayout overlay;
        MGImageView thumbnail;
        TextView levelText;
        TextView titleText;
        TextView descriptionText;
        Button readButton;
        ImageView progressImage;
        TextView statusText;
    }

    // Shows the info dialog of a level: 2 basic, 3 middle, 4 high.
    public Handler dialogHandler = new Handler() {
        // Codes 2, 3 and 4 share the title, icon and confirm button and differ only in the message
        // string. Confirm just dismisses the dialog, and any other code is ignored. The
        // no-argument Handler runs this on the looper of the thread that created the adapter.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2:
                new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getString(R.string.list_info_title))
                        .setMessage(context.getString(R.string.list_info_question_basic))
                        .setPositiveButton(context.getString(R.string.list_info_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case 3:
                new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getString(R.string.list_info_title))
                        .setMessage(context.getString(R.string.list_info_question_middle))
                        .setPositiveButton(context.getString(R.string.list_info_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case 4:
                new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getString(R.string.list_info_title))
                        .setMessage(context.getString(R.string.list_info_question_high))
                        .setPositiveButton(context.getString(R.string.list_info_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            default:
                break;
            }
        };
    };
}
