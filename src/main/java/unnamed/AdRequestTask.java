/*
 * Runs one ad request built by AdClient.requestAd in the background. When the analytics connection
 * is up, the XML is sent as a packet and the answer later arrives through AdClient.handle.
 * Otherwise the XML is POSTed to the HTTP ad URL; the reply is decoded, with gzip if the server
 * says so, parsed into an XmlElement and passed to AdClient.handle directly, so both transports
 * end in the same handling. An HTTP status above 299 or an unreadable reply becomes an error for
 * this request id, and a network failure clears the slot's throttle time.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

final class AdRequestTask implements Runnable {

    private AdClient client;

    /**
     * The id that requestAd stored as pendingId; errors raised here reach the listener only while
     * it still matches.
     */
    private String requestId;

    private AdSlot slot;

    private String xml;

    private Activity activity;

    AdRequestTask(AdClient client, String requestId, AdSlot slot, String xml, Activity activity) {
        this.client = client;
        this.requestId = requestId;
        this.slot = slot;
        this.xml = xml;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // When connected, the same XML goes over the analytics stream and the answer arrives
            // through handle.
            if(!this.client.analytics.isConnected()) {
                final int responseCode;

                AdClient client = this.client;
                String requestId = this.requestId;
                AdSlot slot = this.slot;
                String xml = this.xml;
                Activity activity = this.activity;
                String url = ServerConfig.INSTANCE.getHttpAdUrl();

                URL actualUrl = new URL(url);
                {
                    final HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();
                    // Connecting times out after 7 s and waiting for data after 25 s; either
                    // timeout lands in the outer catch.
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(25000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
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
                        conn.setRequestProperty("idfa-enabled", (DeviceIds.isLimitAdTrackingEnabled() ? "0" : "1"));
                    }
                    int hostsSize = settings.getHostsFileSize();
                    if (hostsSize > 0) {
                        conn.setRequestProperty("hosts-size", Integer.toString(hostsSize));
                    }

                    final String carrier = DeviceIds.carrierName;
                    if (!StringUtils.isEmpty(carrier)) {
                        conn.setRequestProperty("carrier", carrier);
                    }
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

                    responseCode = conn.getResponseCode();

                    // With no slot or no id there is nobody to tell, so the reply is not read.
                    if (slot != null && !StringUtils.isEmpty(requestId)) {
                        // Example: 200 or 204 is read and parsed, while 302 from an unfollowed
                        // redirect or 500 becomes an error for this id.
                        if (responseCode > 299) {
                            slot.onError(requestId);
                        } else {
                            final XmlElement ad;
                            try {
                                // Content-Encoding is compared exactly with gzip; any other value,
                                // or none, reads the body as it is.
                                String encoding = conn.getHeaderField("Content-Encoding");
                                conn.getHeaderFields();
                                final InputStream content = (InputStream) conn.getContent();
                                final InputStream decoder;

                                if (StringUtils.areEqual("gzip", encoding)) {
                                    decoder = new GZIPInputStream(content);
                                } else {
                                    decoder = content;
                                }

                                final String ssx = StringUtils.readAll(StringUtils.toReader(decoder));
                                // handle reads type, ad-type and id from this element exactly as
                                // it does for an answer from the connection.
                                ad = StanzaParser.parse(ssx);
                            } catch (final Exception exc) {
                                AdClient.LOG.info("Cannot parse ad response", exc);
                                // onError acts only if requestId is still pending; it then clears
                                // the id and schedules ErrorTask.
                                slot.onError(requestId);
                                return;
                            }
                            try {
                                // Exceptions thrown while handling the answer are logged and,
                                // unlike the outer catch, leave the throttle time as it is.
                                client.handle(ad);
                            } catch (final Exception exc) {
                                AdClient.LOG.warn("Cannot process ad stanza", exc);
                            }
                        }
                    }
                }
            } else {
                this.client.analytics.sendPacket(this.xml, (byte) 2);
            }
        } catch (final Exception exc) {
            AdClient.LOG.info("Cannot request ad", exc);
            // Resetting to zero lets the next requestAd for this slot go out without waiting for
            // the 5 s window to pass; pendingId is left unchanged.
            if (this.slot != null) {
                this.slot.lastRequestTime = 0;
            }
        }
    }
}
