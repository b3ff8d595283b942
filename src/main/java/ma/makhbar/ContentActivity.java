/*
 * Shows one story full screen: onCreate finds the story from the source id and list index in the
 * launching intent. It fills the headline and image, starts loading the article body into
 * contentText, and sets up the ad and the Facebook session helper. publishStory opens a session,
 * asks for publish_actions if it is missing and posts to the user's feed. When permission has to
 * be requested, the pendingPublishReauthorization flag carries the share across that round trip
 * until onSessionStateChange sends the stored request. The font size is static, so a menu change
 * carries over to later story screens.
 */
package ma.makhbar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Facebook;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ma.makhbar.beans.Source;
import ma.makhbar.beans.Story;
import ma.makhbar.utils.AndroidReshape;
import ma.makhbar.utils.ContentCache;
import ma.makhbar.utils.ContentLoadingUtils;
import ma.makhbar.utils.SharedClass;
import ma.makhbar.utils.image.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentActivity extends SherlockActivity {
	
	protected AdView adView;
	protected String appId;
	protected Facebook facebook;
	
	
	/**
	 * Created once from the application context by the first story screen and reused by every
	 * later one; the same holds for contentCache below.
	 */
	private static ImageLoader imageLoader;
	private static ContentCache contentCache;
	
	Story story;
	ImageView contentImage;
	TextView contentHeadline;
	TextView contentText;
	TextView sourceText;
	/**
	 * Static, so the size chosen with the menu carries over to every later story screen for as
	 * long as the process lives. It starts at 14sp and moves in steps of 2sp, never below 2sp.
	 */
	private static float defaultFontSize = 14;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		
		//Setting up UI elements
		contentImage = (ImageView) findViewById(R.id.content_image);
		contentHeadline = (TextView) findViewById(R.id.content_headline);
		contentText = (TextView) findViewById(R.id.content_text);
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
		contentHeadline.setBackgroundColor(Color.parseColor("#B4000000"));
		
		//Loading the relative story
		Bundle params = getIntent().getExtras();
		// The id names a Source in SharedClass, and index is the story's position in that source's
		// story list; SourceTab sends the list click position minus one.
		String id = params.getString("id");
		int index = params.getInt("index");
		if (id == null) {
			finish();
		}
		// If the source is unknown or has no stories yet, the else branch closes the screen.
		Source source = SharedClass.getSourceById(id);
		if (source != null && source.getStories() != null) {
			story = source.getStories().get(index);
			AndroidReshape.setText(contentHeadline, story.getTitle());
			//Setting up the image loader
			if (imageLoader == null) {
				imageLoader = new ImageLoader(getApplicationContext());
			}
			//Setting up the picture
			imageLoader.DisplayImage(story.getThumbnail(), contentImage, true);
			//Setting up the storage units
			if (contentCache == null) {
				contentCache = new ContentCache(getApplicationContext());
			}
			//Extracting and loading content
			ContentLoadingUtils contentUtils = new ContentLoadingUtils(this, source.getContentSelector(), story.getUrl(), contentText, contentCache);
			contentUtils.execute();
			
			//Setting up the source
			sourceText = (TextView) findViewById(R.id.source);
			// decode turns percent escapes in the URL into readable characters, so %20 becomes a
			// space.
			sourceText.setText("Source: " + URLDecoder.decode(story.getUrl()));
			
			//Adding listener to facebook share
			ImageView facebookShare = (ImageView) findViewById(R.id.share_facebook);
			facebookShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0){
					publishStory();
				}
			});
			
			adView = (AdView)this.findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
			
			
			uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
		        @Override
		        public void call(Session session, SessionState state,
		                Exception exception) {
		            onSessionStateChange(session, state, exception);
		        }
		    });
			appId = getResources().getString(R.string.app_id);
			// Restores the flag saved in onSaveInstanceState, so a share waiting for publish
			// permission can still finish after the activity is recreated.
			if (savedInstanceState != null) {
		        pendingPublishReauthorization = 
		            savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		    }
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.contentmenu, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the three items handled here return true; other ids return false and are left to
		// the framework.
		boolean handled = false;
		TextView contentText = (TextView) findViewById(R.id.content_text);
		if (item.getItemId() == R.id.size_plus) {
			defaultFontSize += 2;
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
			handled = true;

		} else if (item.getItemId() == R.id.size_minus) {
			// Floors the size at 2sp: from 4 it goes to 2, and from 2 max(0, 2) keeps it at 2.
			// Increases have no upper bound.
			defaultFontSize = Math.max(defaultFontSize - 2, 2);
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
			handled = true;

		} else if (item.getItemId() == R.id.facebook_share){
			publishStory();
			handled = true;
		}
		return handled;
	}
	
	
	/**
	 * Facebook sharing *
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set when publishStory has to ask for publish permission, and cleared when
	 * onSessionStateChange sees the token updated and sends the request.
	 */
	private boolean pendingPublishReauthorization = false;
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Kept in a field so that onSessionStateChange can send the feed post after reauthorization.
	 */
	private Request request;
	
	private void publishStory() {
	    // The true argument lets the SDK show login UI when no session is open. The callback runs
	    // on each state change, and a post is built only once the session is opened.
	    Session.openActiveSession(this, true, new Session.StatusCallback() {

	      // callback when session changes state
	      @Override
	      public void call(Session session, SessionState state, Exception exception) {
	    	if (session != null && session.isOpened()) {
	    		
	    	    //Post story
	    	    final Bundle postParams = new Bundle();
	
	    	    // The title fills both name and caption, the story URL is the link, and its
	    	    // thumbnail is the picture.
	    	    postParams.putString("name", story.getTitle());
	    	    postParams.putString("caption", story.getTitle());
	    	    postParams.putString("description", story.getExtract());
	    	    postParams.putString("link", story.getUrl());
	    	    postParams.putString("picture", story.getThumbnail());
	
		    	List<String> permissions = session.getPermissions();
	
		    	// Without publish_actions nothing is posted here: the flag is set, publish
		    	// permission is requested and the method returns, leaving onSessionStateChange to
		    	// send the request once the token is updated.
		    	if (!isSubsetOf(PERMISSIONS, permissions)) {
		    	    pendingPublishReauthorization = true;
		    	    Session.NewPermissionsRequest newPermissionsRequest = new Session
		    	        .NewPermissionsRequest(ContentActivity.this, PERMISSIONS);
		    	    session.requestNewPublishPermissions(newPermissionsRequest);
		    	    return;
		   	    } else {
	   	    	    Request.Callback callback = new Request.Callback() {
	   	    	    	public void onCompleted(Response response) {
	   	    	    	    // A missing id in the graph response is only logged. The toast depends
	   	    	    	    // only on getError(): it shows the error message on failure and the
	   	    	    	    // fb_publish_confirmed string otherwise.
	   	    	    	    if (response != null) {
	   	    	    	        if (response.getGraphObject() != null) {
	   	    	    	            JSONObject graphResponse = response
	   	    	    	                               .getGraphObject()
	   	    	    	                               .getInnerJSONObject();
	   	    	    	            try {
	   	    	    	                graphResponse.getString("id");
	   	    	    	            } catch (JSONException e) {
	   	    	    	                Log.i("Makhbar Social Sharing",
	   	    	    	                    "JSON error "+ e.getMessage());
	   	    	    	            }
	   	    	    	        }
	   	    	    	        FacebookRequestError error = response.getError();
	   	    	    	        if (error != null) {
	   	    	    	            Toast.makeText(getApplicationContext(),
	   	    	    	                 error.getErrorMessage(),
	   	    	    	                 Toast.LENGTH_SHORT).show();
	   	    	    	        } else {
	   	    	    	            Toast.makeText(getApplicationContext(), 
	   	    	    	        	    getResources().getString(R.string.fb_publish_confirmed), 
	   	    	    	                Toast.LENGTH_LONG).show();
	   	    	    	        }
	   	    	    	    }
	   	    	    	}
	   	    	    };
		 	    	    
			    	    // POSTs the parameters to the me/feed Graph path with this session, and
			    	    // RequestAsyncTask sends the request off the UI thread.
			    	    request = new Request(session, "me/feed", postParams, 
			    	                          HttpMethod.POST, callback);
			    	
			    	    RequestAsyncTask task = new RequestAsyncTask(request);
			    	    task.execute();
	    	        }
		   	    } else {
		   	    	Log.d("FACEBOOK","The session is closed");
		   	    }
	    	  }

	    });
	}
	
	/**
	 * Returns true when every element of subset is in superset, and an empty subset also gives
	 * true. For example, [publish_actions] against [basic_info, publish_actions] is true, but
	 * against [basic_info] it is false.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        uiHelper.onSaveInstanceState(outState);
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The active session has to see the result of the login or permission screen to finish
        // opening or to update its token, and that in turn fires the status callbacks.
        Session.getActiveSession().onActivityResult(this, requestCode, 
            resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }
    
    private void onSessionStateChange(Session session, SessionState state, 
    		Exception exception) {            
        // Only the token update that follows a permission request resumes the pending post. The
        // flag is cleared first, so a later update does not post again.
        if (pendingPublishReauthorization && 
                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
            RequestAsyncTask task = new RequestAsyncTask(request);
           	task.execute();
        }
        if (state.isOpened()) {
            Log.i("Makhbar", "Logged in...");
        } else if (state.isClosed()) {
            Log.i("Makhbar", "Logged out...");
        }
    }
   
    @Override
    public void onResume() {
        super.onResume();
		// This reports the app's activation to Facebook using the same app_id resource as the
		// share flow.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
    } 
}
