/*
 * Holds GLSL 3.30 source for four vertex/fragment shader pairs: a disc-clipped chart texture, a
 * solid rotated line, black meridian geometry placed per hemisphere, and a yellow-tinted texture
 * ring that turns with a rotation uniform. Every vertex shader multiplies its 2D position by the
 * shared projMX uniform. The chart and ring vertex shaders pass the raw position on as texture
 * coordinates in the range -1 to 1, which the fragment shaders map to the 0 to 1 texture range
 * with 0.5*tc+0.5.
 */
package hda.mpia.astro.lclock;

public class Shaders {

    /**
     * Scaling by 1.05 before the radius test shrinks the drawn disc: a fragment at radius 0.96
     * becomes 1.008 and is discarded, so only radii up to about 0.952 survive, and they sample the
     * full texture circle.
     */
    static String  fChartShaderText = "" +
            "#version 330\n" +
            "uniform sampler2D  tex;\n" +
            "in vec2 texCoords;\n" +
            "layout(location = 0) out vec4 fragColor;\n" +
            "void main() {\n" +
            "    vec2 tc = texCoords*1.05;\n" +
            "    float dist = length(tc);\n" +
            "    if (dist > 1.0) discard;\n" +
            "    fragColor = texture(tex, 0.5*tc + vec2(0.5));\n" +
            "}\n";

    static String vChartShaderText = "" +
            "#version 330\n" +
            "uniform mat4 projMX;\n" +
            "layout(location = 0) in vec2 position;\n" +
            "out vec2 texCoords;\n" +
            "void main() {\n" +
            "    gl_Position = projMX * vec4(position, 0, 1);\n" +
            "    texCoords = position;\n" +
            "}\n";
    
        /**
         * Paints every fragment of the line opaque red.
         */
        static String fLineShaderText = "" +
            "#version 330\n" +
            "layout(location = 0) out vec4 fragColor;\n" +
            "void main() {\n" +
            "    fragColor = vec4(1,0,0,1);\n" +
            "}\n";    

    /**
     * GLSL mat2 fills columns first, so mat2(cos, -sin, sin, cos) rotates the vertex clockwise by
     * rot radians.
     */
    static String vLineShaderText = "" +
            "#version 330\n" +
            "#define PI  3.1415926\n" +
            "uniform mat4 projMX;\n" +
            "uniform int hemisphere;\n" +
            "uniform float rot;\n" +
            "layout(location = 0) in vec2 position;\n" +
            "\n" +
            "void main() {\n" +
            "    vec4 verts = vec4(position, 0, 1);\n" +
            "    mat2 rm = mat2(cos(rot), -sin(rot), sin(rot), cos(rot));\n" +
            "    verts.xy = rm * verts.xy;\n" +
            "    gl_Position = projMX * verts;\n" +
            "}\n";

    static String fMeridianShaderText = "" +
            "#version 330\n" +
            "layout(location = 0) out vec4 fragColor;\n" +
            "void main() {\n" +
            "    fragColor = vec4(0,0,0,1);\n" +
            "}\n";


    /**
     * With hemisphere 1 the matrix is minus identity, turning the shape half a turn, and y moves
     * up by 0.9; with hemisphere 0 the matrix is identity and y moves down by 0.9.
     */
    static String vMeridianShaderText = "" +
            "#version 330\n" +
            "uniform mat4 projMX;\n" +
            "uniform int hemisphere;\n" +
            "uniform float meridSize;\n" +
            "layout(location = 0) in vec2 position;\n" +
            "\n" +
            "void main() {\n" +
            "    vec4 verts = vec4(position, 0, 1);\n" +
            "    mat2 rm = mat2(-1,0,0,-1) * hemisphere + (1-hemisphere)*mat2(1,0,0,1);\n" +
            "    verts.xy = rm * verts.xy;\n" +
            "    verts.y += (hemisphere - 0.5)*1.8;\n" +
            "    gl_Position = projMX * verts;\n" +
            "}\n";


    /**
     * Keeps only the annulus between radii 0.90 and 1.0; the column-first matrix turns lookups
     * counterclockwise by rot, plus half a turn when hemisphere is 1, and the sampled colour is
     * tinted with blue dropped.
     */
    static String fRingShaderText = "" +
            "#version 330\n" +
            "#define PI  3.1415926\n" +
            "uniform sampler2D tex;\n" +
            "uniform float rot;\n" +
            "uniform int hemisphere;\n" +
            "in vec2 texCoords;\n" +
            "layout(location = 0) out vec4 fragColor;\n" +
            "void main() {\n" +
            "    float dist = length(texCoords);\n" +
            "    if (dist < 0.90 || dist > 1.0) discard;\n" +
            "    float angle = rot + hemisphere * PI;\n" +
            "    mat2 rm = mat2(cos(angle), sin(angle), -sin(angle), cos(angle));\n" +
            "    vec2 tc = rm * texCoords;\n" +
            "    vec4 color = texture(tex, 0.5*tc + 0.5);\n" +
            "    fragColor = vec4(vec3(0.9,0.9,0) * color.rgb, 1);\n" +
            "}\n";
    
    /**
     * Same pass-through as the chart vertex shader, so ring fragments receive the untransformed
     * position for their radius test.
     */
    public static   String vRingShaderText = "" +
            "#version 330\n" +
            "uniform mat4 projMX;\n" +
            "layout(location = 0) in vec2 position;\n" +
            "out vec2 texCoords;\n" +
            "void main() {\n" +
            "    gl_Position = projMX * vec4(position, 0, 1);\n" +
            "    texCoords = position;\n" +
            "}\n";
    
}
