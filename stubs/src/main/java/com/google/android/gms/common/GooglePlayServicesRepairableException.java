// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
// (Google Play services is a device service, not rebuilt).
package com.google.android.gms.common;

/** Google Play services is present but must be updated or enabled by the user. */
public final class GooglePlayServicesRepairableException extends Exception {
}
