/*
 * Drives a fixed-function OpenGL ES pipeline through EGL. The constructor binds a display, config,
 * context and window surface, sets global GL state, and configures one GL light per scene light up
 * to the driver's limit. Each frame, render(float) loads the camera view and walks the visible
 * groups, culling them and picking a level of detail. It gives each enabled object a sort key,
 * queues it, sorts the queue and draws each entry through render(Object3D), which rebuilds
 * texture, material and lighting state only when the material changes. render() clears letterbox
 * bars and swaps buffers, restarting the application if the context is lost.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES renderer.
 */
public final class GlRenderer extends RenderPipeline {
    /**
     * Shared by all instances; the constructor fetches it only while it is still null, so later
     * renderers reuse the same EGL object.
     */
    public static EGL10 egl;

    /** Native window handle used for the EGL window surface */
    private Object nativeWindow;
    /**
     * These EGL handles are created in the constructor, released in dispose, and rebound by
     * makeCurrent when no context is current.
     */
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    private EGLConfig eglConfig;
    /** The active GL object */
    public GL10 gl;

    /**
     * Holds the driver's GL_MAX_LIGHTS value. Scene lights at or past this index are disabled at
     * setup and skipped when positions are refreshed each frame.
     */
    private int maxLights;
    /**
     * Scratch vectors and matrices are reused on every call to avoid allocation; their contents
     * only mean something within a single call.
     */
    private Vector3 tempVector = new Vector3();
    private Vector3 viewVector = new Vector3();
    private Matrix4 textureMatrix = new Matrix4();
    private Matrix4 modelViewMatrix = new Matrix4();
    private Matrix4 cameraMatrix = new Matrix4();
    /**
     * hasTexture and lightingEnabled are recomputed only when the material changes, yet they are
     * read for every object to pick client arrays, so objects sharing a material reuse them.
     */
    private boolean hasTexture;
    private boolean lightingEnabled;
    /**
     * Starts each frame true; the first non-opaque object drawn turns blending on and sets this to
     * false for the rest of the frame.
     */
    private boolean blendDisabled;
    /** flips on every frame that advances time, for the texture animation of the groups */
    private boolean blink;

    /**
     * The order matters: a context must exist and be current before getGL and any gl call. If no
     * config matches, the error goes to Application.throwException and the constructor returns
     * early, leaving gl and the lights unset.
     */
    public GlRenderer(RenderConfig config) {
        super(2, config);
        nativeWindow = Application.desktop.getWindowHandle();

        // set up the window surface and context
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
        }
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        // version receives the EGL major and minor numbers but is not read afterwards.
        egl.eglInitialize(eglDisplay, version);

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];

        // Only a depth buffer of at least 16 bits is requested; eglChooseConfig requires the
        // EGL_NONE terminator.
        int[] spec = new int[] {
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_NONE
        };

        // At most one config is written, and numConfig reports whether one was found.
        egl.eglChooseConfig(eglDisplay, spec, configs, configs.length, numConfig);

        if (numConfig[0] == 0) {
            Application.throwException("The device does not support OpenGL: no valid EGLConfig.");
            return;
        }

        eglConfig = configs[0];

        // The context shares no objects with another context and uses default attributes.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, nativeWindow, null);
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        gl = (GL10) eglContext.getGL();
        // GlUtil receives the GL object here, before any of its helpers are called below.
        GlUtil.init(gl);

        // enable module-wide capabilities
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LESS);
        // The reference is GLfixed 16.16, so 1 << 15 is 0.5. Wherever alpha test is enabled,
        // fragments with alpha at or below one half are discarded.
        gl.glAlphaFuncx(GL10.GL_GREATER, 1 << 15);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glCullFace(GL10.GL_BACK);
        // GL will not rescale normals, so lit shading uses the normal buffer exactly as supplied.
        gl.glDisable(GL10.GL_NORMALIZE);
        gl.glDisable(GL10.GL_DITHER);
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);

        // By GL rules, these wrap modes apply to whichever 2D texture is bound at this moment.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        int[] values = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_LIGHTS, values, 0);
        maxLights = values[0];

        // A value of 0 turns two-sided lighting off, so back faces are lit with the front-face
        // equations.
        gl.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, 0);
        // This is a no-op here, because the context bound above is already current.
        makeCurrent();
        int ambientColor = scene.ambientColor;
        // Alpha 255 is passed to GlUtil.colorToFixed with the scene's ambient color.
        gl.glLightModelxv(GL10.GL_LIGHT_MODEL_AMBIENT, GlUtil.colorToFixed(ambientColor, 255), 0);

        // set up one GL light per scene light, as far as the driver supports them
        ObjectList lights = scene.lights;
        int count = scene.lights.size;

        // For example, with 10 scene lights and maxLights 8, lights 0 to 7 are configured and
        // enabled, and GL_LIGHT0+8 and GL_LIGHT0+9 get glDisable.
        for (int i = 0; i < count; i++) {
            int light = GL10.GL_LIGHT0 + i;
            if (i < maxLights) {
                DirectionalLight c = (DirectionalLight) lights.get(i);

                gl.glLightxv(light, GL10.GL_POSITION, GlUtil.vectorToFixed(c.direction, 0), 0);
                // Each light's own ambient term repeats the scene ambient color, in addition to
                // the global light-model ambient.
                gl.glLightxv(light, GL10.GL_AMBIENT, GlUtil.colorToFixed(ambientColor, 255), 0);
                gl.glLightxv(light, GL10.GL_DIFFUSE, GlUtil.colorToFixed(c.diffuseColor, 255), 0);
                gl.glLightxv(light, GL10.GL_SPECULAR, GlUtil.colorToFixed(c.specularColor, 255), 0);
                gl.glEnable(light);
            } else {
                gl.glDisable(light);
            }
        }
    }

    /**
     * Releases the EGL surface, context and display.
     */
    public void dispose() {
        // Unbinding must come before destroying the surface and context, and the display is
        // terminated last.
        nativeWindow = null;
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        GlUtil.release();
    }

    /**
     * The context is rebound only when the thread has no current context; if another context is
     * current, it is left in place.
     */
    public void makeCurrent() {
        if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }
    }

    /**
     * Clears the letterbox bars and swaps the buffers.
     */
    public void render() {
        // Bars are cleared only in windowed mode, and only when the scaled device area is smaller
        // than the target in some axis.
        if (!Desktop.fullScreen) {
            int barWidth = Desktop.offsetX;
            int barHeight = Desktop.offsetY;
            int deviceWidth = Desktop.scaledWidth;
            int deviceHeight = Desktop.scaledHeight;
            int targetWidth = Application.width;
            int targetHeight = Application.height;

            if (deviceHeight < targetHeight || deviceWidth < targetWidth) {
                // clear the bars outside the drawing area
                gl.glEnable(GL10.GL_SCISSOR_TEST);
                gl.glClearColorx(0, 0, 0, 0);

                if (deviceHeight < targetHeight) {
                    // For example, with target height 480 and offsetY 40, the scissor boxes cover
                    // rows 0 to 39 and 440 to 479 (GL's origin is bottom-left), each deviceWidth
                    // wide.
                    gl.glScissor(0, 0, deviceWidth, barHeight);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glScissor(0, targetHeight - barHeight, deviceWidth, barHeight);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                } else if (deviceWidth < targetWidth) {
                    gl.glScissor(0, 0, barWidth, targetHeight);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    // The right bar starts one column earlier and is one column wider. With target
                    // width 800 and offsetX 80, it covers columns 719 to 799.
                    gl.glScissor(targetWidth - barWidth - 1, 0, barWidth + 1, targetHeight);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                }

                gl.glDisable(GL10.GL_SCISSOR_TEST);
            }
        }

        egl.eglSwapBuffers(eglDisplay, eglSurface);
        // eglGetError reports the result of the swap. EGL_CONTEXT_LOST means every GL resource is
        // gone, so the application is restarted with its command line, or "" when there is none.
        boolean contextLost = egl.eglGetError() == EGL11.EGL_CONTEXT_LOST;

        if (contextLost) {
            Application._pausedInBackground = false;
            String commandLine = Application.getCommandLineArguments();
            Application.restart(commandLine != null ? commandLine : "");
        }
    }

    public Bitmap createNode() {
        // Always returns null.
        return null;
    }

    /**
     * Core rendering.
     */
    public void render(float time) {
        // blink flips only on frames where time advanced, and it is passed on to each group's
        // updateTextures.
        if (time > 0.0f) {
            blink = !blink;
        }

        // Clearing the cached material forces the first object of the frame to set its texture,
        // material and lighting state again.
        renderState = null;
        makeCurrent();
        scene.paint();

        FogSettings fog = scene.fog;
        if (fog != null) {
            // Fog parameters are set once per frame; fog is switched on or off per object in
            // render(Object3D).
            gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogf(GL10.GL_FOG_START, fog.start);
            gl.glFogf(GL10.GL_FOG_END, fog.end);
        }

        // Only the depth buffer is cleared here.
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        float eyeX, eyeY, eyeZ;

        // eyeX, eyeY and eyeZ keep the camera's fov, near and far, so per-group overrides can be
        // undone after each object.
        PerspectiveCamera view = (PerspectiveCamera) scene.camera;
        eyeX = view.fov;
        eyeY = view.near;
        eyeZ = view.far;
        modelViewMatrix.set(view.getView());
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        GlUtil.loadMatrix(modelViewMatrix);

        // update the light positions in view space
        int lightCount = scene.lights.size;

        // Positions are sent again after the view matrix is loaded, because GL transforms
        // GL_POSITION by the modelview matrix in effect when it is set; this keeps the light
        // directions fixed relative to the scene.
        for (int i = 0; i < lightCount; i++) {
            if (i < maxLights) {
                DirectionalLight light = (DirectionalLight) scene.lights.get(i);
                gl.glLightxv(GL10.GL_LIGHT0 + i, GL10.GL_POSITION, GlUtil.vectorToFixed(light.direction, 0), 0);
            }
        }

        // collect the visible objects and sort them
        int defaultMin = (int) (view.near * (1 << 16));
        // Near and far are converted to 16.16 fixed point (for example, near 0.5 gives 32768).
        // They are the fallback bounds for groups without fade overrides.
        int defaultMax = (int) (view.far * (1 << 16));
        // minX counts the groups that pass culling and sliceCount counts the triangles drawn this
        // frame.
        minX = 0;
        minY = 0;
        sliceCount = 0;

        ObjectList appearances = scene.children;
        int count = appearances.size;

        for (int ii = 0; ii < count; ii++) {
            Group3D appearance = (Group3D) appearances.get(ii);

            if (appearance.visible) {
                appearance.updateTextures(time, blink);
                // A positive fadeStart or fadeEnd replaces the camera's near or far value for this
                // group's bounds.
                boundMin = appearance.fadeStart > 0.0f ? (int) (appearance.fadeStart * (1 << 16)) : defaultMin;
                boundMax = appearance.fadeEnd > 0.0f ? (int) (appearance.fadeEnd * (1 << 16)) : defaultMax;

                // build the group's transform relative to the view
                appearance.pivot.setRotation(appearance.orientation);
                // modelView is the view matrix times the pivot, so the pivot's rotation must be
                // set from orientation first.
                appearance.modelView.setProduct(modelViewMatrix, appearance.pivot);

                if (appearance.renderFlags != 0) {
                    // A nonzero renderFlags lets setupOrientation rework the group's transform
                    // after the plain product.
                    setupOrientation(appearance.renderFlags, modelViewMatrix, appearance.pivot, appearance.modelView);
                }

                // group-wide culling
                appearance.modelView.getTranslation(tempVector);

                // Group-level culling runs only for blendMode 1, using the group's view-space
                // translation and size2. Per-object culling below applies only to blendMode 2, and
                // other modes skip culling.
                if (appearance.blendMode == 1 && isCulled(tempVector, appearance.size2)) {
                    continue;
                }

                minX++;
                ObjectList objects;

                int c2 = (objects = appearance.objects).size;
                if (appearance.lodGroups != null) {
                    // The level comes from view depth. With lodDistance 10 and z -35, 3.5
                    // truncates to 3, minus 1 gives level 2, clamped to lodCount - 1. Within the
                    // first distance the level is -1 and the full objects list is used.
                    int lodLevel = (int) Math.abs(tempVector.z / appearance.lodDistance) - 1;

                    if (lodLevel >= 0) {
                        if (lodLevel >= appearance.lodCount) {
                            lodLevel = appearance.lodCount - 1;
                        }
                        c2 = (objects = appearance.lodGroups[lodLevel]).size;
                    }
                }

                for (int i = 0; i < c2; i++) {
                    Object3D object = (Object3D) objects.get(i);

                    if (object.enabled) {
                        Material2 materialInfo = object.skinInfo;
                        // This opacity test must match the one in render(Object3D); otherwise sort
                        // keys and the switch to blending would disagree.
                        boolean filled = materialInfo.tileV == 0 && (materialInfo.activeMap == null || materialInfo.mapLoaded);

                        // opaque objects sort after the transparent ones, grouped by material;
                        // transparent ones sort by depth
                        cameraMatrix.setProduct(appearance.modelView, object.transform);
                        cameraMatrix.transformPointTo(object.center, viewVector);
                        // Depth is kept in tenths as an int; for example, z -12.3 becomes -123.
                        int z = (int) (viewVector.z * 10);
                        // Keys for opaque objects start at 1 << 26 plus 16 bits of the material's
                        // identity hash, so objects with the same material get the same key and
                        // the renderState cache can match. Non-opaque keys are depth plus ten
                        // times scaleFactor, for example -123 + 5 = -118.
                        object.sortKey = filled
                                ? (1 << 26) + (System.identityHashCode(materialInfo) & 0xFFFF)
                                : z + (int) (object.scaleFactor * 10);

                        // per-object culling
                        if (appearance.blendMode != 2
                                || !isCulled(viewVector, object.boundingRadius)) {
                            // objectQueue is the frame's draw list and is cleared after drawing.
                            objectQueue.add(object);
                        }
                    }
                }
            }
        }

        // sort visible objects
        int visibleObjects = objectQueue.size;
        if (visibleObjects != 0) {
            // The queue's backing array is sorted in place, starting from the queue's offset.
            quickSort((Object[]) objectQueue.elements, objectQueue.offset, 0, visibleObjects - 1);
        }

        // Every frame begins in the opaque state, with blending off and depth writes on.
        blendDisabled = true;
        gl.glDisable(GL10.GL_BLEND);
        gl.glDepthMask(true);

        for (int queueIndex = 0; queueIndex < visibleObjects; queueIndex++) {
            Object3D object = (Object3D) objectQueue.get(queueIndex);
            Group3D appearance = object.appearance;
            // For groups with fade overrides, the camera's near and far are changed just for this
            // object and restored right after it is drawn.
            boolean apolloCamera = appearance.fadeStart > 0.0f || appearance.fadeEnd > 0.0f;

            if (apolloCamera) {
                view.setPerspective(
                        eyeX,
                        appearance.fadeStart > 0.0f ? appearance.fadeStart : eyeY,
                        appearance.fadeEnd > 0.0f ? appearance.fadeEnd : eyeZ
                );
            }

            boolean render = true;

            if (object.sharedData != null) {
                // When shared data reports enabled, the object is skipped for this frame.
                render = !object.sharedData.isEnabled();
            }

            if (render) {
                render(object);
            }

            if (apolloCamera) {
                view.setPerspective(eyeX, eyeY, eyeZ);
            }
        }

        // Depth writes are turned back on because the blending switch turned them off.
        gl.glDepthMask(true);
        objectQueue.clear();
        // The frame is only flushed here; render() swaps the buffers.
        gl.glFlush();
    }

    /**
     * Sets up fog, depth range, buffers and, when the material changed, texture and lighting
     * state. It then draws the object's triangle range, which may wrap past the end of the index
     * buffer.
     */
    private void render(Object3D object) {
        Material2 material = object.skinInfo;
        boolean filled = material.tileV == 0 && (material.activeMap == null || material.mapLoaded);

        // switch to alpha blending at the first non-opaque object
        if (blendDisabled && !filled) {
            // Blending is a one-way switch: once on, it stays on with depth writes off for the
            // rest of the frame.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDepthMask(false);
            blendDisabled = false;
        }

        // This is the same group-times-object product used for sorting, and it is loaded as the
        // modelview below.
        cameraMatrix.setProduct(object.appearance.modelView, object.transform);

        if (object.positionBuffer == null) {
            // Vertex buffers are built lazily on the object's first draw.
            object.buildBuffers(2);
        }

        // c is the material's detailLevel only when scene lighting is on, and 1 otherwise. Values
        // above 2 need normals, and 5 selects the bump texture coordinate set.
        int c = scene.lightingEnabled ? material.detailLevel : 1;
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, object.perspectiveCorrection ? GL10.GL_NICEST : GL10.GL_FASTEST);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        GlUtil.loadMatrix(cameraMatrix);

        FogSettings fog;
        if ((fog = scene.fog) != null && object.fogEnabled) {
            gl.glEnable(GL10.GL_FOG);
            // The object's fogColor overrides the scene fog color unless it is -1.
            gl.glFogxv(GL10.GL_FOG_COLOR, GlUtil.colorToFixed(object.fogColor != -1 ? object.fogColor : fog.color, 255), 0);
        } else {
            gl.glDisable(GL10.GL_FOG);
        }

        // per-object depth range offset
        float depthRange = object.depthOffset * 0.1f;
        // For example, depthOffset 0.5 gives the range 0.05 to 0.95, offset 0 gives 0.1 to 1, and
        // offset 2 clamps the near end to 0 with a far end of 0.8. Both ends are passed as 16.16
        // fixed point.
        float depthMin = 0.1f - depthRange;

        if (depthMin < 0) {
            depthMin = 0;
        }
        gl.glDepthRangex((int) (depthMin * (1 << 16)), (int) ((1 - depthRange) * (1 << 16)));

        // lit shading modes need normals
        if (c > 2) {
            // Normals and their buffer are built lazily, only for lit modes.
            if (object.normals == null) {
                object.buildNormals();
            }

            if (object.normalBuffer == null) {
                object.updateNormalBuffer(mode);
            }
        }

        // select the texture coordinate set
        if (material.bumpMap != null && c == 5) {
            // uvSource records which coordinate set the texture coordinate buffer holds, so the
            // buffer is rebuilt only when the set changes. For set 2, it is refilled only when a
            // diffuse or active map exists.
            if (object.uvSource != 3) {
                object.uvSource = 3;
                object.updateTexCoordBuffer(mode);
            }
        } else {
            if (object.uvSource != 2) {
                object.uvSource = 2;

                if (material.diffuseMap != null || material.activeMap != null) {
                    object.updateTexCoordBuffer(mode);
                }
            }
        }

        // material state is only set up again when the material changes
        if (renderState != material) {
            // renderState caches the last material. Objects sorted next to each other with the
            // same material skip everything up to the triangle setup.
            renderState = material;
            Bitmap2 diffuseMap = material.diffuseMap;
            Bitmap2 activeMap = material.activeMap;
            Bitmap2 bumpMap = material.bumpMap;
            int flags = material.blend;
            // The modelview was already loaded above, so switching to GL_TEXTURE here affects only
            // the texture matrix. The next object selects GL_MODELVIEW again.
            gl.glMatrixMode(GL10.GL_TEXTURE);

            if (bumpMap != null) {
                // With a bump map, the texture matrix follows the object's camera matrix.
                textureMatrix.setIdentity();
                textureMatrix.multiply(cameraMatrix);
                GlUtil.loadMatrix(textureMatrix);
            } else if (material.shininess == 0 && flags == 0 && !material.transparent) {
                gl.glLoadIdentity();
            } else {
                // shininess and blend are read as 16.16 offsets; for example, 32768 shifts by 0.5.
                // Transparent materials also get m00 set to -1.
                textureMatrix.makeTranslation(material.shininess / (float) (1 << 16), material.blend / (float) (1 << 16), 0.0f);

                if (material.transparent) {
                    textureMatrix.m00 = -1.0f;
                }

                GlUtil.loadMatrix(textureMatrix);
            }

            int shadeMode = c;
            if (material.twoSided) {
                // twoSided forces shadeMode 1, which means unlit, and also turns texturing off
                // below.
                shadeMode = 1;
            }
            lightingEnabled = shadeMode > 2;

            int flatColor = material.color;
            int tileV = material.tileV;
            // Modes 1 and 3 ignore tileV as a transparency amount.
            if (shadeMode == 1 || shadeMode == 3) {
                tileV = 0;
            }

            hasTexture = !material.twoSided
                    && (diffuseMap != null || activeMap != null || bumpMap != null);

            gl.glDisable(GL10.GL_ALPHA_TEST);
            gl.glShadeModel(material.lit ? GL10.GL_FLAT : GL10.GL_SMOOTH);

            // Textured materials draw both faces; the others cull back faces.
            if (material.textured) {
                gl.glDisable(GL10.GL_CULL_FACE);
            } else {
                gl.glEnable(GL10.GL_CULL_FACE);
            }

            if (hasTexture) {
                if (diffuseMap != null) {
                    // With a diffuse map, the base color becomes mid grey.
                    flatColor = 0x808080;
                }

                gl.glEnable(GL10.GL_TEXTURE_2D);
                // MODULATE lets lighting tint the texture; REPLACE shows the texture as is when
                // unlit.
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, lightingEnabled ? GL10.GL_MODULATE : GL10.GL_REPLACE);

                if (activeMap != null) {
                    // combine the mask into the texture; -1 when no alpha test is used
                    int key;

                    // A key of -1 means no mask key; only loaded maps pass material.frame and
                    // enable alpha test.
                    if (material.mapLoaded) {
                        key = material.frame;
                        gl.glEnable(GL10.GL_ALPHA_TEST);
                    } else {
                        key = -1;
                    }

                    GlUtil.blendTextures(diffuseMap, activeMap, tileV, key);

                    if (diffuseMap == null) {
                        // When the active map is used alone, it is uploaded as luminance-alpha and
                        // combined with GL_BLEND.
                        GlUtil.uploadTexture(activeMap, GL10.GL_LUMINANCE_ALPHA);
                        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
                    }

                    // The mask now carries the transparency, so tileV no longer reduces alpha.
                    tileV = 0;
                } else if (tileV != 0) {
                    // assign transparency
                    GlUtil.applyAlpha(diffuseMap, null, tileV);
                }

                if (diffuseMap != null) {
                    GlUtil.uploadTexture(diffuseMap, GL10.GL_RGBA);
                }

                if (bumpMap != null) {
                    // A bump map forces a white base color and gets tileV alpha before it is
                    // uploaded.
                    flatColor = 0xFFFFFF;
                    GlUtil.applyAlpha(bumpMap, null, tileV);
                    GlUtil.uploadTexture(bumpMap, GL10.GL_RGBA);
                }
            } else {
                gl.glDisable(GL10.GL_TEXTURE_2D);
            }

            if (lightingEnabled) {
                if (shadeMode == 3) {
                    // Mode 3 uses the flat color for ambient, white diffuse when textured, and no
                    // specular or emission.
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, GlUtil.colorToFixed(flatColor, 255), 0);
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, GlUtil.colorToFixed(hasTexture ? 0xFFFFFF : flatColor, 255), 0);
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, GlUtil.colorToFixed(0, 255), 0);
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, GlUtil.colorToFixed(0, 255), 0);
                    gl.glMaterialx(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0);
                } else {
                    // The specular grey comes from alpha; for example, alpha 128 gives rgb(128,
                    // 128, 128).
                    int specularColor = material.alpha;
                    specularColor = ColorUtil.rgb(specularColor, specularColor, specularColor);
                    int emissiveColor = shadeMode == 5 ? material.tileU : 0;

                    if (diffuseMap != null) {
                        tileV = 0;
                    }

                    // tileV turns into the ambient and diffuse alpha: tileV 64 gives 191, and with
                    // a diffuse map it gives 255.
                    tileV = 255 - tileV;

                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, GlUtil.colorToFixed(flatColor, tileV), 0);
                    // Textured materials use white diffuse unless an emissive color is set, in
                    // which case diffuse is black.
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, GlUtil.colorToFixed(hasTexture ? emissiveColor != 0 ? 0 : 0xFFFFFF : flatColor, tileV), 0);
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, GlUtil.colorToFixed(specularColor, 0xFF), 0);
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, GlUtil.colorToFixed(emissiveColor, 0xFF), 0);
                    gl.glMaterialx(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 50 << 1);
                }
            }

            if (lightingEnabled) {
                gl.glEnable(GL10.GL_LIGHTING);
            } else {
                gl.glDisable(GL10.GL_LIGHTING);

                // unlit: constant color, opacity reduced by tile v
                int[] color = GlUtil.colorToFixed(flatColor, 255 - tileV);
                gl.glColor4x(color[0], color[1], color[2], color[3]);
            }
        }

        // triangle range to draw; it may wrap around the end of the index buffer
        int startTriangle = 0;
        // A negative first or last index means the whole mesh is drawn. When last is below first,
        // the range wraps; for example, with 100 triangles, first 90 and last 10, the end becomes
        // 110.
        int faceCount = object.triangleCount;
        int ps = object.firstTriangle;
        int delta = object.lastTriangle;

        if (ps < 0 || delta < 0) {
            ps = 0;
            delta = faceCount;
        } else {
            if (delta < ps) {
                delta += faceCount;
            }
        }

        // From here, startTriangle is the first triangle and ps is the exclusive end, which may
        // exceed faceCount.
        startTriangle = ps;
        ps = delta;

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, object.positionBuffer);

        // These client arrays follow the cached hasTexture and lightingEnabled flags of the
        // current material.
        if (hasTexture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, object.texCoordBuffer);
        } else {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        if (lightingEnabled) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glNormalPointer(GL10.GL_FIXED, 0, object.normalBuffer);
        } else {
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }

        if (ps <= faceCount) {
            delta = ps - startTriangle;
            // Each triangle is three shorts, so starting at triangle 5 sets the position to 30.
            object.indexBuffer.position(startTriangle * 3 * Short.SIZE / Byte.SIZE);
            gl.glDrawElements(GL10.GL_TRIANGLES, 3 * delta, GL10.GL_UNSIGNED_SHORT, object.indexBuffer);
            sliceCount += delta;
        } else {
            // wrapped range: draw up to the end, then from the start
            int tailCount = faceCount - startTriangle;
            object.indexBuffer.position(startTriangle * 3 * Short.SIZE / Byte.SIZE);
            gl.glDrawElements(GL10.GL_TRIANGLES, 3 * tailCount, GL10.GL_UNSIGNED_SHORT, object.indexBuffer);
            sliceCount += tailCount;

            int headCount = ps - faceCount;
            object.indexBuffer.position(0);
            gl.glDrawElements(GL10.GL_TRIANGLES, 3 * headCount, GL10.GL_UNSIGNED_SHORT, object.indexBuffer);
            sliceCount += headCount;
        }
    }
}
