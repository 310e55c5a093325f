/*
 * Base for reporters that hold a label, an enabled flag, a level, a threshold defaulting to 4, and
 * the JitterStats given through setStats; reset clears only the label.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StatsReporter
{
    public static final Logger LOG = LoggerFactory.getLogger(StatsReporter.class);

    protected JitterStats stats;
    public String label;
    public boolean enabled;
    public int level;
    public int threshold = 4;

    public synchronized void reset()
    {
        label = null;
    }

    public final void setStats(JitterStats stats)
    {
        this.stats = stats;
    }
}
