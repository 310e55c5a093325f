/*
 * Gathers unrelated static helpers for an Android messaging app. They cover address and JID text
 * (host tests, local parts, IPv4 and IPv6 literals with a DNS fallback), a tagged binary map
 * format with an embedded-file entry, CSV splitting, hashing and gzip, a stack blur and screen
 * color sampling, SLF4J-style message formatting, transition and pull-to-refresh support, and
 * options-menu building and dispatch. The methods keep no mutable state of their own; they read
 * app-wide singletons such as AppSettings, UserSettings and AccountManager2. Several must agree
 * with each other: writeMap and writeMapWithFile with readMap by type code, and addOptionsMenu,
 * updateMenuState and handleMenuItem by menu item id. The applyOverscroll overloads all funnel
 * into applyOverscrollFull with default range, threshold and scale.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.loginscreens.InactiveUnconfirmedScreen;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.ui.TestUI;
import com.elderix.intandroid.ui.WebViewActivity;
import com.elderix.intandroid.ui.help.AboutActivity;
import com.elderix.intandroid.ui.help.SupportActivity;
import com.elderix.intandroid.ui.settings.CallQualitySettings;
import com.elderix.intandroid.ui.settings.ConnectionSettings;
import com.elderix.intandroid.ui.settings.DisplaySettings;
import com.elderix.intandroid.ui.settings.IntegrationSettings;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.gv.GoogleVoiceSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.helpers.FormattingTuple;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ActivityThemer {

	/**
	 * Builds a LinkageError carrying cause as its cause, since the LinkageError(String)
	 * constructor takes none; the caller decides whether to throw it.
	 */
	public static LinkageError createLinkageError(String msg, Throwable cause) {
		final LinkageError error = new LinkageError(msg);
		error.initCause(cause);
		return error;
	}

	/**
	 * Converts seconds since the reference date (Jan. 1, 2001) to Java time.
	 * 
	 * @param secondsSinceReference 
	 *            seconds since reference (Jan. 1, 2001)
	 * @return milliseconds since Jan 1, 1970 (Java, POSIX)
	 */
	public static long appleSecondsToMillis(double secondsSinceReference)
	{
		// Adds the fixed offset in seconds between the reference and the Java epoch before scaling
		// to milliseconds, so an input of 0 gives 978307200000. The cast truncates toward zero,
		// dropping sub-millisecond fractions; millisToAppleSeconds is the inverse up to that
		// truncation.
		return (long) ((978307200.0 + secondsSinceReference) * 1000.0);
	}

	public static EventTracker newTransport() {
		EventTracker transport;
		// Only the XMPP default yields the XMPP tracker; every other TrackerDefaults value falls
		// back to the HTTP tracker. A fresh tracker is built on every call.
		switch (TrackerDefaults.defaultTrackerType) {
		case XMPP:
			transport = new XmppEventTracker();
			break;
			
		default:
			transport = new HttpEventTracker();
			break;
		}
		return transport;
	}

	public static void warnDeprecatedAttr(String deprecatedAttr, String newAttr) {
		// Only logs under the PullToRefresh tag at warn level; it neither reads nor rewrites any
		// attribute.
		Log.w("PullToRefresh", "You're using the deprecated " + deprecatedAttr + " attr, please switch over to " + newAttr);
	}

	/** The key this login's threads are kept under: its connection's account address. */
	public static String normalizeAccount(String username) {
		return ChatMessage2.formatTktnAddress(ElderixApplication.getXmppService().findWorld(username).host.getConnection().config);
	}

	public static String stripServiceDomain(String jid) {
		int idx;
		if (jid == null)
			return null;
		else if ((idx = jid.indexOf("@voice.google.com")) >= 0)
			return jid.substring(0, idx);
		else if ((idx = jid.indexOf("@chat.facebook.com")) >= 0)
			return jid.substring(0, idx);
		else if ((idx = jid.indexOf("@sms.talk.google.com")) >= 0)
			return jid.substring(0, idx);
		else
			return jid;
	}

	public static Bitmap captureScreenshot(Activity activity, int width, int height, boolean divideBySize) {
		// Captures the whole window through the root view's drawing cache, not just the content
		// view.
		View v1 = activity.findViewById(android.R.id.content).getRootView();
		// Remembers whether caching was already on, so the cache is released at the end only if
		// this method turned it on.
		boolean cacheOn = v1.isDrawingCacheEnabled();
		
		v1.setDrawingCacheEnabled(true);
		v1.buildDrawingCache(true);
		Bitmap unscaledScreenshot = v1.getDrawingCache();
		
		Bitmap scaledScreenshot = null;
		// A null or zero-sized cache skips scaling, and the method then returns null.
		if (unscaledScreenshot != null && unscaledScreenshot.getWidth() > 0
				&& unscaledScreenshot.getHeight() > 0) {
			
			// With divideBySize the arguments are divisors: a 1080x1920 capture with width 4 and
			// height 4 is scaled to 270x480. Without it they are the target size in pixels, as in
			// sampleActivityColor's 1x1 request.
			if (divideBySize) {
				// the given sizes are divisors of the screenshot size
				width = unscaledScreenshot.getWidth() / width;
				height = unscaledScreenshot.getHeight() / height;
			}

			// A divisor larger than the capture gives 0 by integer division, so such requests skip
			// scaling and return null.
			if (width > 0 && height > 0) {
				try {
					// With filter false the scaled pixels are sampled without smoothing; an
					// OutOfMemoryError while allocating the copy is swallowed and reported as a
					// null result.
					scaledScreenshot = Bitmap.createScaledBitmap(unscaledScreenshot,
							width, height, false);
				} catch (OutOfMemoryError oom) {
					scaledScreenshot = null;
				}
			}
		}
		
		// release cache if it wasnt already active
		if (!cacheOn) {
			v1.setDrawingCacheEnabled(false);
		}
		
		return scaledScreenshot;
	}

	public static List<List<String>> parseCsv(Reader r) throws IOException {
		// Lines are split one at a time, so a quoted field containing a line break ends up split
		// across two rows. The reader is not closed here.
		final BufferedReader br = new BufferedReader(r);
		String line;
		List<String> cols;
		final List<List<String>> all = new ArrayList<List<String>>();

		while ((line = br.readLine()) != null) {
			cols = splitCsvLine(line);
			// splitCsvLine returns null for empty lines, so blank lines produce no row at all.
			if (cols != null)
				all.add(cols);
		}

		return all;
	}

	public static void setOnClickRunnable(final View v, final Runnable r) {
		// Click handling goes through HighlightClickListener, which receives both the view and the
		// runnable; any earlier click listener on v is replaced.
		v.setOnClickListener(new HighlightClickListener(v, r));
	}

	/**
	 * Converts Java time to seconds since the reference time (Jan. 1, 2001).
	 * 
	 * @param javaTimeToConvertMillis Time to convert, in milliseconds
	 * @return seconds since reference with decimal portion for sub-second fractions
	 */
	public static double millisToAppleSeconds(long javaTimeToConvertMillis)
	{
		// Inverse of appleSecondsToMillis. It divides by 1000 as a double so fractions of a second
		// survive, then subtracts the reference offset; 978307200000 gives 0.0.
		return ((double)(javaTimeToConvertMillis)) / 1000.d - 978307200.0;
	}

	public static synchronized ExecutorService newSingleThreadExecutor(EventDeliveryWorker coreRunnable) {
		// A fixed pool of one thread with an unbounded queue. coreRunnable is submitted once, so
		// it holds the only thread until it returns, and later submissions wait behind it. The
		// caller owns the executor and must shut it down; the method is synchronized on the class,
		// so concurrent callers create their executors one at a time.
		final ExecutorService ex = Executors.newFixedThreadPool(1);
		for (int idx = 0; idx <= 0; ++idx) {
			ex.execute(coreRunnable);
		}
		return ex;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies in 4096-byte chunks until read returns -1; a read of 0 bytes just loops again.
		// Neither stream is flushed or closed here; readAllBytes closes the input afterwards.
		final byte[] tmp = new byte[4096];
		int read;

		while (true) {
			read = in.read(tmp);
			if (read < 0)
				break;
			else if (read > 0)
				out.write(tmp, 0, read);
		}
	}

	public static String md5Hex(String value) {
		byte[] md5 = md5Bytes(value);
		// An empty string, not null, signals that MD5 was unavailable; otherwise the 16 digest
		// bytes become 32 uppercase hex characters via toHexString.
		return md5 != null ? toHexString(md5) : "";
	}


	public static Message2 resolveRecord(XmlElement element, AbstractXmppModule module) {
		// The registry counter goes up on every call, whether or not any parser recognises the
		// element.
		AttachmentFactoryRegistry.INSTANCE.increment();
		// try each parser in turn; null if none recognises the element
		Message2 retVal;
		// Order matters because the first non-null result wins. An element accepted by both the
		// chat-state parser and ChatMessage.parse always comes back as a chat state, and
		// ChatMessage2.parseMessage only sees what the other four turned down.
		retVal = ChatStateMessage.parseChatState(element, module);
		if (retVal == null) {
			retVal = ChatMessage.parse(element, module);
		}
		if (retVal == null) {
			retVal = SmsMessage.parseSms(element, module);
		}
		if (retVal == null) {
			retVal = ErrorMessage.parseError(element, module);
		}
		if (retVal == null) {
			retVal = ChatMessage2.parseMessage(element, module);
		}
		return retVal;
	}

	public static Map<String, String> buildTrackingParams(String from,
			String to, boolean isOut, String linkName,
			TrackingChannel channelTypeCode, boolean hasContent) {
		// Builds the parameter map for one tracked message; the boolean flags are sent as the
		// strings "1" or "0".
		final Map<String, String> hit = new HashMap<String, String>();

		// A null address is stored as a null value, since stripServiceDomain passes null through.
		hit.put("from", stripServiceDomain(from));
		hit.put("to", stripServiceDomain(to));
		hit.put("direction", isOut ? "1" : "0");
		hit.put("withPic", hasContent ? "1" : "0");
		if (linkName != null)
			hit.put("page", linkName);
		// The media code is the enum's ordinal, so reordering the TrackingChannel constants
		// changes the numbers that get reported.
		hit.put("media", String.valueOf(channelTypeCode.ordinal()));
		return hit;
	}

	public static byte[] gzipString(String data) throws IOException {
		byte[] buffer;
		// Input that StringUtils.isEmpty accepts gives null rather than a gzip of zero bytes, so
		// callers must check for null.
		if (StringUtils.isEmpty(data))
			buffer = null;
		else {
			final ByteArrayOutputStream byos = new ByteArrayOutputStream();
			final GZIPOutputStream gos = new GZIPOutputStream(byos);
			gos.write(StringUtils.toBytes(data));
			// close writes the gzip trailer and must come before toByteArray, or the returned
			// bytes would lack it.
			gos.close();
			buffer = byos.toByteArray();
		}
		return buffer;
	}

	public static String describeValue(ContactPoint ca) {
		Object value;
		String ret;
		// A null contact point shows as "????" instead of failing.
		if (ca == null)
			ret = "????";
		else if (ca.getType() == ContactPointType.GUID) {
			// GUID entries hold a GuidAddress value, which this cast relies on; every number form
			// here is shown with formatNumber(true).
			GuidAddress ta = (GuidAddress) ca.getValue();
			ret = ta.formatNumber(true);
		} else if (isSmsTalkHost(ca.getNormalizedValue())) {
			ret = PhoneNumber2.fromRaw(ca.getNormalizedValue()).formatNumber(true);
		} else {
			ca.getContact();
			value = ca.getValue();
			// Any other value is shown formatted if it is a PhoneNumber, otherwise by its
			// toString.
			if (value instanceof PhoneNumber)
				ret = ((PhoneNumber) value).formatNumber(true);
			else
				ret = value.toString();
		}
		return ret;
	}

	public static Map<String, String> buildInviteParams(String from, Collection<String> toAddresses, ShareType channelCode) {
		final Map<String, String> hit = new HashMap<String, String>();

		// The inviter key is left out entirely when from is null, unlike buildTrackingParams,
		// which always writes from and to.
		if(from!=null)
			hit.put("inviter", stripServiceDomain(from));
		if(toAddresses!=null && !toAddresses.isEmpty()){
			int i = 0;
			final StringBuffer buffer = new StringBuffer();
			// Joins the stripped invitee addresses with commas. The cut-off check runs after
			// appending, once the zero-based count passes 1000, so at most 1002 addresses are
			// written, followed by ",[...]". A list of exactly 1002 addresses also gets the
			// marker.
			for(String item : toAddresses){
				if(i > 0){
					buffer.append(",");
				}
				buffer.append(stripServiceDomain(item));
				if(i>1000){
					buffer.append(",[...]");
					break;
				}
				++i;
			}
			hit.put("invitees", buffer.toString());
		}
		if (channelCode != null)
			hit.put("media", String.valueOf(channelCode.ordinal()));
		return hit;
	}

	public static String optStringOrNull(JSONObject jsonObject, String key) throws JSONException {
		// Returns null both for a missing key and for an explicit JSON null; getString alone would
		// throw for a missing key.
		return jsonObject.has(key) && !jsonObject.isNull(key) ? jsonObject.getString(key): null;
	}

	public static String getLocalPart(String address) {
		String retVal;
		// Returns the text before the first '@', or null when address is null or has no '@'.
		// "a@b@c" yields "a", and "@host" yields an empty string.
		if (address == null)
			retVal = null;
		else {
			int atIdx = address.indexOf('@');
			if (atIdx < 0)
				retVal = null;
			else
				retVal = address.substring(0, atIdx);
		}
		return retVal;
	}

	public static void checkIntRange(long totalSeconds) {
		// Accepts 0 through Integer.MAX_VALUE inclusive, and anything else throws
		// ArithmeticException; formatDuration calls this first, so it never formats negative
		// values.
		if (totalSeconds < 0 || totalSeconds > 2147483647)
			throw new ArithmeticException("Value cannot fit in an int: " + totalSeconds);
	}

	/**
	 * This static factory returns a tracking XML string.
	 * 
	 * @param appEvents list of serializable AppEvent instance
	 * @return the tracking request as an XML string
	 */
	public static String buildTrackingXml(List<AppEvent> appEvents){
		// Without a pin holder the session id is sent as an empty attribute.
		String sessionid = AppSettings.instance.getPinHolder() != null ? AppSettings.instance.getPinHolder().value : "";

		final StringBuilder builder = new StringBuilder();
		// The XML is built by hand. The session id, version, OS and device name are escaped with
		// XmlEscaper.escapeHtml, while each event's toXml output is inserted unchanged.
		builder.append("<trackingRequest xmlns=\"com:voxaro:appevent:jaxb:v1\" sessionid=\"");
		builder.append(XmlEscaper.escapeHtml(sessionid));
		builder.append("\" conntype=\"").append(AppSettings.instance.getPinState()).append("\" version=\"1.0\">");
		builder.append("<userid>");
		builder.append(DeviceIds.deviceKey);
		builder.append("</userid>");
		builder.append("<clientInfo>");
			builder.append("<platformCode>");
				builder.append("0");
			builder.append("</platformCode>");
		    builder.append("<clientVersion>");
		    final String versionSuffix;
		    // Only APP_TYPE_INTL gets "s_i"; every other app type gets "s".
		    switch (AppFlags.appType) {
		    case APP_TYPE_INTL:
		    	versionSuffix = "s_i";
		    	break;
		    default:
		    	versionSuffix = "s";
				break;
		    }
		    // The suffix is added only for new accounts; otherwise the bare version name is sent.
		    builder.append(XmlEscaper.escapeHtml(AppSettings.instance.getAppVersionName()
		    		+ (!AppSettings.instance.isNewTktnAccount() ? "" : versionSuffix)));
			builder.append("</clientVersion>");
			builder.append("<clientOSVersion>");
				builder.append(XmlEscaper.escapeHtml(AppSettings.getOsInfo()));
			builder.append("</clientOSVersion>");
			builder.append("<deviceName>");
				builder.append(XmlEscaper.escapeHtml(AppSettings.getDeviceName()));
			builder.append("</deviceName>");
		builder.append("</clientInfo>");
		builder.append("<appEventBatch>");
		// Events appear in list order; an empty list gives an empty appEventBatch element.
		for (AppEvent appEvent : appEvents) {
			final String value = appEvent.toXml();
			builder.append(value);
		}
		builder.append("</appEventBatch>");
		builder.append("</trackingRequest>");
		return builder.toString();
	}

	public static String formatMinutesSeconds(int durationSec) {
		// Splits whole seconds into minutes and a two-digit seconds field: 125 gives "2:05" and
		// 600 gives "10:00". Minutes are never folded into hours, so 3725 gives "62:05".
		final int minutes = durationSec / 60;
		final int seconds = durationSec % 60;
		
		return seconds > 9 ? minutes + ":" + seconds : minutes + ":0" + seconds;
	}

	public static View bindDetailsItem(ContactPoint address, View convertView,
			ViewGroup parent, LayoutInflater inflater) {
		View view;
		// Inflates and sets typefaces only for a fresh view; a recycled convertView already
		// carries them.
		if (convertView == null) {
			final Context context = parent.getContext();
			view = inflater.inflate(R.layout.details_cp_item, parent, false);
			((TextView) view.findViewById(R.id.cp_decription)).setTypeface(AppFont.semibold
					.getTypeface(context));
			((TextView) view.findViewById(R.id.cp_type)).setTypeface(AppFont.regular
					.getTypeface(context));
		} else
			view = convertView;
		final TextView descriptionTextView = (TextView) view.findViewById(R.id.cp_type);
		final TextView cpTextView = (TextView) view.findViewById(R.id.cp_decription);
		final ImageView foundInContacts = (ImageView) view.findViewById(R.id.ever_seen_phone);
		// Every bound field is reset first, because a recycled view still shows the previous
		// item's text and badge.
		descriptionTextView.setText("");
		cpTextView.setText(describeValue(address));
		foundInContacts.setVisibility(View.GONE);
		final Contact c;
		final PhoneNumber pn;
		// The badge shows for a ContactRequest whose phone number was seen before.
		if ((c = address.getContact()) instanceof ContactRequest
				&& ((ContactRequest) c).isEverSeenPhone()) {
			foundInContacts.setVisibility(View.VISIBLE);
		}
		switch (address.getType()) {
		case Phone:
		case GUID:
			// For Phone and GUID entries the second line is the full number. For new accounts the
			// badge is then decided by DidCache alone, which can hide a badge the ContactRequest
			// check just showed.
			pn = address.getPhoneNumber();
			descriptionTextView.setText(pn.getFullNumber());
			if(AppSettings.instance.isNewTktnAccount()){
				foundInContacts.setVisibility(DidCache.INSTANCE.isApp(pn) ? View.VISIBLE : View.GONE);
			}
			break;
		// Google and Facebook entries show a fixed service label instead of a number.
		case Jid:
			descriptionTextView.setText("Google");
			break;
		case Facebook:
			descriptionTextView.setText("Facebook");
			break;
		default:
			descriptionTextView.setText("");
			break;
		}
		return view;
	}
	
	public static void appendObjectSummary(Object o, StringBuilder sb) {
		// Writes the simple class name, '{' and the identity hash in hex, for example
		// "Foo{1b6d3586"; no closing brace is written here.
		if (o == null)
			sb.append("null");
		else {
			String simpleName = o.getClass().getSimpleName();
			// Anonymous classes have an empty simple name, so the full name is cut after its last
			// dot instead: "a.b.Outer$1" becomes "Outer$1".
			if (simpleName == null || simpleName.length() <= 0) {
				simpleName = o.getClass().getName();
				int lastIdx = simpleName.lastIndexOf('.');
				if (lastIdx > 0)
					simpleName = simpleName.substring(lastIdx + 1);
			}
			sb.append(simpleName);
			sb.append('{');
			sb.append(Integer.toHexString(System.identityHashCode(o)));
		}
	}

	public static String toHexString(byte[] byteData) {
		// Maps each byte to two uppercase hex digits, high nibble first: byte -1 gives "FF" and 10
		// gives "0A".
		final ByteArrayOutputStream sb = new ByteArrayOutputStream();
		short bt;
		for (int i = 0; i < byteData.length; i++) {
			// Masking with 0xFF turns the signed byte into 0..255, so the shift yields a nibble
			// 0..15 instead of sign bits.
			bt = (short)(byteData[i] & 0x000000FF);
			sb.write("0123456789ABCDEF".charAt((byte) (bt >> 4)));
			sb.write("0123456789ABCDEF".charAt((byte) (bt & 0x0F)));
		}
		return new String(sb.toByteArray());
	}

	public static byte[] md5Bytes(String value) {
		byte[] ret;
		try {
			// A new digest is created on every call, so calls from several threads never share
			// one.
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(StringUtils.toBytes(value));
			ret = md.digest();
		} catch (NoSuchAlgorithmException ex) {
			// If MD5 is unavailable the trace is printed and null returned; md5Hex turns that into
			// "".
			ex.printStackTrace();
			ret = null;
		}
		return ret;
	}

	public static boolean startNestedScrollCompat(ViewParent parent, View child, View target,
			int nestedScrollAxis) {
		boolean b;
		b = false;

		try {
			// A parent built against an interface without this method throws AbstractMethodError
			// here. That is caught, logged and reported as false, meaning nested scrolling does
			// not start.
			b = parent.onStartNestedScroll(child, target, nestedScrollAxis);
		} catch (AbstractMethodError e) {
			Log.e("ViewParentCompat", new StringBuilder().append("ViewParent ").append(parent)
					.append(" does not implement interface ").append("method onStartNestedScroll")
					.toString(), e);
		}
		
		return b;
	}

	/**
	 * Package-private no-argument constructor; everything except the two empty fragment callbacks
	 * is static.
	 */
	ActivityThemer() {
	}
	
	public static int toUnsignedInt(long x) {
		// Accepts 0 through 0xffffffff and returns the same 32 bits as an int, so values above
		// Integer.MAX_VALUE come back negative: 0xffffffffL gives -1 and 0x80000000L gives
		// Integer.MIN_VALUE.
		if ((x < 0) || (x > 0xffffffffL)) {
			throw new IllegalArgumentException(new StringBuffer().append(x).append(" out of range").toString());
		}
		if ((0L < 0) || (0L > 0xffffffffL)) {
			throw new IllegalArgumentException("0 out of range");
		}
		long rawValue = x - 0L;
		
		if (rawValue >= 0xffffffffL)
			rawValue -= 0x100000000L;
		else if (rawValue < -0xffffffffL)
			rawValue += 0x100000000L;
		
		return (int) rawValue;
	}
	
	public static byte[] readAllBytes(InputStream in) throws IOException {
		// read input stream entirely into an in-memory byte array
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		in.close();
		return out.toByteArray();
	}
	
	/**
	 * Empty hook: hiding a fragment triggers nothing here.
	 */
	public void onFragmentHidden(Fragment f, boolean isTopActivity) {
	}
	
	public static List<String> splitCsvLine(String line) {
		List<String> cols;
		
		// Empty input returns null rather than an empty list; parseCsv relies on that to skip
		// blank lines.
		if (StringUtils.isEmpty(line))
			cols = null;
		else {
			cols = new ArrayList<String>();
			final int colCharsLen = line.length();
			final StringBuilder curCol = new StringBuilder();
			// Example: a,"b,c",d splits into a, b,c and d. Quote characters are dropped wherever
			// they appear, and a doubled quote toggles twice, so it adds nothing to the value.
			boolean inQuotes = false;
			char ch;
			for (int chIdx = 0; chIdx < colCharsLen; chIdx++) {
				ch = line.charAt(chIdx);
				switch (ch) {
				case '"':
					// quotes only toggle quoting and are not kept
					inQuotes = !inQuotes;
					break;
				case ',':
					if (!inQuotes) {
						cols.add(curCol.toString());
						curCol.setLength(0);
						break;
					}
					// comma inside quotes is part of the value
				default:
					curCol.append(ch);
					break;
				}
			}
			// The last column is added after the loop, so a line ending in a comma yields a
			// trailing empty column, and an unterminated quote simply runs to the end of the line.
			cols.add(curCol.toString());
		}
		return cols;
	}

	public static String replaceLocalPart(String from, String newValue) {
		String ret;
		// Swaps the part before the first '@' for newValue, keeping the '@' and host: "a@h" with
		// "b" gives "b@h". Without an '@' the whole input is taken as the host, so "h" also gives
		// "b@h"; a null from stays null.
		if (from == null)
			ret = null;
		else {
			int atIdx = from.indexOf('@');
			if (atIdx < 0)
				ret = newValue + "@" + from;
			else
				ret = newValue + from.substring(atIdx);
		}
		return ret;
	}

	/**
	 * Blurs the bitmap in place with a stack blur of radius 20.
	 */
	public static void blurBitmap(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Works on a copy of the ARGB pixels; setPixels at the end writes the result back, so bmp
		// must be mutable.
		int[] img = new int[width * height];
		bmp.getPixels(img, 0, width, 0, 0, width, height);

		int w = width;
		int h = height;
		int wm = w - 1;
		int hm = h - 1;
		int wh = w * h;
		// riw is the radius in pixels. Each output pixel mixes the 41 pixels from 20 before to 20
		// after it, first along the row and then along the column.
		int riw = 20;
		int div = 2 * riw + 1;
		// Weights rise linearly toward the center: a pixel at distance d gets 21 - d, and these
		// weights sum to 21 * 21 = 441, which is divsum.
		int divsum = (riw + 1) * (riw + 1);

		int[] r_img = new int[wh];
		int[] g_img = new int[wh];
		int[] b_img = new int[wh];

		int[] vmin = new int[Math.max(w, h)];

		// Holds sum / 441 for every possible weighted sum; a channel is at most 255, so every sum
		// fits under 256 * 441, and each output channel becomes a table read instead of a
		// division.
		int[] den_lut = new int[256 * divsum];
		for (int cur = 0; cur < 256 * divsum; cur++)
			den_lut[cur] = cur / divsum;

		int yi = 0;
		int yw = 0;
		// Circular buffer of the 41 window pixels' r, g and b values; stackpointer marks the
		// center slot.
		int[][] stack = new int[div][3];
		int[] s;
		int p, rbs, stackpointer, stackstart;
		int rsum, gsum, bsum, rinsum, ginsum, binsum, routsum, goutsum, boutsum;

		// Horizontal pass: for each row, writes the blurred channels into r_img, g_img and b_img.
		for (int y = 0; y < h; y++) {
			rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
			// Seeds the window for x = 0. Positions before the row start repeat pixel 0, and
			// positions past the end repeat the last pixel, through the min and max clamps.
			for (int i = -riw; i <= riw; i++) {
				p = img[yi + Math.min(wm, Math.max(i, 0))];
				s = stack[i + riw];
				s[0] = (p & 0xff0000) >> 16;
				s[1] = (p & 0x00ff00) >> 8;
				s[2] = (p & 0x0000ff);
				rbs = riw + 1 - Math.abs(i);
				rsum += s[0] * rbs;
				gsum += s[1] * rbs;
				bsum += s[2] * rbs;
				// outsum holds the center and left half (i <= 0) and insum the right half; these
				// are the amounts the weighted sum loses or gains when the window moves one step.
				if (i > 0) {
					rinsum += s[0];
					ginsum += s[1];
					binsum += s[2];
				} else {
					routsum += s[0];
					goutsum += s[1];
					boutsum += s[2];
				}
			}
			stackpointer = riw;

			for (int x = 0; x < w; x++) {
				r_img[yi] = den_lut[rsum];
				g_img[yi] = den_lut[gsum];
				b_img[yi] = den_lut[bsum];

				// Each step emits the current pixel, then slides the window. Subtracting outsum
				// lowers every left-side weight by one, the oldest pixel leaves outsum, and the
				// pixel riw + 1 ahead (clamped to the last column) joins insum. Adding insum then
				// raises every right-side weight, and the new center pixel moves from insum to
				// outsum.
				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				stackstart = stackpointer - riw + div;
				s = stack[stackstart % div];

				routsum -= s[0];
				goutsum -= s[1];
				boutsum -= s[2];

				// The clamped source column depends on x alone, so it is computed on the first row
				// and reused by all later rows.
				if (y == 0)
					vmin[x] = Math.min(x + riw + 1, wm);
				p = img[yw + vmin[x]];

				s[0] = (p & 0xff0000) >> 16;
				s[1] = (p & 0x00ff00) >> 8;
				s[2] = (p & 0x0000ff);

				rinsum += s[0];
				ginsum += s[1];
				binsum += s[2];

				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackpointer = (stackpointer + 1) % div;
				s = stack[stackpointer % div];

				routsum += s[0];
				goutsum += s[1];
				boutsum += s[2];

				rinsum -= s[0];
				ginsum -= s[1];
				binsum -= s[2];

				yi++;
			}
			yw += w;
		}
		// Vertical pass over the horizontally blurred channels; it writes the final pixels back
		// into img.
		for (int x = 0; x < w; x++) {
			rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;

			// yp walks the column starting riw rows above the top, and max(0, yp) repeats the
			// first row for those positions.
			int yp = -riw * w;
			for (int i = -riw; i <= riw; i++) {
				yi = Math.max(0, yp) + x;

				s = stack[i + riw];

				s[0] = r_img[yi];
				s[1] = g_img[yi];
				s[2] = b_img[yi];

				rbs = riw + 1 - Math.abs(i);

				rsum += r_img[yi] * rbs;
				gsum += g_img[yi] * rbs;
				bsum += b_img[yi] * rbs;

				if (i > 0) {
					rinsum += s[0];
					ginsum += s[1];
					binsum += s[2];
				} else {
					routsum += s[0];
					goutsum += s[1];
					boutsum += s[2];
				}
				if (i < hm)
					yp += w;
			}
			yi = x;
			stackpointer = riw;
			for (int y = 0; y < h; y++) {
				// Alpha is forced to 0xff, so any transparency in the bitmap is lost.
				img[yi] = 0xff000000
						| (den_lut[rsum] << 16) | (den_lut[gsum] << 8)
						| den_lut[bsum];

				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				stackstart = stackpointer - riw + div;
				s = stack[stackstart % div];

				routsum -= s[0];
				goutsum -= s[1];
				boutsum -= s[2];

				// vmin now holds row offsets, clamped to the last row and computed during the
				// first column; it was sized max(w, h) so both passes can reuse it.
				if (x == 0)
					vmin[y] = Math.min(y + riw + 1, hm) * w;
				p = x + vmin[y];

				s[0] = r_img[p];
				s[1] = g_img[p];
				s[2] = b_img[p];

				rinsum += s[0];
				ginsum += s[1];
				binsum += s[2];

				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackpointer = (stackpointer + 1) % div;
				s = stack[stackpointer];

				routsum += s[0];
				goutsum += s[1];
				boutsum += s[2];

				rinsum -= s[0];
				ginsum -= s[1];
				binsum -= s[2];

				yi += w;
			}
		}
		bmp.setPixels(img, 0, width, 0, 0, width, height);
	}
	
	public void onFragmentShown(Fragment f, boolean isTopActivity) {
	}
	
	/**
	 * Prints msg, a header line and the throwable's stack trace, all to standard error.
	 */
	public static void logReportedException(String msg, Throwable t) {
		System.err.println(msg);
		System.err.println("Reported exception:");
		t.printStackTrace();
	}
	
	
	public static Object cloneTransition(Object transition) {
		Object result;
		// Returns Transition.clone() of a non-null transition, and null otherwise.
		if (transition != null)
			result = ((Transition) transition).clone();
		else
			result = transition;
		return result;
	}
	
	@SuppressLint("InlinedApi")
	public static void lockOrientation(Activity activity) {
		// Non-large layouts are forced to portrait. FULL_USER exists only from API 18, hence the
		// SDK check; older devices get UNSPECIFIED.
		if (!AppSettings.isLargeLayout())
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
			// large layouts follow the user's rotation setting
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	public static String sha1Hex(String clearString) {
		// Returns "" when SHA-1 is unavailable.
		String retval = "";
		try {
			final MessageDigest messageDigest = MessageDigest
					.getInstance("SHA-1");
			// getBytes uses the platform default charset, so the digest depends on it; a null
			// clearString throws NullPointerException here.
			messageDigest.update(clearString.getBytes());
			byte[] buffer = messageDigest.digest();

			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < buffer.length; i++)
				hexString.append(Integer.toHexString(0xFF & buffer[i] | 0x100)
						.substring(1));
			retval = hexString.toString();

		} catch (NoSuchAlgorithmException nsae) {
		}
		return retval;
	}
	
	/*
	 * Saves a map to a stream. Each value is stored in its native type,
	 * preceded by a type byte, and is not converted to string.
	 */
	public static void writeMap(Map<String, Object> data, OutputStream out)
			throws IOException {
		// Uses out directly when it already implements DataOutput and wraps it otherwise; neither
		// stream is flushed or closed here.
		writeMapEntries(data, out instanceof DataOutput ? (DataOutput) out
				: new DataOutputStream(out));
	}
	
	public static int sampleActivityColor(Activity activity) {
		int color;
		// A 1x1 scale without filtering keeps one sampled pixel, not an average. When no capture
		// is possible, black is used, and lightenColor is applied in both cases.
		final Bitmap screenshot = captureScreenshot(activity, 1, 1, false);
		if (screenshot != null) {
			color = screenshot.getPixel(0, 0);
		} else {
			color = Color.BLACK;
		}

		return lightenColor(color);
	}
	
	public static void printSlf4jMessage(String msg) {
		// Prefixes "SLF4J: " and prints to standard error.
		System.err.println(new StringBuffer("SLF4J: ").append(msg).toString());
	}
	
	public static boolean pullEdgeEffect(Object edgeEffect, float deltaDistance) {
		((EdgeEffect) edgeEffect).onPull(deltaDistance);
		return true;
	}

	/*
	 * Writes each map entry as key, type byte and value.
	 */
	private static void writeMapEntries(Map<String, Object> data, DataOutput out) throws IOException {
		// Per entry the stream holds a modified-UTF-8 key, one type byte, then the value: 0 is
		// null with no value, 1 a string, 2 an int, 3 a long, 4 a boolean, and 5 an int length
		// plus raw bytes. readMapEntry reads the same codes back. Entries follow the map's
		// iteration order, and nothing marks the end; the reader stops at end of stream.
		for (Map.Entry<String, Object> values : data.entrySet()) {

			out.writeUTF(values.getKey());
			Object value = values.getValue();
			if (value == null) {
				out.write(0);
				continue;
			}

			// The exact class is compared, so any other value type, such as Short or Double,
			// throws IOException, possibly after earlier entries were already written.
			Class clazz = value.getClass();
			if (clazz == String.class) {
				out.write(1);
				// writeUTF limits keys and strings to 65535 encoded bytes; longer ones throw
				// UTFDataFormatException.
				out.writeUTF((String) value);
			} else if (clazz == Integer.class) {
				out.write(2);
				out.writeInt(((Integer) value).intValue());
			} else if (clazz == Long.class) {
				out.write(3);
				out.writeLong(((Long) value).longValue());
			} else if (clazz == Boolean.class) {
				out.write(4);
				out.writeBoolean(((Boolean) value).booleanValue());
			} else if (clazz == byte[].class) {
				out.write(5);
				byte[] array = (byte[]) value;
				out.writeInt(array.length);
				out.write(array);
			}
			else
				throw new IOException("Unknown class of value " + clazz);
		}
	}
	
	public static int averageBitmapColor(Bitmap bitmap) {
		int color;
		if (bitmap != null) {
			 // Samples one pixel of the given bitmap the same way sampleActivityColor samples the
			 // window; a null bitmap gives black before lightenColor is applied.
			 Bitmap opt = Bitmap.createScaledBitmap(bitmap, 1, 1, false);
			 color = opt.getPixel(0, 0); 
		} else
			color = Color.BLACK;

		return lightenColor(color);
	}
	
	public static void applyOverscroll(PullToRefreshBase<?> cdv, int deltaX,
			int scrollX, int deltaY, int scrollY, boolean isTouchEvent) {
		// Passes a scroll range of 0 to applyOverscrollDelta.
		applyOverscrollDelta(cdv, deltaX, scrollX, deltaY, scrollY, 0,
				isTouchEvent);
	}
	
	private static int lightenColor(int screenshotColor) {

		float[] hsv = new float[3];
		// Keeps hue and saturation but sets brightness (the HSV value) to 0.3 and alpha to 242 of
		// 255. Every input, white or black included, therefore comes out as a dim, slightly
		// translucent color.
		Color.colorToHSV(screenshotColor, hsv);
		hsv[2] = 0.3f;
		screenshotColor = Color.HSVToColor(242, hsv);
		return screenshotColor;
	}
	
	public static void excludeTransitionTarget(Object excludeTransition, View view, boolean b) {
		((Transition)excludeTransition).excludeTarget(view, b);
	}
	
	public static SharedElementCallback wrapSharedElementCallback(android.support.v4.app.SharedElementCallback provider) {
		// Null passes through; otherwise the support-library callback is adapted to the framework
		// type.
		return provider != null ? new SharedElementCallbackAdapter(provider) : null;
	}
	
	/**
	 * Converts a textual IPv6 address, optionally ending in an IPv4 address,
	 * to its 16 bytes in network order.
	 *
	 * @param text The address in string format
	 * @return The byte array representing the address or null if
	 *         invalid.
	 */
	private static byte[] parseIpv6(String text) {
		// zeroRunStart records the byte offset where "::" stands, and stays -1 while none has been
		// seen.
		int zeroRunStart = -1;
		byte[] address = new byte[16];

		// The -1 limit keeps empty tokens at both ends, which is how a leading or trailing "::"
		// shows up: "::1" splits into "", "" and "1".
		String[] tokens = text.split(":", -1);

		int index;
		int finalIndex = tokens.length - 1;

		// A leading empty token is only valid as part of "::", so a single leading colon returns
		// null; one empty token is skipped so the "::" counts once.
		if (tokens[0].length() == 0) {
			if (finalIndex + 0 > 0 &&
					tokens[1].length() == 0) {
				index = 1;
			} else {
				return null;
			}
		} else {
			index = 0;
		}

		// The same holds at the end: a trailing single colon fails, and a trailing "::" drops one
		// empty token.
		if (tokens[finalIndex].length() == 0) {
			if (finalIndex - index > 0 &&
					tokens[finalIndex-1].length() == 0) {
				finalIndex--;
			}
			else {
				return null;
			}
		}

		// bail if there isn't enough space
		if (finalIndex - index + 1 > 8)
			return null;

		int upcount = 0;
		int j;
		for (int i = index; i <= finalIndex; i++) {
			// An empty token marks the "::" gap; a second gap returns null.
			if (tokens[i].length() == 0) {
				if (zeroRunStart >= 0) {
					return null;
				}
				zeroRunStart = upcount;
			}
			else {
				if (tokens[i].indexOf('.') >= 0) {
					if (i < finalIndex) {
						return null;
					}
					if (i > 6) {
						return null;
					}
					// 1 = IPv4
					byte[] v4addr = parseIpAddress(tokens[i], 1);
					if (v4addr == null)
						return null;
					for (j = 0; j < 4; j++) {
						address[upcount++] = v4addr[j];
					}
					break;
				}
				try {
					// Every character is checked as a hex digit first, since parseInt would accept
					// a leading sign; values over 0xffff, meaning more than four significant
					// digits, are rejected.
					for (j = 0; j < tokens[i].length(); j++) {
						if (Character.digit(tokens[i].charAt(j), 16) < 0) {
							return null;
						}
					}
					int value = Integer.parseInt(tokens[i],16);
					if (value > 0xffff ||
							value < 0) {
						return null;
					}
					// Each group fills two bytes, high byte first.
					address[upcount++] = (byte)(value >>> 8);
					address[upcount++] = (byte)(value & 255);
				} catch (NumberFormatException nfe) {
					return null;
				}
			}
		}

		// Without a "::" the groups must fill all 16 bytes.
		if (upcount < 16 && zeroRunStart < 0) {
			return null;
		}

		if (zeroRunStart >= 0) {
			// move the bytes after "::" to the end and zero the gap
			int empty = 16 - upcount;
			System.arraycopy(address, zeroRunStart, address, zeroRunStart + empty, upcount - zeroRunStart);
			for (j = zeroRunStart; j < zeroRunStart + empty; j++) {
				address[j] = 0;
			}
		}

		// Returns 16 bytes in network order, the form InetAddress.getByAddress expects.
		return address;
	}
	
	public static void setEpicenterFromView(Object transition, View view) {
		Transition superior = (Transition)transition;
		// The epicenter is the view's screen bounds at the time of this call; later moves of the
		// view do not change it.
		Rect locationRect = getScreenRect(view);
		superior.setEpicenterCallback(new RectEpicenterCallback(locationRect));
	}

	private static String extractHost(String sipAddress) {
		// Drops everything up to the first '@' and from the first '/' after that: "user@host/res"
		// gives "host", and "host" alone stays "host". The is...Host checks all read the host
		// through this.
		if (sipAddress == null)
			return null;
		
		int atIdx = sipAddress.indexOf('@');
		if (atIdx >= 0) {
			sipAddress = sipAddress.substring(atIdx + 1);
		}
		
		atIdx = sipAddress.indexOf('/');
		if (atIdx >= 0) {
			sipAddress = sipAddress.substring(0, atIdx);
		}
		
		return sipAddress;
	}
	
	public static void applyOverscrollDelta(PullToRefreshBase<?> cdv, int deltaX,
			int scrollX, int deltaY, int scrollY, int scrollRange,
			boolean isTouchEvent) {
		// Uses no fuzzy threshold and a scale factor of 1.
		applyOverscrollFull(cdv, deltaX, scrollX, deltaY, scrollY,
				scrollRange, 0, 1.0f, isTouchEvent);
	}

	public static boolean nestedFlingCompat(ViewParent parent, View target, float velocityX, float velocityY,
			boolean consumed) {
		boolean b;
		b = false;
		
		try {
			// Same AbstractMethodError fallback as startNestedScrollCompat; false reports that the
			// parent did not consume the fling.
			b = parent.onNestedFling(target, velocityX, velocityY, consumed);
		} catch (AbstractMethodError e) {
			Log.e("ViewParentCompat", new StringBuilder().append("ViewParent ").append(parent).append(" does not implement interface ").append("method onNestedFling")
					.toString(), e);
		}
		return b;
	}
	
	public static View bindHeaderItem(View convertView, ViewGroup parent, LayoutInflater inflater) {
		View retval = convertView;
		// Only a fresh view is inflated; nothing in the header is rebound.
		if (retval == null)
			retval = inflater.inflate(R.layout.details_header_item, parent, false);
		return retval;
	}
	
	public static String formatDuration(long totalSeconds) {
		checkIntRange(totalSeconds);
		
		final StringBuffer sb = new StringBuffer();
		
		// Example: 90061 seconds gives weeks 0, days 1, hours 1, minutes 1 and seconds 1, so the
		// result is "1D1H1M1S". Units that are zero are skipped, so 604800 gives "1W".
		long seconds = totalSeconds % 60;
		long minutes = totalSeconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		long weeks = days / 7;
		
		minutes = minutes % 60;
		hours = hours % 24;
		days = days % 7;
		
		if (weeks > 0) {
			sb.append(new StringBuffer().append(weeks).append("W").toString());
		}
		if (days > 0) {
			sb.append(new StringBuffer().append(days).append("D").toString());
		}
		if (hours > 0) {
			sb.append(new StringBuffer().append(hours).append("H").toString());
		}
		if (minutes > 0) {
			sb.append(new StringBuffer().append(minutes).append("M").toString());
		}
		// Seconds are written when non-zero or when every larger unit is zero, so 0 gives "0S" and
		// the result is never empty.
		if (seconds > 0 || weeks == 0 && days == 0 && hours == 0 && minutes == 0) {
			sb.append(new StringBuffer().append(seconds).append("S").toString());
		}
		return sb.toString();
	}
	
	public ActivityThemer(List<Object> peers) {
		{
			if (peers == null)
				peers = Collections.emptyList();
		}
	}

	public static boolean nestedPreFlingCompat(ViewParent parent, View target, float velocityX, float velocityY) {
		boolean b;
		b = false;

		try {
			// Same fallback as the other nested-scroll helpers; false reports that the parent did
			// not consume the pre-fling.
			b = parent.onNestedPreFling(target, velocityX, velocityY);
		} catch (AbstractMethodError e) {
			Log.e("ViewParentCompat", new StringBuilder().append("ViewParent ").append(parent)
					.append(" does not implement interface ")
					.append("method onNestedPreFling").toString(), e);
		}
		return b;
	}
	
	/*
	 * Writes the string entries of the map, the last one with the file type marker,
	 * then the length and contents of the file named by the last string value.
	 */
	public static void writeMapWithFile(Map<String, Object> data, OutputStream out)
			throws IOException {
		// Same DataOutput reuse as writeMap.
		DataOutput dOut = out instanceof DataOutput ? (DataOutput) out
				: new DataOutputStream(out);

		String filePath = null;
		String fileKey = null;
		// Only String values are written. Each one is held back until the next String appears and
		// is then written as a type 1 entry, so the last String in iteration order becomes the
		// file entry. The map needs at least one String value.
		for (Map.Entry<String, Object> values : data.entrySet()) {
			Object v = values.getValue();

			Class clazz = v.getClass();
			if (clazz == String.class) {
				if (fileKey != null) {
					dOut.writeUTF(fileKey);
					dOut.write(1);
					dOut.writeUTF(filePath);
				}
				fileKey = values.getKey();
				filePath = (String) v;
			}
		}
		dOut.writeUTF(fileKey);
		// Type 6 is followed by the path, then the file's length as an int and its bytes;
		// readMapEntry's case 6 recreates the file at the same path on the reading side.
		dOut.write(6);
		dOut.writeUTF(filePath);

		File file = new File(filePath);

		byte[] buf = new byte[8192];
		FileInputStream fIn = new FileInputStream(file);

		// The length is written before the copy and cast to int. The file must therefore stay
		// unchanged while it is sent and fit in an int, or the reader's count will not match the
		// bytes that follow.
		dOut.writeInt((int) file.length());
		while (true) {
			int read = fIn.read(buf, 0, buf.length);
			if (read == -1) {
				break;
			}
			dOut.write(buf, 0, read);
		}
		fIn.close();
	}
	
	public static View bindTextLabelItem(String text, int color, View convertView, ViewGroup parent, LayoutInflater inflater) {
		View retval = convertView;
		if (retval == null)
			retval = inflater.inflate(R.layout.details_text_label_item, parent, false);
		// Text and color are set on every bind, because a recycled view still carries the previous
		// label.
		final TextView textLabel = (TextView) retval.findViewById(R.id.text_label);
		textLabel.setTextColor(color);
		textLabel.setText(text);
		return retval;
	}
	
	public static void addNotificationAction(Notification.Builder builder, Event action) {
		// Copies icon, title and intent from the Event into a framework action; extras are added
		// only when present.
		Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.getIcon(), action.getTitle(), action.getActionIntent());
		if (action.getExtras() != null) {
			actionBuilder.addExtras(action.getExtras());
		}
		builder.addAction(actionBuilder.build());
	}

	public static void setupSharedTransition(Object oshared,
			Object onotShared, View container, FragmentHolder fromFragment,
			View enterFromView, ViewContainer viewContainer,
			Map<String, String> nameOverrides, ArrayList<View> exitingViews,
			Map<String, View> namedViews, ArrayList<View> transitioningViews) {
		// Nothing is set up when both transitions are null.
		if (oshared != null || onotShared != null) {

			final Transition sharedElementTransition = (Transition) oshared;
			if (sharedElementTransition != null)
				sharedElementTransition.addTarget(enterFromView);
			if (onotShared != null)
				addTransitionTargets((Transition) onotShared, transitioningViews);
			// Without a source fragment no pre-draw listener is registered, so
			// SharedElementPreDrawListener never runs.
			if (fromFragment != null)
				container
						.getViewTreeObserver()
						.addOnPreDrawListener(
								new SharedElementPreDrawListener(container,
										fromFragment, nameOverrides, namedViews,
										sharedElementTransition, exitingViews,
										enterFromView));

			if (sharedElementTransition != null)
				sharedElementTransition.setEpicenterCallback(new ContainerEpicenterCallback(viewContainer));
		}
	}
	
	public static String getLowerCaseHost(String address) {
		String host;
		if (address == null)
			host = null;
		else {
			// Cuts at the first '/' and lowercases. Unlike extractHost, the part before '@' is
			// kept, so "User@Host/res" gives "user@host".
			int slashIdx = address.indexOf('/');
			if (slashIdx < 0)
				host = address;
			else
				host = address.substring(0, slashIdx);
			host = host.toLowerCase();
		}
		return host;
	}
	
	public static void applyOverscrollFull(PullToRefreshBase<?> cdv, int deltaX, int scrollX,
			int deltaY, int scrollY, int scrollRange, int fuzzyThreshold,
			float scaleFactor, boolean isTouchEvent) {
		int delta;
		int scrollValue;
		int currentScroll;
		// Only the horizontal direction reads X values; every other direction uses Y.
		switch (cdv.getPullToRefreshScrollDirection()) {
		case HORIZONTAL:
			delta = deltaX;
			scrollValue = scrollX;
			currentScroll = cdv.getScrollX();
			break;
		default:
			delta = deltaY;
			scrollValue = scrollY;
			currentScroll = cdv.getScrollY();
			break;
		}

		// Nothing happens while overscroll is disabled or a refresh is running.
		if (cdv.isPullToRefreshOverScrollEnabled() && !cdv.isRefreshing()) {
			final PullToRefreshBase.Mode mode = cdv.getMode();
			// Only non-touch scrolls with a non-zero delta move the header here.
			if (mode.permitsPullToRefresh() && !isTouchEvent && delta != 0) {
				// sum is where the scroll would land. A delta of -30 at scroll 0, with range 0 and
				// threshold 0, gives -30, which is past the start edge, so the header is set to
				// currentScroll - 30.
				final int sum = delta + scrollValue;
				if (sum < 0 - fuzzyThreshold) {
					//scrolling off the start edge
					if (mode.showHeaderLoadingLayout()) {
						// OVERSCROLLING is entered only on the first overscroll step, while the
						// current scroll is still 0.
						if (currentScroll == 0)
							cdv.setState(PullToRefreshBase.State.OVERSCROLLING, new boolean[0]);
						cdv.setHeaderScroll((int) ((currentScroll + sum) * scaleFactor));
					}
				} else if (sum > scrollRange + fuzzyThreshold) {
					//scrolling off the end edge
					if (mode.showFooterLoadingLayout()) {
						if (currentScroll == 0)
							cdv.setState(PullToRefreshBase.State.OVERSCROLLING, new boolean[0]);
						// Past the end only the excess beyond scrollRange counts: scroll 100 plus
						// delta 20 against range 100 gives sum 120 and a header offset of
						// currentScroll + 20.
						cdv.setHeaderScroll((int) ((currentScroll + sum - scrollRange) * scaleFactor));
					}
				} else if (Math.abs(sum) <= fuzzyThreshold
						|| Math.abs(sum - scrollRange) <= fuzzyThreshold) {
					// Landing within the threshold of either edge resets the state.
					cdv.setState(PullToRefreshBase.State.RESET, new boolean[0]);
				}
			} else if (isTouchEvent && PullToRefreshBase.State.OVERSCROLLING == cdv.getState()) {
				// A touch event ends an overscroll that is in progress.
				cdv.setState(PullToRefreshBase.State.RESET, new boolean[0]);
			}
		}
	}
	

	public static String toVoiceAddress(String local) {
		// Appends the Google Voice host, which stripServiceDomain removes again.
		return local + "@voice.google.com";
	}

	public static String toOwnServiceAddress(String local) {
		// Appends the service's own host, the one isOwnServiceHost tests for.
		return local + "@voxaro.example";
	}

	public static String getUserPart(String text) {
		// Same result as getLocalPart.
		return getLocalPart(text);
	}

	/*
	 * Reads a map written by writeMap; each value keeps its native type.
	 */
	public static Map<String, Object> readMap(InputStream in) throws IOException {
		// Returns a HashMap, so the order in which entries were written is not kept.
		Map<String, Object> data = new HashMap<String, Object>();

		readMapEntries(data, in instanceof DataInput ? (DataInput) in
				: new DataInputStream(in));
		return data;
	}
	
	public static void addOptionsMenu(Menu menu) {
		// -1 has every bit set, so settings, help and sign-out are all requested.
		addOptionsMenu(menu, -1);
	}

	private static void readMapEntries(Map<String, Object> data, DataInput in) throws IOException {
		// Reads entries until readMapEntry reports end of stream at a key boundary; an end of
		// stream inside an entry surfaces as EOFException.
		while (readMapEntry(data, in)) {
		}
	}

	public static int initAppState() {
		AppSettings.isCallRecordingSupported();
		return 1;
	}
	
	/**
	 * This method read single entry from file and put it into map. Before
	 * reading data, this method reads the type of field.
	 * 
	 * @param data
	 *            The map to put the data to.
	 * @param in
	 *            The input stream from which data is read.
	 * @return True if any data was read, else false.
	 * @throws IOException
	 */
	private static boolean readMapEntry(Map<String, Object> data, DataInput in) throws IOException {
		String key;
		boolean complete = false;
		byte type;

		try {
			// End of stream is expected only before a key, where it ends reading normally.
			key = in.readUTF();
		} catch (EOFException eof) {
			return false;
		}
		type = in.readByte();

		// Unknown type codes throw IOException after the key has already been consumed.
		switch (type) {
		case 1:
			data.put(key, in.readUTF());
			complete = true;
			break;
		case 2:
			data.put(key, in.readInt());
			complete = true;
			break;

		case 3:
			data.put(key, in.readLong());
			complete = true;
			break;

		case 4:
			data.put(key, in.readBoolean());
			complete = true;
			break;

		case 0:
			// Type 0 stores the key with a null value.
			data.put(key, null);
			complete = true;
			break;

		case 5:
			// The array is allocated with the length read from the stream; readFully throws
			// EOFException if fewer bytes follow.
			int length = in.readInt();
			byte[] buffer = new byte[length];
			in.readFully(buffer);
			data.put(key, buffer);
			complete = true;
			break;
		case 6:
			// Type 6 writes the embedded bytes to the named path, creating parent directories and
			// overwriting any existing file, then stores the path as the value.
			String fileName = in.readUTF();
			int remaining = in.readInt();
			final int bufferSize = 8192;

			final File file = new File(fileName);
			file.getParentFile().mkdirs();
			final FileOutputStream fOut = new FileOutputStream(file);
			// FileOutputStream does not implement DataOutput, so this always wraps it; writes pass
			// straight through to fOut.
			final DataOutput out = fOut instanceof DataOutput ? ((DataOutput) fOut)
					: new DataOutputStream(fOut);

			final byte[] buf = new byte[bufferSize];
			int read;

			// Copies in chunks of up to 8192 bytes. If the stream ends early the loop stops,
			// leaving a shorter file, and the entry is still stored.
			while (remaining > 0) {
				read = remaining >= bufferSize ? bufferSize : remaining;
				try {
					in.readFully(buf, 0, read);
				} catch (EOFException exe) {
					break;
				}

				out.write(buf, 0, read);
				remaining -= read;
			}
			fOut.close();

			data.put(key, fileName);
			complete = true;
			break;

		default:
			throw new IOException("Unknown field " + key + " type=" + type);
		}
		return complete;
	}
	
	public static boolean isFacebookHost(String address) {
		boolean isFacebookHost;
		if (address == null)
			isFacebookHost = false;
		else {
			String host = extractHost(address);
			// Any host ending in facebook.com matches, such as chat.facebook.com; the check
			// ignores case.
			isFacebookHost = host != null && host.toLowerCase().endsWith("facebook.com");
		}
		return isFacebookHost;
	}
	
	public static void addOptionsMenu(Menu menu, long addedOptions) {
		// Settings (bit 1) are added only for non-large layouts.
		if (!AppSettings.isLargeLayout()) {
			if ((addedOptions & 1L) != 0) {
				MenuItem settingsItem;
				settingsItem = menu.add(0, 2002, 0, R.string.main_settings_title);
				settingsItem.setIcon(android.R.drawable.ic_menu_preferences);
			}
		}
		// Bit 4 adds the help submenu; its how-to entry appears only for accounts that are not
		// new.
		if ((addedOptions & 4L) != 0) {
			SubMenu helpItem;
			helpItem = menu.addSubMenu(0, 4004, 0, R.string.help);
			helpItem.setIcon(R.drawable.ic_menu_help);
			if (!AppSettings.instance.isNewTktnAccount())
				helpItem.add(4004, 4007, 0, R.string.howto);
			// The support title depends on premium status; updateMenuState refreshes it later for
			// item 4005.
			helpItem.add(4004, 4005, 0,
					PremiumState.instance.isSupporter() ? R.string.support_premium : R.string.support_normal);
			helpItem.add(4004, 4006, 0, R.string.about);
			helpItem.add(4004, 40012, 0, R.string.faq);
		}
		// New accounts get the two credit items only when outbound is selected; other accounts get
		// item 4003 only when isDirty is true.
		if (AppSettings.instance.isNewTktnAccount()){
			UserSettings.instance.isHostedRoute();
			if(UserSettings.instance.isOutboundSelected()) {
					menu.add(0, 4009, 0, "Buy credits").setIcon(R.drawable.ic_menu_premium);
					menu.add(0, 4012, 0, "Earn credits").setIcon(R.drawable.ic_menu_premium);
			}
		} else if (AppSettings.instance.isDirty())
			menu.add(0, 4003, 0, "Voxaro Premium").setIcon(R.drawable.ic_menu_premium);
		// Bit 2 adds sign-out, but never for new accounts.
		if ((addedOptions & 2L) != 0 && !AppSettings.instance.isNewTktnAccount()) {
			MenuItem signOutItem;
			signOutItem = menu.add(0, 4001, 0, R.string.sign_out);
			signOutItem.setIcon(R.drawable.ic_menu_signout);
		}
		
		// An extra item 1669 appears only when the stored GUID equals one of two fixed values;
		// handleMenuItem opens TestUI for it.
		boolean isAutoTestGuid = StringUtils.areEqual(UserSettings.instance.getTktnGuid(), 
				"00000000-0000-0000-0000-000000000001")
				||
				StringUtils.areEqual(UserSettings.instance.getTktnGuid(), 
						"00000000-0000-0000-0000-000000000002");
		 if (isAutoTestGuid) {
			menu.add(0, 1669, 0, "flurry info");
		 }

	}

	public static boolean isOwnServiceHost(String address) {
		boolean isOwnServiceHost;
		if (address == null)
			isOwnServiceHost = false;
		else {
			final String host = extractHost(address);

			// Matches any host ending in the service's own domain, ignoring case.
			isOwnServiceHost = host != null && host.toLowerCase().endsWith("voxaro.example");
		}
		return isOwnServiceHost;
	}
	
	public static boolean isOverScrollEnabled(View v) {
		// Any mode other than OVER_SCROLL_NEVER counts as enabled.
		return v.getOverScrollMode() != View.OVER_SCROLL_NEVER;
	}
	
	/**
	 * Prepare a formatting tuple.
	 *
	 * @param messagePattern
	 *          the message pattern to be used by the formatting tuple
	 * @param objArray
	 *          an array of objects to be formatted
	 * @return a formatting tuple
	 */
	public static FormattingTuple formatLogMessage(final String messagePattern, final Object[] objArray) {

		Throwable throwableCandidate = null;
		// A Throwable in the last argument slot is taken as the exception to log.
		if (objArray != null && objArray.length != 0) {
			final Object lastEntry = objArray[objArray.length - 1];
			if (lastEntry instanceof Throwable) {
				throwableCandidate = (Throwable) lastEntry;
			}
		}
		
		FormattingTuple ft;

		// A null pattern keeps the arguments and throwable, and a null argument array returns the
		// pattern unchanged.
		if (messagePattern == null) {
			ft = new FormattingTuple(null, objArray, throwableCandidate);
		} else if (objArray == null) {
			ft = new FormattingTuple(messagePattern);
		} else {
			int i = 0;
			int j;
			StringBuffer sbuf = new StringBuffer(messagePattern.length() + 50);
	
			int l;
			
			// Each pass fills one {} with objArray[l]: "x={} y={}" with 1 and 2 gives "x=1 y=2".
			for (l = 0; l < objArray.length; l++) {
	
				j = messagePattern.indexOf("{}", i);
	
				// When the placeholders run out before the arguments, the rest of the text is
				// appended and returned with the throwable candidate; a pattern without any {}
				// comes back unchanged.
				if (j == -1) {
					// no more variables
					if (i == 0) { // this is a simple string
	
						return new FormattingTuple(messagePattern, objArray, throwableCandidate);
					} else { // add the tail string which contains no variables and return
						// the result.
						sbuf.append(messagePattern.substring(i,
								messagePattern.length()));
	
						
						return new FormattingTuple(sbuf.toString(), objArray, throwableCandidate);
					}
				} else {
					// check for escape char before {}
					boolean withEscape;
					// One backslash before {} escapes it: the backslash is dropped, "{}" is copied
					// literally, and the same argument waits for the next placeholder. Two
					// backslashes keep one and still substitute, so "a", two backslashes and {}
					// with argument X give "a", one backslash and X.
					if (j != 0 && messagePattern.charAt(j - 1) == '\\') {
						// check for double escape char before {}
						withEscape = j < 2 || messagePattern.charAt(j - 2) != '\\';
		
						if (withEscape) {
							l--; // variable not substituted, reuse
								 // variable in next iteration
							sbuf.append(messagePattern.substring(i, j - 1)); // trim the escape char
							sbuf.append('{');
							i = j + 1;
						} else {
							sbuf.append(messagePattern.substring(i,j-1)); // trim the escape char
							appendValue(sbuf, objArray[l], new HashMap()); // double escape char
							i = j + 2;
						}
					} else {
						sbuf.append(messagePattern.substring(i, j));
						// A fresh map per argument tracks the arrays being printed, so nested
						// arrays cannot recurse forever.
						appendValue(sbuf, objArray[l], new HashMap());
						i = j + 2;
					}
				}
			}
	
			// append the characters following the last {} pair
			sbuf.append(messagePattern.substring(i, messagePattern.length()));
	
			if(l < objArray.length - 1) {
				ft = new FormattingTuple(sbuf.toString(), objArray, throwableCandidate);
			} else {
				ft = new FormattingTuple(sbuf.toString(), objArray, null);
			}
		}

		return ft;
	}
	
	public static boolean isOwnServiceOrVoiceHost(String address) { 
		// True for Google Voice hosts or the own service's hosts.
		return isVoiceGoogleHost(address) 
				|| isOwnServiceHost(address);
	}
	
	public static boolean isVoiceGoogleHost(String address) {
		boolean isVoiceGoogleHost;
		if (address == null)
			isVoiceGoogleHost = false;
		else {
			String host = extractHost(address);
			// Exact host match ignoring case; subdomains do not match.
			isVoiceGoogleHost = host != null && host.equalsIgnoreCase("voice.google.com");
		}
		return isVoiceGoogleHost;
	}
	
	/*
	 * addressFamily: 1 = IPv4, 2 = IPv6
	 */
	private static byte[] parseIpAddress(String text, int addressFamily)  {
		int index = 0;
		int finalIndex = 0;
		int x = 0, y = 0;
		int temp = 0;
		byte address[];

		// Family 1 parses strict dotted decimal, family 2 delegates to parseIpv6, and any other
		// value throws.
		if (addressFamily == 1) {
			address = new byte[4];
			
			finalIndex = text.length();

			// Walk through the string, ensuring that there is only a single period
			// between each group of digits whose value is 0-255. Ensure further
			// that there are only 4 such groups.

			for (index = 0; index < finalIndex; index++) {
				char currentChar = text.charAt(index);
				if (currentChar >= (char)'0' && currentChar <= (char)'9') {
					if (x == 3) {
						return null;
					}
					if (x > 0 && temp == 0) {
						return null;
					}
					x++;
					temp = temp * 10 + (currentChar - (char)'0');
					if (temp > 255) {
						return null;
					}
				} else if (currentChar == (char)'.') {
					// y counts dots: exactly three are needed, each after at least one digit, so
					// "1..2.3" and "1.2.3.4.5" fail.
					if (y == 3) {
						return null;
					}
					if (x == 0) {
						return null;
					}
					address[y++] = (byte)temp;
					x = temp = 0;
				} else {
					return null;
				}
			}
			if (y != 3) {
				return null;
			}
			if (x == 0) {
				return null;
			}
			address[y] = (byte)temp;
		} else if (addressFamily == 2) {
			address = parseIpv6(text);
		} else {
			throw new IllegalArgumentException("unknown address family");
		}
		return address;
	}
	
	public static boolean isSmsTalkHost(String address) {
		boolean isSmsTalkHost;
		if (address == null)
			isSmsTalkHost = false;
		else {
			String host = extractHost(address);
			// Exact host match, ignoring case.
			isSmsTalkHost = host != null && host.equalsIgnoreCase("sms.talk.google.com");
		}
		return isSmsTalkHost;
	}
	
	/**
	 * An SMS chat: a plain phone number, an sms.talk.google.com address, or an address of the own
	 * service, whose texts the app files as SMS (as onOutgoingMessage does).
	 */
	public static boolean isSmsAddress(String address) {
		return isSmsTalkHost(address) || isOwnServiceHost(address)
				|| address != null && address.indexOf('@') < 0 && StringUtils.isPhoneNumber(address);
	}

	public static String smsAddress(PhoneNumber number) {
		// Appends the SMS host to the number's raw form; isSmsTalkHost and describeValue recognise
		// the result.
		return number.getRawNumber()+"@sms.talk.google.com";
	}

	public static String ipv4ToString(byte[] address) {
		// &0xff reads each byte as unsigned, so byte -64 prints as 192; exactly the first four
		// bytes are read.
		return new StringBuffer()
		.append(address[0] & 0xff).append('.')
		.append(address[1] & 0xff).append('.')
		.append(address[2] & 0xff).append('.')
		.append(address[3] & 0xff).toString();
	}

	public static boolean isSpecialTarget(TransitionTarget destinationTarget) {
		return isSipService(destinationTarget.getTarget());
	}
	
	public static Rect getScreenRect(View v) {
		final Rect screenLoc = new Rect();
		final int[] loc = new int[2];
		// Screen coordinates of the top-left corner; adding width and height gives the right and
		// bottom edges.
		v.getLocationOnScreen(loc);
		screenLoc.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1]
				+ v.getHeight());
		return screenLoc;
	}

	public static boolean isSipService(final XmppConnection callManager) {
		return callManager.getConfig().vendor == "SipTktn";
	}
	
	public static void collectTransitionTargets(final ArrayList<View> transitionViews, View view) {
		// Views that are not visible are skipped together with all their children.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof ViewGroup) {
				final ViewGroup viewGroup = (ViewGroup) view;
				// A transition group is added whole. Other groups are searched, so apart from
				// transition groups only leaf views end up in the list.
				if (viewGroup.isTransitionGroup()) {
					transitionViews.add(viewGroup);
				} else {
					// gather all interesting targets in children also
					int count = viewGroup.getChildCount();
					for (int i = 0; i < count; i++) {
						final View child = viewGroup.getChildAt(i);
						collectTransitionTargets(transitionViews, child);
					}
				}
			} else {
				
				transitionViews.add(view);
			}
		}
	}
	
	private static Record[] lookupHostRecords(String hostname) throws UnknownHostException {
		Record[] records;
		try {
			// dnsjava A-record lookup. A null result from run becomes UnknownHostException, and so
			// does an invalid name.
			records = (new Lookup(hostname, Type.A)).run();
			if (records != null) {
				return records;
			}
			throw new UnknownHostException("unknown host");
		} catch (TextParseException exception) {
			throw new UnknownHostException("invalid name");
		}
	}
	
	public static boolean isGroupName(String remoteJid) {
		// Plain prefix test; null is not a group.
		return remoteJid != null && remoteJid.startsWith("group-");
	}
	
	public static void collectTransitionViews(final Map<String, View> commitedViews, View view) {
		if (view.getVisibility() == View.VISIBLE) {
			String name = view.getTransitionName();
			// Every visible view with a transition name is recorded, groups included, and their
			// children are searched too; a later duplicate name replaces an earlier one.
			if (name != null) {
				commitedViews.put(name, view);
			}
			if (view instanceof ViewGroup) {
				final ViewGroup viewGroup = (ViewGroup) view;
				int count = viewGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					final View child = viewGroup.getChildAt(i);
					collectTransitionViews(commitedViews, child);
				}
			}
		}
	}
	
	public static InetAddress parseInetAddress(String text) throws UnknownHostException {
		InetAddress result;
		try {
			// Tries a dotted IPv4 literal first, then IPv6; the given text is kept as the
			// address's host name.
			byte[] address = parseIpAddress(text, 1);
			if (address != null) {
				result = InetAddress.getByAddress(text, address);
			} else {
				address = parseIpAddress(text, 2);
				if (address == null) {
					throw new UnknownHostException(new StringBuffer("Invalid address: ").append(text).toString());
				}
				result = InetAddress.getByAddress(text, address);
			}
		} catch (UnknownHostException exe) {
			// not a literal address, resolve it by lookup
			result = InetAddress.getByAddress(text,
					((ARecord) lookupHostRecords(text)[0]).getAddress().getAddress());
		}
		return result;
	}
	
	
	private static void appendValue(final StringBuffer sbuf, final Object value, Map set) {

		// Renders one argument: null as "null", plain objects through toString, and arrays element
		// by element.
		if (value == null) {
			sbuf.append("null");
			return;
		}
		if (!value.getClass().isArray()) {
			try {
				// A failing toString is reported on standard error and replaced by "[FAILED
				// toString()]", so one bad argument does not abort the message.
				sbuf.append(value.toString());
			}
			catch (Throwable t) {
				System.err.println(new StringBuffer("SLF4J: Failed toString() invocation on an object of type [").append(value.getClass().getName()).append("]").toString());
				t.printStackTrace();
				sbuf.append("[FAILED toString()]");
			}
			
			return;
		} else if (value instanceof boolean[]) {
			appendBooleanArray(sbuf, (boolean[])value);
		} else if (value instanceof byte[]) {
			appendByteArray(sbuf, (byte[])value);
		} else if (value instanceof char[]) {
			appendCharArray(sbuf, (char[])value);
		} else if (value instanceof short[]) {
			appendShortArray(sbuf, (short[])value);
		} else if (value instanceof int[]) {
			appendIntArray(sbuf, (int[])value);
		} else if (value instanceof long[]) {
			appendLongArray(sbuf, (long[])value);
		} else if (value instanceof float[]) {
			appendFloatArray(sbuf, (float[])value);
		} else if (value instanceof double[]) {
			appendDoubleArray(sbuf, (double[])value);
		} else {
			// Any other array is an object array and is printed with cycle tracking.
			appendArray(sbuf, (Object[])value, set);
		}
	}

	public static void removeTransitionTargets(final Object transition, final ArrayList<View> transitioningViews) {

		final Transition sharedElementTransition = (Transition) transition;

		// Sets are handled by recursing into each child transition.
		if (sharedElementTransition instanceof TransitionSet) {
			final TransitionSet set = (TransitionSet) sharedElementTransition;
			final int numTransitions = set.getTransitionCount();
			for (int i = 0; i < numTransitions; i++) {
				Transition child = set.getTransitionAt(i);
				removeTransitionTargets(child, transitioningViews);
			}
		} else if (!hasAnyTargets(sharedElementTransition)) {
			List<View> targets = sharedElementTransition.getTargets();
			// Views are removed only when the targets match transitioningViews exactly: same size,
			// all contained. A transition targeting ids, names or types is left alone.
			if (targets != null && targets.size() == transitioningViews.size()
					&& targets.containsAll(transitioningViews)) {
				// the transition targets exactly these views; remove them all
				for (int i = transitioningViews.size() - 1; i >= 0; i--) {
					View view = transitioningViews.get(i);
					sharedElementTransition.removeTarget(view);
				}
			}
		}
	}
	
	/**
	 * Append an array to the char sequence. This method is used if the argument
	 * object is a non-primitve array.
	 *
	 * @param sbuf
	 * 		the string buffer on which we append the array
	 * @param a
	 * 		array object
	 */
	private static void appendArray(StringBuffer sbuf, Object a[], Map set) {

		sbuf.append('[');

		// set holds the arrays currently being printed, so an array that contains itself prints
		// "..." at the repeat instead of recursing forever.
		if (!set.containsKey(a)) {
			set.put(a, null);
			final int len = a.length;
			for (int i = 0; i < len; i++) {
				appendValue(sbuf, a[i], set);
				if (i != len - 1)
					sbuf.append(", ");
			}
			// allow repeats in siblings
			set.remove(a);
		} else {
			sbuf.append("...");
		}

		sbuf.append(']');
	}
	
	private static void appendBooleanArray(StringBuffer sbuf, boolean a[]) {
		// Primitive arrays print as "[a, b, c]" with a comma and space between elements; an empty
		// array prints "[]".
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');
	}
	
	public static void addTransitionTargets(final Object transition, final ArrayList<View> transitionViews) {
		final Transition sharedElementTransition = (Transition) transition;

		if (sharedElementTransition instanceof TransitionSet) {
			TransitionSet set = (TransitionSet) sharedElementTransition;
			int numTransitions = set.getTransitionCount();
			for (int i = 0; i < numTransitions; i++) {
				Transition child = set.getTransitionAt(i);
				addTransitionTargets(child, transitionViews);
			}
		} else if (!hasAnyTargets(sharedElementTransition) && isEmptyList(sharedElementTransition.getTargets())) {
			int numViews = transitionViews.size();
			for (int i = 0; i < numViews; i++) {
				sharedElementTransition.addTarget(transitionViews.get(i));
			}
		}
	}
	
	/**
	 * Append a byte array to the character sequence. This method is used if the
	 * argument is byte array.
	 *
	 * @param sbuf
	 * 		string buffer
	 * @param a
	 * 		byte array
	 */
	private static void appendByteArray(StringBuffer sbuf, byte a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}
	
	/*
	 * Returns 1 for IPv4 and 2 for IPv6 addresses.
	 */
	public static int getAddressFamily(InetAddress address) {
		  int addressFamily;
		  // Any other InetAddress type throws.
		  if (address instanceof Inet4Address) {
		    addressFamily = 1;
		  }
		  else if (address instanceof Inet6Address) {
		    addressFamily = 2;
		  }
		  else {
		    throw new IllegalArgumentException("unknown address family");
		  }
		  return addressFamily;
		}
	
	public static boolean updateMenuState(Menu menu) {
		// Item 4002 (Google Voice settings) is enabled only when a Google account exists, and
		// items 2004 and 2001 need at least one account.
		MenuItem menuItem = menu.findItem(4002);
		if (menuItem != null) {
			menuItem.setEnabled(AccountManager2.INSTANCE.hasAccountType(AccountType.Google));
		}
		
		boolean noAccounts = AccountManager2.INSTANCE.getAccounts().isEmpty();
		
		menuItem = menu.findItem(2004);
		if (menuItem != null) {
			menuItem.setEnabled(!noAccounts);
		}

		menuItem = menu.findItem(2001);
		if (menuItem != null) {
			menuItem.setEnabled(!noAccounts);
		}

		menuItem = menu.findItem(4005);
		if (menuItem != null) {
			// Keeps the support title in step with premium status after the menu was built.
			menuItem.setTitle(PremiumState.instance.isSupporter() ? R.string.support_premium : R.string.support_normal);
		}
		
		// Always true, so the menu is shown.
		return true;
	}
	
	/**
	 * Append a character array. This method is used when the argument is a
	 * character array.
	 *
	 * @param sbuf
	 * 		string buffer
	 * @param a
	 * 		character array
	 */
	private static void appendCharArray(StringBuffer sbuf, char a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}

	/*
	 * Returns the address length in bytes for family 1 (IPv4) or 2 (IPv6).
	 */
	public static int getAddressLength(int addressFamily) {
		  int addressLength;
		  // Family 1 is 4 bytes and family 2 is 16; the codes match getAddressFamily.
		  if (addressFamily == 1) {
		    addressLength = 4;
		  }
		  else if (addressFamily == 2) {
		    addressLength = 16;
		  }
		  else {
		    throw new IllegalArgumentException("unknown address family");
		  }
		  return addressLength;
		}
	
	private static boolean hasAnyTargets(Transition transition) {
		// Counts targets by id, name or type; target views are checked separately by
		// addTransitionTargets.
		return !isEmptyList(transition.getTargetIds()) || !isEmptyList(transition.getTargetNames())
				|| !isEmptyList(transition.getTargetTypes());
	}
	
	/**
	 * Append a short array. This method is used when the argument is a short array.
	 *
	 * @param sbuf
	 * 		string buffer
	 * @param a
	 * 		short array
	 */
	private static void appendShortArray(StringBuffer sbuf, short a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}
	
	private static boolean isEmptyList(List list) {
		// A null list counts as empty.
		return list == null || list.isEmpty();
	}

	/**
	 * Append an integer array. This method is used when the argument is a
	 * integer array.
	 *
	 * @param sbuf
	 * 		string buffer
	 * @param a
	 * 		integer array
	 */
	private static void appendIntArray(StringBuffer sbuf, int a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}
	
	/**
	   * Masks an address to a prefix length, zeroing all address bits
	   * following the mask.
	   * 
	   * @param address
	   *          the address
	   * @param maskLength
	   *          the mask length, which must be in the range {@code [0,
	   *          address length * 8]}
	   * @return the masked address, or {@code address} itself if the mask
	   *         covers the whole address
	   * @throws IllegalArgumentException
	   *           if {@code maskLength} is out of range
	   */
	  public static InetAddress maskAddress(InetAddress address, int maskLength) {
	    // maskLength must lie in 0..32 for IPv4 and 0..128 for IPv6.
	    if ((maskLength < 0) || (maskLength > 8 * getAddressLength(getAddressFamily(address)))) {
	      throw new IllegalArgumentException("invalid mask length");
	    }

	    // A full-length mask returns the address itself.
	    if (maskLength != 8 * getAddressLength(getAddressFamily(address))) {
	      byte[] addrBytes = address.getAddress();
	      // Bytes after the partly masked one are zeroed, and that byte keeps its top maskLength %
	      // 8 bits. For bytes 10, 1, 213, 7 with mask 20, the last byte becomes 0 and 213 (0xD5)
	      // is masked with 0xF0 to 208.
	      int firstMaskedByte = (maskLength / 8) + 1;
	      for (int i = firstMaskedByte; i < addrBytes.length; i++) {
	        addrBytes[i] = 0;
	      }
	      int maskByte = 0;
	      for (int i = 0; i < maskLength % 8; i++) {
	        maskByte |= 1 << (7 - i);
	      }
	      int maskedByteIndex = maskLength / 8;
	      addrBytes[maskedByteIndex] = (byte) (maskByte & addrBytes[maskedByteIndex]);
	      try {
	        return InetAddress.getByAddress(addrBytes);
	      }
	      catch (UnknownHostException e) {
	        throw new IllegalArgumentException("invalid address");
	      }
	    }
	    return address;
	  }
	  
	public static boolean handleMenuItem(MenuItem item, final Activity activity) {
		boolean retval = true;
		// Item 3001 opens an account chooser dialog; every other id goes through the switch below.
		if (item.getItemId() == 3001) {
			{
				final AlertDialog.Builder builder = DialogBuilders
						.createDialogBuilder(activity);
				builder.setTitle(R.string.accounts_menu);

				final AtomicBoolean canAddGoogle = new AtomicBoolean(false);
				final AtomicInteger addGoogleIdx = new AtomicInteger(-1);
				final AtomicInteger addFBIdx = new AtomicInteger(-1);
				final List<Account2> accounts = AccountManager2.INSTANCE
						.getAccounts();
				final List<String> aNames = new ArrayList<String>(
						accounts.size());
				int aIdx = 0;
				Account2 account;
				boolean containsFBAccount = false;
				// Facebook and Google accounts each get a labelled row in list order, and other
				// types get none; after the loop aIdx equals the account count.
				for (aIdx = 0; aIdx < accounts.size(); ++aIdx) {

					account = accounts.get(aIdx);
					switch (account.getType()) {
					case Facebook:
						containsFBAccount = true;
						aNames.add(activity.getString(
								R.string.account_facebook, account.getKey()));
						break;
					case Google:
						canAddGoogle.set(true);
						aNames.add(activity.getString(
								R.string.account_google, account.getKey()));
						break;
					default:
						break;
					}
				}
				// The add-Facebook row appears only when no Facebook account exists, and
				// add-Google always comes last. Their recorded positions go to
				// AccountDialogListener together with the accounts.
				if (!containsFBAccount) {
					aNames.add(activity.getString(R.string.account_add_facebook));
					addFBIdx.set(aIdx);
					aIdx += 1;
				}
				aNames.add(activity.getString(R.string.account_add_google));
				addGoogleIdx.set(aIdx);

				builder.setItems((CharSequence[]) aNames
						.toArray(new CharSequence[aNames.size()]),
						new AccountDialogListener(accounts,
								activity, addGoogleIdx, canAddGoogle,
								addFBIdx));
				builder.create().show();
			}
		}
		else {
			switch (item.getItemId()) {
				
				case 1501:
					activity.startActivity(new Intent(activity,
							DisplaySettings.class));
					break;
					
				// Item 1667 is consumed without any action.
				case 1667:
					break;
					
				case 1668:
					activity.startActivity(new Intent(activity,
							InactiveUnconfirmedScreen.class));
					break;
					
				case 1669:
					activity.startActivity(new Intent(activity, TestUI.class));
					break;
					
				case 2001:
					activity.startActivity(new Intent(activity,
							CallQualitySettings.class));
					break;
					
				case 2002:
					activity.startActivity(new Intent(activity,
							MainSettings.class));
					break;
					
				case 2003:
					activity.startActivity(new Intent(activity,
							IntegrationSettings.class));
					break;
					
				case 2004:
					activity.startActivity(new Intent(activity,
							ConnectionSettings.class));
					break;
					
				case 4001:
					// Signs out at once, with no confirmation.
					ElderixApplication.signOut();
					break;
					
				case 4002:
					activity.startActivity(new Intent(activity,
							GoogleVoiceSettings.class));
					break;
					
				case 4003:
					activity.startActivity(AppUtils.createIapIntent(activity, StartMode.Ads));
					break;
					
				case 4005:
					activity.startActivity(new Intent(activity, SupportActivity.class));
					break;
					
				case 4006:
					activity.startActivity(new Intent(activity, AboutActivity.class));
					break;
					
				case 4007:
					// Opens the how-to page in WebViewActivity, passing the page through the "url"
					// extra.
					Intent hintent = new Intent(activity, WebViewActivity.class);
					String howto = ServerConfig.INSTANCE.getHowtoUrl();
					hintent.putExtra("url", howto);
					activity.startActivity(hintent);
				break;
				case 4009:
					// The four purchase items differ only in the PurchaseMode passed to the
					// dialog.
					BWIAPDialog.launch(activity, PurchaseMode.MODE_CREDITS, null);
					break;
				case 4010:
					BWIAPDialog.launch(activity, PurchaseMode.MODE_PREMIUM, null);
					break;
				case 4011:
					BWIAPDialog.launch(activity, PurchaseMode.MODE_EXTRAS, null);
					break;
				case 4012:
					BWIAPDialog.launch(activity, PurchaseMode.MODE_CREDITS_EARN, null);
					break;
				case 40012:
					// The FAQ page uses the same "url" extra as the how-to item.
					Intent fintent = new Intent(activity, WebViewActivity.class);
					fintent.putExtra("url", ServerConfig.INSTANCE.getFaqUrl());
					activity.startActivity(fintent);
				break;

				default:
					// Unknown ids return false, leaving the item to other handlers.
					retval = false;
					break;
			}

		}
		
		return retval;
	}

	private static void appendLongArray(StringBuffer sbuf, long a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}

	/**
	 * Appends a float array. This method is used when the argument is a float array.
	 *
	 * @param sbuf
	 * 		string buffer
	 * @param a
	 * 		float array
	 */
	private static void appendFloatArray(StringBuffer sbuf, float a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}
	
	/**
	 * Appends a double array. This method is used when the argument is a double array.
	 *
	 * @param sbuf
	 * 		string buffer
	 * @param a
	 * 		double array
	 */
	private static void appendDoubleArray(StringBuffer sbuf, double a[]) {
		sbuf.append('[');
		final int len = a.length;
		for (int i = 0; i < len; i++) {
			sbuf.append(a[i]);
			if (i != len - 1)
				sbuf.append(", ");
		}
		sbuf.append(']');

	}
}
