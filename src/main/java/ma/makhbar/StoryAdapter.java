/*
 * Adapts a list of stories to list rows that show a title, an extract and a thumbnail. getView
 * reuses a recycled row when it is given one, or else inflates a row layout chosen by screen size.
 * populateMainListView then fills the row, setting the text through AndroidReshape and the image
 * through the adapter's own ImageLoader.
 */
package ma.makhbar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ma.makhbar.beans.Story;
import ma.makhbar.utils.AndroidReshape;
import ma.makhbar.utils.image.ImageLoader;

public class StoryAdapter extends BaseAdapter {

	private Context context;
	public ImageLoader imageLoader;

	private ArrayList<Story> stories;

	/**
	 * The list must be an ArrayList, because it is cast to one and any other List type throws
	 * ClassCastException. The adapter keeps the caller's list itself rather than a copy.
	 */
	public StoryAdapter(Context context, List<Story> stories) {
		this.context = context;
		imageLoader = new ImageLoader(context.getApplicationContext());
		this.stories = (ArrayList<Story>)stories;
	}

	private void populateMainListView(Story story, View rowView, int itemPosition) {
		Log.i("adapter", "Populating the list with a story for [" + story.getSource().getId() + "]");
		TextView title = (TextView) rowView
				.findViewById(R.id.storyTitle);
		TextView extract = (TextView) rowView.findViewById(R.id.storyExtract);
		ImageView thumbnail = (ImageView) rowView
				.findViewById(R.id.storyThumbnail);
		
		AndroidReshape.setText(title, story.getTitle());
		AndroidReshape.setText(extract, story.getExtract());
		imageLoader.DisplayImage(story.getThumbnail(), thumbnail, false);
	}

	@Override
	public int getCount() {
		return stories.size();
	}

	@Override
	public Object getItem(int position) {
		return stories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// get the selected entry
		Story story = stories.get(position);

		View rowView = convertView;
		// inflate the layout for each list row
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int storyLayoutId = R.layout.story;
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			
			Log.i("screen", metrics.widthPixels + "x" + metrics.heightPixels);
			
			// small screens get the compact row layout
			if(metrics.widthPixels <= 240 || metrics.heightPixels <= 320){
				storyLayoutId = R.layout.story_small;
			}
			
			rowView = inflater.inflate(storyLayoutId, null);
			
		}
		populateMainListView(story, rowView, position);
		return rowView;
	}
}
