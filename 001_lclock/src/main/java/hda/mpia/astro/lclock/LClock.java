/*
 * Renders a clock face each frame by turning the local time of day into a rotation angle. It draws
 * four shader passes (two textured quads, a triangle and a line) into an offscreen framebuffer,
 * then draws that framebuffer's colour texture to the window. JOGL calls init before display, so
 * shaders, textures and vertex buffers exist by the first frame, and reshape resizes the
 * framebuffer and sets the aspect scaling in projMX. The S key only sets a volatile flag, which
 * display consumes on the GL thread to write the frame to lclock.png. The hemisphere from the
 * first argument and the angle reach every pass as uniforms.
 */
package hda.mpia.astro.lclock;

import static com.jogamp.opengl.GL4.*;

import com.jogamp.common.nio.Buffers;
import com.jogamp.newt.event.KeyAdapter;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.*;
import com.jogamp.opengl.util.Animator;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.IOException;
import java.time.LocalTime;

import quaradex.java.oglview.FramebufferObject;
import quaradex.java.oglview.GLShader;

public class LClock implements GLEventListener {

    /**
     * Builds a window with a GL4bc profile, and the Animator then calls display repeatedly on its
     * own thread.
     */
    public static void main(String[] args) {
        LClock clock = new LClock(args);
        GLWindow window = GLWindow.create(new GLCapabilities(GLProfile.get(GLProfile.GL4bc)));
        window.setTitle("lclock");
        window.setSize(600, 600);
        window.addGLEventListener(clock);
        window.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Runs on the event thread, so it only raises the flag and leaves the saving to
                // display, where the GL context is current.
                if (e.getKeyCode() == KeyEvent.VK_S) clock.save = true;
            }
        });
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDestroyed(WindowEvent e) {
                // Ends the whole process when the window goes, animator thread included.
                System.exit(0);
            }
        });
        window.setVisible(true);
        new Animator(window).start();
    }

    /** args[0] "1" is the southern hemisphere, anything else the northern. */
    public LClock(String[] args) {
        // The match is exact, so "01" or " 1" still selects the northern hemisphere, as does an
        // empty argument array.
        hemisphere = args.length > 0 && args[0].equals("1") ? 1 : 0;
    }

    /** Local time of day as an angle, one full turn in 24 hours. */
    static float rot(LocalTime time) {
        // Example: 06:00 is 21600 seconds, and 2π·21600/86400 = π/2; the result lies in [0, 2π)
        // and is computed in double before the cast.
        return (float) (2 * Math.PI * time.toSecondOfDay() / 86400);
    }

    @Override
    public void init(GLAutoDrawable drawable) {
        GL4 gl = drawable.getGL().getGL4();
        chart = shader(gl, Shaders.vChartShaderText, Shaders.fChartShaderText);
        ring = shader(gl, Shaders.vRingShaderText, Shaders.fRingShaderText);
        meridian = shader(gl, Shaders.vMeridianShaderText, Shaders.fMeridianShaderText);
        line = shader(gl, Shaders.vLineShaderText, Shaders.fLineShaderText);
        chartTex = texture("/chart.png");
        ringTex = texture("/ring.png");
        // The quad spans the full -1..1 square as a four-corner strip, the line runs vertically
        // through the origin, and the triangle has its tip at the origin.
        quadVBO = buffer(gl, -1,-1, 1,-1, -1,1, 1,1);
        lineVBO = buffer(gl, 0,-1, 0,1);
        meridianVBO = buffer(gl, 0,0, -0.05f,-0.1f, 0.05f,-0.1f);
        fbo.init(gl);
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        fbo.create(drawable.getGL().getGL4(), width, height);
        // Shrink the longer axis so the disc stays round.
        projMX[0] = Math.min(1f, (float) height / width);
        projMX[5] = Math.min(1f, (float) width / height);
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL4 gl = drawable.getGL().getGL4();
        // One angle per frame, shared by all four passes so they stay in step.
        float rot = rot(LocalTime.now());
        fbo.enable(gl);
        gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        draw(gl, chart, chartTex, quadVBO, GL_TRIANGLE_STRIP, 4, rot);
        draw(gl, ring, ringTex, quadVBO, GL_TRIANGLE_STRIP, 4, rot);
        // Texture 0 unbinds any texture for the two untextured passes.
        draw(gl, meridian, 0, meridianVBO, GL_TRIANGLES, 3, rot);
        draw(gl, line, 0, lineVBO, GL_LINES, 2, rot);
        fbo.disable(gl);
        fbo.drawColorTexture(gl);
        if (save) {
            // The flag is cleared before writing, so one key press gives one file, and a press
            // during the save is kept for a later frame.
            save = false;
            fbo.save(gl, "lclock.png");
        }
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        fbo.release(drawable.getGL().getGL4());
    }

    // Uniforms a shader lacks have location -1, which GL ignores.
    private void draw(GL4 gl, GLShader shader, int tex, int vbo, int mode, int count, float rot) {
        gl.glBindTexture(GL_TEXTURE_2D, tex);
        shader.Bind();
        gl.glUniformMatrix4fv(shader.GetUniformLocation("projMX"), 1, false, projMX, 0);
        gl.glUniform1f(shader.GetUniformLocation("rot"), rot);
        gl.glUniform1i(shader.GetUniformLocation("hemisphere"), hemisphere);
        gl.glBindBuffer(GL_ARRAY_BUFFER, vbo);
        gl.glEnableVertexAttribArray(0);
        gl.glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0L);
        gl.glDrawArrays(mode, 0, count);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
        shader.Release();
    }

    private static GLShader shader(GL4 gl, String vertexText, String fragmentText) {
        GLShader shader = new GLShader(gl);
        shader.CreateProgramFromString(vertexText, fragmentText);
        return shader;
    }

    private static int texture(String resource) {
        try {
            return TextureIO.newTexture(LClock.class.getResourceAsStream(resource), false, TextureIO.PNG)
                    .getTextureObject();
        } catch (IOException io) {
            io.printStackTrace();
            // On a read failure the texture name is 0, so that pass draws with no texture bound.
            return 0;
        }
    }

    /**
     * Takes x,y pairs; the quad's 8 floats become 32 bytes of static data.
     */
    private static int buffer(GL4 gl, float... verts) {
        int[] id = new int[1];
        gl.glGenBuffers(1, id, 0);
        gl.glBindBuffer(GL_ARRAY_BUFFER, id[0]);
        gl.glBufferData(GL_ARRAY_BUFFER, verts.length * Buffers.SIZEOF_FLOAT,
                Buffers.newDirectFloatBuffer(verts), GL_STATIC_DRAW);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
        return id[0];
    }

    /**
     * Volatile because the key thread writes it and the GL thread reads it.
     */
    volatile boolean save = false;

    private final int hemisphere;
    /**
     * Starts as the identity; reshape changes only its two diagonal scale entries.
     */
    private final float[] projMX = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    private final FramebufferObject fbo = new FramebufferObject();

    private GLShader chart, ring, meridian, line;
    private int chartTex, ringTex, quadVBO, lineVBO, meridianVBO;

}
