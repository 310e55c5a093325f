package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {
    private static final String UNIVERSE_BOUND = "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND";

    static final class Recorder implements EventListener2, BunchListener<InfoChangedEvent> {
        final List<String> events = new ArrayList<String>();
        KeyValueMap bunch;
        Thread thread;

        @Override
        public void onNotify(KeyValueMap b, String e) {
            events.add(e);
            bunch = b;
            thread = Thread.currentThread();
        }

        @Override
        public void onEvent(String name, ConnectionEvent source) {
            events.add(name);
        }
    }

    private final MessageDispatcher bus = MessageDispatcher.instance;
    private final Recorder a = new Recorder();
    private final Recorder b = new Recorder();

    @After
    public void unregister() {
        bus.unregisterAll(a);
        bus.unregisterAll(b);
    }

    @Test
    public void busDeliversTheBunchToTheTopicsListenersOnly() {
        bus.register(a, UNIVERSE_BOUND, null);
        bus.register(b, "lololoUnidiez!1", null);
        final Object sender = new Object();
        bus.notifySync(sender, UNIVERSE_BOUND, bus.createBunchWith("q", "text"));
        assertEquals(Arrays.asList(UNIVERSE_BOUND), a.events);
        assertEquals("text", a.bunch.get("q"));
        assertSame(sender, a.bunch.get("-=comesfrom=-"));
        assertTrue(b.events.isEmpty());
    }

    @Test
    public void busHonoursTheSenderFilterAndUnregister() {
        final Object owner = new Object();
        bus.register(a, "acapaca", owner);
        bus.notifySync(new Object(), "acapaca", bus.createBunch());
        assertTrue(a.events.isEmpty());
        bus.notifySync(owner, "acapaca", bus.createBunch());
        assertEquals(1, a.events.size());
        bus.unregister(a, "acapaca");
        bus.notifySync(owner, "acapaca", bus.createBunch());
        assertEquals(1, a.events.size());
    }

    @Test
    public void asyncReachesListenersOnTheMainThreadSyncOnTheCaller() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the app's own start posts the notification too
        bus.register(a, UNIVERSE_BOUND, null);
        bus.register(b, "ntf.dd.srch", null);
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // As ElderixApplication posts the universe-bound notification.
                String bunch = MessageDispatcher.instance.createBunch();
                MessageDispatcher.instance.notifyAsync(this, UNIVERSE_BOUND, bunch);
                MessageDispatcher.instance.notifySync(this, "ntf.dd.srch", MessageDispatcher.instance.createBunchWith("q", "x"));
            }
        });
        worker.start();
        worker.join();
        assertSame(worker, b.thread);
        assertTrue(a.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(UNIVERSE_BOUND), a.events);
        assertSame(Looper.getMainLooper().getThread(), a.thread);
    }

    @Test
    public void entityEventsReachTheNamesListenersUntilRemoved() throws Exception {
        final InfoChangedEvent source = new InfoChangedEvent();
        source.addListener("TI-changed", a);
        source.addListener("TI-changed", a);
        source.addListener("other", b);
        source.fireEvent("TI-changed", null);
        assertEquals(Arrays.asList("TI-changed"), a.events);
        assertTrue(b.events.isEmpty());
        source.removeListener(a);
        source.postEvent("TI-changed", null);
        assertEquals(1, a.events.size());
    }
}
