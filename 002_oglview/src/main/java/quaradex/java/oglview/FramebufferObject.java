/*
 * Wraps an offscreen OpenGL render target: a framebuffer with an RGBA8 color texture and a 24-bit
 * depth renderbuffer, sized by create and rebuilt on each successful call. init must run first
 * with a current context; it builds the textured-quad shader, a unit-square vertex buffer and an
 * orthographic matrix, which drawColorTexture then uses to draw the color texture. Drawing into
 * the target happens between enable and disable, which bind and unbind the framebuffer. save reads
 * the color texture back and writes it as a PNG with its rows flipped.
 */
package quaradex.java.oglview;

import static com.jogamp.opengl.GL4.*;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL4;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

public class FramebufferObject
{

    public boolean create(GL4 gl,int width,int height)
    {
        // A zero or negative size returns false before release, so any existing objects stay
        // untouched.
        if (width<=0 || height<=0) return false;
        // Deletes the previous objects so a resize does not leak them; the new size must be stored
        // before createTexture and createRenderbuffer, which read it.
        release(gl);

        fbo_width  = width;
        fbo_height = height;

        gl.glGenFramebuffers(1, fboID, 0);
        gl.glBindFramebuffer(GL_FRAMEBUFFER, fboID[0]);

        createTexture(gl,texID,GL_RGBA8,GL_RGBA,GL_UNSIGNED_BYTE);
        gl.glFramebufferTexture2D(GL_FRAMEBUFFER,GL_COLOR_ATTACHMENT0,
                                  GL_TEXTURE_2D, texID[0], 0);
        createRenderbuffer(gl,rbID,GL_DEPTH_COMPONENT24);
        gl.glFramebufferRenderbuffer(GL_FRAMEBUFFER,GL_DEPTH_ATTACHMENT,
                                     GL_RENDERBUFFER,rbID[0]);

        gl.glEnable(GL_MULTISAMPLE);

        // Checked while this framebuffer is still bound, because isValid queries whatever is bound
        // to GL_FRAMEBUFFER; the default framebuffer is restored afterwards.
        boolean retval = isComplete(gl);
        gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);

        return retval;
    }

    public void drawColorTexture(GL4 gl)
    {
        gl.glBindTexture(GL_TEXTURE_2D,texID[0]);
        shader.Bind();
        // Send orthographic projection matrix
        gl.glUniformMatrix4fv(shader.GetUniformLocation("projMX"), 1, false, orthoMX);
        gl.glBindBuffer(GL_ARRAY_BUFFER, vbo_plane[0]);
        gl.glEnableVertexAttribArray(0);
        // Attribute 0 reads two floats per vertex; the strip (0,0),(1,0),(0,1),(1,1) makes two
        // triangles covering the unit square.
        gl.glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0L);
        gl.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        // Cleanup
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
        shader.Release();
        gl.glBindTexture(GL_TEXTURE_2D,0);
    }

    public void disable(GL4 gl)
    {
        gl.glBindFramebuffer(GL_FRAMEBUFFER,0);
    }

    public boolean enable(GL4 gl)
    {
        // Binding must come first because isValid checks the bound framebuffer; on failure the
        // default framebuffer is bound again, so later draws do not target an incomplete one.
        gl.glBindFramebuffer(GL_FRAMEBUFFER,fboID[0]);
        if (isValid(gl)) return true;

        gl.glBindFramebuffer(GL_FRAMEBUFFER,0);
        return false;
    }

    public void init(GL4 gl)
    {
        shader = new GLShader(gl);

        // Texture coordinates equal the input position, so the unit square samples the texture
        // across its full 0 to 1 range.
        final String vsText =
            "#version 130 \n"
            + "in vec2 in_position; \n"
            + "out vec2 texCoords; \n"
            + "uniform mat4 projMX; \n"
            + "void main() { \n"
            + "   vec4 vert = vec4(in_position,0,1); \n"
            + "   texCoords = vert.xy; \n"
            + "   gl_Position = projMX * vert; \n"
            + "}\n";

        final String fsText =
            "#version 130 \n"
            + "uniform sampler2D tex; \n"
            + "in vec2 texCoords; \n"
            + "void main() { \n"
            + "   gl_FragColor = texture2D(tex,texCoords); \n"
            + "}\n";

        shader.CreateProgramFromString(vsText, fsText);

        {
        float[] verts_plane = {0,0, 1,0, 0,1, 1,1};
        FloatBuffer fb_plane = Buffers.newDirectFloatBuffer(verts_plane);

        gl.glGenBuffers(1, vbo_plane, 0);
        gl.glBindBuffer(GL_ARRAY_BUFFER, vbo_plane[0]);
        gl.glBufferData(GL_ARRAY_BUFFER, fb_plane.capacity()*Buffers.SIZEOF_FLOAT,
                        fb_plane, GL_STATIC_DRAW);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
        }

        {
        // Column-major matrix mapping x and y from 0..1 to -1..1, e.g. x=1 gives 2*1-1=1 and x=0
        // gives -1; z is negated.
        float[] pm = {2,0,0,0, 0,2,0,0, 0,0,-1,0, -1,-1,0,1};
        orthoMX = Buffers.newDirectFloatBuffer(pm);
        }
    }

    public boolean isComplete(GL4 gl)
    {
        return isValid(gl);
    }

    public int getColorTextureID()
    {
        return texID[0];
    }

    public void release(GL4 gl)
    {
        // Each delete is guarded by an existence check, so release can run before create has made
        // anything.
        if (gl.glIsTexture(texID[0]))         gl.glDeleteTextures(1,texID,0);
        if (gl.glIsRenderbuffer(rbID[0]))     gl.glDeleteRenderbuffers(1,rbID,0);
        if (gl.glIsFramebuffer(fboID[0]))     gl.glDeleteFramebuffers(1,fboID,0);
    }

    public void save(GL4 gl, String filename)
    {
        System.out.printf("Save image as '%s'\n", filename);

        // Three bytes per pixel to match the GL_RGB / GL_UNSIGNED_BYTE read below, with no padding
        // between rows: GL pads rows to 4 bytes unless the pack alignment is 1.
        ByteBuffer buf = ByteBuffer.allocateDirect(fbo_width*fbo_height*3);

        gl.glPixelStorei(GL_PACK_ALIGNMENT, 1);
        gl.glBindTexture(GL_TEXTURE_2D, texID[0]);
        // Reads level 0 of the color texture, so the image holds what was rendered into this
        // target.
        gl.glGetTexImage(GL_TEXTURE_2D,0,GL_RGB,GL_UNSIGNED_BYTE,buf);
        gl.glBindTexture(GL_TEXTURE_2D, 0);

        int[] rgbArray = new int[fbo_width*fbo_height];

        // OpenGL rows start at the bottom, so copy them in reverse order
        int p = (fbo_width*fbo_height)*3;
        // p starts one past the last row; subtracting w3 before each row steps to the row above.
        // For width 4, height 2: w3=12, p goes 24 to 12 for the first image row, then to 0.
        int i = 0;
        int w3 = fbo_width*3;
        for (int y=0; y<fbo_height; y++) {
            p = p - w3;
            int q = p;
            for (int x=0; x<fbo_width; x++) {
                int iR = buf.get(q++);
                int iG = buf.get(q++);
                int iB = buf.get(q++);
                // Masking with 0xFF undoes sign extension of Java bytes, so byte -1 becomes 255;
                // alpha is forced to opaque.
                rgbArray[i++] = 0xFF000000 | ((iR & 0xFF) << 16) |
                                ((iG & 0xFF) << 8) | (iB & 0xFF);
            }
        }

        BufferedImage img = new BufferedImage(fbo_width,fbo_height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0,0,fbo_width,fbo_height,rgbArray,0,fbo_width);

        try {
            // Write errors are printed, not thrown, so save returns normally even if no file was
            // written.
            ImageIO.write(img,"png",new File(filename));
        }
        catch (IOException io)
            {
                io.printStackTrace();
            }

    }

    private void createRenderbuffer(GL4 gl, int[] outID, int format)
    {
        gl.glGenRenderbuffers(1, outID, 0);
        gl.glBindRenderbuffer(GL_RENDERBUFFER, outID[0]);
        // Storage uses fbo_width and fbo_height, so these must be set before this call.
        gl.glRenderbufferStorage(GL_RENDERBUFFER, format, fbo_width, fbo_height);
    }

    private void createTexture(GL4 gl, int[] outID, int internalFormat, int format, int type)
    {
        gl.glGenTextures(1, outID, 0);
        gl.glBindTexture(GL_TEXTURE_2D, outID[0]);
        gl.glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR);
        gl.glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
        gl.glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, fbo_width, fbo_height, 0,
                        format, type, null);
    }

    private boolean isValid(GL4 gl)
    {
        // Statuses not listed below also return false, but print no message.
        int status = gl.glCheckFramebufferStatus(GL_FRAMEBUFFER);

        switch(status) {
        case GL_FRAMEBUFFER_COMPLETE:
            return true;
        case GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE:
            System.err.println("FBO: incomplete multisample");
            break;
        case GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
            System.err.println("FBO: incomplete attachments!");
            break;
        case GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
            System.err.println("FBO: missing attachment!");
            break;
        case GL_FRAMEBUFFER_INCOMPLETE_FORMATS:
            System.err.println("FBO: incomplemete formats!");
            break;
        case GL_FRAMEBUFFER_UNSUPPORTED:
            System.err.println("FBO: unsupported!");
            break;
        }

        return false;
    }


    /**
     * Attachment size set by create; save uses it to size the readback buffer and image.
     */
    public  int     fbo_width;
    public  int     fbo_height;

    /**
     * One-element arrays because the JOGL gen and delete calls take object names in an int array.
     */
    private int[]   fboID    = new int[1];
    private int[]   texID    = new int[1];
    private int[]   rbID     = new int[1];

    private FloatBuffer orthoMX;

    private int[]    vbo_plane = new int[1];

    private GLShader shader = null;

}
