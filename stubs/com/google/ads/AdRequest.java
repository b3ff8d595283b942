// Stand-in for the old AdMob SDK's ad request (an ad service, not served by any registry).
package com.google.ads;

/**
 * No members here; AdMob's request carries options such as test devices.
 */
public class AdRequest {
}
