/*
 * Background job that POSTs a registration stanza over HTTP and routes the answer back to its
 * SipRegistrar. Device and app details travel as request headers, the body is the serialized
 * stanza, and a gzip response is unwrapped before parsing. HTTP error codes and parse failures go
 * through reportError, which drops errors for superseded requests. Network exceptions go straight
 * to notifyError with a message for the user. A parsed reply is handed to handleResponse together
 * with the request id.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

final class RegistrationTask implements Runnable {
	private SipRegistrar owner;
	private String requestId;
	private String requestBody;
	private Activity activity;

	RegistrationTask(SipRegistrar owner, String requestId, String requestBody, Activity activity) {
		this.owner = owner;
		this.requestBody = requestBody;
		this.requestId = requestId;
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			final URL url = new URL(ServerConfig.INSTANCE.getHttpSipRegUrl());
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Connect and read time out after 60 s and 65 s; either timeout raises
			// SocketTimeoutException, which is reported below as a connection-error failure.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(65000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Redirects are not followed, so a 3xx reply is treated as a failure by the check on
			// values above 299.
			connection.setInstanceFollowRedirects(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestMethod("POST");
			AppSettings appSettings = AppSettings.instance;
			// Every request carries the same process-wide tag until generateRequestTag runs again.
			connection.setRequestProperty("rqtag", String.valueOf(SipRegistrar.requestTag));
			connection.setRequestProperty("platform", "Android");
			connection.setRequestProperty("tktn-id", "a-" + DeviceIds.deviceKey);
			connection.setRequestProperty("device-id", DeviceIds.androidId);
			// Optional headers such as imei, hosts-size, carrier and tz are sent only when they
			// have a value.
			if (!StringUtils.isEmpty(DeviceIds.imei))
				connection.setRequestProperty("imei", DeviceIds.imei);
			connection.setRequestProperty("mfr", Build.MANUFACTURER);
			connection.setRequestProperty("model", Build.MODEL);
			connection.setRequestProperty("product", Build.PRODUCT);
			connection.setRequestProperty("large-screen2", Boolean.toString(appSettings.hasLargeAds()));
			connection.setRequestProperty("os-version", Build.VERSION.RELEASE);
			connection.setRequestProperty("tktn-version", appSettings.getAppVersionName());
			final int hostsSize = appSettings.getHostsFileSize();
			if (hostsSize > 0)
				connection.setRequestProperty("hosts-size", Integer.toString(hostsSize));
			if (!StringUtils.isEmpty(DeviceIds.carrierName))
				connection.setRequestProperty("carrier", DeviceIds.carrierName);
			if (!StringUtils.isEmpty(Multiplexor.stateAttribute()))
				connection.setRequestProperty("tz", Multiplexor.stateAttribute());
			connection.setRequestProperty("locale", Multiplexor.getLocale());
			connection.setRequestProperty("scale", Multiplexor.getScreenDensity());
			connection.setRequestProperty("Accept-Encoding", "gzip");
			final OutputStream oStr = connection.getOutputStream();
			oStr.write(StringUtils.toBytes(requestBody));
			oStr.flush();
			oStr.close();
			// getResponseCode completes the request and blocks until the status line arrives.
			final int responseCode = connection.getResponseCode();
			// With an empty request id the response body is never read and no listener is told
			// anything.
			if (StringUtils.isEmpty(requestId))
				return;
			// For example, 404 leads to reportError with "Error submitting registration to server
			// 404"; codes 200 to 299 go on to parsing.
			if (responseCode > 299) { // failure
				owner.reportError(requestId, "Error submitting registration to server " + String.valueOf(responseCode));
				return;
			}
			// success
			XmlElement stanza = null;
			try {
				String encoding = connection.getHeaderField("Content-Encoding");
				connection.getHeaderFields();
				final InputStream in = (InputStream) connection.getContent();
				// The body is decompressed only when the server declared gzip encoding; otherwise
				// the raw stream is read.
				InputStream contentInputStream = StringUtils.areEqual("gzip", encoding) ? new GZIPInputStream(in) : in;
				stanza = StanzaParser.parse(StringUtils.readAll(StringUtils.toReader(contentInputStream)));
			} catch (final Exception ex) {
				// Any failure while reading, decompressing or parsing becomes a generic failure
				// and returns before handleResponse is called.
				SipRegistrar.LOG.info("Cannot parse reg response", ex);
				owner.reportError(requestId, "Failed to process registration.");
				return;
			}
			// Exceptions thrown while interpreting the stanza become a processing failure instead
			// of escaping the background thread.
			try {
				owner.handleResponse(stanza, requestId);
			} catch (final Exception ex) {
				SipRegistrar.LOG.warn("Cannot process reg stanza", ex);
				owner.reportError(requestId, "Failed to process registration response.");
			}
		} catch (final SocketTimeoutException ex) {
			// SocketTimeoutException and ConnectException are both IOExceptions, so they must be
			// caught ahead of the IOException clause to get their own messages and the
			// connection-error code. These paths call notifyError directly and skip the request-id
			// check.
			RegistrationResult registrationResult = RegistrationResult.createFailure("Failed to process registration. Please check your Internet connection.", RegistrationResult.ERROR_CONNECTION_ERROR);
			owner.notifyError(registrationResult);
		} catch (final ConnectException ex) {
			RegistrationResult registrationResult = RegistrationResult.createFailure("Failed to connect to the registration server. Please check your Internet connection.", RegistrationResult.ERROR_CONNECTION_ERROR);
			owner.notifyError(registrationResult);
		} catch (final IOException ex)  {
			// Other I/O failures carry no error code.
			RegistrationResult registrationResult = RegistrationResult.createFailure("Failed to connect to the registration server, please try again in a few moments.", null);
			owner.notifyError(registrationResult);
		} catch (final Exception ex) {
			RegistrationResult registrationResult = RegistrationResult.createFailure("Failed to process registration", null);
			owner.notifyError(registrationResult);
		}
	}
}
