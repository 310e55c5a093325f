package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UlawCodecUtilTest {
    @Test
    public void encodesSilenceAndDecodesWithinTheStepOfTheSegment() {
        assertEquals((byte) 0xff, UlawCodecUtil.encode((short) 0));
        assertEquals(0, UlawCodecUtil.decode((byte) 0xff));
        for (int s = -32000; s <= 32000; s += 97) {
            short back = UlawCodecUtil.decode(UlawCodecUtil.encode((short) s));
            assertTrue("sign of " + s, s == 0 || Math.signum(back) == Math.signum(s) || Math.abs(s) < 8);
            assertTrue("error at " + s, Math.abs(back - s) <= Math.max(8, Math.abs(s) / 16));
        }
    }

    @Test
    public void clipsBeyondTheLargestCode() {
        assertEquals(UlawCodecUtil.encode((short) 32635), UlawCodecUtil.encode(Short.MAX_VALUE));
        assertEquals(UlawCodecUtil.encode((short) -32635), UlawCodecUtil.encode(Short.MIN_VALUE));
    }
}
