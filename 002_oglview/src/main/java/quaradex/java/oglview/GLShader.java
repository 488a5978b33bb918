/*
 * Wraps one GL program built from vertex and fragment source text. CreateProgramFromString
 * compiles both stages and links them; on failure it prints the info log to standard error and
 * returns false. Bind and Release switch the program in and out, and GetUniformLocation queries
 * it. Every call uses the GL4 passed to the constructor, so that context must be current.
 */
package quaradex.java.oglview;

import static com.jogamp.opengl.GL4.*;

import com.jogamp.opengl.GL4;

public class GLShader
{

    public GLShader(GL4 gl)
    {
        this.gl = gl;
    }

    public boolean CreateProgramFromString(String vertexText, String fragmentText)
    {
        int vs = compile(GL_VERTEX_SHADER, vertexText);
        int fs = compile(GL_FRAGMENT_SHADER, fragmentText);
        // On a failed stage, program keeps its earlier value, 0 for a new object.
        if (vs == 0 || fs == 0) return false;

        program = gl.glCreateProgram();
        gl.glAttachShader(program, vs);
        gl.glAttachShader(program, fs);
        gl.glLinkProgram(program);
        // Deleting attached shaders only flags them, and GL frees them with the program once
        // linking has used them.
        gl.glDeleteShader(vs);
        gl.glDeleteShader(fs);

        int[] status = new int[1];
        gl.glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] != 0) return true;

        byte[] log = new byte[4096];
        // status is reused to receive the log length, so the message holds only the bytes GL
        // wrote.
        gl.glGetProgramInfoLog(program, log.length, status, 0, log, 0);
        System.err.println("GLShader: link failed: " + new String(log, 0, status[0]));
        return false;
    }

    public void Bind()
    {
        gl.glUseProgram(program);
    }

    public void Release()
    {
        gl.glUseProgram(0);
    }

    public int GetUniformLocation(String name)
    {
        // Gives -1 for names that are not active uniforms, which glUniform calls then ignore.
        return gl.glGetUniformLocation(program, name);
    }

    private int compile(int type, String text)
    {
        int shader = gl.glCreateShader(type);
        gl.glShaderSource(shader, 1, new String[] {text}, null);
        gl.glCompileShader(shader);

        int[] status = new int[1];
        gl.glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] != 0) return shader;

        byte[] log = new byte[4096];
        gl.glGetShaderInfoLog(shader, log.length, status, 0, log, 0);
        System.err.println("GLShader: compile failed: " + new String(log, 0, status[0]));
        gl.glDeleteShader(shader);
        // 0 is never a valid shader name, so it signals failure to the caller.
        return 0;
    }

    private final GL4 gl;

    private int program = 0;

}
