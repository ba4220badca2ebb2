/*
 * Edits a short string for a target Entity through a keyboard panel drawn on a SceneCanvas. The
 * first open() builds a centered panel with a message line, an edit box, five command buttons and
 * a 4-by-10 key grid, and later calls only reset the text and move the panel to the end of the
 * scene list. Taps reach onSelect and hardware keys reach onKey, and both change the text through
 * clearText, deleteChar and appendChar. close() restores the saved listeners, can write the text
 * into the target and its template entry, and then hides the panel. Image names set by
 * setImageNames are read only when the panel is first built.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.KeyListener;
import com.dorrenix.minifc.miniawt.SelectionListener;

/**
 * Singleton on-screen keyboard. open() builds the pad scene once and afterwards only refreshes and
 * re-shows it. While it is open it takes over the scene's key and selection listeners, and close()
 * gives them back.
 */
public final class InputPad 
implements KeyListener, SelectionListener
{	
	/**
	 * appendChar rejects these characters, and updateKeyLabels greys out any key whose label is
	 * one of them and sets its type to 0; for example, the lowercase layout's "/" and "=" keys.
	 */
	private static String specialChars = "~!@#$%^&*()+`=[]\\{}|;':\",/<>?";
	private static InputPad instance;
	/**
	 * Matches the 4 rows of 10 keys built in open() and the 40-character layouts in
	 * updateKeyLabels.
	 */
	private static int keyCount = 40;
	
	private SceneCanvas scene;
	private boolean capsLock;
	private Entity targetComponent;
	private String text;
	private String caption;
	private int maxLength;
	private boolean allowEmpty;

	private SelectionListener savedSelectionListener;
	private KeyListener savedKeyListener;
	private boolean savedInputBlocked;
	
	private InputPad(
		final SceneCanvas scene, 
		final int maxLength, 
		final boolean allowEmpty)
	{
		this.scene = scene;
		this.text = "";
		this.caption = null;
		// The singleton is built only on the first open(), so maxLength (capped at 20) and
		// allowEmpty come from that first call, and later calls never change them.
		this.maxLength = Math.min(maxLength, 20);
		this.allowEmpty = allowEmpty;
		this.capsLock = false;
		this.savedSelectionListener = null;
		this.savedKeyListener = null;
	}

	/**
	 * Must run before the first open(), because the images are loaded only when the panel is
	 * built. A null imageBase keeps the earlier base, while a null image name clears that name so
	 * default colors are used.
	 */
	public static void setImageNames(
		final String imageBase,
		final int mode,
		final String frameImageName,
		final String keyImageName,
		final String buttonImageName)
	{
		textColor = mode;
		if (imageBase != null)
		{
			InputPad.imageBase = new String(imageBase);
		}
		
		if (frameImageName != null)
		{
			InputPad.frameImageName = new String(frameImageName);
		}
		else
		{
			InputPad.frameImageName = null;
		}
		if (keyImageName != null)
		{
			InputPad.keyImageName = new String(keyImageName);
		}
		else
		{
			InputPad.keyImageName = null;
		}
		if (buttonImageName != null)
		{
			InputPad.buttonImageName = new String(buttonImageName);
		}
		else
		{
			InputPad.buttonImageName = null;
		}
	}
	
	public static void open(
		SceneCanvas scene,
		final String caption,
		final Entity targetComponent,
		final String initialText,
		final String message,
		final int maxLength,
		final boolean allowEmpty)
	{
		if (instance == null)
		{
			instance = new InputPad(scene, maxLength, allowEmpty);
		}
		
		// From here on, all work targets the scene held by the singleton, not the scene passed to
		// this call.
		scene = instance.scene;
		instance.targetComponent = targetComponent;
		instance.caption = (caption != null ?
			new String(caption) : null);
		if (initialText != null)
		{
			// The initial text is cut to maxLength; for example, with a limit of 8, "abcdefghij"
			// becomes "abcdefgh".
			instance.text = initialText.substring(
				0, 
				Math.min(initialText.length(), instance.maxLength));
		}
		else
		{
			instance.text = "";
		}
		
		Button scnInputPad;
		// The panel is looked up by its fixed scene name, so it is built once and reused
		// afterwards.
		if ((scnInputPad = ((Button) scene.getScene(SCN_INPUTPAD))) == null)
		{
			BitmapCache texman = instance.scene.effects;
			
			Bitmap2 sptFrame = null;
			if (frameImageName != null)
			{
				// A name that contains a dot is loaded as a file under imageBase; any other name
				// is looked up as an existing texture of the scene.
				if (frameImageName.indexOf('.') != -1)
				{
					sptFrame = texman.load(imageBase, frameImageName, false);
				}
				else
				{
					sptFrame = instance.scene.getTexture(frameImageName);
				}
			}
			
			Bitmap2 spcButton = null;
			if (keyImageName != null)
			{
				if (keyImageName.indexOf('.') != -1)
				{
					spcButton = texman.load(imageBase, keyImageName, false);
				}
				else
				{
					spcButton = instance.scene.getTexture(keyImageName);
				}
			}
			
			Bitmap2 spcLarge = null;
			if (buttonImageName != null)
			{
				if (buttonImageName.indexOf('.') != -1)
				{
					spcLarge = texman.load(imageBase, buttonImageName, false);
				}
				else
				{
					spcLarge = instance.scene.getTexture(buttonImageName);
				}
			}
			
			int frameWidth = Desktop.scaleUp(230);
			int frameHeight = Desktop.scaleUp(160);
			// Subtraction binds tighter than the shift, so this halves the free space; for
			// example, with a screen width of 240 and a frame width of 230, (240-230)>>1 = 5.
			int frameTopX = instance.scene.screenWidth-frameWidth >> 1;
			int frameTopY = instance.scene.screenHeight-frameHeight >> 1;
			scnInputPad = new Button(
				frameTopX, frameTopY, 
				frameWidth, frameHeight, 
				-1, null, 16776960, 
				10, -10, 1);
			instance.scene.addScene(SCN_INPUTPAD, scnInputPad);
			
			Entity sptFrame_INPUTPAD = new Entity(0, 0, frameWidth, frameHeight);
			// Keys are 18 units square with a key image and 16 without, before scaling.
			int spcWidth = Desktop.scaleUp(18 - (spcButton != null ? 0 : 2));
			int spcBgColor = -1;
			int spcFocusBg = -1;
			int spcBdColor = -1;
			scnInputPad.addChild(SPT_FRAME, sptFrame_INPUTPAD);
			if (sptFrame == null) // use default colors
			{
				scnInputPad.backColor = ColorUtil.rgb(75, 75, 75);
				
				sptFrame_INPUTPAD.borderColor = 16777215;
				
				// When the text color is dark, the default colors are inverted so the text still
				// contrasts with them.
				if (ColorUtil.getLuma(textColor) < 128)
				{
					scnInputPad.backColor = ColorUtil
						.invert(scnInputPad.backColor);
					sptFrame_INPUTPAD.borderColor = ColorUtil
						.invert(sptFrame_INPUTPAD.borderColor);
				}
			}
			else // use specified images
			{
				sptFrame_INPUTPAD.setImages(sptFrame, null, null);
			}
			
			int rowHeight = Desktop.scaleUp(16);
			Entity sptMessage_INPUTPAD = new Entity(
				Desktop.scaleUp(6), Desktop.scaleUp(5), 
				Desktop.scaleUp(230-10), Desktop.scaleUp(16));
			sptMessage_INPUTPAD.lineSpacing = rowHeight;
			sptMessage_INPUTPAD.textColor = sptMessage_INPUTPAD
				.hoverTextColor = textColor;
			sptMessage_INPUTPAD.textAlign = 1;
			sptMessage_INPUTPAD.hasInset = true;
			scnInputPad.addChild(SPT_MESSAGE, sptMessage_INPUTPAD);
			
			editBox = new Entity(
				Desktop.scaleUp(21), Desktop.scaleUp(25), 
				Desktop.scaleUp(190), Desktop.scaleUp(16));
			editBox.bgColor = textColor;
			editBox.borderColor = ColorUtil.invert(textColor);
			editBox.textColor = editBox.hoverTextColor = ColorUtil
				.invert(textColor);
			editBox.lineSpacing = rowHeight;
			editBox.hasInset = false;
			scnInputPad.addChild(BTN_EDITBOX, editBox);
			
			Entity btnCaps_INPUTPAD = new Entity(
				0, 0, Desktop.scaleUp(40), Desktop.scaleUp(20));
			btnCaps_INPUTPAD.setImages(spcLarge, spcLarge, null);
			btnCaps_INPUTPAD.lineSpacing = rowHeight;
			btnCaps_INPUTPAD.textOffsetY = Desktop.scaleUp(1);
			btnCaps_INPUTPAD.textColor = btnCaps_INPUTPAD.hoverTextColor =
				ColorUtil.invert(textColor);
			btnCaps_INPUTPAD.textAlign = 1;
			btnCaps_INPUTPAD.hasInset = true;
			btnCaps_INPUTPAD.type = 1;
			if (spcLarge == null)
			{
				btnCaps_INPUTPAD.bgColor = ColorUtil.rgb(90, 80, 60);
				btnCaps_INPUTPAD.hoverBgColor = ColorUtil.rgb(50, 40, 20);
				btnCaps_INPUTPAD.borderColor = 0;
				btnCaps_INPUTPAD.hoverBorderColor = -1;
				
				if (ColorUtil.getLuma(btnCaps_INPUTPAD.textColor) < 128)
				{
					btnCaps_INPUTPAD.bgColor = ColorUtil.invert(btnCaps_INPUTPAD.bgColor);
					btnCaps_INPUTPAD.hoverBgColor = ColorUtil.invert(btnCaps_INPUTPAD.hoverBgColor);
				}
			}
	
			// The copies are taken before Caps is switched to type 2, so Clear, Del, Cancel and Ok
			// keep type 1.
			Entity btnClear_INPUTPAD = btnCaps_INPUTPAD.copy();
			Entity btnDel_INPUTPAD = btnCaps_INPUTPAD.copy();
			Entity btnCancel_INPUTPAD = btnCaps_INPUTPAD.copy();
			Entity btnOk_INPUTPAD = btnCaps_INPUTPAD.copy();
			
			btnCaps_INPUTPAD.type = 2;

			btnCaps_INPUTPAD.setText("Caps");
			btnClear_INPUTPAD.setText("Clear");
			btnDel_INPUTPAD.setText("Del");
			btnCancel_INPUTPAD.setText("Canc.");
			btnOk_INPUTPAD.setText("Ok");
			
			int offsetY = Desktop.scaleUp(128);
			btnCaps_INPUTPAD.setPosition(Desktop.scaleUp(10), offsetY);
			btnClear_INPUTPAD.setPosition(Desktop.scaleUp(51), offsetY);
			btnDel_INPUTPAD.setPosition(Desktop.scaleUp(92), offsetY);
			btnOk_INPUTPAD.setPosition(Desktop.scaleUp(140), offsetY);
			btnCancel_INPUTPAD.setPosition(Desktop.scaleUp(181), offsetY);
			
			// Packs the button's home position as x in the high 16 bits and y in the low 16 bits;
			// for example, x=140, y=128 gives 9175168. onSelect unpacks this to undo the press
			// offset. Sprites with no userData are ignored there.
			btnCaps_INPUTPAD.userData = new Integer(
				((btnCaps_INPUTPAD.posX << 16) + btnCaps_INPUTPAD.posY));
			btnClear_INPUTPAD.userData = new Integer(
				((btnClear_INPUTPAD.posX << 16) + btnClear_INPUTPAD.posY));
			btnDel_INPUTPAD.userData = new Integer(
				((btnDel_INPUTPAD.posX << 16) + btnDel_INPUTPAD.posY));
			btnCancel_INPUTPAD.userData = new Integer(
				((btnCancel_INPUTPAD.posX << 16) + btnCancel_INPUTPAD.posY));
			btnOk_INPUTPAD.userData = new Integer(
				((btnOk_INPUTPAD.posX << 16) + btnOk_INPUTPAD.posY));
			
			scnInputPad.addChild(BTN_CAPS, btnCaps_INPUTPAD);
			scnInputPad.addChild(BTN_CLEAR, btnClear_INPUTPAD);
			scnInputPad.addChild(BTN_DEL, btnDel_INPUTPAD);
			scnInputPad.addChild(BTN_CANCEL, btnCancel_INPUTPAD);
			scnInputPad.addChild(BTN_OK, btnOk_INPUTPAD);
			
			// The keys are added next, one after another, so keys occupy children keyBase through
			// keyBase+39, which is the order updateKeyLabels relies on.
			keyBase = scnInputPad.children.size;
			if (spcButton == null) // default key colors
			{
				spcBgColor = ColorUtil.rgb(100, 100, 100);
				spcFocusBg = ColorUtil.rgb(60, 60, 60);
				spcBdColor = 0;
				
				if (ColorUtil.getLuma(textColor) < 128)
				{
					spcBgColor = ColorUtil.invert(spcBgColor);
					spcFocusBg = ColorUtil.invert(spcFocusBg);
				}
			}
			int x, y, col, row;
			Entity key;
			for (row = 0; row < 4; row++)
			{
				for (col = 0; col < 10; col++)
				{
					// For example, row 2, col 3 sits at scaleUp(74), scaleUp(87) and gets the name
					// "key_515_INPUTPAD", because (2<<8)|3 = 515; onSelect recognizes any name
					// containing "key_".
					x = Desktop.scaleUp(11 + col*21);
					y = Desktop.scaleUp(45 + row*21);
					key = new Entity(x, y, spcWidth, spcWidth);
					key.userData = new Integer((x << 16) + y);
					key.hasInset = false;
					key.lineSpacing = rowHeight;
					key.setImages(spcButton, spcButton, null);
					key.type = 1;
					if (spcButton == null)
					{
						key.bgColor = spcBgColor;
						key.hoverBgColor = spcFocusBg;
						key.borderColor = spcBdColor;
					}
					scnInputPad.addChild(
						"key_" + (row << 8 | col) + "_INPUTPAD", 
						key);
				}
			}
			
			// This must run after the scene is registered and the keys are added, because
			// updateKeyLabels looks both up.
			instance.updateKeyLabels();
		}
		else
		{
			// bring forward;
			ObjectList scenes = instance.scene.scenes;
			// The panel is moved to the end of the scene list only when it is not already last.
			if (scenes.indexOf(scnInputPad) < (scenes.size - 1))
			{
				scenes.remove(scnInputPad);
				scenes.add(scnInputPad);
			}
		}

		editBox.setText(instance.text);
		scnInputPad.getChild(SPT_MESSAGE).setText(message);
		
		scnInputPad.selected = scnInputPad.getChild(BTN_OK);

		// The listeners are saved only when none are held, so a second open() before close() does
		// not save the pad itself and hand it back on close.
		if (instance.savedSelectionListener == null)
		{
			instance.savedSelectionListener = instance.scene.selectionListener;
		}
		if (instance.savedKeyListener == null)
		{
			instance.savedKeyListener = instance.scene.keyListener;
		}
		instance.scene.selectionListener = instance;
		instance.scene.keyListener = instance;
		scnInputPad.visible = true;
		
		if (scnInputPad.cached)
		{
			scnInputPad.repaint();
		}
	
		// The blocked flag is remembered and then cleared so the pad can receive input; close()
		// calls restoreState only if the flag was set.
		instance.savedInputBlocked = instance.scene.inputBlocked;
		instance.scene.inputBlocked = false;
		scene.requestRepaint();
		// Clears pending events so that nothing queued before opening reaches the pad.
		Application.clearAllEvents();
	}
	
	private void clearText()
	{		
		this.text = "";
		editBox.setText(this.text);
	}
	
	private void deleteChar()
	{
		int len = this.text.length();
		if (len > 0)
		{
			this.text = this.text.substring(0, len - 1);
			editBox.setText(this.text);
		}
	}
	
	/**
	 * Only the first character is used, and it is dropped silently when the text is already at
	 * maxLength or the character is in specialChars.
	 */
	private void appendChar(CharBuffer text)
	{
		char c = text.charAt(0);
		if ((this.text.length() < this.maxLength) 
			&& (specialChars.indexOf(c) == -1))
		{
			this.text += c;
			editBox.setText(this.text);
		}
	}
	
	@Override
	public final void onSelect(final int code)
	{
		// A code of 1 nudges the touched sprite by one scaled unit and returns. A code of 0 moves
		// it back to its packed home position and then runs its action. Other codes are ignored.
		if ((code == 1) || (code == 0))
		{
			SceneCanvas scene = this.scene;
			Entity sprite = scene.currentSprite;
			if ((sprite == null) || (sprite.userData == null))
			{
				return;
			}
			final CharBuffer subject = sprite.name;
			
			int coord = ((Integer) sprite.userData).intValue();
			int x = coord >> 16, y = coord & 0XFFFF;
			int delta = Desktop.scaleUp(1);
			if (code == 1) 	// offset the pressed sprite
			{
				sprite.posX = x + delta;
				sprite.posY = y + delta;
				return;
			}
			else
			{
				sprite.posX = x;
				sprite.posY = y; // restore event trigger area
			}
			
			if (subject.compareTo(BTN_CAPS) == 0)
			{
				// The Caps button's status decides the mode, and its label and every key label are
				// then redrawn to match.
				this.capsLock = (sprite.status == 1 ? true : false);
				sprite.setText(this.capsLock ? "CAPS" : "Caps");
				this.updateKeyLabels();
			}
			else if (subject.compareTo(BTN_CLEAR) == 0)
			{
				this.clearText();
			}
			else if (subject.compareTo(BTN_DEL) == 0)
			{
				this.deleteChar();
			}
			else if (subject.compareTo(BTN_CANCEL) == 0)
			{
				this.close(false);
			}
			else if (subject.compareTo(BTN_OK) == 0)
			{
				this.close(true);
			}
			else if (subject.indexOf("key_") != -1)
			{
				// The key's current label is appended, so in caps mode a tap on the "q" key adds
				// "Q".
				this.appendChar(sprite.getText());
			}
		}
	}
	
	@Override
	public final void onKey(final int action, final int code)
	{
		// Only presses (action 1) count: key code 27 clears the text and 127 deletes one character.
		if (action == 1)
		{
			if (code == 27)
			{
				this.clearText();
				scene.requestRepaint();
			}
			else if (code == 127)
			{
				this.deleteChar();
				scene.requestRepaint();
			}
			else if (((code >= '0') && (code <= 'z')) 
				|| (code == ' '))
			{
				char[] chars = new char[1];
				chars[0] = (char) code;
				CharBuffer text = CharBuffer.wrap(chars, 0, chars.length);
				if (this.capsLock)
				{
					text.toUpperCase();
				}
				else
				{
					text.toLowerCase();
				}
				this.appendChar(text);
				scene.requestRepaint();
			}
		}
	}
	
	private void close(boolean submit)
	{
		// With empty text and allowEmpty false, even Ok acts as Cancel, so the target keeps its
		// old text.
		if ((this.text.length() == 0) && (this.allowEmpty == false))
		{
			submit = false;
		}
		
		SceneCanvas scene = this.scene;
		// The listeners are restored before the target is notified, so the onSelect(0) below
		// reaches the restored listener and not this pad.
		scene.selectionListener = this.savedSelectionListener;
		this.savedSelectionListener = null;
		scene.keyListener = this.savedKeyListener;
		this.savedKeyListener = null;

		Button scn;
		if ((scn = ((Button) scene.getScene(SCN_INPUTPAD))) != null)
		{
			Entity comp = this.targetComponent;
			if (comp != null)
			{
				if (submit)
				{
					comp.setText(this.text);
					// The submitted text is also stored in the template loader under the target's
					// name and the "text" key.
					scene.getTemplateLoader().putEntryValue(comp.name.toString(), "text", this.text);
				}
				if (scene.selectionListener != null)
				{
					// currentSprite is pointed at the target only for this call, so the restored
					// listener handles it as a tap on the target.
					scene.currentSprite = comp;
					scene.selectionListener.onSelect(0);
					scene.currentSprite = null;
				}
			}
			scn.visible = false;
	
			scene.requestRepaint();
		}
		
		if (this.savedInputBlocked)
		{
			this.scene.restoreState();
		}
		
		// Only the flag is reset here; the key labels and the Caps button are left as they are.
		this.capsLock = false;
	}

	private void updateKeyLabels()
	{
		Button scn = ((Button) this.scene.getScene(SCN_INPUTPAD));
		if (scn == null)
		{
			return;
		}
	
		// Maps each key child to one position in the 40-character layout; for example, offset 10
		// gives 'q' in lowercase and 'Q' in caps.
		for (int i = keyBase, count = keyBase+keyCount; i < count; i++)
		{
			Entity sprite = (Entity) scn.children.get(i);
			char chr = (this.capsLock ? 
				"!@#$%^`*()QWERTYUIOPASDFGHJKL\\ZXCVBNM_+:".charAt(i - keyBase) : 
				"1234567890qwertyuiopasdfghjkl/zxcvbnm-=.".charAt(i - keyBase));
			sprite.setText(String.valueOf(chr));
			// The text is shifted right by 2 in caps mode and by 3 in lowercase.
			sprite.textOffsetX = (this.capsLock ? 2 : 3);
			
			if (specialChars.indexOf(chr) != -1)
			{
				// Special characters get a fixed text color and type 0, which sets them apart from
				// the typeable keys in the else branch.
				sprite.hoverTextColor = sprite.textColor = 8421504;
				sprite.type = 0;
			}
			else
			{
				sprite.hoverTextColor = sprite.textColor = textColor;
				sprite.type = 1;
			}
		}
	}
	
	private static String imageBase;
	private static String frameImageName;
	private static String keyImageName;
	private static String buttonImageName;
	/**
	 * This is set from the mode argument of setImageNames. It is the color of the message and key
	 * labels, and its inverse colors the edit box.
	 */
	private static int textColor;
	
	/**
	 * This is the name that open(), close() and updateKeyLabels use to find the panel among the
	 * canvas scenes.
	 */
	private static final String SCN_INPUTPAD = "$$$_scene_OG_InputPad_$$$";
	
	private static final String SPT_FRAME = "sptFrame_INPUTPAD";
	
	private static final String SPT_MESSAGE = "sptMessage_INPUTPAD";
	
	private static final String BTN_EDITBOX = "btnEditbox_INPUTPAD";
	
	private static final String BTN_CAPS = "btnCaps_INPUTPAD";
	
	private static final String BTN_CLEAR = "btnClear_INPUTPAD";
	
	private static final String BTN_DEL = "btnDel_INPUTPAD";
	
	private static final String BTN_OK = "btnOk_INPUTPAD";
	
	private static final String BTN_CANCEL = "btnCancel_INPUTPAD";
	
	/**
	 * This is the index of the first key child, set once while the panel is built.
	 */
	private static int keyBase;
	
	/**
	 * This is held statically because the panel is built once, and it is refreshed through setText
	 * by open() and every edit.
	 */
	private static Entity editBox;
}
