/*
 * Runs a screen built from scenes that are loaded from a template. loadTemplate reads the
 * template's keyed entries through PersistentProperties and dispatches each one on its "type"
 * entry, building scenes, sprites, 3D models, lights, fog, textures, sounds and bitmap fonts and
 * registering them by key. updateFrame then calls the per-frame hooks and draws the visible scenes
 * in list order; while loading, paintProgress draws a progress bar instead. Key and pointer input
 * pick sprites in the 2D scenes and pass them to handleAction, which runs button, edit box,
 * checkbox, link and drag behaviour and writes changed states back into the template so they can
 * be saved. Input, action and drawing code share the scenes list, currentSprite and the static
 * grabbedSprite.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.BaseScreen;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.PadController;
import com.dorrenix.minifc.miniawt.DisplayMetrics;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The empty onShow, onHide, update, postUpdate and onReady hooks are the points where a subclass
 * plugs in its own behaviour. Everything else is driven by the template and the input handlers.
 */
public class SceneCanvas extends BaseScreen {
    public static boolean loading;
    public boolean normalizeTextures;
    
    /**
     * Sound players come from this cache in the "Sound" branch of loadTemplate. releaseResources
     * releases all of them.
     */
    public ResourceCache soundManager;
    /**
     * Bitmaps for sprites, scene backgrounds, models and fonts all load through loadTexture into
     * this cache. releaseResources releases only the unused entries.
     */
    public BitmapCache effects;
    /**
     * Group3D models are acquired from this cache by loadModel and loadLODGroup. releaseResources
     * releases all of them.
     */
    public ObjectCache tasks;
    /**
     * Scenes are kept in the order they were added. Drawing goes from first to last, while hit
     * testing and key dispatch walk from last to first, so later scenes are treated as the top
     * ones.
     */
    public ObjectList scenes;
    
    /**
     * Bit set of held keys that handleKey maintains. Direction and game keys use the low bits and
     * the digit, '*' and '#' keys use the high bits.
     */
    public int keyState;
    /**
     * On a release this holds the game action, or the raw key when there is no game action. On any
     * other action it is zero. handleKey and activateSprite clear it when a sprite consumes the
     * key.
     */
    public int keyCode;

    /**
     * Holds the entries of the loaded template. It is null until the first loadTemplate and again
     * after dispose. Checkbox and group states are written into it, and saveIfNeeded persists it.
     */
    private PersistentProperties templateLoader;
    /**
     * Textures and sound players from "Texture" and "Sound" entries, looked up by key through
     * getTexture and getSound. releaseResources releases the CharBuffer keys.
     */
    private ObjectHashtable namedValues;
    /**
     * Bitmap fonts keyed by their entry name. releaseResources releases both each font's glyphs
     * and its key.
     */
    private ObjectHashtable bitmapFonts;
    /**
     * Collects every sprite created during one loadTemplate so normalizeSprites can adjust it
     * afterwards. The list is freed at the end of the load.
     */
    private ObjectList loadedSprites;
    /**
     * Reusable buffer for the percentage label drawn by paintProgress. It is never reallocated per
     * frame.
     */
    private CharBuffer textBuffer;

    /**
     * A sprite shown by a TIPLINK press. It is static, so the value is shared by every
     * SceneCanvas. While it is set, the next press in handleAction hides it and clears it instead
     * of acting on the current sprite.
     */
    public static Entity grabbedSprite;
    /**
     * The sprite that the last pointer hit test or index-key activation chose. handleAction acts
     * on this sprite.
     */
    Entity currentSprite;

    /**
     * Page-wide text defaults, reset at the start of every loadTemplate and overridden by a
     * "PageSetting" entry. Only sprites read after that entry use the new values.
     */
    private int defaultTextSize;
    private int defaultTextColor;
    private int defaultTextColorBright;

    /**
     * True while loadTemplate runs. It switches paintProgress from drawing scenes to drawing the
     * progress bar.
     */
    private boolean loadingTemplate;
    private String templateName;
    private String templatePath;

    private String loadingMessage;
    private int progress;
    /**
     * The key whose press was last handled. A repeated press of the same direction or fire key is
     * ignored until a different key or a release comes in.
     */
    private int lastKeyAction;
    /**
     * Gates both the refresh in setProgress and the bar drawing in paintProgress.
     */
    private boolean updating;
    private boolean started;
    boolean dirty;
    /**
     * Set when a persistent sprite or a checkbox changes. It makes the next saveIfNeeded write the
     * template.
     */
    private boolean needsSave;
    /**
     * When true, key dispatch and hit testing stop at the topmost eligible 2D scene even if
     * nothing in it matched. When false, they fall through to lower scenes.
     */
    private boolean autoFocus;
    private float elapsedTime;

    /**
     * Starts with autoFocus and updating on, no template loaded and empty caches. loadTemplate
     * must run before input or saving does anything useful.
     */
    public SceneCanvas() {
        autoFocus = true;
        dirty = false;
        started = false;
        normalizeTextures = false;
        effects = new BitmapCache();
        tasks = new ObjectCache();
        soundManager = new ResourceCache();
        updating = true;
        scenes = new ObjectList(8, "GameCanvas._scenes");
        templateName = "";
        templatePath = "";
        namedValues = new ObjectHashtable();
        bitmapFonts = new ObjectHashtable();
        textBuffer = CharBuffer.create();
    }
    
    public final PersistentProperties getTemplateLoader() {
        return templateLoader;
    }

    public final String getTemplateName() {
        return templateName;
    }

    public void onShow() {
   }

    public void onHide() {
   }

    public void update(float f) {
   }

    public void postUpdate(float f) {
   }

    public void onReady() {
   }

    /**
     * Stores the percentage for paintProgress and refreshes at once, so the bar advances during
     * the blocking load loop.
     */
    private void setProgress(int n) {
        progress = n;
        if(updating) {
            refresh();
        }
   }

    /**
     * Draws the bar once with a custom message outside a template load. The flag and the message
     * are set only around the refresh and then restored, so later paints go back to their previous
     * mode. The stored progress keeps the new percent.
     */
    public final void showLoading(String description, int percent) {
        boolean wasLoading = loadingTemplate;
        loadingTemplate = true;
        progress = percent;
        loadingMessage = description;
        refresh();
        loadingMessage = null;
        loadingTemplate = wasLoading;
   }

    /**
     * In normal mode this redraws all scenes without advancing time. During a template load it
     * instead draws a centred bar 18 scaled pixels high with a dark remainder, a grey filled part,
     * a white outline, and the message or the percentage inside.
     */
    public final void paintProgress() {
        if(!loadingTemplate) {
            updateSprites(true);
            if(!Desktop.doubleBuffered) {
                waitForRender();
            }
        }
        else if(updating) {
            SceneCanvas gc = this;
            Font font = Desktop.font;
            Graphics g = Application.desktop.getGraphics();
            int tx = gc.left;
            int ty = gc.top;
            int barHeight = Desktop.scale(18);
            // The bar spans 28/32 of the canvas width. Example: width 240 gives barWidth 210 and
            // barX 15. At progress 50 the grey part is 105 pixels wide and the black remainder
            // starts 105 pixels further right.
            int barWidth = (gc.width * 28) >> 5;
            int barX = (gc.width - barWidth) >> 1;
            int barY = (gc.height - barHeight) >> 1;
            int percentage = (barWidth * gc.progress) / 100;
            g.setColor(0);
            g.fillRect(tx + barX + percentage, ty + barY, barWidth - percentage, barHeight);
            g.setColor(0x808080);
            g.fillRect(tx + barX, ty + barY, percentage, barHeight);
            g.setColor(0xffffff);
            g.drawRect(tx + barX, ty + barY, barWidth, barHeight);
            g.setFont(font);
            barX = tx + barX;
            barY = ty + barY + Desktop.scale(1);
            if(gc.loadingMessage!=null) {
                // Anchor 20 is TOP|LEFT, so the left edge is placed at half of the spare width and
                // the message is centred in the bar.
                g.drawString(gc.loadingMessage, ((barWidth - font.stringWidth(gc.loadingMessage)) >> 1) + barX, barY, 20);
            }
            else {
                gc.textBuffer.setInt(gc.progress);
                gc.textBuffer.append("%");
                char[] s_1 = (char[])gc.textBuffer.toCharArray();
                int offset = gc.textBuffer.getStart();
                int sl = gc.textBuffer.length();
                // Anchor 24 is TOP|RIGHT, so the right edge goes to (barWidth + textWidth)/2. This
                // centres the label the same way as the message branch.
                g.drawChars(s_1, offset, sl, ((barWidth + font.charsWidth(s_1, offset, sl)) >> 1) + barX, barY, 24);
            }
        }
    }

    /**
     * Runs one frame in this order: tick the timer, call the update hook with the elapsed seconds,
     * draw the scenes, wait for rendering when there is no double buffering, then call the
     * postUpdate hook. onReady runs after postUpdate, and only on a frame for which the timer's
     * tick returned true.
     */
    public final void updateFrame() {
        boolean firstFrame = frameTimer.tick();
        elapsedTime = frameTimer.elapsedSeconds;
        update(elapsedTime);
        updateSprites(false);
        if(!Desktop.doubleBuffered) {
            waitForRender();
        }
        postUpdate(elapsedTime);
        if(firstFrame) {
            onReady();
        }
    }

    /**
     * Visible scenes are drawn in list order. Uncached scenes draw themselves with the elapsed
     * time, or with 0 when called from paintProgress so nothing animates. Cached scenes only blit
     * their buffer.
     */
    public void updateSprites(boolean paintProgress) {
        for(int i = 0, li = scenes.size; i < li; ++i) {
            Context scene = (Context)scenes.get(i);
            if(scene.visible) {
                float s = (paintProgress)? 0.0f : elapsedTime;
                if(!scene.cached) {
                    scene.draw(s);
                }
                else {
                    scene.blit();
                }
            }
        }
    }

    /**
     * Any IllegalArgumentException from the desktop lookup maps the key to action 0. Unknown keys
     * still reach the digit switch and the index matching by their raw code.
     */
    private static int getGameAction(int key) {
        int action;
       try {
            action = Application.desktop.getGameAction(key);
       }
       catch(IllegalArgumentException e) {
             action = 0;
       }
       return action;
    }

    /**
     * Updates keyState from the key, then, when the key was not just pressed again, offers it to
     * the visible 2D scenes from top to bottom. An index-mode scene (state 0) activates the first
     * child whose index equals the key or its game action. Any other scene moves its selection
     * with the arrows, or activates the selection with fire.
     */
    public final void handleKey(int action, int key) {
        int gameAction = getGameAction(key);
        // Example: releasing a key that maps to LEFT gives keyCode = Canvas.LEFT. Releasing a key
        // with no game action gives its raw code. A press always leaves keyCode at 0.
        keyCode = (action == 0)? ((gameAction != 0)? gameAction : key) : 0;
        int mask = 0;
        int ks = 0;
        // digits, '*' and '#' use the high bits of the key state
        switch (key) {
            case '0':
                mask = 0x00100000;
                break;
            case '1':
                mask = 0x00200000;
                break;
            case '2':
                mask = 0x00400000;
                break;
            case '3':
                mask = 0x00800000;
                break;
            case '4':
                mask = 0x01000000;
                break;
            case '5':
                mask = 0x02000000;
                break;
            case '6':
                mask = 0x04000000;
                break;
            case '7':
                mask = 0x08000000;
                break;
            case '8':
                mask = 0x10000000;
                break;
            case '9':
                mask = 0x20000000;
                break;
            case '*':
                mask = 0x80000000;
                break;
            case '#':
                mask = 0x40000000;
                break;
        }
        // a pressed direction also clears the bit of the opposite direction
        switch (gameAction) {
            case Canvas.FIRE:
                mask = 0x00000010;
                break;
            case Canvas.LEFT:
                mask = 0x00000004;
                ks = 0x00000008;
                break;
            case Canvas.RIGHT:
                mask = 0x00000008;
                ks = 0x00000004;
                break;
            case Canvas.UP:
                mask = 0x00000001;
                ks = 0x00000002;
                break;
            case Canvas.DOWN:
                mask = 0x00000002;
                ks = 0x00000001;
                break;
            case Canvas.GAME_A:
                mask = 0x00000020;
                break;
            case Canvas.GAME_B:
                mask = 0x00000040;
                break;
            case Canvas.GAME_C:
                mask = 0x00000080;
                break;
            case Canvas.GAME_D:
                mask = 0x00000100;
                break;
        }
        // Example: pressing LEFT sets 0x4 and clears 0x8. Releasing LEFT only clears 0x4, and a
        // later RIGHT press clears 0x4 again.
        if(action == 1) {
            keyState |= mask;
            keyState &= ~ks;
        }
        else {
            keyState &= ~mask;
        }
        boolean repeat = false;
        // Only the arrows and fire can be repeated. Only they drive selection movement in the
        // non-index scenes.
        switch(gameAction) {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                repeat = true;
                break;
            default:
                break;
        }
        // Holding a key that was already handled does nothing. The scene loop runs only for a
        // different key or for a release.
        if((lastKeyAction == key) && (action != 0)) {
            if(repeat) {
                return;
            }
        }
        else {
            for(int n = scenes.size - 1; n >= 0; n--) {
                Context win = (Context)scenes.get(n);
                // Only visible scenes of type 0 take part, and they are cast to Button.
                if(!win.visible || win.type != 0) {
                    continue;
                }
                Button scene = (Button)win;
                boolean indexMode = (scene.state == 0);
                int i, len;
                Entity s;
                int index;
                if(indexMode) {
                    ObjectList sprites = scene.children;
                    for (i = 0, len = sprites.size; i < len; ++i) {
                        s = (Entity)sprites.get(i);
                        index = s.index;
                        // Invisible sprites, plain sprites of type 0 and sprites without an index
                        // cannot be triggered by a key.
                        if(!s.visible || s.type == 0 || index == 0) {
                            continue;
                        }
                        if(index == key || index == gameAction) {
                            // A match consumes the key. keyState and keyCode are cleared, and
                            // lastKeyAction records the key on a press or resets on a release, so
                            // holding it does not retrigger the sprite.
                            activateSprite(s, (action == 0)? 0 : 1);
                            keyState = keyCode = 0;
                            lastKeyAction = (action == 0)? 0 : key;
                            return;
                        }
                    }
                }
                else if(repeat) {
                    final Button dvdScene = scene;
                    int k = gameAction;
                    if(k == Canvas.FIRE) {
                        // Fire activates the scene's current selection, whatever that is. A press
                        // selects it as well as activating it, and a release only runs the action.
                        s = scene.selected;
                        if(s != null && s.visible) {
                            activateSprite(s, (action == 0)? 0 : 1);
                        }
                    }
                    else if(grabbedSprite == null && action == 1) {
                        // move the selection to the nearest sprite in the pressed direction
                        Entity sf = scene.selected;
                        // With no selection the reference point is (-16, -16). In that case only
                        // RIGHT and DOWN can find a target, because every sprite centre lies
                        // further right or down.
                        int cx = (sf != null)? (sf.posX + (sf.width>>1)) : -16;
                        int cy = (sf != null)? (sf.posY + (sf.height>>1)) : -16;
                        ObjectList sprites = scene.children;
                        int dist, md = Integer.MAX_VALUE;
                        // The scene's depth, clamped to 0..100, weights the offset across the
                        // movement axis. A high weight keeps the selection in its row or column.
                        int weight = MathUtils.clamp(scene.depth, 0, 100);
                        Entity dest = null;
                        for(i = 0, len = sprites.size; i < len; ++i) {
                            s = (Entity)sprites.get(i);
                            if(!s.visible || s.type == 0 || s == sf) {
                                continue;
                            }
                            int ss_x = s.posX + (s.width>>1);
                            int ss_y = s.posY + (s.height>>1);
                            int dx = Math.abs(ss_x - cx);
                            int dy = Math.abs(ss_y - cy);
                            if((index = k) == Canvas.LEFT || index == Canvas.RIGHT) {
                                if(index == Canvas.LEFT && ss_x >= cx) {
                                    continue;
                                }
                                if(index == Canvas.RIGHT && ss_x <= cx) {
                                    continue;
                                }
                                // Example with weight 2, moving LEFT: a sprite with dx 30 and dy
                                // 10 scores 50 and one with dx 10 and dy 25 scores 60, so the
                                // first one wins. Because of >=, on a tie the later child in the
                                // list is kept.
                                dist = dx + dy * weight;
                                if(md >= dist) {
                                    md = dist;
                                    dest = s;
                                }
                                continue;
                            }
                            if(index == Canvas.UP || index == Canvas.DOWN) {
                                if(index == Canvas.UP && ss_y >= cy) {
                                    continue;
                                }
                                if(index == Canvas.DOWN && ss_y <= cy) {
                                    continue;
                                }
                                // The same scoring rotated for vertical moves. Here the horizontal
                                // offset is the one that is weighted.
                                dist = dx * weight + dy;
                                if(md >= dist) {
                                    md = dist;
                                    dest = s;
                                }
                            }
                        }
                        if(dest != null) {
                             dvdScene.setSelected(dest, true );
                        }
                    }
                }
                // A non-index scene always ends the dispatch. An index scene with no match ends it
                // only when autoFocus is set; otherwise the next lower scene gets the key.
                if(autoFocus || !indexMode) {
                    lastKeyAction = 0;
                    return;
                }
            }
        }
    }

    /**
     * Makes the sprite current and selects it in its owning scene on a press. It then notifies the
     * selectionListener and runs handleAction. Plain sprites of type 0 are ignored. The owner is
     * assumed to be a Button.
     */
    private void activateSprite(Entity entity, int action) {
        if(entity.type == 0) {
            return;
        }
        currentSprite = entity;
        Button scene = (Button)currentSprite.owner;
        if(action == 1) {
            scene.setSelected(currentSprite, false );
        }
        if(selectionListener != null) {
            selectionListener.onSelect(action);
        }
        handleAction(action);
        keyState = keyCode = 0;
    }

    /**
     * Initialises on the first activation only. The frame timer is reset on every activation.
     * Deactivation does nothing.
     */
    public final void setActive(boolean active) {
        if(active) {
            if(!initialized) {
                init();
            }
            frameTimer.reset();
        }
    }

    /**
     * Hit-tests the point, which replaces currentSprite. If a release lands on empty space, the
     * sprite under the previous sprite's centre becomes current again, so a drag off a button
     * still leaves a target for the release action. A press on a sprite in a scene with state 1
     * also selects it.
     */
    public final void handlePointer(int action, int x, int y) {
        if(action == 3) {
           return;
        }
        Button container;
        Entity old = currentSprite;
        findSpriteAt( x,  y);
        if(currentSprite == null) {
            if((action == 0) && (old!=null)) {
                container = (Button)old.owner;
                // The centre is converted back to screen coordinates with the owning scene's
                // offset. This is the inverse of the conversion in findSpriteAt.
                findSpriteAt(container.offsetX + old.posX + (old.width>>1), container.offsetY + old.posY + (old.height>>1));
            }
        }
        else if(action == 1) {
            container = (Button)currentSprite.owner;
            if(container.state == 1) {
                container.setSelected(currentSprite, false );
            }
        }
    }

    /**
     * Applies one press or release to currentSprite according to its type, then rebuilds the
     * cached scene buffers and refreshes. Action 3 is ignored, locked and plain sprites are
     * skipped, and a grabbed TIPLINK target takes priority over everything.
     */
    public final void handleAction(int action) {
        if(action == 3) {
         return;
        }
        // The press that follows a TIPLINK grab only hides the shown sprite. It does not act on
        // the sprite under the cursor.
        if((grabbedSprite != null) && (action == 1)) {
            grabbedSprite.visible = false;
            grabbedSprite = null;
            refresh();
            return;
        }
        Entity s = currentSprite;
        if((s==null)||(s.locked!=0)) {
            return;
        }
        int type = s.type;
        if(type == 0) {
            return;
        }
        if(type == 1) { //BUTTON 
            if(action == 1) {
                // A button only shows the pressed status. Its effect comes from the
                // selectionListener in activateSprite or from a subclass.
                s.status = 1;
            }
            else if(action == 0) {
                s.status = 0;
            }
        }
        if(type == 5) { //EDITBOX
            if(action == 0) {
                // data holds "<maxLength>,<title>", a negative length forbids empty input
                CharBuffer info = (CharBuffer)s.data;
                // The entry is split at the first comma. Example: "-8,Name" gives maxLength 8 with
                // empty input refused and the title "Name". The loader always writes the comma, so
                // comma is never -1 for data built there.
                int comma = info.indexOf(',');
                boolean allowEmpty = true;
                String caption;
                CharBuffer text = info.substring(0, comma);
                int maxLength = text.toInt();
                text.release();
                if(maxLength < 0) {
                    maxLength = -maxLength;
                    allowEmpty = false;
                }
                text = info.substringFrom(comma + 1);
                caption = text.toString();
                // The pad receives the same caption twice, together with the sprite's current text
                // and the length limit. Persistent edit boxes mark the template for saving as soon
                // as the pad opens.
                InputPad.open(this, caption, s, s.getText().toString(), caption, maxLength, allowEmpty);
                text.release();
                if(s.persistent) {
                    needsSave = true;
                }
            }
        }
        else if(type == 2) { //CHECKBOX
            if(action == 1) {
                // A checkbox with a group name acts as a radio button. Without a group it simply
                // toggles.
                CharBuffer group = (CharBuffer)s.data;
                if(group != null) {
                    String groupName = group.toString();
                    Entity active = s;
                    Button scene = (Button)active.owner;
                    int targetIndex = -1;
                    int currentIndex = 0;
                    ObjectList sprites = scene.children;
                    int len = sprites.size;
                    // Walks the scene's checkboxes that share the group name. targetIndex is -1
                    // until the pressed box is reached and later members never share its position,
                    // so the pressed box ends up the only member with status 1. Only members whose
                    // status changed are written back.
                    for(int i = 0; i < len; ++i) {
                        Entity other = (Entity)sprites.get(i);
                        if(other.type != 2) {
                            continue;
                        }
                        CharBuffer otherTag;
                        if((otherTag = (CharBuffer)other.data) == null || !otherTag.equalsValue(groupName)) {
                            continue;
                        }
                        boolean selected = false;
                        if(other == active) {
                            targetIndex = currentIndex;
                            selected = true;
                        }
                        else {
                            selected = currentIndex == targetIndex;
                        }
                        if(other.status != ((selected)? 1 : 0)) {
                            other.status = (selected)? 1 : 0;
                            saveStatus(other);
                        }
                        currentIndex++;
                        if(other.persistent) {
                            needsSave = true;
                        }
                    }
                    // Stores the pressed box's position within the group, counting group members
                    // only. Example: pressing the third box of the group writes "2". The value is
                    // written only when the template already has an entry named after the group.
                    String swidth = String.valueOf(targetIndex);
                    if(templateLoader.getEntry(groupName) != null) {
                        templateLoader.putEntryValue(groupName, "selected", swidth);
                    }
                }
                else {
                    s.status = ((s.status == 0)? 1 : 0);
                    saveStatus( s);
                    if(s.persistent) {
                        needsSave = true;
                    }
                }
            }
        }
        else if(type == 3) { //HYPERLINK
            if(action == 1) {
                s.status = 1;
            }
            else if((action == 0) && (s.status == 1)) {
                // A hyperlink fires on the release that follows its own press. Its href names
                // another template in the same path, and loading that template replaces the whole
                // screen.
                s.status = 0;
                CharBuffer templateName = (CharBuffer)s.data;
                if((templateName != null)&&(templateName.length()!=0)) {
                    reloadTemplate(templateName);
                }
            }
        }
        else if(type == 4) { //TIPLINK
            // The href of a TIPLINK names another element, looked up in every scene. A press shows
            // that element and makes it the grabbed sprite, which the next press hides again.
            CharBuffer alias = (CharBuffer)s.data;
            if(alias != null) {
                boolean grab = action == 1;
                Entity dragged = findSprite(alias.toString());
                Entity mainSprite = currentSprite;
                if(dragged != null) {
                    if(grab) {
                        mainSprite.status = 1;
                        dragged.visible = true;
                        grabbedSprite = dragged;
                     }
                    else if(mainSprite.status == 1) {
                        mainSprite.status = 0;
                    }
                }
            }
        }
        redrawBuffers();
        refresh();
    }

    /**
     * Cached scenes only blit their buffer while drawing. After a state change their buffers must
     * be repainted for the change to show.
     */
    private void redrawBuffers() {
        for(int i = 0, li = scenes.size; i < li; ++i) {
            Context scene = (Context)scenes.get(i);
            if(scene.visible) {
                if(scene.cached) {
                    scene.repaintAll(true);
                }
            }
        }
    }

    public final Entity findSprite(String s) {
        return (Entity)findElement(s);
    }

    /**
     * Scenes are searched in list order and the first hit is returned, so an element name in an
     * earlier scene hides the same name in later ones.
     */
    private NamedResource findElement(String alias) {
        for(int i = 0, len = scenes.size; i < len; ++i) {
            Context scene = (Context )scenes.get(i);
            NamedResource element;
            if((element = scene.getElement(alias)) != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * Writes the sprite's status into the template entry named after the sprite, so a later save
     * keeps checkbox states.
     */
    private void saveStatus(Entity sprite) {
        templateLoader.putEntryValue(sprite.name.toString(), "status", String.valueOf(sprite.status));
    }

    /**
     * Walks the visible 2D scenes from top to bottom and their children from last to first. The
     * first visible interactive sprite containing the point, in scene-local coordinates, becomes
     * currentSprite. The bounds include the right and bottom edge: a sprite at posX 10 with width
     * 20 is hit for local x 10 to 30.
     */
    private NamedResource findSpriteAt(int x, int y) {
        currentSprite = null;        
        for(int i = scenes.size - 1; i >= 0; --i) {
            Context win = (Context)scenes.get(i);
            if(win.type != 0) {
                continue;
            }
            Button scene = (Button)win;
            if(!scene.visible) {
                continue;
            }

            int px = x - scene.offsetX;
            int py = y - scene.offsetY;
            ObjectList sprites = scene.children;
            currentSprite = null;
            for(int n = sprites.size - 1; n >= 0; n--) {
                Entity s = (Entity)sprites.get(n);
                if((!s.visible)||(s.type == 0)) {
                    continue;
                }
                int sx = s.posX;
                int sy = s.posY;
                int sx2 = sx + s.width;
                int sy2 = sy + s.height;
                if(px < sx || px > sx2 || py < sy || py > sy2) {
                    continue;
                }
                currentSprite = s;
                break;
            }
            // With autoFocus the topmost visible 2D scene ends the search even when nothing in it
            // was hit, and currentSprite stays null.
            if(autoFocus || currentSprite != null) {
                break;
            }
        }
        return currentSprite;
    }

    public final Entity getCurrentSprite() {
        return currentSprite;
    }

    /**
     * The same scene object is never added twice. The scene is named by id, linked to this canvas
     * and given the desktop's buffer. A cached scene is painted once before it joins the list.
     */
    public final void addScene(String id, Context scene) {
        int handle = scenes.indexOf(scene);
        if(handle != -1) {
            return;
        }
        scene.lookup.set(id);
        scene.parent = this;
        scene.buffer = Application.desktop.buffer;
        if(scene.cached) {
            scene.repaint();
        }
        scenes.add(scene);
    }

    /**
     * Only a loaded template is hidden, saved when needed and cleared. Resources are released in
     * either case, so calling this twice is harmless for the template part.
     */
    public void dispose() {
        if(templateLoader != null) {
            onHide();
            saveIfNeeded();
            templateLoader.clear();
            templateLoader = null;
        }
        releaseResources();
    }

    /**
     * Disposes every scene and empties the list, then releases unused bitmaps, all models and all
     * sounds. Next it releases the CharBuffer keys of both lookup tables together with the font
     * glyphs, clears currentSprite and the text buffer, and finally asks for a collection.
     */
    private void releaseResources() {
        for(int i = 0, len = scenes.size; i < len; ++i) {
            ((Context)scenes.get(i)).dispose();
        }
        scenes.clear();
        effects.releaseUnused();
        tasks.releaseAll();
        soundManager.releaseAll();
        Enumeration e = namedValues.keys();
        Object key;
        while(e.hasMoreElements()) {
            if((key = e.nextElement()) instanceof CharBuffer) {
                ((CharBuffer)key).release();
            }
        }
        namedValues.clear();
        e = bitmapFonts.keys();
        while(e.hasMoreElements()) {
            key = e.nextElement();
            ((TextRenderer)bitmapFonts.get(key)).releaseGlyphs();
            ((CharBuffer)key).release();
        }
        bitmapFonts.clear();
        currentSprite = null;
        textBuffer.clear();
        Application._clearXBuffer();
        Application.gc();
    }

    public final Context getScene(String id) {
        return (Context)((id != null)? scenes.getByName(id) : null);
    }

    /**
     * Forces a save even when no tracked change happened. It needs a loaded template, because
     * saveIfNeeded calls save on templateLoader.
     */
    public final void requestSave() {
        needsSave = true;
        saveIfNeeded();
    }

    private void saveIfNeeded() {
        if(needsSave) {
            templateLoader.save(true);
            needsSave = false;
        }
    }

    /**
     * Replaces the current screen with the template called name under path. Earlier content is
     * disposed, which also saves pending changes. The entries are then built in file order, with
     * progress shown as they go.
     */
    public final void loadTemplate(String path, String name) {
        keyState = 0;
        keyCode = 0;
        defaultTextSize = 16;
        defaultTextColor = 0xffffff;
        defaultTextColorBright = 0xffffff;
        if(templateLoader == null) {
            releaseResources();
            templateLoader = new PersistentProperties();
        }
        else {
            // dispose runs onHide and the pending save for the old template before its properties
            // are replaced.
            dispose();
            templateLoader = new PersistentProperties();
        }
        templateName = name;
        templatePath = path;
        Application.gc();
        loadingTemplate = true;
        ObjectList keys = new ObjectList(128, "GameCanvas._newKeys");
        loadedSprites = new ObjectList(64, "GameCanvas._sptLoaded");
        // load fills keys with the entry names in template order. That order matters: a sprite,
        // model, light or fog entry finds its container only if the scene entry came earlier.
        templateLoader.load(path, name, keys);
        CharBuffer key;
        CharBuffer buffer;
        ConfigFile configFile = new ConfigFile();
        boolean dealt;
        int i = 0;
        for(int li = keys.size; i < li; ++i) {
            // Entries whose key starts with "_COMMENT_LINE_" are skipped, although they still
            // count in the progress percentage.
            if((key = (CharBuffer)keys.get(i)).indexOfStr("_COMMENT_LINE_") != 0) {
                 buffer = templateLoader.getEntry(key);
                 // The same ConfigFile is reused for every entry and cleared after each one, so no
                 // entry value can be held across iterations.
                 configFile.load(buffer);
                 dealt = true;
                 try {
                     CharBuffer type;
                     if((type = configFile.getEntry("type")) != null) {
                         if(type.equalsValue("PageSetting")) {
                            ConfigFile config = configFile;
                            SceneCanvas gc = this;
                            defaultTextColor = config.getHex("defaultTextColor", gc.defaultTextColor);
                            defaultTextColorBright = config.getHex("defaultTextColorBright", gc.defaultTextColorBright);
                            defaultTextSize = config.getInt("defaultTextSize", gc.defaultTextSize);
                        }
                         else if(type.equalsValue("SceneSprite")) {
                            createScene(key, configFile, 0);
                        }
                         else if(type.equalsValue("Scene3D")) {
                            createScene(key, configFile, 1);
                        }
                         else if(type.equalsValue("Sprite")) {
                            ConfigFile cfg = configFile;
                            CharBuffer id = key;
                            SceneCanvas gc = this;
                            int width = -1;
                            int height = -1;
                            CharBuffer tempBuf;
                            width = Desktop.scale(cfg.getInt("width", -1));
                            height = Desktop.scale(cfg.getInt("height", -1));
                            Entity sprite = new Entity(0, 0, width, height);
                            if((tempBuf = cfg.getEntry("GUIType")) != null) {
                                if(tempBuf.matchesKeyword("BUTTON")) {
                                    sprite.type = 1;
                                }
                                else if(tempBuf.matchesKeyword("EDITBOX")) {
                                    sprite.type = 5;
                                    sprite.persistent = cfg.getBoolean("persistent", false);
                                    int maxLength = cfg.getInt("maxLength", 10);
                                    if(maxLength <= 0) {
                                        maxLength = 1;
                                    }
                                    boolean allowEmpty = cfg.getBoolean("allowEmpty", true);
                                    CharBuffer caption = cfg.getEntry("title");
                                    // Packs the edit settings as "<length>,<title>", with a
                                    // negative length when empty input is refused. Example:
                                    // maxLength 0 and allowEmpty false give "-1,". A missing title
                                    // becomes a single space.
                                    CharBuffer info = CharBuffer.of(String.valueOf(((allowEmpty) ? maxLength : (-maxLength)) + ","));
                                    if(caption != null) {
                                        info.append(caption);
                                    }
                                    else {
                                        info.append(" ");
                                    }
                                    sprite.data = info;
                                }
                                else if(tempBuf.matchesKeyword("CHECKBOX")) {
                                    sprite.type = 2;
                                    sprite.data = CharBuffer.of(cfg.getEntry("group"));
                                    sprite.persistent = cfg.getBoolean("persistent", false);
                                }
                                else if(tempBuf.matchesKeyword("HYPERLINK") || tempBuf.matchesKeyword("TIPLINK")) {
                                    // The result is 3 when the keyword also matches "hyperlink"
                                    // and 4 otherwise. handleAction treats 3 as an href to a
                                    // template and 4 as the name of a sprite to show.
                                    sprite.type = (tempBuf.matchesKeyword("hyperlink")) ? 3 : 4;
                                    sprite.data = CharBuffer.of(cfg.getEntry("href"));
                                }
                            }
                            boolean langDefined = false;
                            CharBuffer langId;
                            // A non-empty entry in the language table for the sprite's LTID takes
                            // precedence. Otherwise the literal "text" entry is used.
                            if(Application.languageTable != null && (langId = cfg.getEntry("LTID")) != null) {
                                CharBuffer lt = (CharBuffer)Application.languageTable.get(langId);
                                tempBuf = (langDefined = (lt != null) && (lt.length() != 0)) ? lt : null;
                            }
                            if(!langDefined) {
                                tempBuf = cfg.getEntry("text");
                            }
                            sprite.setRichText(tempBuf);
                            sprite.lineSpacing = Desktop.scale(cfg.getInt("textSize", gc.defaultTextSize));
                            // Style bits: underline 4, italic 2, bold 1. Underline is on by
                            // default for link sprites. Example: a bold italic button gets 3.
                            sprite.fontIndex = (cfg.getBoolean("textUnderline", sprite.type == 3 || sprite.type == 4) ? 4 : 0) | (cfg.getBoolean("textItalic", false) ? 2 : 0) | (cfg.getBoolean("textBold", false) ? 1 : 0);
                            sprite.textOffsetX = Desktop.scale(cfg.getInt("textOffsetX", 0));
                            sprite.textOffsetY = Desktop.scale(cfg.getInt("textOffsetY", 0));
                            sprite.inset = Desktop.scale(cfg.getInt("textPadding", 0));
                            sprite.hasInset = cfg.getBoolean("textFormatted", false);
                            sprite.textColor = cfg.getHex("textColor", gc.defaultTextColor);
                            sprite.hoverTextColor = cfg.getHex("textColorBright", gc.defaultTextColorBright);
                            sprite.shadowColor = cfg.getHex("textShadow", 0xffffffff);
                            if((tempBuf = cfg.getEntry("textAlignment")) != null) {
                                boolean valid = true;
                                if(tempBuf.matchesKeyword("LEFT")) {
                                    sprite.textAlign = 0;
                                }
                                else if(tempBuf.matchesKeyword("CENTER")) {
                                    sprite.textAlign = 1;
                                }
                                else if(tempBuf.matchesKeyword("RIGHT")) {
                                    sprite.textAlign = 2;
                                }
                                else {
                                    valid = false;
                                }
                                // A recognised alignment also turns on hasInset. An unknown value
                                // leaves the alignment and hasInset unchanged.
                                if(valid) {
                                    sprite.hasInset = true;
                                }
                            }
                            if((tempBuf = cfg.getEntry("bitmapFont")) != null) {
                                sprite.textPainter = gc.getBitmapFont(tempBuf);
                            }
                            if((tempBuf = cfg.getEntry("bitmapFontBright")) != null) {
                                sprite.hoverTextPainter = gc.getBitmapFont(tempBuf);
                            }
                            else {
                                // Without a separate bright font the highlighted text uses the
                                // normal font, which may itself be null.
                                sprite.hoverTextPainter = sprite.textPainter;
                            }
                            sprite.visible = cfg.getBoolean("visible", true);
                            sprite.bgColor = cfg.getHex("color", 0xffffffff);
                            // Highlighted colours and the frame default to the normal ones, so
                            // only the values that differ need to be given.
                            sprite.hoverBgColor = cfg.getHex("colorBright", sprite.bgColor);
                            sprite.borderColor = cfg.getHex("frame", 0xffffffff);
                            sprite.hoverBorderColor = cfg.getHex("frameBright", sprite.borderColor);
                            sprite.borderStyle = cfg.getInt("frameBevel", 0);
                            sprite.hoverBorderStyle = cfg.getInt("frameBevelBright", 0);
                            sprite.borderWidth = cfg.getInt("frameBevelThickness", 1);
                            int status = 0;
                            if((tempBuf = cfg.getEntry("status")) != null) {
                                if(tempBuf.equalsValue("STATUS_NORMAL")) {
                                    status = 0;
                                }
                                else if(tempBuf.equalsValue("STATUS_BRIGHT")) {
                                    status = 1;
                                }
                                else {
                                    // Any other status value is read as a number.
                                    status = tempBuf.toInt();
                                }
                            }
                            sprite.status = status;
                            boolean nonLinear = cfg.getBoolean("firstFrameOnly", false);
                            boolean reserved = cfg.getBoolean("reserveTextureInWarehouse", false);
                            Bitmap2 texture1 = gc.loadTexture(cfg.getEntry("texture"), false, nonLinear, reserved);
                            Bitmap2 texture2 = gc.loadTexture(cfg.getEntry("textureBright"), false, nonLinear, reserved);
                            Bitmap2 alpha = gc.loadTexture(cfg.getEntry("textureAlpha"), false, nonLinear, reserved);
                            sprite.imageMode = cfg.getInt("textureTransparency", 0);
                            sprite.fixedImage = cfg.getBoolean("textureTiling", false);
                            sprite.scaleImage = cfg.getBoolean("keepTextureSize", false);
                            sprite.imageOffsetX = Desktop.scale(cfg.getInt("textureOffsetX", 0));
                            sprite.imageOffsetY = Desktop.scale(cfg.getInt("textureOffsetY", 0));
                            boolean textureEnabled = cfg.getBoolean("animationEnabled", true);
                            // A missing bright texture falls back to the normal one. The animation
                            // switch applies to both textures, but not to the alpha mask.
                            if((texture1 != null) || (texture2 != null)) {
                                if(texture2 == null) {
                                    texture2 = texture1;
                                }
                                int ti = 0;
                                Bitmap2[] texs = new Bitmap2[] {
                                    texture1,
                                    texture2
                                };
                                for(; ti < 2; ++ti) {
                                    if(texs[ti] != null) {
                                        texs[ti].animated = textureEnabled;
                                    }
                                }
                                sprite.setImagesWithClip(texture1, texture2, alpha, cfg.getInt("clipX", -1), cfg.getInt("clipY", -1), cfg.getInt("clipW", -1), cfg.getInt("clipH", -1), true);
                                Bitmap2 te = ((texture1 != null) ? texture1 : texture2);
                                // without an explicit size the sprite takes the texture size
                                if(!(((width >= 0) && (height >= 0)) || (te == null))) {
                                    sprite.width = Desktop.scale(sprite.width);
                                    sprite.height = Desktop.scale(sprite.height);
                                    sprite.width /= te.playbackRate;
                                    sprite.height /= te.playbackRate;
                                }
                            }
                            // On a wide display, a sprite whose scaled-down size is under 400 is
                            // stretched by 400/320 along the axis given by the orientation.
                            // Example: width 160 becomes 200.
                            if(cfg.getBoolean("wideScreenAutoFit", false) && (DisplayMetrics.aspect == 1)) {
                                if(DisplayMetrics.orientation == 2) {
                                    if(Desktop.scaleDown(sprite.width) < 400) {
                                        sprite.width = (sprite.width * 400) / 320;
                                    }
                                }
                                else if((DisplayMetrics.orientation == 0) && (Desktop.scaleDown(sprite.height) < 400)) {
                                    sprite.height = (sprite.height * 400) / 320;
                                }
                            }
                            Button container = (Button)gc.getContainer(cfg);
                            if((tempBuf = cfg.getEntry("x")) != null) {
                                // CENTER centres the sprite inside its container. Example:
                                // container width 240 and sprite width 100 give posX 70. A numeric
                                // x is scaled.
                                sprite.posX = (tempBuf.equalsValue("CENTER")) ? ((container.width - sprite.width) >> 1) : Desktop.scale(tempBuf.toInt());
                            }
                            if((tempBuf = cfg.getEntry("y")) != null) {
                                sprite.posY = (tempBuf.equalsValue("CENTER")) ? ((container.height - sprite.height) >> 1) : Desktop.scale(tempBuf.toInt());
                            }
                            boolean hasZ;
                            int zOrder = (hasZ = ((tempBuf = cfg.getEntry("z")) != null)) ? tempBuf.toInt() : 0;
                            // Key indexes and index offsets only matter in index-mode containers,
                            // so other containers skip them.
                            if(container.state == 0) {
                                if((tempBuf = cfg.getEntry("index")) != null) {
                                    int id2 = 0;
                                    if(tempBuf.compareValue("LEFT") == 0) {
                                        id2 = Canvas.LEFT;
                                    }
                                    else if(tempBuf.compareValue("RIGHT") == 0) {
                                        id2 = Canvas.RIGHT;
                                    }
                                    else if(tempBuf.compareValue("UP") == 0) {
                                        id2 = Canvas.UP;
                                    }
                                    else if(tempBuf.compareValue("DOWN") == 0) {
                                        id2 = Canvas.DOWN;
                                    }
                                    else if((tempBuf.compareValue("ACTION") == 0) || (tempBuf.compareValue("ENTER") == 0)) {
                                        id2 = Canvas.FIRE;
                                    }
                                    if(id2 != 0) {
                                        sprite.index = id2;
                                    }
                                    else {
                                        // Any other index is taken as a number, with 0 when it is
                                        // not one. handleKey compares it with the raw key code.
                                        sprite.index = tempBuf.toIntOr(0);
                                    }                                
                                }
                                // both offsets biased by 10000 and packed into one int
                                sprite.indexOffset = (Desktop.scale(cfg.getInt("indexOffsetX", 0)) + 10000 << 16)
                                        | (Desktop.scale(cfg.getInt("indexOffsetY", 0)) + 10000);
                            }
                            // Normalisation runs only when the desktop scale is not 65536, and
                            // only for sprites whose image is not fixed. The flag can come from
                            // the entry or from the canvas.
                            if((Desktop.scale != 65536) && (cfg.getBoolean("normalizeTexture", false) || gc.normalizeTextures)) {
                                if(!sprite.fixedImage) {
                                    sprite.resizeToImages(gc.normalizeTextures);
                                }
                            }
                            ObjectList sprites = container.children;
                            int number = cfg.getInt("number", 0);
                            // number copies are made, named id0, id1 and so on, with the original
                            // sprite as the first. Example: key "star" and number 3 give "star0",
                            // "star1" and "star2". Without z, each copy's zOrder is the child
                            // count before it is added.
                            if(number > 0) {
                                String ns = id.toString();
                                int ni = 0;
                                for(; ni < number; ++ni) {
                                    Entity ns2 = (ni == 0) ? sprite : sprite.copy();
                                    ns2.zOrder = (hasZ)? zOrder : sprites.size;
                                    container.addElement(ns + ni, ns2);
                                    gc.loadedSprites.add(ns2);
                                }
                            }
                            else {
                                sprite.zOrder = (hasZ) ? zOrder : sprites.size;
                                container.addElement(id.toString(), sprite);
                                gc.loadedSprites.add(sprite);
                            }
                            if(sprite.type != 0) {
                                // defaultFocus preselects the sprite in its container, but only
                                // for interactive sprites.
                                boolean selected = cfg.getBoolean("defaultFocus", false);
                                if(selected) {
                                    container.selected = sprite;
                                }
                            }
                        }
                        else if(type.equalsValue("Group3D") || type.equalsValue("Chip3D")) {
                            loadModel(key, configFile);
                        }
                        else if(type.equalsValue("Fog")) {
                            ConfigFile cfg = configFile;
                            SceneCanvas gc = this;
                            int front = cfg.getInt("front", 100);
                            int back = cfg.getInt("back", 200);
                            int color = cfg.getHex("color", 0xffffff);
                            ((RenderConfig)gc.getContainer(cfg)).fog = new FogSettings(front, back, color);
                        }
                        else if(type.equalsValue("Light")) {
                            ConfigFile cfg = configFile;
                            CharBuffer id = key;
                            SceneCanvas gc = this;
                            Vector3 dir = new Vector3(0.0f, -1.0f, 0.0f);
                            CharBuffer tempBuf;
                            if((tempBuf = cfg.getEntry("dir")) != null) {
                                // Parentheses are removed from the entry itself before parsing, so
                                // "(0,-1,0)" reads as three numbers. With no dir entry the light
                                // points down along -Y.
                                tempBuf.removeChars("()");
                                (tempBuf = CharBuffer.of(tempBuf)).parseVector(dir);
                                tempBuf.release();
                            }
                            int color = cfg.getHex("color", 0xffffff);
                            DirectionalLight light = new DirectionalLight(dir, color, color);
                            ((RenderConfig)gc.getContainer(cfg)).add(id.toString(), light);
                        }
                        else if(type.equalsValue("LOD")) {
                            loadLODGroup(configFile);
                        }
                        else if(type.equalsValue("Texture")) {
                            ConfigFile cfg = configFile;
                            CharBuffer id = key;
                            SceneCanvas gc = this;
                            CharBuffer tempBuf;
                            if((tempBuf = cfg.getEntry("src")) != null) {
                                boolean isPowerOf2 = cfg.getBoolean("powerOf2", false);
                                boolean cacheEnabled = cfg.getBoolean("firstFrameOnly", false);
                                boolean reserved = cfg.getBoolean("reserveTextureInWarehouse", false);
                                Bitmap2 texture = gc.loadTexture(tempBuf, isPowerOf2, cacheEnabled, reserved);
                                // Registers the texture under the entry key so that getTexture can
                                // find it by name.
                                gc.putNamedValue(id, texture);
                            }
                        }
                        else if(type.equalsValue("Sound")) {
                            ConfigFile cfg = configFile;
                            CharBuffer id = key;
                            SceneCanvas gc = this;
                            CharBuffer tempBuf;
                            if((tempBuf = cfg.getEntry("src")) != null) {
                                boolean prepared = cfg.getBoolean("prepared", true);
                                gc.putNamedValue(id, gc.soundManager.getOrCreate(gc.templatePath, tempBuf.toString(), prepared));
                            }
                        }
                        else if(type.equalsValue("BitmapFont")) {
                            ConfigFile cfg = configFile;
                            CharBuffer id = key;
                            SceneCanvas gc = this;
                            CharBuffer tempBuf;
                            // A font name that is already registered is kept. A new font needs a
                            // bitmap together with positive columns and rows; without them nothing
                            // is registered.
                            if((gc.getBitmapFont(id) == null) && (tempBuf = cfg.getEntry("bitmap")) != null) {
                                int col = cfg.getInt("columns", 0);
                                int rows = cfg.getInt("rows", 0);
                                int charsetType = cfg.getInt("caseConvertion", 1);
                                int base = cfg.getInt("startCode", 32);
                                int modulate = cfg.getInt("transparency", 0);
                                boolean mono = cfg.getBoolean("monospace", true);
                                CharBuffer bitmapPath = tempBuf;
                                if((bitmapPath != null) && (col > 0) && (rows > 0)) {
                                    boolean reserved = cfg.getBoolean("reserveTextureInWarehouse", false);
                                    Bitmap2 bitmap = gc.loadTexture(bitmapPath, false, true, reserved);
                                    TextRenderer bitmapFont = new TextRenderer(bitmap.frame, col, rows, charsetType, base, modulate, mono);
                                    gc.bitmapFonts.put(CharBuffer.of(id), bitmapFont);
                                    // Glyphs are scaled only when the scale is not 65536 and the
                                    // entry asks for it.
                                    if(Desktop.scale != 65536) {
                                        boolean normalize = cfg.getBoolean("normalizeBitmap", false);
                                        if(normalize) {
                                            bitmapFont.scaleGlyphs(Desktop.scale);
                                        }
                                    }
                                }
                            }
                        }
                        else if(type.equalsValue("checkboxGroup")) {
                            getContainer(configFile);
                        }
                        else {
                            dealt = false;
                        }
                    }
                     // Only handled entries report progress, and only when their index is a
                     // multiple of four. Example: 40 keys with i = 8 give 20%.
                     if(dealt) {
                        // report progress on every fourth line only
                        int ten_i = i;
                        if (((ten_i & 1) == 0 && (ten_i >> 1 & 1) == 0)) {
                            setProgress(i * 100 / li);
                        }
                    }
                }
                catch(Exception e) {
                    // A failing entry is logged and skipped, so the rest of the template still
                    // loads.
                    Application.println("Exception in loading template:\t" + key + " = " + buffer);
                    e.printStackTrace();
                }
                configFile.clear();
            }
        }
        // Clip rectangles are corrected once for all loaded sprites after every texture is known.
        if((Desktop.scale != 65536)) {
            normalizeSprites();
        }
        setProgress(100);
        keys.free();
        loadedSprites.free();
        // Loading ends before the buffers are redrawn so the scenes paint normally again. The
        // second redraw lets the cached buffers show whatever onShow changed.
        loadingTemplate = false;
        redrawBuffers();
        onShow();
        redrawBuffers();
        // Input state is cleared so that no sprite, queued event or held key from the previous
        // screen acts on the new one.
        currentSprite = null;
        Application.clearAllEvents();
        lastKeyAction = 0;
        Application.gc();
    }

    /**
     * Builds a 2D (Button) or 3D (RenderConfig) scene from its entry and adds it under the entry
     * key. Size and position default to the full canvas at (0, 0).
     */
    private void createScene(CharBuffer id, ConfigFile cfg, int sceneType) {
        int width = this.width;
        int height = this.height;
        int w = width;
        int h = height;
        CharBuffer st;
        int x = 0;
        int y = 0;
        if((st = cfg.getEntry("width")) != null) {
            int sw = cfg.getInt("width", 0);
            if(st.indexOf('%') != -1) {
                // A value with "%" is a percentage of the canvas, rounded. Example: "50%" of width
                // 241 gives 120.5 + 0.5 = 121. Any other value is scaled.
                w = (int)(width * sw * 0.01f + 0.5f);
            }
            else {
                w = Desktop.scale(sw);
            }
        }
        if((st = cfg.getEntry("height")) != null) {
            int sh = cfg.getInt("height", 0);
            if(st.indexOf('%') != -1) {
                h = (int)(height * sh * 0.01f + 0.5f);
            }
            else {
                h = Desktop.scale(sh);
            }
        }
        if(((st = cfg.getEntry("x")) != null) && st.equalsValue("CENTER")) {
            x = (width - w) >> 1;
        }
        else {
            x = Desktop.scale(cfg.getInt("x", 0));
            // A virtual container width centres a layout of that width. Example: a canvas 240 wide
            // and a scaled virtual width of 200 shift x right by 20.
            int vw = cfg.getInt("virtualContainerWidth", 0);
            if(vw > 0) {
                x += (width - Desktop.scale(vw)) >> 1;
            }
        }
        if(((st = cfg.getEntry("y")) != null) && st.equalsValue("CENTER")) {
            y = (height - h) >> 1;
        }
        else {
            y = Desktop.scale(cfg.getInt("y", 0));
            int vh = cfg.getInt("virtualContainerHeight", 0);
            if(vh > 0) {
                y += (height - Desktop.scale(vh)) >> 1;
            }
        }
        int color = cfg.getHex("bkgColor", 0xffffffff);
        boolean reserved = cfg.getBoolean("reserveTextureInWarehouse", false);
        Bitmap2 bg = loadTexture(cfg.getEntry("bkgTexture"), false, true, reserved);
        Context scene = null;
        if(sceneType == 0) {
            int indexColor = cfg.getHex("indexTextColor", 0xffff00);
            cfg.getInt("indexTextSize", 14);
            int indexOffsetX = Desktop.scale(cfg.getInt("indexOffsetX", 0));
            int indexOffsetY = Desktop.scale(cfg.getInt("indexOffsetY", 0));
            int nm = 0;
            // INDEX_MODE gives 0 and DVD_MODE gives 1, and any other value is read as a number.
            // handleKey treats state 0 as index mode and any other state as directional selection.
            if((st = cfg.getEntry("navigationMode")) != null) {
                if(st.equalsValue("INDEX_MODE")) {
                    nm = 0;
                }
                else if(st.equalsValue("DVD_MODE")) {
                    nm = 1;
                }
                else {
                    nm = st.toInt();
                }
            }
            scene = new Button(x, y, w, h, color, bg, indexColor, indexOffsetX, indexOffsetY, nm);
        }
        if(sceneType == 1) {
            RenderConfig cd = new RenderConfig(x, y, w, h, color, bg);
            cd.ambientColor = cfg.getHex("ambient", cd.ambientColor);
            scene = cd;
        }
        if(scene != null) {
            scene.visible = cfg.getBoolean("visible", true);
            scene.cached = cfg.getBoolean("buffered", false);
            scene.transparentColor = cfg.getHex("transparentColor", 0x00);
            String sceneId = id.toString();
            addScene(sceneId, scene);
        }
    }

    /**
     * A null path gives null. The reserved flag is only ever OR-ed in, so once any entry reserves
     * a cached texture it stays reserved.
     */
    private Bitmap2 loadTexture(CharBuffer path, boolean powerOf2, boolean cacheEnabled, boolean reserved) {
        Bitmap2 texture = (path != null) ? effects.load(templatePath, path.toString(), powerOf2, cacheEnabled) : null;
        if(texture != null) {
            texture.reserved |= reserved;
        }
        return texture;
    }

    private TextRenderer getBitmapFont(CharBuffer id) {
        TextRenderer fi = null;
        if(id == null) {
            return null;
        }
        fi = (TextRenderer)bitmapFonts.get(id);
        return fi;
    }

    public final Bitmap2 getTexture(String name) {
        if(name == null) {
            return null;
        }
        // A temporary CharBuffer is used for the lookup and released afterwards.
        CharBuffer id = CharBuffer.of(name);
        Bitmap2 texture = (id != null) ? (Bitmap2)getNamedValue(id) : null;
        id.release();
        return texture;
    }

    public final AudioPlayer getSound(String name) {
        if(name == null) {
            return null;
        }
        CharBuffer id = CharBuffer.of(name);
        AudioPlayer player = (id != null) ? (AudioPlayer )getNamedValue(id) : null;
        id.release();
        return player;
    }

    /**
     * The key stored here is the one releaseResources releases later.
     */
    private void putNamedValue(CharBuffer id, Object res) {
        namedValues.put(CharBuffer.of(id), res);
    }

    private Object getNamedValue(CharBuffer id) {
        return namedValues.get(id);
    }

    /**
     * Loads a sibling template from the current path. A null name is ignored.
     */
    public void reloadTemplate(CharBuffer name) {
        if(name != null) {
            loadTemplate(templatePath, name.toString());
        }
    }

    /**
     * A missing value or LOW gives 1, PARTICLE 2, NORMAL 3, HIGH 4 and MAX 5. Any other value is
     * parsed as a number.
     */
    private static int parseDetailLevel(CharBuffer dl) {
        if(dl == null) {
            return 1;
        }
        if(dl.matchesKeyword("LOW")) {
            return 1;
        }
        else if(dl.matchesKeyword("NORMAL")) {
            return 3;
        }
        else if(dl.matchesKeyword("PARTICLE")) {
            return 2;
        }
        else if(dl.matchesKeyword("HIGH")) {
            return 4;
        }
        else if(dl.matchesKeyword("MAX")) {
            return 5;
        }
        return dl.toInt();
    }

    /**
     * A Chip3D entry builds a textured Quad3D, and any other entry acquires its model from the
     * model cache. The group is then set up from the entry and added to the RenderConfig scene
     * named by "container", cloned like sprites when number is positive.
     */
    private void loadModel(CharBuffer id, ConfigFile configFile) {
        boolean chip = false;
        float w = 0.0f;
        Group3D group = null;
        CharBuffer type;
        // The type entry is known to exist here, because loadTemplate only calls this method after
        // matching it.
        chip = configFile.getEntry("type").equalsValue("Chip3D");
        w = configFile.getFloat("radius", 1.0f);
        if(chip) {
            int chipWidth = configFile.getInt("width", 1);
            int chipHeight = configFile.getInt("height", 1);
            int pd = configFile.getInt("orientation", 2);
            boolean reserved = configFile.getBoolean("reserveTextureInWarehouse", false);
            Bitmap2 texture = loadTexture(configFile.getEntry("texture"), true, false, reserved);
            Bitmap2 alpha = loadTexture(configFile.getEntry("alpha"), true, false, reserved);
            boolean billboarded = configFile.getBoolean("mirror", false);
            group = new Quad3D(w, chipWidth, chipHeight, pd, texture, alpha, billboarded);
        }
        else {
            CharBuffer override;
            CharBuffer remove;
            override = configFile.getEntry("wantedObjectsWhenNormalize");
            remove = configFile.getEntry("unwantedObjectsWhenNormalize");
            if((type = configFile.getEntry("model")) != null) {
                group = tasks.acquire(templatePath, type.toString(), w, effects, (override != null) ? override.toString() : null, (remove != null) ? remove.toString() : null);
            }
        }
        group.visible = configFile.getBoolean("visible", true);
        group.setMaterialFlags(parseDetailLevel(configFile.getEntry("detailLevel")));
        // environmentEnabled sets the fog flag on every object of the group.
        boolean cullable = configFile.getBoolean("environmentEnabled", true);
        for(int j = 0; j < group.objects.size; ++j) {
            ((Object3D )group.objects.get(j)).fogEnabled = cullable;
        }
        group.renderFlags = configFile.getInt("billboard", 0);
        group.blendMode = configFile.getInt("cullingPolicy", 1);
        RenderConfig cd = (RenderConfig)getContainer(configFile);
        int number = configFile.getInt("number", 0);
        if(number > 0) {
            String ns = id.toString();
            int ni = 0;
            for(; ni < number; ++ni) {
                Group3D ns2 = (ni == 0) ? group : group.copy();
                cd.add(ns + ni, ns2);
            }
        }
        else {
            cd.add(id.toString(), group);
        }
    }

    /**
     * Loads levelNum models listed as "(a;b;c)" and attaches their objects as detail levels to an
     * existing Group3D found by the "container" name. The list must hold at least levelNum names.
     */
    private void loadLODGroup(ConfigFile cfg) {
        float w = cfg.getFloat("radius", 1.0f);
        int number = cfg.getInt("levelNum", 1);
        float lod = cfg.getFloat("segment", 1.0f);
        int p = parseDetailLevel(cfg.getEntry("detailLevel"));
        CharBuffer buf = CharBuffer.of(cfg.getEntry("model"));
        buf.removeChars("()");
        CharBuffer[] names = StringUtil.splitToArray(buf, ';');
        buf.release();
        CharBuffer override;
        CharBuffer remove;
        override = cfg.getEntry("wantedObjectsWhenNormalize");
        remove = cfg.getEntry("unwantedObjectsWhenNormalize");
        Group3D[] groups = new Group3D[number];
        int i;
        for(i = 0; i < number; ++i) {
            groups[i] = tasks.acquire(templatePath, names[i].toString(), w, effects, (override != null) ? override.toString() : null, (remove != null) ? remove.toString() : null);
            groups[i].setMaterialFlags(p);
            names[i].release();
        }
        CharBuffer id = cfg.getEntry("container");
        Group3D container = (Group3D)findElement((id != null) ? id.toString() : null);
        if(container != null) {
            float segment = lod;
            i = number;
            Group3D[] params = groups;
            Group3D target = container;
            // Levels are attached only when there is at least one and the segment distance is
            // positive. Otherwise the loaded groups are not attached.
            if ((i > 0) && (segment > 0.0f)) {
                int li;
                target.lodCount = i;
                target.lodDistance = segment;
                target.lodGroups = new ObjectList[li = i];
                for(int level = 0; level < li; ++level) {
                    target.lodGroups[level] = new ObjectList(4, "Group3D.LODObjects");
                    ObjectList objects = params[level].objects;
                    for(int j = 0, lj = objects.size; j < lj; ++j) {
                        Object3D object = (Object3D)objects.get(j);
                        Material2 m = object.skinInfo;
                        // take over materials the container does not have yet
                        if((m != null) && (target.getMaterial(m.nameTable.toString()) == null)) {
                            target.materials.add(params[level].getMaterial(m.nameTable.toString()));
                        }
                        // Each level's objects are moved into the container's level list and point
                        // back to the container as their appearance.
                        target.lodGroups[level].add(object);
                        object.appearance = target;
                    }
                }
            }
        }
    }

    /**
     * Returns the scene named by the entry's "container" value, or null when there is no such
     * entry or scene.
     */
    private Context getContainer(ConfigFile cfg) {
        Context container = null;
        CharBuffer id;
        if((id = cfg.getEntry("container")) != null) {
            container = getScene(id.toString());
        }
        return container;
    }

    /**
     * When the pad controller is active, the pads are notified between waiting for native drawing
     * and waiting for GL. After that, the first visible scene whose overlay is a RenderPipeline
     * with minX above 0 is rendered, and only that one.
     */
    private void waitForRender() {
        PadController pad;
        RenderPipeline rd = null;
        if(((pad = Application.desktop.getPadController()) != null)&&(pad.isActive())) {
            GlRenderer.egl.eglWaitNative(12379, Application.desktop.getGraphics());
            pad.notifyPads();
            GlRenderer.egl.eglWaitGL();
        }
        for(int i = 0, len = scenes.size; i < len; ++i) {
            Context scene = (Context)scenes.get(i);
            if((scene.visible) && ((scene.overlay instanceof RenderPipeline) && (((RenderPipeline) scene.overlay).minX > 0))) {
                rd = (RenderPipeline)scene.overlay;
                break;
            }
        }
        if(rd != null) {
            rd.render();
        }
    }

    /**
     * Where a sprite's texture was resized from its source, the clip origin is scaled by the same
     * ratio. The normal image is used first and the bright one as a fallback. Example: clipX 32
     * with source width 64 and width 96 becomes 48.
     */
    private void normalizeSprites() {
        Entity sprite;
        int i = 0;
        for(int length = loadedSprites.size; i < length; ++i) {
            sprite = (Entity)loadedSprites.get(i);
            if(!sprite.fixedImage) {
                Bitmap2 texture = sprite.image;
                if(texture == null) {
                    texture = sprite.hoverImage;
                }
                if((texture != null) && ((texture.sourceWidth != texture.width) || (texture.sourceHeight != texture.height))) {
                    sprite.clipX = (sprite.clipX * texture.width) / texture.sourceWidth;
                    sprite.clipY = (sprite.clipY * texture.height) / texture.sourceHeight;
                }
            }
        }
    }

}
