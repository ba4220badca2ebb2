/*
 * Draws a scene each frame through the M3G immediate-mode Graphics3D into the scene's bitmap
 * buffer. The constructor builds one shared Appearance (polygon mode, material, fog, compositing
 * mode) and, when the config enables lighting, an ambient light plus up to four directional
 * lights. render(float) runs two passes: it culls groups, picks a level of detail, gives each
 * enabled object a sort key and queues it, then sorts the queue and draws each object,
 * reconfiguring the shared Appearance only when the material changes from the previous object. The
 * Graphics3D instance and the camera cache are static, so every renderer instance shares them
 * until dispose clears them.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * M3G-backed 3D scene renderer.
 * Renders the scene using the M3G API with depth sorting, culling,
 * LOD selection, lighting, and fog.
 *
 * @see RenderPipeline
 */
public final class SceneRenderer2 extends RenderPipeline {

    /**
     * Last camera passed to setCamera, shared by all instances so the same camera is not set again
     * each frame; reset by dispose.
     */
    private static Camera             activeCamera;


    /**
     * Created once by the first constructor that finds it null; dispose nulls it so the next
     * constructor fetches it again.
     */
    private static Graphics3D graphics3D;
    /**
     * Cleared with color clearing disabled, so clear only resets depth and the scene's already
     * painted background stays.
     */
    private static Background         clearBackground;

    /**
     * Single Appearance reused for every draw; its material, texture, fog and modes are
     * overwritten per object or per material.
     */
    private Appearance appearance;

    private PolygonMode polygonMode;

    private Material material;

    private Fog               fog;

    private CompositingMode   compositingMode;

    /**
     * Fixed at four slots; slot i is the M3G light for scene light i and is added after the
     * ambient light.
     */
    private Light[]           lights;

    /**
     * Per-light rotation from +Z onto the light direction, built once in initLights and combined
     * with the camera rotation each frame.
     */
    private Transform[]       lightTransforms;

    /**
     * True only on platform 2; there a loaded active map does not make an object count as unlit
     * for the sort key.
     */
    private boolean   useLegacyLighting;
    private Matrix4   lightRotation;
    private Transform cameraTransform;
    private Transform lightViewTransform;
    private Matrix4   worldTransform;
    private Transform textureTransform;
    /**
     * True until the first non-sprite object of a frame switches the blending and depth-write
     * state.
     */
    private boolean   depthWritePending;

    private Vector3 boundsPoint;

    private Vector3 tmpVector;

    private Matrix4 cameraMatrix;

    private Matrix4 tmpMatrix;

    /** flips on every frame that advances time, for the texture animation of the groups */
    private boolean phase;


    /**
     * Creates a new SceneRenderer2 with the given rendering configuration.
     * Initializes the M3G graphics context, clear background, and default
     * appearance state. Lights are set up if the config requests lighting.
     *
     * @param config the render configuration
     */
    public SceneRenderer2( RenderConfig config ) {
        // Each renderer fills lights and lightTransforms in initLights, so both arrays must exist
        // before it runs.
        super( 1, config );
        lights = new Light[4];
        lightTransforms = new Transform[4];
        useLegacyLighting = false;
        lightRotation = new Matrix4();
        cameraTransform = new Transform();
        lightViewTransform = new Transform();
        worldTransform = new Matrix4();
        textureTransform = new Transform();
        boundsPoint = new Vector3();
        tmpVector = new Vector3();
        cameraMatrix = new Matrix4();
        new Matrix4();
        tmpMatrix = new Matrix4();
        // Only the first constructor after start or after dispose creates the shared context and
        // clear background.
        if ( graphics3D == null ) {
            graphics3D = Graphics3D.getInstance();
            clearBackground = new Background();
            clearBackground.setColorClearEnable( false );
        }

        // The quad helper is given the shared context on every construction, also when the context
        // already existed.
        TextureRenderer.initQuad( graphics3D );
        appearance = new Appearance();
        // Material starts off; it is attached per material later only for lit shading modes.
        appearance.setMaterial( null );
        polygonMode = new PolygonMode();
        polygonMode.setWinding( 168 );
        appearance.setPolygonMode( polygonMode );
        material = new Material();
        fog = new Fog();
        fog.setMode( 81 );
        // Fog is created here but attached only per object in render when the scene has fog
        // settings.
        appearance.setFog( null );
        compositingMode = new CompositingMode();
        appearance.setCompositingMode( compositingMode );
        if ( config.lightingEnabled ) {
            initLights();
        }

        // Set after initLights, so the light setup does not depend on the platform.
        useLegacyLighting = com.dorrenix.minifc.miniawt.PlatformInfo.platform == 2;
    }

    /**
     * Releases all M3G resources held by this renderer, including lights,
     * transforms, and the static graphics context.
     */
    @Override
    public final void dispose() {
        // Lights and camera are detached from the shared context before the static reference is
        // dropped.
        if ( graphics3D != null ) {
            graphics3D.resetLights();
            graphics3D.setCamera( null, null );
        }

        // Clearing the static camera cache forces the next render to set its camera again.
        activeCamera = null;
        graphics3D = null;
        cameraTransform = null;
        lightViewTransform = null;
        for ( int i=0; i<lights.length; i++ ) {
            lights[i] = null;
            lightTransforms[i] = null;
        }

        lights = null;
        lightTransforms = null;
        super.dispose();
    }

    /**
     * Draws nothing; frames are drawn by render(float).
     */
    @Override
    public final void render() {
    }

    @Override
    public final Bitmap createNode() {
        return( null );
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // Lighting
    // ════════════════════════════════════════════════════════════════════════════════

    private void initLights() {
        // The ambient light is added first, so it takes index 0 and the directional lights take
        // indices 1 to 4, matching setLight(i + 1) in render.
        graphics3D.resetLights();
        Light ambient = new Light();
        ambient.setMode( 128 );
        ambient.setColor( this.scene.ambientColor );
        graphics3D.addLight( ambient, null );
        // All four slots get objects even when the scene has fewer lights, so the arrays never
        // hold nulls after this loop.
        for ( int i=0; i<lights.length; i++ ) {
            lights[i] = new Light();
            lightTransforms[i] = new Transform();
        }

        ObjectList m3gLights = this.scene.lights;
        // Scene lights beyond the fourth are ignored; with none, only the ambient light is added.
        int count = Math.min( m3gLights.size, 4 );
        if ( count != 0 ) {
            Quaternion q = new Quaternion();
            Vector3 vector = new Vector3( 0.0F, 0.0F, 1.0F );
            for ( int i=0; i<count; i++ ) {
                // Every scene light is assumed to be a DirectionalLight; another type fails the
                // cast.
                DirectionalLight light = (DirectionalLight) m3gLights.get( i );
                Light m3gLight = lights[i];
                m3gLight.setColor( light.diffuseColor );
                // Each light's direction is the rotation taking +Z onto light.direction; the result is
                // stored per light and combined with the camera rotation each frame.
                Quaternion.setFromVectors( q, vector, light.direction );
                lightRotation.setRotation( q );
                TextureRenderer.setMatrix( lightTransforms[i], lightRotation );
                graphics3D.addLight( m3gLight, lightTransforms[i] );
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // Frame Render
    // ════════════════════════════════════════════════════════════════════════════════

    @Override
    public final void render( float deltaTime ) {
        // A zero or negative time step leaves the phase as is, so paused frames do not advance the
        // groups' texture animation.
        if ( deltaTime > 0.0F ) {
            this.phase = !this.phase;
        }

        // Clearing the material cache makes the first drawn object of every frame configure the
        // Appearance in full.
        renderState = null;

        this.scene.paint();
        Bitmap frame = this.scene.getBuffer();
        // Binding must come before any clear or render call and is paired with releaseTarget at
        // the end of this method.
        graphics3D.bindTarget( frame.graphics );
        CameraModeOne cam = (CameraModeOne) this.scene.camera;

        // ── Apply camera & viewport ──
        if ( activeCamera != cam.camera ) {
            graphics3D.setCamera( cam.camera, null );
            activeCamera = cam.camera;
        }

        // The viewport uses the scene's screen position with the camera's own width and height.
        graphics3D.setViewport( this.scene.getScreenX(), this.scene.getScreenY(), cam.width, cam.height );
        graphics3D.clear( clearBackground );
        // Fov, near and far are saved so the camera can be restored after a per-group near/far
        // override.
        float fov = cam.fov;
        float near = cam.near;
        float far = cam.far;

        // ── Build camera matrix ──
        Matrix4 view = this.cameraMatrix;
        view.set( cam.getView() );

        // ── Apply light transforms ──
        if ( this.scene.lightingEnabled ) {
            // Uses the same min(size, 4) limit as initLights, so index i + 1 addresses the light
            // added for scene light i.
            int lightCount = Math.min( this.scene.lights.size, 4 );
            for ( int i = 0; i < lightCount; i++ ) {
                // Use the camera's rotation for the light transform
                this.lightRotation.copyRotation( view );
                TextureRenderer.setMatrix( this.lightViewTransform, this.lightRotation );
                this.lightViewTransform.postMultiply( this.lightTransforms[i] );
                graphics3D.setLight( i + 1, this.lights[i], this.lightViewTransform );
            }
        }

        // ── Phase 1: Cull, select LOD, and collect into the queue ──
        int nearFixed = (int) ( cam.near * 65536.0F );
        int farFixed = (int) ( cam.far * 65536.0F );
        // minX counts groups that pass the group cull and sliceCount totals drawn triangles for
        // this frame.
        this.minX = 0;
        this.minY = 0;
        this.sliceCount = 0;
        ObjectList groups = this.scene.children;
        int groupCount = groups.size;
        for ( int g = 0; g < groupCount; g++ ) {
            Group3D group = (Group3D) groups.get( g );
            if ( !group.visible ) {
                continue;
            }

            // Update texture animations
            group.updateTextures( deltaTime, this.phase );

            // Per-group near/far overrides
            this.boundMin = group.fadeStart > 0.0F ? (int) ( group.fadeStart * 65536.0F ) : nearFixed;
            this.boundMax = group.fadeEnd > 0.0F ? (int) ( group.fadeEnd * 65536.0F ) : farFixed;
            Matrix4 groupTransform = group.pivot;

            // ── View matrix from group pivot ──
            groupTransform.setRotation( group.orientation );
            group.modelView.setProduct( view, groupTransform );

            // ── Apply orientation overrides ──
            if ( group.renderFlags != 0 ) {
                setupOrientation( group.renderFlags, view, groupTransform, group.modelView );
            }

            // ── Cull the whole group ──
            group.modelView.getTranslation( this.boundsPoint );
            // The whole group is tested against its size2 radius only in blend mode 1; other
            // groups are never skipped here.
            if ( group.blendMode == 1 && isCulled( this.boundsPoint, group.size2 ) ) {
                continue;
            }

            this.minX++;

            // ── Collect visible objects ──
            ObjectList items = group.objects;
            int itemCount = items.size;

            // ── LOD: select the level by distance ──
            if ( group.lodGroups != null ) {
                // The level is floor(|z| / lodDistance) - 1; at z = -250 with lodDistance 100 this
                // gives 1, while anything nearer than one lodDistance gives -1 and keeps the full
                // object list.
                int lodIndex = (int) Math.abs( this.boundsPoint.z / group.lodDistance ) - 1;
                if ( lodIndex >= 0 ) {
                    // Levels past the last are clamped, so very distant groups use
                    // lodGroups[lodCount - 1].
                    if ( lodIndex >= group.lodCount ) {
                        lodIndex = group.lodCount - 1;
                    }

                    items = group.lodGroups[lodIndex];
                    itemCount = items.size;
                }
            }

            for ( int i = 0; i < itemCount; i++ ) {
                Object3D obj = (Object3D) items.get( i );
                if ( !obj.enabled ) {
                    continue;
                }

                Material2 mat = obj.skinInfo;
                // Treated as unlit when the material is fully opaque (tileV 0) and either has no
                // active map or, except on the legacy platform, its map is loaded.
                boolean noLitting = this.useLegacyLighting ? ( mat.tileV == 0 && mat.activeMap == null ) : ( mat.tileV == 0 && (mat.activeMap == null || mat.mapLoaded) );

                // ── Compute world matrix ──
                tmpMatrix.setProduct( group.modelView, obj.transform );
                // The object's center in view space supplies both the depth for the key and the
                // point for the frustum test.
                tmpMatrix.transformPointTo( obj.center, this.tmpVector );

                // Depth for the sort key
                int depth = (int) ( this.tmpVector.z * 10.0F );
                // Unlit objects get 67108864 plus the low 16 bits of the material's identity hash,
                // so objects sharing a material share a key and stay apart from depth keys; others
                // use depth plus scaleFactor * 10, e.g. -123 + 15 = -108.
                int sortKey = noLitting ? ( 67108864 + ( System.identityHashCode( mat ) & 65535 ) ) : ( depth + (int) ( obj.scaleFactor * 10.0F ) );
                obj.sortKey = sortKey;

                // ── Frustum cull ──
                if ( group.blendMode != 2 || !isCulled( this.tmpVector, obj.boundingRadius ) ) {
                    objectQueue.add( obj );
                }
            }
        }

        // ── Phase 2: Quicksort by sort key, then render ──
        int queueSize = objectQueue.size;
        if ( queueSize != 0 ) {
            // Sorting is skipped for an empty queue, where queueSize - 1 would be -1.
            quickSort( (Object[]) objectQueue.elements, objectQueue.offset, 0, queueSize - 1 );
        }

        // Each frame starts with depth writes on and the first blending mode; the switch below
        // happens at most once per frame.
        depthWritePending = true;
        compositingMode.setDepthWriteEnable( true );
        compositingMode.setBlending( 68 );
        for ( int i = 0; i < queueSize; i++ ) {
            Object3D obj = (Object3D) objectQueue.get( i );
            Group3D objGroup = obj.appearance;

            // Per-group near/far override
            boolean hasFogOverride = objGroup.fadeStart > 0.0F || objGroup.fadeEnd > 0.0F;
            // The camera's near/far is replaced only for this object's draw and restored after it.
            if ( hasFogOverride ) {
                float fogStart = objGroup.fadeStart > 0.0F ? objGroup.fadeStart : near;
                float fogEnd = objGroup.fadeEnd > 0.0F ? objGroup.fadeEnd : far;
                cam.setPerspective( fov, fogStart, fogEnd );
            }

            // Objects whose sharedData is enabled are skipped, though they stay in the queue and
            // keep their sort position.
            boolean needsRender = obj.sharedData == null || !obj.sharedData.isEnabled();
            if ( needsRender ) {
                Object3D activeObj = obj;
                SceneRenderer2 renderer = this;
                Material2 mat = activeObj.skinInfo;
                // Same test as the non-legacy unlit case above.
                boolean isSprite = mat.tileV == 0 && ( mat.activeMap == null || mat.mapLoaded );

                // ── Entering transparent mode from opaque? ──
                if ( renderer.depthWritePending & !isSprite ) {
                    renderer.compositingMode.setBlending( 64 );
                    if ( !mat.mapLoaded ) {
                        renderer.compositingMode.setDepthWriteEnable( false );
                    }

                    renderer.depthWritePending = false;
                }

                // ── Compute world transform ──
                renderer.tmpMatrix.setProduct( activeObj.appearance.modelView, activeObj.transform );

                // ── Build vertex buffers on demand ──
                Object3D builder = activeObj;
                SceneRenderer2 boundsTarget = renderer;
                // Buffers are built lazily on first draw and then reused in later frames.
                if ( builder.vertexBuffer == null ) {
                    builder.buildBuffers( 1 );
                }

                // ── Shading mode & lit check ──
                Material2 shadingMat = builder.skinInfo;
                // Without scene lighting every object is drawn in shading mode 1, which skips
                // normals and material setup.
                int m3gShading = boundsTarget.scene.lightingEnabled ? shadingMat.detailLevel : 1;

                // ── Enable/disable perspective correction ──
                boundsTarget.polygonMode.setPerspectiveCorrectionEnable( builder.perspectiveCorrection );

                // ── Default vertex color from material color and transparency ──
                builder.vertexBuffer.setDefaultColor( ColorUtil.withAlpha( shadingMat.color, 255 - shadingMat.tileV ) );

                // ── Copy the world matrix into the M3G transform ──
                TextureRenderer.setMatrix( boundsTarget.cameraTransform, boundsTarget.tmpMatrix );

                // ── Fog ──
                FogSettings globalFog = boundsTarget.scene.fog;
                if ( globalFog != null ) {
                    boundsTarget.fog.setColor( builder.fogColor == -1 ? globalFog.color : builder.fogColor );
                    // Fog distances are negated on platforms 1 and 7; without scene fog the
                    // Appearance keeps whatever fog state it last had.
                    float sign = ( com.dorrenix.minifc.miniawt.PlatformInfo.platform == 1 || com.dorrenix.minifc.miniawt.PlatformInfo.platform == 7 ) ? -1.0F : 1.0F;
                    boundsTarget.fog.setLinear( sign * globalFog.start, sign * globalFog.end );
                    // The object's fog color wins unless it is -1, and objects with fogEnabled
                    // false draw without fog.
                    boundsTarget.appearance.setFog( builder.fogEnabled ? boundsTarget.fog : null );
                }

                // ── Z-offset ──
                int zOff = (int) ( builder.depthOffset * 65536.0F );
                boundsTarget.compositingMode.setDepthOffset( 0.0F, zOff );

                // ── Normals (only for lit modes > 2) ──
                if ( m3gShading > 2 ) {
                    if ( builder.normals == null ) {
                        builder.buildNormals();
                    }

                    if ( builder.vertexBuffer.getNormals() == null ) {
                        builder.updateNormalBuffer( boundsTarget.mode );
                    }
                }

                // ── Update UVs only when source changes ──
                if ( shadingMat.bumpMap != null && m3gShading == 5 ) {
                    if ( builder.uvSource != 3 ) {
                        builder.uvSource = 3;
                        builder.updateTexCoordBuffer( boundsTarget.mode );
                    }
                } else if ( builder.uvSource != 2 ) {
                    builder.uvSource = 2;
                    // Without any map the source is marked 2 but no coordinates are uploaded.
                    if ( shadingMat.diffuseMap != null || shadingMat.activeMap != null ) {
                        builder.updateTexCoordBuffer( boundsTarget.mode );
                    }
                }

                // ── Configure render state (material, texture, colors) when changed ──
                if ( renderer.renderState != mat ) {
                    renderer.renderState = mat;
                    Material2 mat2 = mat;
                    SceneRenderer2 uvRenderer = renderer;
                    int shadingMode = renderer.scene.lightingEnabled ? mat2.detailLevel : 1;
                    boolean lit = shadingMode > 2;

                    // ── Material (only needed for lit modes) ──
                    if ( uvRenderer.scene.lightingEnabled ) {
                        if ( lit ) {
                            uvRenderer.appearance.setMaterial( uvRenderer.material );
                            uvRenderer.polygonMode.setShading( mat2.lit ? 164 : 165 );
                        } else {
                            uvRenderer.appearance.setMaterial( null );
                        }
                    }

                    // ── Base color and transparency ──
                    int baseColor = mat2.color;
                    int transparency = mat2.tileV;
                    // Modes 1 and 3 ignore the material transparency.
                    if ( shadingMode == 1 || shadingMode == 3 ) {
                        transparency = 0;
                    }

                    // Alpha testing is turned off first and turned on again below only for a
                    // loaded active map.
                    uvRenderer.compositingMode.setAlphaThreshold( 0.0F );
                    uvRenderer.polygonMode.setCulling( mat2.textured ? 162 : 160 );
                    Bitmap2 diffMap = mat2.diffuseMap;
                    Bitmap2 actMap = mat2.activeMap;
                    Bitmap2 bmpMapx = shadingMode == 5 ? mat2.bumpMap : null;
                    boolean hasTexture = diffMap != null || actMap != null || bmpMapx != null;

                    // ── Apply texture ──
                    if ( hasTexture ) {
                        // With an active map, transparency is either tested against the map
                        // (loaded) or baked into the texture alpha, then zeroed so it is not
                        // applied again through the material.
                        if ( actMap != null ) {
                            if ( mat2.mapLoaded ) {
                                // Loaded map: use alpha testing
                                uvRenderer.compositingMode.setAlphaThreshold( 0.5F );
                            } else {
                                // Otherwise bake the transparency into the texture alpha
                                TextureRenderer.blendLayerAlpha( diffMap, actMap, transparency );
                            }

                            if ( diffMap == null ) {
                                // Active map only: bind it with BLEND mode
                                TextureRenderer.applyTextureAlpha( actMap, 96 );
                                actMap.getBitmap().texture.setBlending( 225 );
                            }

                            transparency = 0;
                        } else {
                            TextureRenderer.blendLayerAlpha( diffMap, null, transparency );
                        }

                        // ── White vertex color: preserve texture brightness ──
                        if ( diffMap != null ) {
                            TextureRenderer.applyTextureAlpha( diffMap, 100 );
                            baseColor = 16777215;
                        }

                        // ── Bump modulate ──
                        if ( bmpMapx != null ) {
                            baseColor = 16777215;
                            TextureRenderer.blendLayerAlpha( bmpMapx, null, transparency );
                            TextureRenderer.applyTextureAlpha( bmpMapx, 100 );
                            bmpMapx.getBitmap().texture.setBlending( 227 );
                        }

                        // Bump map wins over the diffuse map, which wins over the active map;
                        // hasTexture guarantees one is set.
                        Texture2D m3gTex = null;
                        if ( bmpMapx != null ) {
                            m3gTex = bmpMapx.getBitmap().texture;
                        } else if ( diffMap != null ) {
                            m3gTex = diffMap.getBitmap().texture;
                        } else if ( actMap != null ) {
                            m3gTex = actMap.getBitmap().texture;
                        }

                        // ── UV transform ──
                        if ( bmpMapx == null ) {
                            // shininess and blend hold the UV offset in 16.16 fixed point; 32768
                            // shifts by 0.5, and a set transparent flag mirrors U after the shift.
                            boolean flip = mat2.transparent;
                            int mlx = mat2.shininess;
                            int mly = mat2.blend;
                            uvRenderer.textureTransform.setIdentity();

                            if ( mlx != 0 || mly != 0 || flip ) {
                                uvRenderer.textureTransform.postTranslate( mlx * 1.5258789E-5F, mly * 1.5258789E-5F, 0.0F );
                                if ( flip ) {
                                    uvRenderer.textureTransform.postScale( -1.0F, 1.0F, 1.0F );
                                }
                            }
                        } else {
                            // For bump maps the texture transform takes only the rotation of the
                            // object's world matrix, so the map follows the object's orientation.
                            uvRenderer.worldTransform.setIdentity();
                            uvRenderer.worldTransform.copyRotation( uvRenderer.tmpMatrix );
                            TextureRenderer.setMatrix( uvRenderer.textureTransform, uvRenderer.worldTransform );
                        }

                        // The shared textureTransform is applied by value here and reused for the
                        // next material.
                        m3gTex.setTransform( uvRenderer.textureTransform );

                        // ── Blending mode ──
                        m3gTex.setBlending( lit ? 227 : 228 );

                        // ── Bind texture to appearance ──
                        uvRenderer.appearance.setTexture( 0, m3gTex );
                    } else {
                        uvRenderer.appearance.setTexture( 0, null );
                    }

                    // ── Configure material colors (only for lit modes) ──
                    if ( lit ) {
                        // Mode 3 drops specular and emissive; a textured surface gets a white
                        // diffuse so the texture shows its own colors.
                        if ( shadingMode == 3 ) {
                            // Ambient and diffuse only, no specular or emissive
                            uvRenderer.material.setColor( 1024, ColorUtil.withAlpha( baseColor, 255 ) );
                            uvRenderer.material.setColor( 2048, ColorUtil.withAlpha( hasTexture ? 16777215 : baseColor, 255 ) );
                            uvRenderer.material.setColor( 8192, 0 );
                            uvRenderer.material.setColor( 4096, 0 );
                            uvRenderer.material.setShininess( 0.0F );
                        } else {
                            // Standard lighting with specular and optional emissive color
                            int level = mat2.alpha;
                            // The specular color is a grey of the material's alpha level; a level
                            // of 64 gives rgb(64, 64, 64).
                            int specularColor = ColorUtil.rgb( level, level, level );
                            int emissiveColor = 0;
                            if ( shadingMode == 5 ) {
                                emissiveColor = mat2.tileU;
                            }

                            // With a diffuse map the material stays opaque since its transparency
                            // was baked into the texture.
                            int diffuseAlpha = diffMap != null ? 255 : 255 - transparency;
                            uvRenderer.material.setColor( 1024, ColorUtil.withAlpha( baseColor, diffuseAlpha ) );
                            // In mode 5 a non-zero emissive tileU color replaces the white diffuse
                            // of textured surfaces with black.
                            uvRenderer.material.setColor( 2048, ColorUtil.withAlpha( hasTexture ? ( emissiveColor != 0 ? 0 : 16777215 ) : baseColor, diffuseAlpha ) );
                            uvRenderer.material.setColor( 8192, specularColor );
                            uvRenderer.material.setColor( 4096, emissiveColor );
                            uvRenderer.material.setShininess( 128.0F );
                        }
                    }
                }

                // ── Draw ──
                int triangleCount = activeObj.triangleCount;
                Object3D drawObj = activeObj;
                SceneRenderer2 drawTarget = renderer;
                graphics3D.render( drawObj.vertexBuffer, drawObj.triangleStrip, drawTarget.appearance, drawTarget.cameraTransform );
                // sliceCount counts triangles drawn this frame, not objects.
                drawTarget.sliceCount += triangleCount;
            }

            // ── Restore the camera's near/far after the per-group override ──
            if ( hasFogOverride ) {
                cam.setPerspective( fov, near, far );
            }
        }

        // Depth writes are turned back on so state left by transparent objects does not carry into
        // other drawing.
        compositingMode.setDepthWriteEnable( true );
        // The queue is emptied so the next frame collects from scratch, then the target bound at
        // the start is released.
        objectQueue.clear();
        graphics3D.releaseTarget();
    }


}
