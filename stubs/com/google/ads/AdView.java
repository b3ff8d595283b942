// Stand-in for the old AdMob SDK's banner (an ad service, not served by any registry): an empty
// view that takes its place in a layout and shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing in this stub; the AdMob banner fetches and shows an ad for the request.
	 */
	public void loadAd(AdRequest request) {
	}
}
