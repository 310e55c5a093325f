package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device's CPU tier, detected once: by core count, then ARMv7 (NEON) support, then the
 * highest clock.
 */
public final class CpuInfo {
    public static final CpuInfo INSTANCE = new CpuInfo();

    public final PerformanceLevel tier;

    private CpuInfo() {
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 4)
            tier = PerformanceLevel.MULTI_CORE;
        else if (cores >= 2)
            tier = PerformanceLevel.DUAL_CORE;
        else if (readFirstLine("/proc/cpuinfo", "neon") != null)
            tier = PerformanceLevel.ARMV7;
        else {
            long mhz = -1;
            try {
                mhz = Long.parseLong(readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "").trim()) / 1000;
            } catch (RuntimeException e) {
                // unknown clock: counted as NORMAL
            }
            if (mhz >= 1000)
                tier = PerformanceLevel.HIGH;
            else if (mhz >= 600 || mhz < 0)
                tier = PerformanceLevel.NORMAL;
            else
                tier = PerformanceLevel.SHIT;
        }
    }

    /** The first line of the file containing text, or null when there is none or no file. */
    private static String readFirstLine(String path, String text) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                for (String line; (line = in.readLine()) != null;)
                    if (line.contains(text))
                        return line;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // no such file
        }
        return null;
    }
}
