/*
 * Renders one 200x200 clock frame offscreen for each hemisphere and reads it back to check colours
 * by distance from the centre. LClock's save flag makes it write the frame to lclock.png in the
 * working directory. Red pixels are counted near the centre and otherwise skipped, so the checks
 * hold at any time of day. A third test checks the conversion from time to angle.
 */
package hda.mpia.astro.lclock;

import static org.junit.Assert.*;

import com.jogamp.opengl.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalTime;

import javax.imageio.ImageIO;

import org.junit.Test;

public class LClockTest {

    static final int RED = 0xFF0000, WHITE = 0xFFFFFF, BLACK = 0, YELLOW = 0xE6E600;

    @Test
    public void northernFrame() throws Exception {
        checkFrame(new String[0], 0);
    }

    @Test
    public void southernFrame() throws Exception {
        checkFrame(new String[] {"1"}, 1);
    }

    @Test
    public void sixInTheMorningIsAQuarterTurn() {
        // 06:00 must give a quarter turn, within float precision.
        assertEquals(Math.PI / 2, LClock.rot(LocalTime.of(6, 0)), 1e-6);
    }

    /** Draws one 200x200 frame and checks each region of it, wherever the line points. */
    private static void checkFrame(String[] args, int hemisphere) throws Exception {
        GLProfile profile = GLProfile.get(GLProfile.GL4bc);
        GLOffscreenAutoDrawable drawable = GLDrawableFactory.getFactory(profile)
                .createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 200, 200);
        LClock clock = new LClock(args);
        drawable.addGLEventListener(clock);
        // Set before display so the only frame drawn is also saved.
        clock.save = true;
        drawable.display();
        drawable.destroy();
        BufferedImage img = ImageIO.read(new File("lclock.png"));

        int redAtCentre = 0;
        int[] markerBelowAbove = new int[2];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Maps pixel centres to -1..1 with y up: x=0 gives px=-0.995 and y=0 gives
                // py=0.995.
                double px = (x + 0.5) / 100 - 1, py = 1 - (y + 0.5) / 100, r = Math.hypot(px, py);
                int c = img.getRGB(x, y) & 0xFFFFFF;
                // Pixels in the bands 0.88–0.92 and 0.98–1.02 fall through every branch and are
                // left unchecked.
                if (r > 1.02) {
                    assertEquals(BLACK, c);
                } else if (c == RED) {
                    if (r < 0.03) redAtCentre++;
                } else if (r < 0.88) {
                    assertEquals(WHITE, c);
                } else if (r > 0.92 && r < 0.98) {
                    // Index 0 counts black marks below the centre and index 1 counts those above.
                    if (c == BLACK) markerBelowAbove[py < 0 ? 0 : 1]++;
                    else assertEquals(YELLOW, c);
                }
            }
        }
        assertTrue(redAtCentre > 0);
        // Northern frames need marks only below the centre, southern ones only above.
        assertTrue(markerBelowAbove[hemisphere] > 0);
        assertEquals(0, markerBelowAbove[1 - hemisphere]);
    }
}
