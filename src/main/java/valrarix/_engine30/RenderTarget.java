/*
 * Owns one GLES framebuffer object and the GL objects attached to it. Both constructors go through
 * init(), which records the size, creates and binds the framebuffer, builds a texture or
 * renderbuffer for each requested color, depth and stencil attachment through the inner Attachment
 * class, checks completeness and unbinds. bind() makes it the draw target, the color getters
 * expose the color texture when there is one, and release() detaches and deletes every attachment
 * and then the framebuffer. All GL work goes through Gl.instance, so every call needs the context
 * current on the calling thread.
 */
package valrarix._engine30;

import static android.opengl.GLES20.*;

import java.nio.Buffer;
import java.nio.IntBuffer;

public final class RenderTarget {

    /** Half float format/type value of the OES_texture_half_float extension. */
    private static final int GL_HALF_FLOAT_OES = 36193;

    private int width, height;

    private int handle;

    private Attachment colorAttachment;
    private Attachment depthAttachment;
    private Attachment stencilAttachment;

    /**
     * Color only: the zero depth and stencil arguments mean no such attachments are made.
     */
    public RenderTarget(int width, int height, int colorTarget, int colorFormat) {
        init(width, height, colorTarget, colorFormat, 0, 0, 0);
    }

    public RenderTarget(
            int width,
            int height,
            int colorTarget,
            int colorFormat,
            int depthTarget,
            int depthFormat,
            int stencilFormat) {
        init(width, height, colorTarget, colorFormat, depthTarget, depthFormat, stencilFormat);
    }

    private void init(
            int width,
            int height,
            int colorTarget,
            int colorFormat,
            int depthTarget,
            int depthFormat,
            int stencilFormat) {
        // handle is only nonzero once a framebuffer has been generated.
        if (handle > 0) {
            throw new RuntimeException("Called FrameBuffer.create() after already created.");
        }
        // The size is stored before any Attachment is built, because Attachment reads width and
        // height from the outer instance.
        this.width = width;
        this.height = height;

        final IntBuffer intBuffer = EngineUtils.allocateIntBuffer(1);

        Gl.instance.genFramebuffers(1, intBuffer);
        handle = intBuffer.get(0);
        Gl.instance.bindFramebuffer(GL_FRAMEBUFFER, handle);

        // An attachment is made only when both its target and its format are nonzero; a zero in
        // either skips it.
        if (colorTarget != 0 && colorFormat != 0) {
            colorAttachment = new Attachment(colorTarget, colorFormat);
            attach(GL_COLOR_ATTACHMENT0, colorAttachment);
        }

        if (depthTarget != 0 && depthFormat != 0) {
            depthAttachment = new Attachment(depthTarget, depthFormat);
            attach(GL_DEPTH_ATTACHMENT, depthAttachment);
        }

        // Stencil always uses a renderbuffer, so only its format is checked.
        if (stencilFormat != 0) {
            stencilAttachment = new Attachment(GL_RENDERBUFFER, stencilFormat);
            attach(GL_STENCIL_ATTACHMENT, stencilAttachment);
        }

        // Completeness is checked once all attachments are in place. On failure the framebuffer
        // and its attachments are released before the exception is thrown.
        final int status = Gl.instance.checkFramebufferStatus(GL_FRAMEBUFFER);

        if (GL_FRAMEBUFFER_COMPLETE != status) {
            if (status == GL_FRAMEBUFFER_UNSUPPORTED) {
                Log2.log("Framebuffer.create(): GL_FRAMEBUFFER_UNSUPPORTED, check buffer format for compatibility!");
            }
            release();
            // release() has already left the framebuffer binding at 0 when this throws.
            throw new RuntimeException("FrameBuffer not complete: " + status);
        }

        // unbind frame buffer
        Gl.instance.bindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    private void attach(int attachPoint, Attachment attachment) {
        // A target other than texture or renderbuffer leaves id 0 and attaches nothing.
        if (attachment.isTexture()) {
            // Mip level 0 of the texture is attached.
            Gl.instance.framebufferTexture2D(GL_FRAMEBUFFER, attachPoint, GL_TEXTURE_2D, attachment.texture.id, 0);
        } else if (attachment.isRenderbuffer()) {
            Gl.instance.framebufferRenderbuffer(GL_FRAMEBUFFER, attachPoint, GL_RENDERBUFFER, attachment.texture.id);
        }
    }

    public void bind() {
        Gl.instance.bindFramebuffer(GL_FRAMEBUFFER, handle);
    }

    /**
     * Acts only on the attachment fields that are still set, so it also handles the partial state
     * left by a failed init().
     */
    public void release() {
        // bind the buffer
        Gl.instance.bindFramebuffer(GL_FRAMEBUFFER, handle);

        // detach all attachments
        if (colorAttachment != null) {
            // Renderbuffer 0 detaches whatever is attached at this point, including a texture.
            Gl.instance.framebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, 0);
            colorAttachment.delete();
            // Nulling the field makes a second release() skip this attachment.
            colorAttachment = null;
        }
        if (depthAttachment != null) {
            Gl.instance.framebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, 0);
            depthAttachment.delete();
            depthAttachment = null;
        }
        if (stencilAttachment != null) {
            Gl.instance.framebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, 0);
            stencilAttachment.delete();
            stencilAttachment = null;
        }

        // unbind the buffer
        Gl.instance.bindFramebuffer(GL_FRAMEBUFFER, 0);

        // delete the frame buffer
        final IntBuffer temp = EngineUtils.allocateIntBuffer(1);
        // The relative put moves the position to 1; rewinding lets deleteFramebuffers read the
        // handle from the start.
        temp.put(handle);
        ((Buffer) temp).position(0);
        Gl.instance.deleteFramebuffers(1, temp);
    }


    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorTextureHandle() {
        ImageUtils.TextureResult texture = getColorTexture();
        // Gives 0 when the color attachment is a renderbuffer or absent, in which case
        // bindColorTexture() binds texture 0.
        return (texture != null) ? texture.id : 0;
    }

    public ImageUtils.TextureResult getColorTexture() {
        return (colorAttachment != null && colorAttachment.isTexture()) ? colorAttachment.texture : null;
    }

    public void bindColorTexture() {
        Gl.instance.bindTexture(GL_TEXTURE_2D, getColorTextureHandle());
    }

    /**
     * One attachment's GL object. texture.id names a texture or a renderbuffer, depending on
     * texture.target.
     */
    private class Attachment {

        public final int type;
        public final int format;
        public final ImageUtils.TextureResult texture;

        public Attachment(final int target, final int format) {
            // a half float format becomes an RGBA texture with half float components
            if (GL_HALF_FLOAT_OES == format) {
                this.type = GL_HALF_FLOAT_OES;
                this.format = GL_RGBA;
            } else {
                this.type = GL_UNSIGNED_BYTE;
                this.format = format;
            }
            // type and format must already be set here, since createTexture() and
            // createRenderbuffer() read them.
            final int id =
                    (GL_TEXTURE_2D == target)
                            ? createTexture()
                            : (GL_RENDERBUFFER == target)
                                    ? createRenderbuffer()
                                    : 0;
            this.texture = new ImageUtils.TextureResult(
                    id,
                    target,
                    RenderTarget.this.width,
                    RenderTarget.this.height,
                    RenderTarget.this.width,
                    RenderTarget.this.height,
                    false);
        }

        private int createTexture() {
            final IntBuffer tex = EngineUtils.allocateIntBuffer(1);

            // generate, bind, specify
            Gl.instance.genTextures(1, tex);
            final int texture = tex.get(0);
            Gl.instance.bindTexture(GL_TEXTURE_2D, texture);
            // Null pixels allocate width x height storage with no upload; GLES 2.0 requires the
            // internal format to equal format, hence format is passed twice.
            Gl.instance.texImage2D(
                    GL_TEXTURE_2D, 0, format, RenderTarget.this.width, RenderTarget.this.height, 0, format, type, null);

            // parameters
            Gl.instance.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            // Clamp-to-edge wrapping and no mipmaps keep a non-power-of-two texture complete under
            // GLES 2.0.
            Gl.instance.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // Half float textures are sampled with nearest filtering, which, unlike linear, needs
            // no extension beyond OES_texture_half_float; other formats use linear.
            final int filter = (GL_HALF_FLOAT_OES == type) ? GL_NEAREST : GL_LINEAR;
            Gl.instance.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
            Gl.instance.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);

            // unbind and return
            Gl.instance.bindTexture(GL_TEXTURE_2D, 0);
            return texture;
        }

        private int createRenderbuffer() {
            final IntBuffer numbers = EngineUtils.allocateIntBuffer(1);
            Gl.instance.genRenderbuffers(1, numbers);
            final int handle = numbers.get(0);
            Gl.instance.bindRenderbuffer(GL_RENDERBUFFER, handle);
            // format serves as the renderbuffer's internal format.
            Gl.instance.renderbufferStorage(GL_RENDERBUFFER, format, RenderTarget.this.width, RenderTarget.this.height);
            Gl.instance.bindRenderbuffer(GL_RENDERBUFFER, 0);
            return handle;
        }

        public void delete() {
            // delete the texture or render buffer
            final IntBuffer temp = EngineUtils.allocateIntBuffer(1);
            // The absolute put leaves the position at 0; the rewind below only guarantees it.
            temp.put(0, texture.id);
            ((Buffer) temp).position(0);
            // An id of 0 from an unknown target matches neither branch, so nothing is deleted.
            if (isTexture()) {
                Gl.instance.deleteTextures(1, temp);
            } else if (isRenderbuffer()) {
                Gl.instance.deleteRenderbuffers(1, temp);
            }
        }

        public boolean isTexture() {
            return GL_TEXTURE_2D == texture.target;
        }

        public boolean isRenderbuffer() {
            return GL_RENDERBUFFER == texture.target;
        }

    }
}
