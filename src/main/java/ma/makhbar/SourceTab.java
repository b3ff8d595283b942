/*
 * Lists one source's stories in a pull-to-refresh list and opens ContentActivity when a story is
 * tapped. onCreateView installs an empty StoryAdapter, looks the Source up in SharedClass by the
 * id argument and starts an ExtractionUtils task. onResume copies stories from a cached file into
 * that Source and starts another task if the last update is older than ten minutes; a pull gesture
 * starts one more. onResume also resets SharedClass.pullingToRefresh, which the click listener
 * checks before opening a story.
 */
package ma.makhbar;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import ma.makhbar.beans.Source;
import ma.makhbar.beans.Story;
import ma.makhbar.utils.ExtractionUtils;
import ma.makhbar.utils.SharedClass;

public class SourceTab extends SherlockListFragment {

	private Source source;

	SherlockListFragment lastFragment;
	
	/**
	 * Stores lastFragment, the last instance that was attached in onCreateView, under the class
	 * name key that onCreateView uses to read it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  //Save the fragment's instance
	  getFragmentManager().putFragment(savedInstanceState, SourceTab.class.getName(), lastFragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String id = getArguments().getString("id");

		View view = inflater.inflate(R.layout.home_page1, container, false);
		StoryAdapter temporaryAdapter = null;
		
		//The Fragment is not attached to an activity
		if(getActivity() == null){
			SourceTab sTab = null;
			//Restoring the fragment's instance
			if(savedInstanceState != null){
				sTab = (SourceTab)getFragmentManager().getFragment(savedInstanceState, SourceTab.class.getName());
				
				 temporaryAdapter = new StoryAdapter(sTab.getActivity(),
						new ArrayList<Story>());
			}
			else {
				//Still have the fragment's instance
				if(lastFragment != null) 
					temporaryAdapter = new StoryAdapter(lastFragment.getActivity(),
							new ArrayList<Story>());
				else temporaryAdapter = new StoryAdapter(new SourceTab().getActivity(),
						new ArrayList<Story>());
			}
		}
		else  {
			lastFragment = this; //saving a copy of the fragment
			//The fragment is attached
			temporaryAdapter = new StoryAdapter(getActivity(),
					new ArrayList<Story>());
		}

		source = SharedClass.getSourceById(id);
		
		this.setListAdapter(temporaryAdapter);

		// The first load passes a null pull view, unlike the refreshes started in onResume and by
		// the pull listener.
		ExtractionUtils ex = new ExtractionUtils(this, null, source);
		ex.execute();

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
			// Reads a Source serialized to a private file named by the source id and copies its
			// stories into the shared Source. A missing file or any other failure is logged and
			// the current stories are kept.
			try (FileInputStream fis = getActivity().openFileInput(source.getId());
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				Source resultSource = (Source) ois.readObject();
				source.setStories(resultSource.getStories());
			} catch (Throwable t) {
				Log.i("", "nothing in cache", t);
			}
        	
		SharedClass.pullingToRefresh = false;

		long currentTime = System.currentTimeMillis();
		// 600000 ms is ten minutes: an update 601000 ms ago starts a refresh, while one 599000 ms
		// ago does not.
		if (currentTime - SharedClass.lastTimeUpdated > 600000){
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getActivity()
					.findViewById(R.id.mainlist);
			ExtractionUtils ex = new ExtractionUtils(this,
					pullToRefreshView, source);
			ex.execute();
			if (!isInternetWorking())
				Toast.makeText(getActivity(), "Aucun accès internet.",
						Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) view
				.findViewById(R.id.mainlist);
		
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i("tab", "Refreshing the source [" + source.getId() + "]");
				ExtractionUtils ex = new ExtractionUtils(SourceTab.this,
						pullToRefreshView, source);
				// Unlike the other two calls, the pull refresh passes the "SKIP" argument to the
				// task.
				ex.execute("SKIP");
				if (!isInternetWorking())
					Toast.makeText(getActivity(), "Aucun accès internet.",
							Toast.LENGTH_LONG).show();
			}
		});

		pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Taps are ignored while SharedClass.pullingToRefresh is set.
				if (!SharedClass.pullingToRefresh) {

					Log.i("tab", "Loading the content for the story [" + position + "] on the source [" + source.getId() + "]");
					Intent intent = new Intent(getActivity(), ContentActivity.class);

					Bundle extras = new Bundle();
					// With the header first, tapping position 1 opens story 0 of the source.
					extras.putString("id", source.getId());
					// the list's first row is the pull-to-refresh header
					extras.putInt("index", position - 1);
					intent.putExtras(extras);
					getActivity().startActivity(intent);

				}
			}
		});

	}

	/**
	 * Returns true only when an active network exists and reports both available and connected; no
	 * active network counts as offline.
	 */
	public boolean isInternetWorking() {
		boolean success = false;
		ConnectivityManager connec = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() != null && connec.getActiveNetworkInfo().isAvailable()
				&& connec.getActiveNetworkInfo().isConnected()) {
			success = true;
		} else {
			success = false;
			Log.v("", "Internet Connection Not Present");
		}
		return success;
	}
	
	
}
