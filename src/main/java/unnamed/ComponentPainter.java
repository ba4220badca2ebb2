package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.BaseScreen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws a Button's children with scroll offset, text labels and a focus frame
public final class ComponentPainter extends RenderObject {

    private Button owner;

    private final Font font;

    // accumulated frame time for the focus frame pulse
    private float blinkTime;

    public ComponentPainter(Button button) {
        super(0);
        this.font = Entity.FONTS[0];
        this.owner = button;
    }

    public final void dispose() {
        this.owner = null;
        super.dispose();
    }

    public final void render(float time) {
        if (time > 0.0f) {
            this.blinkOn = !this.blinkOn;
        }
        this.owner.paint();
        Bitmap renderTarget = this.owner.getBuffer();

        boolean hasRenderTarget = renderTarget != null;
        BaseScreen component = this.owner.parent;
        Graphics graphics = hasRenderTarget ? renderTarget.graphics : Application.desktop.getGraphics();
        int ofsX = this.owner.getScreenX();
        int ofsY = this.owner.getScreenY();
        ObjectList targets = this.owner.children;
        final int count = targets.size;
        final Object target = hasRenderTarget ? renderTarget : graphics;
        int i = 0;
        while (i < count) {
            Entity entry = (Entity) targets.get(i);
            if (entry.visible) {
                int absX = entry.posX;
                int absY = entry.posY;

                if (!this.owner.cached) {
                    absX += ofsX;
                    absY += ofsY;
                }

                if (entry.theme != null) {
                    entry.theme.accept(entry, target, hasRenderTarget, absX, absY, time, this.blinkOn);

                } else {
                    entry.paint(target, hasRenderTarget, absX, absY, time, this.blinkOn);

                }
            }
            ++i;
        }

        if (SceneCanvas.grabbedSprite != null) {
            return;
        }

        if (this.owner.visible && SceneCanvas.grabbedSprite == null) {
            if (this.owner.state == 0) {
                // both offsets are packed into one int, biased by 10000
                int packed = this.owner.packedPos;
                int bX = (packed >> 16) - 10000;
                int bY = (packed & 65535) - 10000;
                graphics.setFont(this.font);

                i = 0;
                while (i < count) {
                    Entity entry2 = (Entity) targets.get(i);
                    if (entry2.visible && entry2.type != 0) {
                        char ch = (char) entry2.index;
                        int absX2 = ofsX + entry2.posX + bX;
                        int absY2 = ofsY + entry2.posY + bY;
                        int offXY = entry2.indexOffset;

                        absX2 += (offXY >> 16) - 10000;

                        absY2 += (offXY & 65535) - 10000;

                        // skip control characters and blanks
                        if (ch != '\u0002' && ch != '\u0005' && ch != '\u0001' && ch != '\u0006' && ch != '\b' && ch > ' ') {
                            // black shadow, then the character itself
                            graphics.setColor(0);
                            graphics.drawChar(ch, absX2 + 1, absY2 + 1, 20);

                            graphics.setColor(this.owner.color);
                            graphics.drawChar(ch, absX2, absY2, 20);

                        }
                    }
                    ++i;
                }

                return;
            } else {
                Entity sprite2 = this.owner.selected;
                if (sprite2 != null && sprite2.visible) {
                    Button ownerComponent = this.owner;

                    SceneCanvas origin = this.owner.parent;
                    final int len5 = origin.scenes.size;
                    final Object[] arr5 = origin.scenes.elements;
                    final int start5 = origin.scenes.offset;

                    // topmost selectable context of type 0
                    int j = len5 - 1;
                    Button buttonObj = null;
                    while (j >= 0) {
                        Context current = (Context) arr5[start5 + j];
                        if (current.visible && current.type == 0) {
                            buttonObj = (Button) current;
                            break;
                        }
                        --j;
                    }

                    if (ownerComponent != buttonObj) {
                        return;
                    }
                    if (time >= 0.0f) {
                        this.blinkTime += time;

                        if (this.blinkTime > 1000000.0f) {
                            this.blinkTime = 0.0f;
                        }
                    }
                    int spriteX = ofsX + sprite2.posX;
                    int spriteY = ofsY + sprite2.posY;

                    // frame grows by 2 pixels during the low phase of the pulse
                    int offBase = 0;

                    if (component.pulseEnabled) {
                        final float phase = this.blinkTime * 8.0f;
                        final boolean drawHighlight = !(MathUtils.fastSin(phase) > 0.0f);
                        if (drawHighlight) {
                            offBase = 2;
                        }
                    }
                    int cx = spriteX - offBase;
                    int cy = spriteY - offBase;
                    int cw = sprite2.width + offBase + offBase;
                    int ch2 = sprite2.height + offBase + offBase;

                    int thickness = Desktop.scaleCeil;
                    graphics.setColor(0);
                    i = 0;
                    while (i < thickness) {
                        graphics.drawRect(cx + i, cy + i, cw - (i << 1), ch2 - (i << 1));
                        ++i;
                    }

                    graphics.setColor(this.owner.color);
                    i = 0;
                    while (i < thickness) {
                        graphics.drawRect(cx + i - thickness, cy + i - thickness, cw - (i << 1), ch2 - (i << 1));
                        ++i;
                    }

                }

                return;
            }

        }

    }
}
