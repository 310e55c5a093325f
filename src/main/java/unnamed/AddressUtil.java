/*
 * Converts IPv4 addresses between int, byte and dotted-text forms, finds this host's addresses and
 * picks one main address. getMainAddress lazily runs detectMainAddress, which checks an override
 * property and then chooses from the known-address set. That set is built by enumerateAddresses
 * from the network interfaces and cached. Both caches are filled by compare-and-set loops:
 * concurrent first callers may each do the work, but only the first result is stored. The class
 * also hands out random numbers from a per-thread Random.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressUtil {
   private static final Logger log = LoggerFactory.getLogger(AddressUtil.class);

   /**
    * Orders shorter byte arrays first, so every IPv4 address sorts before any IPv6 one, then
    * compares byte by byte as unsigned values; masking with 0xFF makes 192 rank above 10 instead
    * of reading as -64.
    */
   private static final Comparator<InetAddress> ADDRESS_ORDER = new Comparator<InetAddress>() {
      @Override
      public final int compare(InetAddress o1, InetAddress o2) {
         byte[] addressBytes = o1.getAddress();
         byte[] addressBytes2 = o2.getAddress();
         if (addressBytes.length - addressBytes2.length == 0) {
            for (int index = 0; index < addressBytes.length; ++index) {
               int result;
               if ((result = (addressBytes[index] & 0xFF) - (addressBytes2[index] & 0xFF)) != 0)
                  return result;
            }
            return 0;
         }
         return addressBytes.length - addressBytes2.length;
      }
   };

   /**
    * Set once by getKnownAddresses and not reset afterwards, so interfaces that change later are
    * not seen.
    */
   private static final AtomicReference<Set<InetAddress>> knownAddresses = new AtomicReference<Set<InetAddress>>();
   /**
    * Stays null until detection finds an address; a null result is not cached, so later calls try
    * again.
    */
   private static final AtomicReference<InetAddress> mainAddress = new AtomicReference<InetAddress>();
   /**
    * One Random per thread, so randomBelow and randomInt do not share an instance across threads.
    */
   static final ThreadLocal<Random> randomHolder = new ThreadLocal<Random>() {
      @Override
      protected final Random initialValue() {
         return new Random();
      }
   };
   // flag 16 is Pattern.LITERAL: splits on a literal dot
   private static final Pattern dotPattern = Pattern.compile(".", 16);

   public static final int toInt(final Inet4Address iAddr) {
      byte[] address = iAddr.getAddress();
      return ((address[0] & 0xFF) << 24) + ((address[1] & 0xFF) << 16) + ((address[2] & 0xFF) << 8) + (address[3] & 0xFF);
   }

   private static long toLong(final Inet4Address iAddr) {
      byte[] address = iAddr.getAddress();
      return ((address[0] & 0xFFL) << 24) + ((address[1] & 0xFF) << 16) + ((address[2] & 0xFF) << 8) + (address[3] & 0xFF);
   }

   public static final Inet4Address fromInt(int address) {
      return fromLong(address);
   }

   private static Inet4Address fromLong(long l) {
      byte[] b = new byte[4];
      b[3] = (byte) (l & 0xFF);
      l >>= 8;
      b[2] = (byte) (l & 0xFF);
      l >>= 8;
      b[1] = (byte) (l & 0xFF);
      l >>= 8;
      b[0] = (byte) (l & 0xFF);
      try {
         // The dotted text becomes the address's host name, so a later getHostName returns it
         // rather than doing a reverse lookup.
         return (Inet4Address) InetAddress.getByAddress((b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF), b);
      }
      catch (UnknownHostException e) {
         throw new IllegalArgumentException("Cannot conver address", e);
      }
   }

   public static String formatAddress(final InetAddress address) {
      // formatBytes prints only the first four bytes, so this suits IPv4 addresses.
      return formatBytes(address.getAddress());
   }

   /**
    * Splits the int high byte first, so 0xC0A80001 prints as 192.168.0.1.
    */
   public static String formatInt(int i) {
      final byte[] bytes = new byte[4];
      bytes[3] = (byte) (i & 0xFF);
      i >>= 8;
      bytes[2] = (byte) (i & 0xFF);
      i >>= 8;
      bytes[1] = (byte) (i & 0xFF);
      i >>= 8;
      bytes[0] = (byte) (i & 0xFF);
      return formatBytes(bytes);
   }

   public static byte[] parseAddress(final String ip) {
      // This variant logs text it cannot parse; parseAddressQuiet with quiet set to true skips the
      // log.
      return parseAddressQuiet(ip, false);
   }

   public static byte[] parseAddressQuiet(final String ip, final boolean quiet) {
      if (ip == null) {
         return null;
      }
      // A limit of 0 drops trailing empty parts, so "1.2.3.4." still yields four parts. In
      // "1..3.4" the empty middle part fails parseInt and the method returns null.
      final String[] split = AddressUtil.dotPattern.split(ip, 0);
      if (split.length != 4) {
         if (!quiet) {
            AddressUtil.log.info("Cannot parse {}", ip);
         }
         return null;
      }
      final byte[] out = new byte[4];
      for (int i = 0; i < 4; ++i) {
         try {
            // Each part keeps only its low eight bits, with no range error: "300" becomes 44 and
            // "-1" becomes 255.
            out[i] = (byte) (Integer.parseInt(split[i]) & 0xFF);
         }
         catch (NumberFormatException e) {
            if (!quiet) {
               AddressUtil.log.info("Cannot parse {}", ip);
            }
            return null;
         }
      }
      return out;
   }

   private static String formatBytes(final byte[] address) {
      // Needs at least four bytes and reads those four as unsigned.
      return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
   }

   private static Set<InetAddress> getKnownAddresses() {
      Set<InetAddress> addrs;
      // Each caller that sees null runs an enumeration; compareAndSet keeps only the first set,
      // and the loop rereads whatever was stored.
      while ((addrs = AddressUtil.knownAddresses.get()) == null) {
         AddressUtil.knownAddresses.compareAndSet(null, enumerateAddresses());
      }
      return addrs;
   }

   public static InetAddress getMainAddress() {
      InetAddress addr;
      while ((addr = AddressUtil.mainAddress.get()) == null) {
         InetAddress detected = detectMainAddress();
         // A null detection returns null at once, without caching.
         if (detected == null) {
            return null;
         }
         AddressUtil.mainAddress.compareAndSet(null, detected);
      }
      return addr;
   }

   private static InetAddress detectMainAddress() {
      // An override is used only when it resolves and is one of this host's known addresses;
      // otherwise normal selection below runs.
      String ip = System.getProperty("overriden.main.ip");
      if (!StringUtils.isEmpty(ip)) {
         AddressUtil.log.info("Overriden main ip passed {}", ip);
         try {
            InetAddress inetAddr = InetAddress.getByName(ip);
            if (getKnownAddresses().contains(inetAddr)) {
               return inetAddr;
            }
         }
         catch (UnknownHostException e) {
            AddressUtil.log.warn("Unknown IP specified as overriden main ip", e);
         }
      }
      InetAddress localhost = null;
      InetAddress bestSiteLocal = null;
      InetAddress bestPublic = null;
      for (final InetAddress address : getKnownAddresses()) {
         // Only IPv4 addresses are candidates; wildcard and link-local ones are skipped.
         if (!(address instanceof Inet4Address)) {
            continue;
         }
         if (address.isAnyLocalAddress() || address.isLinkLocalAddress()) {
            continue;
         }
         if (address.isLoopbackAddress()) {
            // Keeps the first loopback address met.
            if (localhost != null) {
               continue;
            }
            localhost = address;
         }
         else {
            if (address.isSiteLocalAddress()) {
               if (bestSiteLocal != null && AddressUtil.ADDRESS_ORDER.compare(address, bestSiteLocal) >= 0) {
                  continue;
               }
               bestSiteLocal = address;
            }
            else {
               if (bestPublic != null && toLong((Inet4Address) address) >= toLong((Inet4Address) bestPublic)) {
                  continue;
               }
               bestPublic = address;
            }
         }
      }
      InetAddress addr;
      // Prefers a public address, then a site-local one, then loopback, and returns null when none
      // qualify.
      if (bestPublic != null) {
         addr = bestPublic;
         AddressUtil.log.info("Found main public IP: {}", bestPublic);
      }
      else {
         if (bestSiteLocal != null) {
            addr = bestSiteLocal;
         }
         else {
            if (localhost != null) {
               addr = localhost;
            }
            else {
               addr = null;
            }
         }
      }
      return addr;
   }

   private static Set<InetAddress> enumerateAddresses() {
      // The map's key set serves as a concurrent set and drops duplicate addresses.
      final ConcurrentMap<InetAddress, InetAddress> map = new ConcurrentHashMap<InetAddress, InetAddress>();
      final Enumeration<NetworkInterface> devices;

      try {
         devices = NetworkInterface.getNetworkInterfaces();
      }
      catch (Exception e) {
         // If the interfaces cannot be listed, falls back to the local host address alone, or to
         // an empty set if even that fails.
         AddressUtil.log.warn("Cannot list interfaces", e);
         try {
            return Collections.singleton(InetAddress.getLocalHost());
         }
         catch (UnknownHostException e2) {
            AddressUtil.log.warn("Canoot get even localhost!", e2);
            return Collections.emptySet();
         }
      }
      while (devices.hasMoreElements()) {
    	  NetworkInterface device = devices.nextElement();
         AddressUtil.log.info("Found network interface {}", device.getDisplayName());
         
         Enumeration<InetAddress> addresses = device.getInetAddresses();
         while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            final InetAddress addr = address;
            String devName = device.getDisplayName();
            // Addresses on interfaces whose display name starts with vmnet are left out.
            if (devName != null && devName.startsWith("vmnet")) {
               AddressUtil.log.info("Ignoring VM interface {}", devName);
            }
            else {
               AddressUtil.log.info("Detected {} on {}", addr, devName);
               map.put(addr, addr);
            }
         }
      }
      // The returned set is a view backed by this local map.
      final Set<InetAddress> set = map.keySet();
      AddressUtil.log.info("All known IPs are: {}", set);
      return set;
   }

   public static final byte[] toBytes(final int address) {
      // Splits the int high byte first, so 0x0A000001 gives {10, 0, 0, 1}.
      return new byte[] { (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address };
   }

   public static int randomBelow(final int bound) {
      // bound must be positive, or Random.nextInt throws IllegalArgumentException; the result runs
      // from 0 to bound minus 1.
      return AddressUtil.randomHolder.get().nextInt(bound);
   }

   public static int randomInt() {
      // Any int value, negative ones included.
      return AddressUtil.randomHolder.get().nextInt();
   }
}
