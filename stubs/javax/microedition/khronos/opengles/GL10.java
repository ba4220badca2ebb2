/*
 * Stand-in for JSR-239 (Java Binding for OpenGL ES, javax.microedition.khronos), which no package
 * registry serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.khronos.opengles;

import java.nio.Buffer;

/**
 * Declares only the GL10 constants and calls the game uses, and their constant values match the
 * OpenGL ES 1.0 enums. The real JSR-239 interface has many more members, including float forms of
 * most calls such as glColor4f, glTranslatef and glRotatef. Code that compiles against this stub
 * uses only the fixed-point and integer forms listed here, plus glFogf and glTexParameterf.
 * Nothing implements the interface here, so no call draws anything.
 */
public interface GL10 extends GL {

    int GL_TRIANGLES = 0x0004;
    int GL_TRIANGLE_STRIP = 0x0005;
    int GL_DEPTH_BUFFER_BIT = 0x0100;
    int GL_LESS = 0x0201;
    int GL_GREATER = 0x0204;
    int GL_SRC_ALPHA = 0x0302;
    int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    int GL_BACK = 0x0405;
    int GL_FRONT_AND_BACK = 0x0408;
    int GL_CCW = 0x0901;
    int GL_CULL_FACE = 0x0B44;
    int GL_LIGHTING = 0x0B50;
    int GL_LIGHT_MODEL_TWO_SIDE = 0x0B52;
    int GL_LIGHT_MODEL_AMBIENT = 0x0B53;
    int GL_FOG = 0x0B60;
    int GL_FOG_START = 0x0B63;
    int GL_FOG_END = 0x0B64;
    int GL_FOG_MODE = 0x0B65;
    int GL_FOG_COLOR = 0x0B66;
    int GL_DEPTH_TEST = 0x0B71;
    int GL_NORMALIZE = 0x0BA1;
    int GL_ALPHA_TEST = 0x0BC0;
    int GL_DITHER = 0x0BD0;
    int GL_BLEND = 0x0BE2;
    int GL_SCISSOR_TEST = 0x0C11;
    int GL_PERSPECTIVE_CORRECTION_HINT = 0x0C50;
    int GL_UNPACK_ALIGNMENT = 0x0CF5;
    int GL_MAX_LIGHTS = 0x0D31;
    int GL_TEXTURE_2D = 0x0DE1;
    int GL_FASTEST = 0x1101;
    int GL_NICEST = 0x1102;
    int GL_AMBIENT = 0x1200;
    int GL_DIFFUSE = 0x1201;
    int GL_SPECULAR = 0x1202;
    int GL_POSITION = 0x1203;
    int GL_UNSIGNED_BYTE = 0x1401;
    int GL_UNSIGNED_SHORT = 0x1403;
    int GL_FIXED = 0x140C;
    int GL_EMISSION = 0x1600;
    int GL_SHININESS = 0x1601;
    int GL_MODELVIEW = 0x1700;
    int GL_PROJECTION = 0x1701;
    int GL_TEXTURE = 0x1702;
    int GL_RGBA = 0x1908;
    int GL_LUMINANCE_ALPHA = 0x190A;
    int GL_FLAT = 0x1D00;
    int GL_SMOOTH = 0x1D01;
    int GL_REPLACE = 0x1E01;
    int GL_MODULATE = 0x2100;
    int GL_TEXTURE_ENV_MODE = 0x2200;
    int GL_TEXTURE_ENV = 0x2300;
    int GL_NEAREST = 0x2600;
    int GL_LINEAR = 0x2601;
    int GL_TEXTURE_WRAP_S = 0x2802;
    int GL_TEXTURE_WRAP_T = 0x2803;
    int GL_REPEAT = 0x2901;
    int GL_COLOR_BUFFER_BIT = 0x4000;
    int GL_LIGHT0 = 0x4000;
    int GL_VERTEX_ARRAY = 0x8074;
    int GL_NORMAL_ARRAY = 0x8075;
    int GL_TEXTURE_COORD_ARRAY = 0x8078;

    void glAlphaFuncx(int func, int ref);

    void glBindTexture(int target, int texture);

    void glBlendFunc(int sfactor, int dfactor);

    void glClear(int mask);

    void glClearColorx(int red, int green, int blue, int alpha);

    void glColor4x(int red, int green, int blue, int alpha);

    void glCullFace(int mode);

    void glDepthFunc(int func);

    void glDepthMask(boolean flag);

    void glDepthRangex(int zNear, int zFar);

    void glDisable(int cap);

    void glDisableClientState(int array);

    void glDrawArrays(int mode, int first, int count);

    void glDrawElements(int mode, int count, int type, Buffer indices);

    void glEnable(int cap);

    void glEnableClientState(int array);

    void glFlush();

    void glFogf(int pname, float param);

    void glFogx(int pname, int param);

    void glFogxv(int pname, int[] params, int offset);

    void glFrontFace(int mode);

    void glGenTextures(int n, int[] textures, int offset);

    void glGetIntegerv(int pname, int[] params, int offset);

    String glGetString(int name);

    void glHint(int target, int mode);

    void glLightModelx(int pname, int param);

    void glLightModelxv(int pname, int[] params, int offset);

    void glLightxv(int light, int pname, int[] params, int offset);

    void glLoadIdentity();

    void glLoadMatrixx(int[] m, int offset);

    void glMaterialx(int face, int pname, int param);

    void glMaterialxv(int face, int pname, int[] params, int offset);

    void glMatrixMode(int mode);

    void glNormalPointer(int type, int stride, Buffer pointer);

    void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar);

    void glPixelStorei(int pname, int param);

    void glPopMatrix();

    void glPushMatrix();

    void glScalex(int x, int y, int z);

    void glScissor(int x, int y, int width, int height);

    void glShadeModel(int mode);

    void glTexCoordPointer(int size, int type, int stride, Buffer pointer);

    void glTexEnvx(int target, int pname, int param);

    void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);

    void glTexParameterf(int target, int pname, float param);

    void glTexParameterx(int target, int pname, int param);

    void glTranslatex(int x, int y, int z);

    void glVertexPointer(int size, int type, int stride, Buffer pointer);

    void glViewport(int x, int y, int width, int height);
}
