package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private CancellableTask task(final String name, final CountDownLatch latch) {
        return new CancellableTask() {
            @Override
            public void run() {
                ran.add(name + "@" + Thread.currentThread().getName());
                if (latch != null) latch.countDown();
            }
        };
    }

    @Test
    public void timerRunsOnceOrRepeatsAndACancelledTaskStops() throws Exception {
        final TimerScheduler timer = new TimerScheduler("xmpp-timer");
        final CountDownLatch once = new CountDownLatch(1);
        final AtomicInteger count = new AtomicInteger();
        final CountDownLatch three = new CountDownLatch(3);
        final CancellableTask repeating = new CancellableTask() {
            @Override
            public void run() {
                count.incrementAndGet();
                three.countDown();
            }
        };
        final CancellableTask cancelled = task("cancelled", null);
        timer.scheduleAfter(cancelled, 40, false);
        cancelled.cancel();
        timer.scheduleAfter(task("once", once), 20, false);
        timer.scheduleAfter(repeating, 10, true);
        assertTrue(once.await(2, TimeUnit.SECONDS));
        assertTrue(three.await(2, TimeUnit.SECONDS));
        repeating.cancel();
        Thread.sleep(60);
        final int stopped = count.get();
        Thread.sleep(60);
        assertEquals(stopped, count.get());
        assertEquals(Arrays.asList("once@xmpp-timer"), ran);
        timer.shutdown();
    }

    @Test
    public void networkGroupRunsTasksInOrderAndIoOnItsThread() throws Exception {
        final NetworkGroup group = new NetworkGroup("ice-test", (Inet4Address) InetAddress.getByName("127.0.0.1"));
        group.start();
        final CountDownLatch done = new CountDownLatch(1);
        final CancellableTask cancelled = task("cancelled", null);
        group.scheduler.scheduleAfter(task("late", null), 50, false);
        group.scheduler.scheduleAfter(cancelled, 20, false);
        cancelled.cancel();
        group.execute(task("first", null));
        group.scheduler.schedule(task("second", null));
        group.scheduler.scheduleAfter(task("last", done), 50, false);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first@ice-test", "second@ice-test", "late@ice-test", "last@ice-test"), ran);

        final DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking(false);
        channel.socket().bind(new InetSocketAddress("127.0.0.1", 0));
        final CountDownLatch received = new CountDownLatch(1);
        group.register(new SelectableHandler() {
            @Override
            public SelectableChannel getChannel() {
                return channel;
            }

            @Override
            public int canWrite() {
                return SelectionKey.OP_READ;
            }

            @Override
            public void receive(SelectionKey key) throws IOException {
                if (channel.receive(ByteBuffer.allocate(16)) != null) {
                    ran.add("datagram@" + Thread.currentThread().getName());
                    received.countDown();
                }
            }

            @Override
            public boolean isOpen() {
                return channel.isOpen();
            }

            @Override
            public void stop() {
            }
        });
        final DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.send(new DatagramPacket(new byte[] {1}, 1, channel.socket().getLocalSocketAddress()));
        assertTrue(received.await(2, TimeUnit.SECONDS));
        assertTrue(ran.contains("datagram@ice-test"));
        peer.close();

        group.stop();
        try {
            group.register(null);
            fail("a stopped group takes no channel");
        } catch (IOException expected) {
        }
        channel.close();
    }
}
