/*
 * Resolves host names with dnsjava lookups or, when the elderix.dns.enabled property is false,
 * with InetAddress. configureResolver tunes dnsjava's default resolver and cache, and adds the
 * public servers only if enableOverride ran first. resolve and reverseLookup use that default.
 * resolveAll and resolveOne instead query A records through a separate ExtendedResolver over the
 * public servers, built lazily on first use and shared afterwards.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.SneakyThrows;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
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

	private static Resolver resolver;
	/**
	 * Public DNS servers, comma-separated; dnsjava's dns.server setting when set.
	 */
	private static final String[] publicServers = System.getProperty("dns.server", "8.8.8.8,8.8.4.4").split(",");
	private static final Logger logger = LoggerFactory.getLogger(DnsResolver.class);

	public static synchronized void enableOverride() {
		overrideDns = true;
	}

	/**
	 * Gives the default resolver a four-second timeout and turns off negative caching, so a name
	 * that failed once is asked again instead of failing from the cache.
	 */
	public static synchronized void configureResolver() {
		// Checked again after Lookup.refreshDefault() in case that call turned lookups off.
		if (!enabled) {
			return;
		}

		Lookup.refreshDefault();
		if (!enabled) {
			return;
		}

		Resolver r = Lookup.getDefaultResolver();
		if (r == null) {
			return;
		}

		r.setTimeout(4);
		Cache cacheSettings = Lookup.getDefaultCache(DClass.IN);
		if (cacheSettings != null) {
			// disallow negative cache
			int negTtl = cacheSettings.getMaxNCache();
			System.out.println("Negative cache duration is " + negTtl);
			cacheSettings.setMaxNCache(0);
		}

		// Public servers join the default resolver only when enableOverride was called earlier and
		// the resolver is an ExtendedResolver. A server that cannot be added is logged and
		// skipped.
		if (overrideDns && r instanceof ExtendedResolver) {
			ExtendedResolver rg = (ExtendedResolver) r;
			for (String server : publicServers) {
				try {
					rg.addResolver(new SimpleResolver(server));
				} catch (UnknownHostException e) {
					logger.warn("Cannot add DNS resolver " + server, e);
				}
			}
		}
	}

	/**
	 * Whether lookups go through the DNS lookup classes instead of the standard Java API; the
	 * elderix.dns.enabled setting.
	 */
	private static boolean enabled = Boolean.parseBoolean(System.getProperty("elderix.dns.enabled", "true"));

	public static void warmUp() {
	}

	/**
	 * Uses dnsjava's Address.getByName when enabled, else the platform resolver; both throw
	 * UnknownHostException on failure.
	 */
	public static InetAddress resolve(String hostname) throws UnknownHostException {
		return enabled ? Address.getByName(hostname) : InetAddress.getByName(hostname);
	}

	public static String reverseLookup(InetAddress addr) {
		if (!enabled) {
			return addr.getHostName();
		}

		Lookup l = new Lookup(ReverseMap.fromAddress(addr), Type.PTR);
		Record[] recs = l.run();
		if (recs == null || recs.length == 0) {
			return AddressUtil.formatAddress(addr);
		}

		return ((PTRRecord) recs[0]).getTarget().toString();
	}

	/**
	 * @return the shared resolver using public DNS servers, created on first use
	 */
	private static synchronized Resolver getOrCreateResolver() {
		// Built once under the class lock. If construction fails the field stays null, so the next
		// call tries again.
		if (resolver != null) {
			return resolver;
		}

		try {
			resolver = new ExtendedResolver(publicServers);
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

		Record[] records;
		try {
			Lookup l = new Lookup(hostname, Type.A);
			l.setResolver(getOrCreateResolver());
			records = l.run();
		} catch (ThreadDeath death) {
			throw death;
		} catch (Error e) {
			IOException uhe = new IOException("problem with the libraries");
			uhe.initCause(e);
			throw uhe;
		}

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
	public static InetAddress resolveOne(String hostname) throws UnknownHostException {
		if (!enabled) {
			return InetAddress.getByName(hostname);
		}

		Record[] records;
		try {
			Lookup l = new Lookup(hostname, Type.A);
			l.setResolver(getOrCreateResolver());
			records = l.run();
		} catch (ThreadDeath death) {
			throw death;
		} catch (Error e) {
			UnknownHostException uhe = new UnknownHostException("problem with the libraries");
			uhe.initCause(e);
			throw uhe;
		} catch (TextParseException e) {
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
				// With several records one is picked at random, e.g. three records give an index
				// from 0 to 2, spreading callers across the addresses.
				int index = AddressUtil.randomHolder.get().nextInt(len);
				return toInetAddress(hostname, records[index]);
			}
		}
	}

	/**
	 * The lookups request only Type.A, so each record is cast to ARecord. getByAddress attaches
	 * the name to the raw bytes without another query; its UnknownHostException, raised only for
	 * an illegal address length, becomes unchecked.
	 */
	private static InetAddress toInetAddress(String hostname, Record record) {
		ARecord a = (ARecord) record;

		try {
			return InetAddress.getByAddress(hostname, a.getAddress().getAddress());
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
}
