/*
 * Fills the static SharedClass.sources from the config file once per process, then builds a tab
 * bar from that list. Selecting a tab writes its position to SharedClass.selected_page and puts a
 * new SourceTab, given the source's id, in place of the screen's content. When the screen is
 * created again, the tab picked last is selected again. Any item of the one-entry options menu
 * opens the settings.
 */
package ma.makhbar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ma.makhbar.beans.Source;
import ma.makhbar.preferences.PreferencesActivity;
import ma.makhbar.utils.ExtractionUtils;
import ma.makhbar.utils.SharedClass;

/**
 * The start screen: one action-bar tab per source of the config file, each showing a SourceTab.
 */
public class HomeActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list is static and outlives this screen, so it is parsed only while empty; parsing
		// on every creation would add each source again.
		if (SharedClass.sources.isEmpty()) {
			SharedClass.sources.addAll(ExtractionUtils.parseConfigFile(this));
		}
		// Opened from the new-story notification: the next SourceTab.onResume fetches again.
		if (getIntent().getBooleanExtra("FORCE_RELOAD", false)) {
			SharedClass.lastTimeUpdated = 0;
		}

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int selected = SharedClass.selected_page;
		for (int i = 0; i < SharedClass.sources.size(); i++) {
			final int position = i;
			final Source source = SharedClass.getSourceByPosition(i);
			// Passing true as the tab is added selects it at once, which runs onTabSelected and
			// shows that source's SourceTab without any tap.
			bar.addTab(bar.newTab().setText(source.getTitle()).setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					SharedClass.selected_page = position;
					SourceTab sourceTab = new SourceTab();
					Bundle args = new Bundle();
					args.putString("id", source.getId());
					sourceTab.setArguments(args);
					ft.replace(android.R.id.content, sourceTab);
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			}), i == selected);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Paramètres");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, PreferencesActivity.class));
		return true;
	}
}
