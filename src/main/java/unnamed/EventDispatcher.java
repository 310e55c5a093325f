/*
 * Runs on its own thread, taking events from a blocking queue and handing each one to every
 * appender attached to the shared attachable until stop is called. Dispatch errors are reported
 * through the owning appender, at most three times.
 */
package unnamed;

import ch.qos.logback.core.Appender;
import ch.qos.logback.core.spi.AppenderAttachableImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatches queued events to the attached appenders until stopped.
 *
 */
public final class EventDispatcher<E> implements Runnable
{
    private final Appender<E> appender;
    private final AppenderAttachableImpl<E> attachable;
    private final BlockingQueue<E> queue;
    private int dispatchErrors = 0;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    
    public EventDispatcher(final Appender<E> appender, final AppenderAttachableImpl<E> attachable, final BlockingQueue<E> queue)
    {
        super();
        this.appender = appender;
        this.attachable = attachable;
        this.queue = queue;
    }

    @Override
    public final void run()
    {
        do
        {
            try
            {
                // Blocks until an event arrives, so stop takes effect only after the next event or
                // an interrupt.
                final E event = queue.take();
                attachable.appendLoopOnAppenders(event);
            }
            catch (InterruptedException e)
            {
                // In a do-while, continue jumps to the stopped test. An interrupt after stop
                // therefore ends the loop, while one before stop resumes waiting.
                continue;
            }
            catch (Exception e)
            {
                // Every failure is counted, but only the first three are reported, while the
                // counter is 0, 1 and 2.
                if (dispatchErrors++ < 3)
                {
                    appender.addError("Error while dispatching event", e);
                }
            }
        }
        while (!stopped.get());
    }

    public final void stop()
    {
        stopped.set(true);
    }

    public final boolean isStopped()
    {
        return stopped.get();
    }
}
