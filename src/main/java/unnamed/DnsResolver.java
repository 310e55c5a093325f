package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves host names, either through DNS lookups or with the standard Java API.
 */
public class DnsResolver {
	/**
	 * Whether public DNS servers are added to the default resolver.
	 */
	private static boolean overrideDns = false;

	private static aqz resolver;
	private static final Logger logger = LoggerFactory.getLogger(DnsResolver.class);

	public static synchronized void enableOverride() {
		overrideDns = true;
	}

	public static synchronized void configureResolver() {
		// Checked again after apr.a() in case that call turned lookups off.
		if (!enabled) {
			return;
		}

		apr.a();
		if (!enabled) {
			return;
		}

		aqz r = apr.b();
		if (r == null) {
			return;
		}

		r.a(4);
		aoh cacheSettings = apr.c();
		if (cacheSettings != null) {
			// disallow negative cache
			int negTtl = cacheSettings.a;
			System.out.println("Negative cache duration is " + negTtl);
			// Negative answers are not cached, so a failed lookup is retried next time.
			cacheSettings.a = 0;
		}

		// Public servers are added only when enableOverride was called and the resolver is of the
		// extendable type.
		if (overrideDns && r instanceof apc) {
			apc rg = (apc) r;
			try {
				rg.a(new arl("8.8.8.8"));
			} catch (UnknownHostException e) {
				logger.warn("Cannot add DNS resolver 8.8.8.8", e);
			}

			try {
				rg.a(new arl("8.8.4.4"));
			} catch (UnknownHostException e) {
				logger.warn("Cannot add DNS resolver 8.8.4.4", e);
			}
		}
	}

	/**
	 * Whether lookups go through the DNS lookup classes instead of the standard Java API.
	 */
	private static boolean enabled = true;

	public static void warmUp() {
	}

	public static InetAddress resolve(String hostname) throws UnknownHostException {
		return enabled ? ActivityThemer.resolve(hostname) : InetAddress.getByName(hostname);
	}

	public static String reverseLookup(InetAddress addr) {
		if (!enabled) {
			return addr.getHostName();
		}

		apr l = new apr(arc.a(addr), 12);
		aqx[] recs = l.d();
		// With no PTR record the numeric address string is returned instead of failing.
		if (recs == null || recs.length == 0) {
			return AddressUtil.hostAddress(addr);
		}

		return ((aqq) recs[0]).d().toString();
	}

	/**
	 * @return the shared resolver using public DNS servers, created on first use
	 */
	private static synchronized aqz getOrCreateResolver() {
		if (resolver != null) {
			return resolver;
		}

		try {
			resolver = new apc(new String[]{"8.8.8.8", "8.8.4.4"});
		} catch (UnknownHostException e) {
			RuntimeException re = new RuntimeException("Cannot create DNS resolver");
			re.initCause(e);
			throw re;
		}

		return resolver;
	}

	@SneakyThrows
	public static InetAddress[] resolveAll(String hostname) {
		if (!enabled) {
			return InetAddress.getAllByName(hostname);
		}

		aqx[] records;
		try {
			apr l = new apr(hostname, (byte) 0);
			l.a(getOrCreateResolver());
			records = l.d();
		} catch (ThreadDeath death) {
			throw death;
		} catch (Error e) {
			IOException uhe = new IOException("problem with the libraries");
			uhe.initCause(e);
			throw uhe;
		}

		// Both null and empty answers are reported as an unknown host.
		if (records == null) {
			throw new UnknownHostException("unknown host " + hostname);
		}

		int length = records.length;
		if (length == 0) {
			throw new UnknownHostException("unknown host " + hostname);
		}

		InetAddress[] addresses = new InetAddress[length];
		for (int i = 0; i < length; ++i) {
			addresses[i] = toInetAddress(hostname, records[i]);
		}

		return addresses;
	}

	@SneakyThrows
	public static InetAddress resolveOne(String hostname) {
		if (!enabled) {
			return InetAddress.getByName(hostname);
		}

		aqx[] records;
		try {
			apr l = new apr(hostname, (byte) 0);
			l.a(getOrCreateResolver());
			records = l.d();
		} catch (ThreadDeath death) {
			throw death;
		} catch (Error e) {
			UnknownHostException uhe = new UnknownHostException("problem with the libraries");
			uhe.initCause(e);
			throw uhe;
		} catch (aru e) {
			UnknownHostException uhe = new UnknownHostException("problem with the resolver");
			uhe.initCause(e);
			throw uhe;
		}

		if (records == null) {
			throw new UnknownHostException("unknown host " + hostname);
		}

		int len = records.length;
		switch (len) {
			case 0:
				throw new UnknownHostException("unknown host " + hostname);

			case 1:
				return toInetAddress(hostname, records[0]);

			default: {
				// Picks a random record among several to spread connections across addresses.
				int index = AddressUtil.random.get().nextInt(len);
				return toInetAddress(hostname, records[index]);
			}
		}
	}

	private static InetAddress toInetAddress(String hostname, aqx record) {
		aoe a = (aoe) record;

		try {
			// Keeps the queried name attached to the address so no reverse lookup is needed later.
			return InetAddress.getByAddress(hostname, a.g_().getAddress());
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
}
