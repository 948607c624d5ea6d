/*
 * Backs a lecture list in which one row is highlighted as selected. Rows come from an internal
 * list that only addLecture fills and clearLectures empties. The list given to the constructor
 * goes to ArrayAdapter alone, and getCount, getItem and getView never read it. getView inflates or
 * reuses a row, binds the lecture's fields, and gives the row at selectedPosition the selected
 * style.
 */
package com.obvelio.realplayer.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.MediaInfo;

import com.libraries.imageview.MGImageView;

import java.util.ArrayList;
import java.util.List;

public class LectureMoveAdapter extends ArrayAdapter<MediaInfo>
{
	static class ViewHolder
	{
		TextView title;
		TextView status;
		TextView type;
		MGImageView thumbnail;
		ImageView selectIcon;
		LinearLayout background;
	}

	/**
	 * Holds the rows that getCount, getItem and getView read. It starts empty, so the adapter
	 * shows no rows until addLecture is called.
	 */
	private ArrayList<MediaInfo> lectures;
	/**
	 * Index of the highlighted row. It defaults to 0, so the first row is selected until a caller
	 * sets another value. A value outside 0 to count-1 highlights no row.
	 */
	public int selectedPosition = 0;

	public LectureMoveAdapter(Context context, List<MediaInfo> objects)
	{
		super(context, 0, objects);
		lectures = new ArrayList<MediaInfo>();
	}

	public void clearLectures()
	{
		lectures.clear();
	}

	/**
	 * Builds a MediaInfo from the ten values and appends it. No change notification is sent here,
	 * so the list view shows the new row only after the caller asks for a redraw.
	 */
	public void addLecture(String classno, String cateno, String level, String classTitle, String lecno, String thumbnail, String title, String type, String description, String status)
	{
		MediaInfo lecture = new MediaInfo();
		lecture.setClassno(classno);
		lecture.setCateno(cateno);
		lecture.setLevel(level);
		lecture.setClassTitle(classTitle);
		lecture.setLecno(lecno);
		lecture.setThumbnail(thumbnail);
		lecture.setTitle(title);
		lecture.setType(type);
		lecture.setDescription(description);
		lecture.setStatus(status);

		lectures.add(lecture);
	}

	@Override
	public int getCount()
	{
		return lectures.size();
	}

	@Override
	public MediaInfo getItem(int position)
	{
		return this.lectures.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so a lecture's id changes when the list is cleared and refilled in
		// another order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		Context context = parent.getContext();

		MediaInfo item = lectures.get(position);
		// On first use the row is inflated and its child views are cached in a ViewHolder stored
		// as the tag. A recycled row reuses that tag and skips the findViewById lookups.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.lecture_move_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.text_lecture_title);
			viewHolder.thumbnail = (MGImageView) convertView.findViewById(R.id.image_lecture_thumbnail);
			viewHolder.status = (TextView) convertView.findViewById(R.id.text_lecture_status);
			viewHolder.type = (TextView) convertView.findViewById(R.id.text_lecture_type);
			viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.image_video_list_item_select);
			viewHolder.background = (LinearLayout) convertView.findViewById(R.id.linear_lecture_background);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText(item.getTitle());
		// Without a URL, the loader's empty-URL image replaces what a recycled row showed.
		ObvelioApplication.getImageLoader(context).displayImage(item.getThumbnail(), viewHolder.thumbnail, ObvelioApplication.getDisplayOptions());
		// A null status shows a single space, which overwrites any text left from a recycled row.
		// A status of 5 shows as " 5".
		viewHolder.status.setText(item.getStatus() != null ? " " + item.getStatus() : " ");
		viewHolder.type.setText(item.getType());

		// Both branches set the text color, background and icon. A recycled row that was once
		// selected therefore loses its highlight when it is bound to another position.
		if (selectedPosition == position)
		{
			viewHolder.status.setTextColor(Color.BLACK);
			viewHolder.background.setBackgroundResource(R.drawable.video_list_item_background_activty);
			viewHolder.selectIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.status.setTextColor(0xFF9E9E9E);
			viewHolder.background.setBackgroundResource(R.drawable.video_list_item_background);
			viewHolder.selectIcon.setVisibility(View.GONE);
		}

		return convertView;
	}
}
