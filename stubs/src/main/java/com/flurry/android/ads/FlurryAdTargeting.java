// Stand-in for the Flurry SDK's com.flurry.android.ads.FlurryAdTargeting (Flurry ads are not rebuilt).
package com.flurry.android.ads;

/** Who an ad request is for; the placeholder ad's text tells it back. */
public final class FlurryAdTargeting {
	private FlurryGender gender;
	private int age;
	private String location;

	public void setGender(FlurryGender gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setLocation(float latitude, float longitude) {
		location = latitude + "," + longitude;
	}

	@Override
	public String toString() {
		return "gender " + gender + (age > 0 ? ", age " + age : "") + (location != null ? ", at " + location : "");
	}
}
