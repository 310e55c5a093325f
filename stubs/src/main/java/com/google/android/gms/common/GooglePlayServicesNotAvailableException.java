// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (Google Play services is a device service, not rebuilt).
package com.google.android.gms.common;

/** Google Play services is missing on the device. */
public final class GooglePlayServicesNotAvailableException extends Exception {
}
