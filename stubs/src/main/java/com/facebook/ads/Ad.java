// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (the ad network is not rebuilt).
package com.facebook.ads;

/** An ad of the network. */
public interface Ad {
}
