/*
 * Checks FramebufferObject and GLShader against a real GL context. The context comes once for the
 * class from a 64x64 offscreen drawable and is left current for every test. The framebuffer test
 * renders a known pattern into a 301x20 target and draws it into the window buffer. It then reads
 * back one pixel and saves a temporary PNG to check its size and row order. The shader test
 * expects source with an undeclared variable to be refused.
 */
package quaradex.java.oglview;

import static com.jogamp.opengl.GL4.*;
import static org.junit.Assert.*;

import com.jogamp.opengl.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class FramebufferObjectTest
{
    static GL4 gl;

    @BeforeClass
    public static void makeContext()
    {
        GLProfile profile = GLProfile.get(GLProfile.GL4bc);
        GLOffscreenAutoDrawable drawable = GLDrawableFactory.getFactory(profile)
            .createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 64, 64);
        drawable.display();
        drawable.getContext().makeCurrent();
        gl = drawable.getGL().getGL4();
    }

    @Test
    public void drawsAndSavesWhatWasRenderedIntoIt() throws Exception
    {
        FramebufferObject fbo = new FramebufferObject();
        // A zero width must be refused, while the width of 301 is accepted.
        assertFalse(fbo.create(gl, 0, 20));
        assertTrue(fbo.create(gl, 301, 20));
        fbo.init(gl);

        // Blue everywhere, red in the top row.
        assertTrue(fbo.enable(gl));
        gl.glViewport(0, 0, 301, 20);
        gl.glClearColor(0, 0, 1, 1);
        gl.glClear(GL_COLOR_BUFFER_BIT);
        gl.glEnable(GL_SCISSOR_TEST);
        // GL rows count up from the bottom, so row 19 is the top row of 20.
        gl.glScissor(0, 19, 301, 1);
        gl.glClearColor(1, 0, 0, 1);
        gl.glClear(GL_COLOR_BUFFER_BIT);
        gl.glDisable(GL_SCISSOR_TEST);
        fbo.disable(gl);

        gl.glViewport(0, 0, 64, 64);
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL_COLOR_BUFFER_BIT);
        fbo.drawColorTexture(gl);
        ByteBuffer pixel = ByteBuffer.allocateDirect(4);
        gl.glReadPixels(16, 16, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
        // The buffer is big-endian, so opaque blue (R 0, G 0, B 255, A 255) reads as 0x0000FFFF.
        assertEquals(0x0000FFFF, pixel.getInt(0));

        File file = File.createTempFile("fbo", ".png");
        fbo.save(gl, file.getPath());
        BufferedImage img = ImageIO.read(file);
        file.delete();
        assertEquals(301, img.getWidth());
        // Image row 0 is the top, so the test expects red there and blue in row 19.
        assertEquals(0xFF0000, img.getRGB(300, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(300, 19) & 0xFFFFFF);
    }

    @Test
    public void shaderThatDoesNotCompileIsRefused()
    {
        // The vertex stage fails to compile, so the method returns false before any link.
        assertFalse(new GLShader(gl).CreateProgramFromString(
            "#version 130\nvoid main() { undeclared = 1; }\n", "void main() {}\n"));
    }
}
