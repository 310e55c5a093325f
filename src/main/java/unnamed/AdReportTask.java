/*
 * Delivers one ad report in the background. When the analytics connection is up, the XML is sent
 * as a packet on it. Otherwise it is POSTed to the configured HTTP ad URL, with device and app
 * details in the request headers. The reply body is ignored, and any failure is logged at info
 * level and dropped without retry.
 */
package unnamed;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AdReportTask implements Runnable {
    private AdClient client;

    private String xml;

    AdReportTask(AdClient client, String xml) {
        this.client = client;
        this.xml = xml;
    }

    @Override
    public final void run() {
        try {
            // When connected, the report goes over the analytics stream instead.
            if(!this.client.analytics.isConnected()) {
                String xml = this.xml;
                String url = ServerConfig.INSTANCE.getHttpAdUrl();

                URL actualUrl = new URL(url);
                {
                    final HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(25000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Redirects are not followed, so a redirect status just ends the report.
                    conn.setInstanceFollowRedirects(false);
                    conn.setAllowUserInteraction(false);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "close");

                    AppSettings settings = AppSettings.instance;
                    conn.setRequestProperty("platform", "Android");
                    conn.setRequestProperty("tktn-id", "a-" + DeviceIds.deviceKey);
                    conn.setRequestProperty("device-id", DeviceIds.androidId);
                    String imei = DeviceIds.imei;
                    if (!StringUtils.isEmpty(imei)) {
                        conn.setRequestProperty("imei", imei);
                    }
                    conn.setRequestProperty("mfr", Build.MANUFACTURER);
                    conn.setRequestProperty("model", Build.MODEL);
                    conn.setRequestProperty("product", Build.PRODUCT);
                    conn.setRequestProperty("large-screen2", Boolean.toString(settings.hasLargeAds()));
                    conn.setRequestProperty("os-version", Build.VERSION.RELEASE);
                    conn.setRequestProperty("tktn-version", settings.getAppVersionName());
                    final String idfa = DeviceIds.getAdvertisingId();
                    if (!StringUtils.isEmpty(idfa)) {
                        conn.setRequestProperty("idfa", idfa);
                        // idfa-enabled is 0 when the user limits ad tracking and 1 otherwise; both
                        // headers are sent only when an advertising id is known.
                        conn.setRequestProperty("idfa-enabled", (DeviceIds.isLimitAdTrackingEnabled() ? "0" : "1"));
                    }
                    int hostsSize = settings.getHostsFileSize();
                    // Zero or a negative size sends no hosts-size header.
                    if (hostsSize > 0) {
                        conn.setRequestProperty("hosts-size", Integer.toString(hostsSize));
                    }

                    final String carrier = DeviceIds.carrierName;
                    if (!StringUtils.isEmpty(carrier)) {
                        conn.setRequestProperty("carrier", carrier);
                    }
                    // The tz header is left out when the value is empty.
                    if (!StringUtils.isEmpty(Multiplexor.stateAttribute())) {
                        conn.setRequestProperty("tz", Multiplexor.stateAttribute());
                    }
                    conn.setRequestProperty("locale", Multiplexor.getLocale());
                    conn.setRequestProperty("scale", Multiplexor.getScreenDensity());
                    conn.setRequestProperty("sw", Multiplexor.getSmallestScreenWidth());

                    String am = AccountManager2.INSTANCE.getTypeMaskString();
                    conn.setRequestProperty("am", am);

                    conn.setRequestProperty("Accept-Encoding", "gzip");

                    final OutputStream output = conn.getOutputStream();
                    byte[] xmlbytes = StringUtils.toBytes(xml);
                    output.write(xmlbytes);
                    output.flush();
                    output.close();

                    // a report expects no answer; reading the code completes the request
                    conn.getResponseCode();
                }
            } else {
                // The connection path carries the same XML as the HTTP body, with the same byte
                // argument that AdRequestTask and LocationSendTask pass.
                this.client.analytics.sendPacket(this.xml, (byte) 2);
            }
        } catch (final Exception exc) {
            AdClient.LOG.info("Cannot report ad", exc);
        }
    }
}
