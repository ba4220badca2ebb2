/*
 * Holds the look and state of one screen element and paints it onto an LCDUI Graphics, either
 * passed in directly or taken from a Bitmap. paint draws in a fixed order (background fill, image,
 * border, then text), so each later layer covers the earlier ones. A nonzero status switches every
 * layer to its hover variant. setImages or setImagesWithClip should run while the size is still
 * negative or already final, because they take a missing size and the source clip from the image.
 * Text lives in one CharBuffer held by the element and released by dispose.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UI element that paints a background, an image, a border and text
 */
public final class Entity extends NamedResource {

    // Small proportional fonts for every combination of bold, italic and underlined
    public static final Font[] FONTS;
    /**
     * Written once in the static block and used as the replacement for the two-character escape in
     * setText and setRichText.
     */
    private static String NEWLINE;

    static {
        FONTS = new Font[8];
        for (int underlined = 0; underlined < 2; underlined++) {
            for (int italic = 0; italic < 2; italic++) {
                for (int bold = 0; bold < 2; bold++) {
                    // The index doubles as the LCDUI style mask, since STYLE_BOLD is 1,
                    // STYLE_ITALIC 2 and STYLE_UNDERLINED 4; for example bold underlined gives 4 |
                    // 1 = 5, so fontIndex must stay within 0..7.
                    int index = underlined << 2 | italic << 1 | bold;
                    FONTS[index] = Font.getFont(Font.FACE_PROPORTIONAL, index, Font.SIZE_SMALL);
                }
            }
        }
        NEWLINE = "\n";
    }

    // Source region of the image
    int clipX;
    int clipY;
    /**
     * Width and height of the source rectangle; paint skips the image entirely when either exceeds
     * the current frame.
     */
    public int clipWidth;
    public int clipHeight;

    // Images
    public Bitmap2 image;
    public Bitmap2 hoverImage;
    /**
     * Optional mask; setImagesWithClip drops it unless its size matches the reference image's
     * source size, and paint picks its frame by the image's frame index.
     */
    private Bitmap2 mask;
    public int imageMode;
    public boolean fixedImage;
    public boolean scaleImage;
    /**
     * In bgColor, borderColor, shadowColor and their hover forms, -1 means that layer is not
     * painted.
     */
    public int bgColor;
    public int hoverBgColor = -1;
    public int borderColor = -1;
    public int hoverBorderColor = -1;
    /**
     * Style 0 draws a plain frame Desktop.scaleCeil pixels thick; any other style draws a bevel
     * borderWidth (scaled) pixels wide, with 2 swapping the light and dark sides.
     */
    public int borderStyle = 0;
    public int hoverBorderStyle = 0;
    public int borderWidth = 1;
    private int fontFace = Font.FACE_PROPORTIONAL;
    public int fontIndex = 0;
    public int lineSpacing;
    public int textColor;
    public int hoverTextColor;
    public int shadowColor;
    /**
     * When set, text is wrapped inside the box shrunk by inset on every side; when clear, text is
     * drawn unwrapped from its offset.
     */
    public boolean hasInset;
    public int textAlign = 0;
    public int textOffsetX;
    public int textOffsetY;
    public int inset;
    public int imageOffsetX;
    public int imageOffsetY;
    public int type;
    /**
     * Optional renderers for normal and hover state; paint falls back to the LCDUI font when the
     * matching one is null, while loading, or for non-ASCII text.
     */
    public TextRenderer textPainter;
    public TextRenderer hoverTextPainter;
    public Visitor theme;
    public int index;
    public int selectedIndex;
    public Object data;
    public boolean persistent;
    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * 0 selects the normal colors, border, image and text painter in paint; any other value
     * selects the hover set.
     */
    public int status;
    public int zOrder;
    public int locked;
    public int indexOffset;
    public Object userData;

    private CharBuffer text;

    public Entity() {
        this(0, 0, -1, -1);
    }

    /**
     * A negative width or height marks the size as unknown so that setImagesWithClip adopts the
     * image's source size; the clip starts equal to the given size.
     */
    public Entity(int x, int y, int width, int height) {
        this.bgColor = -1;
        this.borderColor = -1;
        this.lineSpacing = Desktop.scaleUp(16);
        this.textColor = 16777215;
        this.hoverTextColor = 16777215;
        this.shadowColor = -1;
        this.textOffsetX = 0;
        this.textOffsetY = 0;
        this.inset = 0;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;
        this.type = 0;
        this.selectedIndex = -1;
        this.text = CharBuffer.create();
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = this.width;
        this.clipHeight = this.height;
    }

    /**
     * Loads the string, then turns the escapes backslash-n, ^c and ^q into a newline, a colon and
     * a double quote; setRichText runs the same three replacements.
     */
    public final void setText(String text) {
        this.text.setString(text);
        this.text.replace("\\n", NEWLINE);
        this.text.replace("^c", ":");
        this.text.replace("^q", "\"");
    }

    public final void setRichText(CharBuffer richText) {
        this.text.setFrom(richText);
        this.text.replace("\\n", NEWLINE);
        this.text.replace("^c", ":");
        this.text.replace("^q", "\"");
    }

    /**
     * Returns the live buffer, not a copy, so edits through it show on the next paint; it is null
     * after dispose.
     */
    public final CharBuffer getText() {
        return this.text;
    }

    /**
     * Images, mask, painters and userData are shared by reference, while name and text are copied
     * into the new element's own buffers and data is duplicated with CharBuffer.copyOf, which
     * needs data to be a CharBuffer when set. theme and selectedIndex keep the constructor
     * defaults.
     */
    public final Entity copy() {
        Entity copy = new Entity();
        copy.name.setFrom(this.name);
        copy.clipX = this.clipX;
        copy.clipY = this.clipY;
        copy.clipWidth = this.clipWidth;
        copy.clipHeight = this.clipHeight;
        copy.status = this.status;
        copy.image = this.image;
        copy.hoverImage = this.hoverImage;
        copy.mask = this.mask;
        copy.imageMode = this.imageMode;
        copy.fixedImage = this.fixedImage;
        copy.scaleImage = this.scaleImage;
        copy.bgColor = this.bgColor;
        copy.hoverBgColor = this.hoverBgColor;
        copy.borderColor = this.borderColor;
        copy.hoverBorderColor = this.hoverBorderColor;
        copy.borderStyle = this.borderStyle;
        copy.hoverBorderStyle = this.hoverBorderStyle;
        copy.borderWidth = this.borderWidth;
        copy.fontFace = this.fontFace;
        copy.lineSpacing = this.lineSpacing;
        copy.fontIndex = this.fontIndex;
        copy.textColor = this.textColor;
        copy.hoverTextColor = this.hoverTextColor;
        copy.shadowColor = this.shadowColor;
        copy.textAlign = this.textAlign;
        copy.textOffsetX = this.textOffsetX;
        copy.textOffsetY = this.textOffsetY;
        copy.inset = this.inset;
        copy.imageOffsetX = this.imageOffsetX;
        copy.imageOffsetY = this.imageOffsetY;
        copy.type = this.type;
        copy.hasInset = this.hasInset;
        copy.textPainter = this.textPainter;
        copy.hoverTextPainter = this.hoverTextPainter;
        copy.text.setFrom(this.text);
        if (this.data != null) {
            copy.data = CharBuffer.copyOf((CharBuffer) this.data);
        }
        copy.visible = this.visible;
        copy.posX = this.posX;
        copy.posY = this.posY;
        copy.width = this.width;
        copy.height = this.height;
        copy.zOrder = this.zOrder;
        copy.locked = this.locked;
        copy.status = this.status;
        copy.persistent = this.persistent;
        copy.userData = this.userData;
        copy.index = this.index;
        copy.indexOffset = this.indexOffset;
        return copy;
    }

    /**
     * Afterwards the text buffer is null, so the element must not be painted or given new text
     * again; data is released only when it is a CharBuffer.
     */
    public final void dispose() {
        super.dispose();

        if (this.text != null) {
            this.text.release();
            this.text = null;
        }

        if (this.data != null) {
            if (this.data instanceof CharBuffer) {
                ((CharBuffer) this.data).release();
            }
            this.data = null;
        }

        if (this.image != null) {
            this.image = null;
        }

        if (this.hoverImage != null) {
            this.hoverImage = null;
        }

        if (this.mask != null) {
            this.mask = null;
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setImages(Bitmap2 normal, Bitmap2 hover, Bitmap2 mask) {
        setImagesWithClip(normal, hover, mask, -1, -1, -1, -1, false);
    }

    /**
     * The normal image, or the hover image when there is none, serves as reference for the size,
     * the mask check and the clip. With both null the images are cleared and size and clip keep
     * their old values.
     */
    public final void setImagesWithClip(Bitmap2 normal, Bitmap2 hover, Bitmap2 mask, int clipX, int clipY, int clipWidth, int clipHeight, boolean useSourceSize) {
        this.image = normal;
        this.hoverImage = hover;
        this.mask = mask;

        Bitmap2 reference = normal != null ? normal : hover;
        if (reference == null) {
            return;
        }

        // Size comes from the image only while still unknown, as after the default constructor's
        // -1.
        if (this.width < 0 || this.height < 0) {
            this.width = reference.sourceWidth;
            this.height = reference.sourceHeight;
        }

        if (this.mask != null
                && (this.mask.width != reference.sourceWidth || this.mask.height != reference.sourceHeight)) {
            this.mask = null;
        }

        // Any negative clip value selects the whole image, measured by its source size or its
        // current size depending on useSourceSize; setImages always takes this branch with the
        // current size.
        if (clipX < 0 || clipY < 0 || clipWidth < 0 || clipHeight < 0) {
            this.clipX = 0;
            this.clipY = 0;
            this.clipWidth = useSourceSize ? reference.sourceWidth : reference.width;
            this.clipHeight = useSourceSize ? reference.sourceHeight : reference.height;
        } else {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipWidth = clipWidth;
            this.clipHeight = clipHeight;
        }
    }

    /**
     * Resizes the images to the element rather than the element to the images. With growOnly an
     * image changes only if it fits within the element on both axes: on a 30x10 element a 20x10
     * image grows, a 40x10 one is left alone. Returns whether any of the three was resized.
     */
    public final boolean resizeToImages(boolean growOnly) {
        int targetWidth = this.width;
        int targetHeight = this.height;
        boolean changed = false;

        if (this.image != null && (this.image.width != targetWidth || this.image.height != targetHeight)) {
            if (!growOnly || this.image.width <= targetWidth && this.image.height <= targetHeight) {
                this.image.resize(targetWidth, targetHeight);
                changed = true;
            }
        }

        if (this.hoverImage != null && (this.hoverImage.width != targetWidth || this.hoverImage.height != targetHeight)) {
            if (!growOnly || this.hoverImage.width <= targetWidth && this.hoverImage.height <= targetHeight) {
                this.hoverImage.resize(targetWidth, targetHeight);
                changed = true;
            }
        }

        if (this.mask != null && (this.mask.width != targetWidth || this.mask.height != targetHeight)) {
            if (!growOnly || this.mask.width <= targetWidth && this.mask.height <= targetHeight) {
                this.mask.resize(targetWidth, targetHeight);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * target must be a Bitmap when useBitmap is true and a Graphics otherwise. frameToggle lets an
     * animated image advance at most once per flip of the flag, even when several elements share
     * it, as copy() makes them do.
     */
    public final void paint(Object target, boolean useBitmap, int x, int y, float deltaTime, boolean frameToggle) {
        Graphics g;
        if (useBitmap) {
            g = ((Bitmap) target).graphics;
        } else {
            g = (Graphics) target;
        }

        int width = this.width;
        int height = this.height;
        int bgColor;
        int borderColor;
        int borderStyle;
        Bitmap2 imageToPaint;

        if (this.status == 0) {
            bgColor = this.bgColor;
            borderColor = this.borderColor;
            borderStyle = this.borderStyle;
            imageToPaint = this.image;
        } else {
            bgColor = this.hoverBgColor;
            borderColor = this.hoverBorderColor;
            borderStyle = this.hoverBorderStyle;
            imageToPaint = this.hoverImage;
        }

        Bitmap2 maskToUse = this.mask;

        // Paint background
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }

        // Paint image
        paintImage: if (imageToPaint != null) {
            Bitmap frame = imageToPaint.getFrame();
            if (this.clipWidth > frame.width || this.clipHeight > frame.height) {
                // Skip painting the image if clip exceeds image bounds
                break paintImage;
            }

            int imgX = x + this.imageOffsetX;
            int imgY = y + this.imageOffsetY;

            // With scaleImage the image is drawn at its source size divided by playbackRate and
            // passed through Desktop.scaleUp; otherwise it is stretched to the element's size.
            int renderWidth = this.scaleImage
                    ? Desktop.scaleUp(imageToPaint.sourceWidth / imageToPaint.playbackRate)
                    : this.width;

            int renderHeight = this.scaleImage
                    ? Desktop.scaleUp(imageToPaint.sourceHeight / imageToPaint.playbackRate)
                    : this.height;

            if (!this.fixedImage) {
                // When the render size equals the clip and there is no mask, the clip region is
                // copied 1:1; an opaque frame in mode 0 without mask is only scaled; every other
                // case goes through the blended path with the mask.
                boolean exactSize = renderWidth == this.clipWidth && renderHeight == this.clipHeight;

                if (exactSize && maskToUse == null) {
                    frame.paintRegion(g, imgX, imgY, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                } else if (this.imageMode == 0 && !frame.hasAlphaMask && maskToUse == null) {
                    frame.drawScaled(g, imgX, imgY, renderWidth, renderHeight, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                } else {
                    Bitmap maskFrame = null;
                    if (maskToUse != null) {
                        int frameIndex = imageToPaint.getFrameIndex();
                        // A single-frame mask serves every frame; a multi-frame mask needs at
                        // least as many frames as the image.
                        maskFrame = maskToUse.frameCount > 1 ? maskToUse.frames[frameIndex] : maskToUse.frame;
                    }
                    frame.drawBlended(g, maskFrame, this.imageMode, imgX, imgY,
                            renderWidth, renderHeight, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                }
            } else {
                // Fixed images are tiled to fill the render size instead of scaled.
                frame.drawTiled(g, imgX, imgY, renderWidth, renderHeight, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            }

            // Update animation frame if needed
            if (imageToPaint.animated && imageToPaint.frameToggle != frameToggle) {
                imageToPaint.update(deltaTime);
                // Remembering the flag stops a second paint in the same frame from advancing the
                // animation again.
                imageToPaint.frameToggle = frameToggle;
            }
        }

        // Paint border
        if (borderColor != -1) {
            // The border lies one pixel outside the element: drawRect covers w+1 pixels, so bx =
            // x-1 with bw = width+1 spans x-1 through x+width.
            int bx = x - 1;
            int by = y - 1;
            int bw = width + 1;
            int bh = height + 1;

            if (borderStyle == 0) {
                g.setColor(borderColor);
                // Each pass draws a rectangle one pixel further in on every side, so the frame is
                // Desktop.scaleCeil pixels thick whatever borderWidth holds.
                int maxWidth = Desktop.scaleCeil;
                for (int i = 0; i < maxWidth; i++) {
                    g.drawRect(bx + i, by + i, bw - (i << 1), bh - (i << 1));
                }
            } else {
                // After the decrement the bevel's right and bottom edges fall at x+width-1 and
                // y+height-1, one pixel inside where the plain frame puts them.
                bw--;
                bh--;
                int maxWidth = Desktop.scaleUp(this.borderWidth);
                int lightColor = ColorUtil.addSaturated(borderColor, 4210752);
                int darkColor = ColorUtil.subtractSaturated(borderColor, 4210752);

                // Style 2 puts the dark shade on the top and left edges and the light one on the
                // bottom and right; every other nonzero style does the reverse.
                int color1 = (borderStyle != 2) ? lightColor : darkColor;
                int color2 = (borderStyle != 2) ? darkColor : lightColor;

                for (int i = 0; i < maxWidth; i++) {
                    // Draw top and left edges
                    g.setColor(color1);
                    // A zero width or height in drawRect draws a single line, so each pass adds
                    // one line per edge, stepping inward by i.
                    g.drawRect(bx + i, by + i, bw - (i << 1), 0);
                    g.drawRect(bx + i, by + i, 0, bh - (i << 1));

                    // Draw bottom and right edges
                    g.setColor(color2);
                    // The bottom and right lines start one pixel further along, leaving the corner
                    // pixels shared with the top and left lines to color1.
                    g.drawRect(bx + i + 1, by + bh - i, bw - (i << 1) - 1, 0);
                    g.drawRect(bx + bw - i, by + i + 1, 0, bh - (i << 1) - 1);
                }
            }
        }

        // Paint text
        if (this.text.length() != 0) {
            int textX = x + this.textOffsetX;
            int textY = y + this.textOffsetY;
            int textWidth = this.width;
            int textHeight = this.height;

            // Example: with inset 4 on a 100x40 element the text box becomes 92x32, shifted 4
            // right and 4 down.
            if (this.hasInset) {
                textX += this.inset;
                textY += this.inset;
                textWidth -= this.inset << 1;
                textHeight -= this.inset << 1;
            }

            // One pixel of padding on the left and one on the right, applied before a renderer is
            // chosen.
            textX++;
            textWidth -= 2;

            boolean usedFastRenderer = false;
            TextRenderer renderer = (this.status == 0) ? this.textPainter : this.hoverTextPainter;

            // The fast painter is skipped during scene loading and for any non-ASCII character,
            // and it draws no shadow; the LCDUI font path below handles those cases.
            if (renderer != null && !SceneCanvas.loading && StringUtil.isAscii(this.text)) {
                if (this.hasInset) {
                    renderer.drawWrapped(g, textX, textY, textWidth, textHeight, this.text, this.lineSpacing, this.textAlign);
                } else {
                    renderer.drawString(g, textX, textY, this.text, this.lineSpacing);
                }
                usedFastRenderer = true;
            }

            if (!usedFastRenderer) {
                // fontIndex indexes FONTS directly, so a value outside 0..7 throws.
                g.setFont(FONTS[this.fontIndex]);

                if (this.hasInset) {
                    // Draw shadow
                    if (this.shadowColor != -1) {
                        g.setColor(this.shadowColor);
                        // The shadow goes first, one pixel down and right, so the main text drawn
                        // next covers all but its edge.
                        IntBuffer.drawWrappedText(g, textX + 1, textY + 1, textWidth, textHeight, this.text, this.textAlign);
                    }
                    // Draw text
                    g.setColor(this.status == 0 ? this.textColor : this.hoverTextColor);
                    IntBuffer.drawWrappedText(g, textX, textY, textWidth, textHeight, this.text, this.textAlign);
                } else {
                    // Draw shadow
                    if (this.shadowColor != -1) {
                        g.setColor(this.shadowColor);
                        IntBuffer.drawBuffer(g, textX + 1, textY + 1, this.text);
                    }
                    // Draw text
                    g.setColor(this.status == 0 ? this.textColor : this.hoverTextColor);
                    IntBuffer.drawBuffer(g, textX, textY, this.text);
                }
            }
        }
    }
}
