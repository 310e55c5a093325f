/*
 * Downloads the server configuration off the main thread and applies it on the main thread. The
 * background step builds a URL from the app version, fetches the body, passes it to
 * RequestSigner.verify, gunzips what verify returns and yields the text, or null on any failure.
 * onPostExecute compares that text with ServerConfig.lastConfig. Identical text only refreshes the
 * stored timestamp and version; changed text is parsed and then persisted. Both paths mark the
 * config as loaded from the server and notify Session. Results are dropped when pushed modules
 * (moduleTags) exist.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class FetchConfigTask extends AsyncTask<String, Void, String> {
    private ServerConfig config;

    FetchConfigTask(ServerConfig config) {
        super();
        this.config = config;
    }

    @Override
    protected final String doInBackground(String... params) {
        return fetchConfig(params);
    }

    private String fetchConfig(String... params) {
        // Stays null unless every step succeeds, so any early exit or IOException yields null.
        String config = null;

        // The caller passes the app version name as the only parameter.
        String appVersion = params[0];
        // Only the part before the first dash is used, so "3.2.1-beta" requests the file for
        // "3.2.1".
        int dash = appVersion.indexOf('-');
        if (dash >= 0) {
            appVersion = appVersion.substring(0, dash);
        }
        HttpResponse response = null;
        // the cache-busting parameter changes every two days; the "config.server" system property
        // replaces the scheme and host, e.g. -Dconfig.server=http://127.0.0.1:8080
        String url = System.getProperty("config.server", "http://cfg.dialpoint.example") + "/dialpoint-config_"
                + (AppFlags.kindle ? "kindle" : "android") + "_" + appVersion + ".bin"
                + "?nc=" + Long.toString(System.currentTimeMillis() / 172800000L, 36);
        try {
            response = new DefaultHttpClient().execute(new HttpGet(url));
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status above 299, redirects included, returns null and leaves the stored config
            // untouched.
            if(statusCode > 299) {
                return null;
            }
            // readFully closes the response stream on success.
            byte[] msg = this.config.readFully(response.getEntity().getContent());

            try {
                // A null from verify and a RuntimeException both end with null, so only bytes
                // returned by verify reach the gzip reader.
                msg = RequestSigner.instance.verify(msg);
                if (msg == null) {
                    return null;
                }
            } catch (RuntimeException e) {
                ServerConfig.LOGGER.error("Cannot read config!");
                return null;
            }

            // Lines are rejoined with '\n' because parse splits on newlines; readLine also strips
            // any '\r'.
            GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(msg));
            BufferedReader rd = new BufferedReader(StringUtils.toReader(gin));
            StringBuilder sb = new StringBuilder(2048);
            String line;
            while((line = rd.readLine()) != null) {
                sb.append(line).append('\n');
            }
            config = sb.toString();
        } catch (IOException e) {
            ServerConfig.LOGGER.warn("Cannot udate configuration", e);
            // The flag is consumed by ServerConfig.expeditePendingOperations, which calls load
            // again.
            this.config.shouldReReadConfig.set(true);
        }
        return config;
    }

    @Override
    protected final void onPostExecute(String result) {
        // A null result, or modules pushed while the fetch was running, leaves all state as it
        // was.
        if(result != null && config.moduleTags == null) {
            // Unchanged text is not reparsed; storing the new time and version is enough to make
            // checkRefresh wait a full interval again.
            if(StringUtils.areEqual(config.lastConfig, result)) {
                SharedPreferences.Editor editor = config.prefs.edit();
                config.lastRefresh = System.currentTimeMillis();
                editor.putLong("srv.cfg.refresh", config.lastRefresh);
                editor.putString("srv.cfg.ver", AppSettings.instance.getAppVersionName());
                editor.apply();
            } else {
                // lastConfig is updated before parsing; if parse reports failure, nothing is
                // persisted and Session is not notified.
                config.lastConfig = result;
                if(!config.parse(result)) {
                    super.onPostExecute(result);
                    return;
                }
                // persist changed config
                SharedPreferences.Editor editor = config.prefs.edit();
                editor.putString("srv.cfg.last", result);
                config.lastRefresh = System.currentTimeMillis();
                editor.putLong("srv.cfg.refresh", config.lastRefresh);
                editor.putString("srv.cfg.ver", AppSettings.instance.getAppVersionName());
                editor.apply();
            }

            config.didLoadCfgFromServer = true;

            // signal config has been loaded
            Session.instance.onConfigLoaded();

            super.onPostExecute(result);
        } else {
            super.onPostExecute(result);
        }
    }
}
