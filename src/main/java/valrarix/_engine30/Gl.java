/*
 * Wraps the OpenGL ES 2.0 calls the engine uses behind an abstract class with one shared
 * implementation, instance, whose methods each forward to the matching GLES20 function. Alongside
 * it sits a static capability cache. initialize() fills it from the current context with the
 * vendor, renderer, compressed texture formats, maximum texture size and extension string, and the
 * static getters and isValidTextureFormat read it, seeing the defaults that clearCaches() restores
 * until then. checkError() drains and logs pending GL errors, prints the call stack and then calls
 * resetState(), which drives the fixed-function state to the GLES defaults. Every call acts on the
 * EGL context current on the calling thread, so initialize() belongs after that context exists.
 */
package valrarix._engine30;

import static android.opengl.GLES20.*;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Locale;

public abstract class Gl {

    /**
     * Created during static initialization, before any context exists; creating it issues no GL
     * calls, since GlesApi declares no constructor or fields.
     */
    public static final Gl instance = new GlesApi();

    // these are filled in by initialize()
    public static String vendor = "not enumerated", renderer = "not enumerated";

    /**
     * Space-separated extension names read from GL_EXTENSIONS; only searched for the half float
     * extension.
     */
    private static String extensions = "";

    /**
     * Holds 64 until initialize() runs, and again after clearCaches().
     */
    private static int maxTextureSize = 64;
    /**
     * Declared after maxTextureSize, so static initialization computes it from 64.
     */
    private static int powerOfTwoMaxTextureSize = EngineUtils.nextPowerOfTwo(maxTextureSize);

    /**
     * Set only at the end of initialize(), so a throw partway through leaves it false.
     */
    private static boolean initialized = false;

    /**
     * Stays false until initialize() finds the extension name.
     */
    private static boolean halfFloatSupported = false;

    /**
     * Compressed format enums reported by the context; empty until initialize().
     */
    private static int[] supportedFormats = new int[0];

    /**
     * Must run with a GL context current. Although it is an instance method, it writes only static
     * fields, so the values it reads are shared by every caller.
     */
    public final void initialize() {
        vendor = new String(getString(GL_VENDOR));
        renderer = new String(getString(GL_RENDERER));

        IntBuffer temp = EngineUtils.allocateIntBuffer(1);
        // The count is queried first because GL_COMPRESSED_TEXTURE_FORMATS writes that many ints,
        // and the buffer must be sized to hold them.
        getIntegerv(GL_NUM_COMPRESSED_TEXTURE_FORMATS, temp);
        IntBuffer formats = EngineUtils.allocateIntBuffer(temp.get(0));
        getIntegerv(GL_COMPRESSED_TEXTURE_FORMATS, formats);

        supportedFormats = new int[temp.get(0)];
        // Copies temp.get(0) values into the array; with a count of 0 the array stays empty and
        // only the five base formats pass isValidTextureFormat.
        formats.get(supportedFormats);

        temp = EngineUtils.allocateIntBuffer(1);
        getIntegerv(GL_MAX_TEXTURE_SIZE, temp);
        maxTextureSize = temp.get(0);
        powerOfTwoMaxTextureSize = EngineUtils.nextPowerOfTwo(maxTextureSize);

        extensions = new String(getString(GL_EXTENSIONS));
        // A substring test on the whole extension string.
        halfFloatSupported = extensions.contains("GL_OES_vertex_half_float");

        initialized = true;
    }

    public static int getMaxTextureSize() {
        ensureReady();
        return maxTextureSize;
    }

    /**
     * Derived from getMaxTextureSize(), so before initialize() it works on the default 64.
     */
    public static int getMaxTextureSizeLog2() {
        return EngineUtils.log2(getMaxTextureSize());
    }

    public static int getPowerOfTwoMaxTextureSize() {
        ensureReady();
        return powerOfTwoMaxTextureSize;
    }

    /**
     * True from the end of a successful initialize() until the next clearCaches().
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Puts the capability cache back to its defaults: the context it described is gone.
     */
    public static void clearCaches() {
        vendor = "not enumerated";
        renderer = "not enumerated";
        extensions = "";
        maxTextureSize = 64;
        powerOfTwoMaxTextureSize = EngineUtils.nextPowerOfTwo(maxTextureSize);
        halfFloatSupported = false;
        supportedFormats = new int[0];
        // initialize() has to run again on the new context before the getters report its real
        // limits.
        initialized = false;
    }

    /** Called once a frame, after drawing. */
    public static void endFrame() {
        // Errors raised anywhere in the frame are reported here, and any that are found also
        // trigger resetState().
        checkError();
    }

    /** GlesApi forwards every call and keeps no GL state of its own, so there is nothing to forget. */
    public void invalidateState() {
    }

    /**
     * Must run on the thread whose context raised the errors, since getError reads that context.
     */
    public static void checkError() {
        // Log any errors alerted.
        int glError = instance.getError();
        boolean hasError = false;
        // glGetError returns and clears one recorded flag per call, so the loop repeats until
        // GL_NO_ERROR to report every pending error, each on its own log line.
        while (glError != GL_NO_ERROR) {
            hasError = true;
            String errorString;
            switch (glError) {
                case GL_INVALID_ENUM:
                    errorString = "GL_INVALID_ENUM";
                    break;
                case GL_INVALID_VALUE:
                    errorString = "GL_INVALID_VALUE";
                    break;
                case GL_INVALID_OPERATION:
                    errorString = "GL_INVALID_OPERATION";
                    break;
                case GL_INVALID_FRAMEBUFFER_OPERATION:
                    errorString = "GL_INVALID_FRAMEBUFFER_OPERATION";
                    break;
                case GL_OUT_OF_MEMORY:
                    errorString = "GL_OUT_OF_MEMORY";
                    break;
                default:
                    // Unlisted codes are shown in hex, for example 4096 logs as UNKNOWN (0x1000).
                    errorString = String.format(Locale.ENGLISH, "UNKNOWN (0x%x)", glError);
            }
            Log2.log("OpenGL error: " + errorString);
            glError = instance.getError();
        }
        // The stack is printed once per call, after all the error lines, not once per error.
        if (hasError) {
            Log2.log("Stack trace: ");
            StackTraceElement[] elements = EngineUtils.getStackTrace();
            // Starts at index 1, so the first element EngineUtils.getStackTrace() returns is not
            // logged.
            for (int i = 1; i < elements.length; i++) {
                StackTraceElement st = elements[i];
                Log2.logf(
                        "    %s.%s()   (%s: %d)",
                        st.getClassName(), st.getMethodName(), st.getFileName(), st.getLineNumber());
            }
            // State is reset only when an error was seen, so an error-free frame costs a single
            // getError call.
            resetState();
        }
    }

    /** Toggles the OpenGl states and then sets them to their default values. */
    public static void resetState() {
        // Every value in this first pass differs from the one the second pass sets, so each
        // setting is sent to the driver twice with a change in between.
        Gl.instance.lineWidth(0.45f);
        Gl.instance.enable(GL_CULL_FACE);
        Gl.instance.cullFace(GL_FRONT);
        Gl.instance.frontFace(GL_CW);

        instance.polygonOffset(1.33f, 0.26f);

        Gl.instance.enable(GL_POLYGON_OFFSET_FILL);
        Gl.instance.enable(GL_SCISSOR_TEST);
        Gl.instance.enable(GL_STENCIL_TEST);
        Gl.instance.enable(GL_DEPTH_TEST);
        Gl.instance.depthFunc(GL_GREATER);
        Gl.instance.enable(GL_BLEND);
        instance.blendFunc(GL_ZERO, GL_ONE);

        Gl.instance.disable(GL_DITHER);
        // With all color writes off and blendFunc(GL_ZERO, GL_ONE), nothing drawn during this pass
        // could alter the color buffer.
        Gl.instance.colorMask(false, false, false, false);
        Gl.instance.depthMask(false);
        Gl.instance.stencilMask(0);
        Gl.instance.clearColor(1.0f, 1.0f, 1.0f, 1.0f);
        Gl.instance.clearDepth(0.0f);
        Gl.instance.clearStencil(1);

        // Second pass: these are the values left in effect afterwards. Dither ends up enabled and
        // blending disabled with GL_ONE, GL_ZERO. The stencil write mask ends with every bit
        // writable.
        Gl.instance.lineWidth(1.0f);
        Gl.instance.disable(GL_CULL_FACE);
        Gl.instance.cullFace(GL_BACK);
        Gl.instance.frontFace(GL_CCW);

        instance.polygonOffset(0, 0);

        Gl.instance.disable(GL_POLYGON_OFFSET_FILL);
        Gl.instance.disable(GL_SCISSOR_TEST);
        Gl.instance.disable(GL_STENCIL_TEST);
        Gl.instance.disable(GL_DEPTH_TEST);
        Gl.instance.depthFunc(GL_LESS);
        Gl.instance.disable(GL_BLEND);
        instance.blendFunc(GL_ONE, GL_ZERO);

        // Dither is the only capability the defaults leave enabled, so it is toggled the opposite
        // way to the others.
        Gl.instance.enable(GL_DITHER);
        Gl.instance.colorMask(true, true, true, true);
        Gl.instance.depthMask(true);
        // ~0 sets all 32 bits, so every stencil bit is writable whatever the stencil buffer's
        // depth.
        Gl.instance.stencilMask(~0);
        Gl.instance.clearColor(0.0f, 0.0f, 0.0f, 0.0f);

        Gl.instance.clearDepth(1.0f);
        // These three clear values match the GL defaults, so a later clear behaves as on a fresh
        // context.
        Gl.instance.clearStencil(0);
    }

    private static void ensureReady() {
        // don't do anything
    }

    /** Returns true if half floats are supported, otherwise false. */
    public final boolean isHalfFloatSupported() {
        ensureReady();
        return halfFloatSupported;
    }

    /** Returns true if the texture format is supported, otherwise false. */
    public static boolean isValidTextureFormat(int format) {
        ensureReady();
        // The five uncompressed base formats of GLES 2.0 are accepted without a lookup; any other
        // value must appear in the compressed format list read by initialize().
        switch (format) {
            case GL_ALPHA:
            case GL_RGBA:
            case GL_RGB:
            case GL_LUMINANCE:
            case GL_LUMINANCE_ALPHA:
                return true;
            default:
                boolean validFormat = false;
                // Before initialize() the list is empty, so every non-base format is rejected.
                for (int i = 0; i < supportedFormats.length; i++) {
                    if (format == supportedFormats[i]) {
                        validFormat = true;
                        break;
                    }
                }
                return validFormat;
        }
    }

    /**
     * Each abstract method mirrors the GLES20 function of the same name without the gl prefix and
     * takes the same arguments in the same order.
     */
    public abstract void viewport(int x, int y, int width, int height);

    public abstract void clearColor(float red, float green, float blue, float alpha);

    /**
     * GLES 2.0 clamps the depth clear value to 0..1.
     */
    public abstract void clearDepth(float depth);

    public abstract void clearStencil(int s);

    public abstract void lineWidth(float width);

    public abstract void polygonOffset(float factor, float units);

    public abstract void colorMask(boolean red, boolean green, boolean blue, boolean alpha);

    public abstract void depthMask(boolean flag);

    public abstract void disable(int cap);

    public abstract void depthFunc(int func);

    public abstract void enable(int cap);

    public abstract void blendFunc(int sfactor, int dfactor);

    public abstract void stencilMask(int mask);

    public abstract void cullFace(int mode);

    public abstract void frontFace(int mode);

    public abstract void clear(int mask);

    /**
     * Blocks until all previously issued GL commands have completed.
     */
    public abstract void finish();

    /**
     * Returns GL_FRAMEBUFFER_COMPLETE when the framebuffer bound to target can be drawn to,
     * otherwise a status enum saying why not.
     */
    public abstract int checkFramebufferStatus(int target);

    /**
     * level is the mip level that is attached; texture 0 detaches whatever is at that point.
     */
    public abstract void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level);

    /**
     * Passing renderbuffer 0 detaches whatever is attached at that point, texture or renderbuffer.
     */
    public abstract void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);

    /**
     * Writes n new names into the buffer, starting at its position.
     */
    public abstract void genTextures(int n, IntBuffer textures);

    public abstract void activeTexture(int texture);

    public abstract void bindTexture(int target, int texture);

    /**
     * pixels may be null, which allocates storage of the given size without uploading any data.
     */
    public abstract void texImage2D(
            int target,
            int level,
            int internalFormat,
            int width,
            int height,
            int border,
            int format,
            int type,
            Buffer pixels);

    public abstract void compressedTexImage2D(
            int target,
            int level,
            int internalFormat,
            int width,
            int height,
            int border,
            int imageSize,
            Buffer data);

    public abstract void texParameterf(int target, int pname, float param);

    public abstract void texParameteri(int target, int pname, int param);

    public abstract void uniform1f(int location, float v0);

    public abstract void uniform1i(int location, int v0);

    public abstract void uniform3f(int location, float v0, float v1, float v2);

    public abstract void uniform4f(int location, float v0, float v1, float v2, float v3);

    /**
     * value must hold 16 floats per matrix, and GLES 2.0 requires transpose to be false.
     */
    public abstract void uniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value);

    public abstract void genRenderbuffers(int n, IntBuffer renderbuffers);

    public abstract void renderbufferStorage(int target, int internalformat, int width, int height);

    public abstract void genBuffers(int n, IntBuffer buffers);

    public abstract void bindRenderbuffer(int target, int renderbuffer);

    public abstract void deleteRenderbuffers(int n, IntBuffer renderbuffers);

    public abstract void deleteTextures(int n, IntBuffer textures);

    public abstract void genFramebuffers(int n, IntBuffer framebuffers);

    /**
     * Framebuffer 0 is the window surface provided by EGL.
     */
    public abstract void bindFramebuffer(int target, int framebuffer);

    public abstract void deleteFramebuffers(int n, IntBuffer framebuffers);

    public abstract void bindBuffer(int target, int buffer);

    /**
     * size is in bytes, not elements.
     */
    public abstract void bufferData(int target, int size, Buffer data, int usage);

    public abstract void deleteBuffers(int n, IntBuffer buffers);

    public abstract int createProgram();

    public abstract int createShader(int type);

    public abstract void attachShader(int program, int shader);

    public abstract void shaderSource(int shader, String source);

    public abstract void compileShader(int shader);

    public abstract void linkProgram(int program);

    /**
     * pname picks the value; GL_COMPILE_STATUS, for example, writes GL_TRUE or GL_FALSE into
     * params.
     */
    public abstract void getShaderiv(int shader, int pname, IntBuffer params);

    public abstract void getProgramiv(int program, int pname, IntBuffer params);

    public abstract String getShaderInfoLog(int shader);

    public abstract String getProgramInfoLog(int program);

    public abstract void detachShader(int program, int shader);

    public abstract void deleteShader(int shader);

    public abstract void deleteProgram(int program);

    /**
     * Program 0 leaves no program in use.
     */
    public abstract void useProgram(int program);

    public abstract void disableVertexAttribArray(int index);

    public abstract void enableVertexAttribArray(int index);

    /**
     * offset is a byte offset into the buffer currently bound to GL_ARRAY_BUFFER, not a client
     * pointer.
     */
    public abstract void vertexAttribPointer(
            int index,
            int size,
            int type,
            boolean normalized,
            int stride,
            int offset);

    /**
     * Returns -1 when the name is not an active attribute of the linked program.
     */
    public abstract int getAttribLocation(int program, String name);

    /**
     * Returns -1 when the name is not an active uniform; GL ignores uniform calls made with
     * location -1.
     */
    public abstract int getUniformLocation(int program, String name);

    /**
     * Writes into data from its position, so the caller must size it for the query.
     */
    public abstract void getIntegerv(int pname, IntBuffer data);

    /**
     * offset is a byte offset into the buffer bound to GL_ELEMENT_ARRAY_BUFFER.
     */
    public abstract void drawElements(int mode, int count, int type, int offset);

    /**
     * Returns and clears one error flag per call, GL_NO_ERROR once none remain.
     */
    public abstract int getError();

    public abstract String getString(int name);

    /**
     * Forwarding implementation: each override calls the GLES20 static function of the same name,
     * so arguments and results pass through unchanged, and GL errors surface only through
     * getError().
     */
    private static class GlesApi extends Gl {
        @Override
        public void activeTexture(int texture) {
            GLES20.glActiveTexture(texture);
        }

        @Override
        public void viewport(int x, int y, int width, int height) {
            GLES20.glViewport(x, y, width, height);
        }

        @Override
        public void clearColor(float red, float green, float blue, float alpha) {
            GLES20.glClearColor(red, green, blue, alpha);
        }

        @Override
        public void clearDepth(float depth) {
            // GLES 2.0 has only the float variant, glClearDepthf.
            GLES20.glClearDepthf(depth);
        }

        @Override
        public void clearStencil(int s) {
            GLES20.glClearStencil(s);
        }

        @Override
        public void lineWidth(float width) {
            GLES20.glLineWidth(width);
        }

        @Override
        public void polygonOffset(float factor, float units) {
            GLES20.glPolygonOffset(factor, units);
        }

        @Override
        public void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
            GLES20.glColorMask(red, green, blue, alpha);
        }

        @Override
        public void depthMask(boolean flag) {
            GLES20.glDepthMask(flag);
        }

        @Override
        public void disable(int cap) {
            GLES20.glDisable(cap);
        }

        @Override
        public void depthFunc(int func) {
            GLES20.glDepthFunc(func);
        }

        @Override
        public void enable(int cap) {
            GLES20.glEnable(cap);
        }

        @Override
        public void blendFunc(int sfactor, int dfactor) {
            GLES20.glBlendFunc(sfactor, dfactor);
        }

        @Override
        public void stencilMask(int mask) {
            GLES20.glStencilMask(mask);
        }

        @Override
        public void cullFace(int mode) {
            GLES20.glCullFace(mode);
        }

        @Override
        public void frontFace(int mode) {
            GLES20.glFrontFace(mode);
        }

        @Override
        public void clear(int mask) {
            GLES20.glClear(mask);
        }

        @Override
        public void finish() {
            GLES20.glFinish();
        }

        @Override
        public int checkFramebufferStatus(int target) {
            return GLES20.glCheckFramebufferStatus(target);
        }

        @Override
        public void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
            GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
        }

        @Override
        public void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
            GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
        }

        @Override
        public void genTextures(int n, IntBuffer textures) {
            GLES20.glGenTextures(n, textures);
        }

        @Override
        public void bindTexture(int target, int texture) {
            GLES20.glBindTexture(target, texture);
        }

        @Override
        public void texImage2D(
                int target,
                int level,
                int internalFormat,
                int width,
                int height,
                int border,
                int format,
                int type,
                Buffer pixels) {
            GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
        }

        @Override
        public void compressedTexImage2D(
                int target,
                int level,
                int internalFormat,
                int width,
                int height,
                int border,
                int imageSize,
                Buffer data) {
            GLES20.glCompressedTexImage2D(target, level, internalFormat, width, height, border, imageSize, data);
        }

        @Override
        public void texParameterf(int target, int pname, float param) {
            GLES20.glTexParameterf(target, pname, param);
        }

        @Override
        public void texParameteri(int target, int pname, int param) {
            GLES20.glTexParameteri(target, pname, param);
        }

        @Override
        public void uniform1f(int location, float v0) {
            GLES20.glUniform1f(location, v0);
        }

        @Override
        public void uniform1i(int location, int v0) {
            GLES20.glUniform1i(location, v0);
        }

        @Override
        public void uniform3f(int location, float v0, float v1, float v2) {
            GLES20.glUniform3f(location, v0, v1, v2);
        }

        @Override
        public void uniform4f(int location, float v0, float v1, float v2, float v3) {
            GLES20.glUniform4f(location, v0, v1, v2, v3);
        }

        @Override
        public void uniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
            GLES20.glUniformMatrix4fv(location, count, transpose, value);
        }

        @Override
        public void genRenderbuffers(int n, IntBuffer renderbuffers) {
            GLES20.glGenRenderbuffers(n, renderbuffers);
        }

        @Override
        public void renderbufferStorage(int target, int internalformat, int width, int height) {
            GLES20.glRenderbufferStorage(target, internalformat, width, height);
        }

        @Override
        public void genBuffers(int n, IntBuffer buffers) {
            GLES20.glGenBuffers(n, buffers);
        }

        @Override
        public void bindRenderbuffer(int target, int renderbuffer) {
            GLES20.glBindRenderbuffer(target, renderbuffer);
        }

        @Override
        public void deleteRenderbuffers(int n, IntBuffer renderbuffers) {
            GLES20.glDeleteRenderbuffers(n, renderbuffers);
        }

        @Override
        public void deleteTextures(int n, IntBuffer textures) {
            GLES20.glDeleteTextures(n, textures);
        }

        @Override
        public void genFramebuffers(int n, IntBuffer framebuffers) {
            GLES20.glGenFramebuffers(n, framebuffers);
        }

        @Override
        public void bindFramebuffer(int target, int framebuffer) {
            GLES20.glBindFramebuffer(target, framebuffer);
        }

        @Override
        public void deleteFramebuffers(int n, IntBuffer framebuffers) {
            GLES20.glDeleteFramebuffers(n, framebuffers);
        }

        @Override
        public void bindBuffer(int target, int buffer) {
            GLES20.glBindBuffer(target, buffer);
        }

        @Override
        public void bufferData(int target, int size, Buffer data, int usage) {
            GLES20.glBufferData(target, size, data, usage);
        }

        @Override
        public void deleteBuffers(int n, IntBuffer buffers) {
            GLES20.glDeleteBuffers(n, buffers);
        }

        @Override
        public int createProgram() {
            return GLES20.glCreateProgram();
        }

        @Override
        public int createShader(int type) {
            return GLES20.glCreateShader(type);
        }

        @Override
        public void attachShader(int program, int shader) {
            GLES20.glAttachShader(program, shader);
        }

        @Override
        public void shaderSource(int shader, String source) {
            GLES20.glShaderSource(shader, source);
        }

        @Override
        public void compileShader(int shader) {
            GLES20.glCompileShader(shader);
        }

        @Override
        public void linkProgram(int program) {
            GLES20.glLinkProgram(program);
        }

        @Override
        public void getShaderiv(int shader, int pname, IntBuffer params) {
            GLES20.glGetShaderiv(shader, pname, params);
        }

        @Override
        public void getProgramiv(int program, int pname, IntBuffer params) {
            GLES20.glGetProgramiv(program, pname, params);
        }

        @Override
        public String getShaderInfoLog(int shader) {
            return GLES20.glGetShaderInfoLog(shader);
        }

        @Override
        public String getProgramInfoLog(int program) {
            return GLES20.glGetProgramInfoLog(program);
        }

        @Override
        public void detachShader(int program, int shader) {
            GLES20.glDetachShader(program, shader);
        }

        @Override
        public void deleteShader(int shader) {
            GLES20.glDeleteShader(shader);
        }

        @Override
        public void deleteProgram(int program) {
            GLES20.glDeleteProgram(program);
        }

        @Override
        public void useProgram(int program) {
            GLES20.glUseProgram(program);
        }

        @Override
        public void disableVertexAttribArray(int index) {
            GLES20.glDisableVertexAttribArray(index);
        }

        @Override
        public void enableVertexAttribArray(int index) {
            GLES20.glEnableVertexAttribArray(index);
        }

        @Override
        public void vertexAttribPointer(
                int index,
                int size,
                int type,
                boolean normalized,
                int stride,
                int offset) {
            // Uses the int-offset overload of GLES20, which reads vertex data from the bound array
            // buffer.
            GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
        }

        @Override
        public int getAttribLocation(int program, String name) {
            return GLES20.glGetAttribLocation(program, name);
        }

        @Override
        public int getUniformLocation(int program, String name) {
            return GLES20.glGetUniformLocation(program, name);
        }

        @Override
        public void getIntegerv(int pname, IntBuffer data) {
            GLES20.glGetIntegerv(pname, data);
        }

        @Override
        public void drawElements(int mode, int count, int type, int offset) {
            // Uses the int-offset overload, which reads indices from the bound element array
            // buffer.
            GLES20.glDrawElements(mode, count, type, offset);
        }

        @Override
        public int getError() {
            return GLES20.glGetError();
        }

        @Override
        public String getString(int name) {
            return GLES20.glGetString(name);
        }
    }
}
