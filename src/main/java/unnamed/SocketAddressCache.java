/*
 * Builds InetSocketAddress values. Off Android, each call makes a new one. On Android, results are
 * kept in a 64-slot array shared by both methods and searched by port and address under a lock on
 * that array. The name variant resolves through DnsResolver first; the address variant
 * reverse-looks-up a name to attach.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Methods to deal with <code>InetSocketAddress</code>
 */
public final class SocketAddressCache {
	private static final boolean isAndroid;
	private static final InetSocketAddress[] cache = new InetSocketAddress[64];
	private static int cacheCount = 0;

	static {
		isAndroid = detectAndroid();
	}

	/**
	 * Android is assumed when android.os.Build can be loaded.
	 */
	private static boolean detectAndroid() {
		try {
			Class.forName("android.os.Build");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static InetSocketAddress getSocketAddress(String hostname, int port) {
		if (!isAndroid) {
			return new InetSocketAddress(hostname, port);
		}

		InetAddress address;
		try {
			address = DnsResolver.resolve(hostname);
		} catch (UnknownHostException e) {
			// An unresolvable name goes to the InetSocketAddress constructor and is not cached.
			return new InetSocketAddress(hostname, port);
		}

		// first of all, try to find in cache
		InetSocketAddress address2;
		synchronized (cache) {
			for (int i = 0; i < cacheCount; ++i) {
				address2 = cache[i];
				if (address2.getPort() == port) {
					// port matches, then get inet address
					if (address2.getAddress().equals(address)) {
						return address2;
					}
				}
			}
		}

		// not in cache
		address2 = new InetSocketAddress(address, port);

		synchronized (cache) {
			// When all 64 slots are used, the counter restarts at 0 and new entries overwrite from
			// the first slot.
			if (cacheCount == cache.length) {
				cacheCount = 0;
			}
			cache[cacheCount++] = address2;
		}

		return address2;
	}

	public static InetSocketAddress getSocketAddress(InetAddress inetAddress, int port) {
		if (!isAndroid) {
			return new InetSocketAddress(inetAddress, port);
		}

		// first of all, try to find in cache
		InetSocketAddress address2;
		synchronized (cache) {
			for (int i = 0; i < cacheCount; ++i) {
				address2 = cache[i];
				if (address2.getPort() == port) {
					// port matches, then get inet address
					if (address2.getAddress().equals(inetAddress)) {
						return address2;
					}
				}
			}
		}

		try {
			address2 = new InetSocketAddress(
				InetAddress.getByAddress(DnsResolver.reverseLookup(inetAddress), inetAddress.getAddress()), port);
			synchronized (cache) {
				if (cacheCount == cache.length) {
					cacheCount = 0;
				}
				cache[cacheCount++] = address2;
			}
		} catch (UnknownHostException e) {
			address2 = new InetSocketAddress(inetAddress, port);
			synchronized (cache) {
				if (cacheCount == cache.length) {
					cacheCount = 0;
				}
				cache[cacheCount++] = address2;
			}
		}

		return address2;
	}
}
