package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public final class FrameBuffer
{
    private int                      width;
    private int                      height;
    private int                      fbo;
    private Buffer                   color;
    private Buffer                   depth;
    private Buffer                   stencil;


    /** To create a frame buffer with color output only.
     * 
     * @param width Width of the frame buffer in pixels.
     * @param height Height of the frame buffer in pixels.
     * @param colorType Type of buffer used for color output, GL_TEXTURE_2D or GL_RENDERBUFFER.
     * @param colorFormat Format of the color output.
     */
    public FrameBuffer(int width, int height, int colorType, int colorFormat)
    {
        create(width, height, colorType, colorFormat, 0, 0, 0);
    }


    /** Create a frame buffer with given output buffers.
     * 
     * @param width Width of the frame buffer in pixels.
     * @param height Height of the frame buffer in pixels.
     * @param colorType Type of buffer used for color output, GL_TEXTURE_2D or GL_RENDERBUFFER.
     * @param colorFormat Format of the color output.
     * @param depthType Type of buffer used for depth output. Legal value for non zero depth buffer are GL_TEXTURE_2D or GL_RENDERBUFFER.
     * @param depthFormat Depth format of depth output, zero if depth output is not needed.
     * @param stencilFormat Format of stencil output, zero if stencil output is not needed.
     */
    public FrameBuffer(int width, int height,
                       int colorType, int colorFormat,
                       int depthType, int depthFormat,
                       int stencilFormat)
    {
        create(width, height,
               colorType, colorFormat,
               depthType, depthFormat,
               stencilFormat);
    }


    /** Binds this FrameBuffer for rendering.
     */
    public void bind()
    {
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);
    }


    /** Destroys this FrameBuffer, detaching and deleting its output buffers.
     */
    public void destroy()
    {
        // detach buffers
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);
        // Detaching relies on the frame buffer being bound just above. Each output is deleted and
        // set to null, so a second destroy skips the attachments.
        if ( color != null )
        {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER,
                                              GL20.GL_COLOR_ATTACHMENT0,
                                              GL20.GL_RENDERBUFFER,
                                              0);
            color.delete();
            color = null;
        }
        if ( depth != null )
        {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER,
                                              GL20.GL_DEPTH_ATTACHMENT,
                                              GL20.GL_RENDERBUFFER,
                                              0);
            depth.delete();
            depth = null;
        }
        if ( stencil != null )
        {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER,
                                              GL20.GL_STENCIL_ATTACHMENT,
                                              GL20.GL_RENDERBUFFER,
                                              0);
            stencil.delete();
            stencil = null;
        }

        // delete frame buffer
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
        IntBuffer idBuffer = Utility.newIntBuffer(1);
        idBuffer.put(fbo);
        idBuffer.position(0);
        GL20.gl.glDeleteFramebuffers(1, idBuffer);
    }


    /** Set parameters for color texture if it is a texture buffer.
     * 
     * @param filterMode Can be one of texture filter mode constants.
     * @param wrapMode Can be one of texture wrap mode constants.
     */
    public void setColorTextureParams(int filterMode, int wrapMode)
    {
        // Does nothing when there is no color output or when it is a render buffer.
        if ( color != null && color.isTextureBuffer() )
            color.setTextureParams(filterMode, wrapMode);
    }


    /**
     * @return The width of this FrameBuffer.
     */
    public int getWidth()
    {
        return width;
    }


    /**
     * @return The height of this FrameBuffer.
     */
    public int getHeight()
    {
        return height;
    }


    /** Returns the texture id of the color output.
     * 
     * @return Texture id if the color output is a texture, 0 otherwise.
     */
    public int getColorTexture()
    {
        // Returns 0 whenever getColorTextureData yields null.
        TextureManager.TextureInfo data = getColorTextureData();
        return data != null ? data.glID : 0;
    }


    public TextureManager.TextureInfo getColorTextureData()
    {
        TextureManager.TextureInfo data = null;

        // Returns null when there is no color output, or when the color output is a render buffer.
        if ( color!=null )
            if ( color.isTextureBuffer() )
                data = color.data;
            else
                data = null;

        return data;
    }


    /** Bind the color texture to the active texture unit.
     */
    public void bindColorTexture()
    {
        // Binds texture 0 when the color output is not a texture, which unbinds GL_TEXTURE_2D on
        // the active unit.
        GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, getColorTexture());
    }


    /** Returns the texture id of the depth output.
     * 
     * @return Texture id if the depth output is a texture, 0 otherwise.
     */
    public int getDepthTexture()
    {
        int id = 0;
        // Returns 0 when there is no depth output or when it is a render buffer.
        if ( depth != null &&depth.isTextureBuffer() )
            id = depth.data.glID;
        return id;
    }


    private void create(int width, int height,
                        int colorType, int colorFormat,
                        int depthType, int depthFormat,
                        int stencilFormat)
    {
        // create may run only once per instance, because any generated fbo id is above zero. A
        // second call throws instead of leaking the first frame buffer.
        if ( fbo > 0 )
            throw new RuntimeException("Called FrameBuffer.create() after already created.");

        // Width and height must be stored before any Buffer is built, because Buffer reads them
        // from the outer instance to size its storage and its TextureInfo.
        this.width = width;
        this.height = height;

        // create frame buffer
        IntBuffer idBuffer = Utility.newIntBuffer(1);
        GL20.gl.glGenFramebuffers(1, idBuffer);
        fbo = idBuffer.get(0);
        // The frame buffer must stay bound while attach runs and while its status is checked,
        // since those calls act on the currently bound GL_FRAMEBUFFER.
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);

        // create and attach color buffer
        if ( colorType!=0 && colorFormat!=0 )
        {
            color = new Buffer(colorType, colorFormat);
            attach(GL20.GL_COLOR_ATTACHMENT0, color);
        }

        // create and attach depth buffer
        if ( depthType!=0 && depthFormat!=0 )
        {
            depth = new Buffer(depthType, depthFormat);
            attach(GL20.GL_DEPTH_ATTACHMENT, depth);
        }

        // create and attach stencil buffer
        if ( stencilFormat!=0 )
        {
            stencil = new Buffer(GL20.GL_RENDERBUFFER, stencilFormat);
            attach(GL20.GL_STENCIL_ATTACHMENT, stencil);
        }

        // check frame buffer status
        int status = GL20.gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);
        // When the status check fails, the frame buffer and its attached buffers are deleted and
        // unbound before the exception is thrown.
        if ( GL20.GL_FRAMEBUFFER_COMPLETE != status )
        {
            if ( status==GL20.GL_FRAMEBUFFER_UNSUPPORTED )
                SysLog.writeD("Framebuffer.create(): GL_FRAMEBUFFER_UNSUPPORTED, check buffer format for compatibility!");
            destroy();
            throw new RuntimeException("FrameBuffer not complete: "+status);
        }

        // unbind frame buffer
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
    }


    private void attach(int attachType, Buffer buffer)
    {
        if ( buffer.isTextureBuffer() )
            GL20.gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER,
                                           attachType,
                                           GL20.GL_TEXTURE_2D,
                                           buffer.data.glID,
                                           0);
        else if ( buffer.isRenderBuffer() )
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER,
                                              attachType,
                                              GL20.GL_RENDERBUFFER,
                                              buffer.data.glID);
    }


    /**
     * Wraps one output attachment. The GL object type is kept in data.glType, and the GL id is
     * kept in data.glID. Both the texture size and the stored size are the frame buffer size.
     */
    private class Buffer
    {
        public final int storage;
        public final int format;
        public final TextureManager.TextureInfo data;


        public Buffer(int type, int format)
        {
            // a half float format is stored as RGBA with half float components
            if ( 36193 == format )
            {
                this.storage = 36193;
                this.format = GL20.GL_RGBA;
            }
            // a depth texture takes 16 bit components, as byte depth is not accepted
            else if ( GLES20.GL_DEPTH_COMPONENT == format )
            {
                this.storage = GLES20.GL_UNSIGNED_SHORT;
                this.format = format;
            }
            else
            {
                this.storage = GL20.GL_UNSIGNED_BYTE;
                this.format = format;
            }

            // If the type is neither GL_TEXTURE_2D nor GL_RENDERBUFFER, the id stays 0 and the
            // buffer reports false from both isTextureBuffer and isRenderBuffer. attach and delete
            // then do nothing for it.
            int id = 0;
            if ( GL20.GL_TEXTURE_2D == type )
                id = newTextureBuffer();
            else if ( GL20.GL_RENDERBUFFER == type )
                id = newRenderBuffer();

            // The texture size and the image size are both given as the frame buffer's width and
            // height. The final argument is false.
            this.data = new TextureManager.TextureInfo(id,
                                                       type,
                                                       FrameBuffer.this.width,
                                                       FrameBuffer.this.height,
                                                       FrameBuffer.this.width,
                                                       FrameBuffer.this.height,
                                                       false);
        }


        /**
         * Releases only the GL object. The FrameBuffer attachment is cleared by the caller
         * beforehand.
         */
        public void delete()
        {
            IntBuffer idBuffer = Utility.newIntBuffer(1);
            idBuffer.put(0, data.glID);
            idBuffer.position(0);

            if ( isTextureBuffer() )
                GL20.gl.glDeleteTextures(1, idBuffer);
            else if ( isRenderBuffer() )
                GL20.gl.glDeleteRenderbuffers(1, idBuffer);
        }


        public boolean isTextureBuffer()
        {
            return GL20.GL_TEXTURE_2D == data.glType;
        }


        public boolean isRenderBuffer()
        {
            return GL20.GL_RENDERBUFFER == data.glType;
        }


        /**
         * Applies one wrap mode to both S and T, and one filter mode to both minification and
         * magnification. The texture is bound to the active unit during the call, and
         * GL_TEXTURE_2D is left unbound afterwards.
         */
        public void setTextureParams(int filterMode, int wrapMode)
        {
            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, data.glID);

            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_WRAP_S,
                                    wrapMode);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_WRAP_T,
                                    wrapMode);

            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_MIN_FILTER,
                                    filterMode);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_MAG_FILTER,
                                    filterMode);

            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        }


        /**
         * The texture is bound to the active unit only while it is configured. GL_TEXTURE_2D is
         * unbound on return.
         */
        private int newTextureBuffer()
        {
            IntBuffer idBuffer = Utility.newIntBuffer(1);
            GL20.gl.glGenTextures(1, idBuffer);
            int id = idBuffer.get(0);

            // set up texture
            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, id);
            // Allocates uninitialised storage at mip level 0 with no border. The internal format
            // and the pixel format are the same value.
            GL20.gl.glTexImage2D(GL20.GL_TEXTURE_2D,
                                 0,
                                 this.format,
                                 FrameBuffer.this.width,
                                 FrameBuffer.this.height,
                                 0,
                                 this.format,
                                 this.storage,
                                 null);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_WRAP_S,
                                    GL20.GL_CLAMP_TO_EDGE);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_WRAP_T,
                                    GL20.GL_CLAMP_TO_EDGE);
            // Textures whose storage is 36193 get GL_NEAREST filtering. All other textures get
            // GL_LINEAR. setTextureParams can override this later.
            int filter = 36193 == storage ?
                    GL20.GL_NEAREST : GL20.GL_LINEAR;
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_MIN_FILTER,
                                    filter);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D,
                                    GL20.GL_TEXTURE_MAG_FILTER,
                                    filter);

            // unbind texture
            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);

            return id;
        }


        private int newRenderBuffer()
        {
            IntBuffer idBuffer = Utility.newIntBuffer(1);
            GL20.gl.glGenRenderbuffers(1, idBuffer);
            int id = idBuffer.get(0);

            GL20.gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, id);
            // The render buffer is sized to the frame buffer, using the format chosen in the
            // constructor.
            GL20.gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER,
                                          this.format,
                                          FrameBuffer.this.width,
                                          FrameBuffer.this.height);
            GL20.gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, 0);

            return id;
        }

    }

}
