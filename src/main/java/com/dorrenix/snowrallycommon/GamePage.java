/*
 * Menu page whose behavior depends on which template file is loaded, matched by substring of the
 * template name. onShow fills the cover version text, starts the intro movie and music, restores
 * the saved track and vehicle choice, or builds the scoreboard view. onHide saves those choices,
 * applies the sound setting, releases the score list or stops the music. update scrolls the prompt
 * or blinks the trial warning, and onSelect changes app.trackNo or app.vehicleNo or starts the
 * race through app.startGame. showTrack and showVehicle read that shared selection to swap preview
 * images and names.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.SelectionListener;

import unnamed.Button;
import unnamed.SceneCanvas;
import unnamed.CharBuffer;
import unnamed.AudioPlayer;
import unnamed.Bitmap2;
import unnamed.ColorUtil;
import unnamed.RowListener;
import unnamed.SoundRegistry;
import unnamed.PersistentProperties;
import unnamed.Entity;
import unnamed.ScoreBoard;
import unnamed.MathUtils;

public abstract class GamePage extends SceneCanvas implements RowListener, SelectionListener
{
	public String lastCommand = null;
	private GenericApp app;
	
	public GamePage(GenericApp app)
	{
		this.app = app;
		// The page is its own selection listener, so button presses reach onSelect.
		selectionListener = this;
		if (Application.languageTable != null) 
		{
			useLanguageTable = true;
		}
	}
	
	public final void markReady()
	{
		normalizeTextures = true;
	}
	
	public abstract void updateScene(float dt);
	
	public Entity cover0, cover1, cover2;
	private float blinkTimer;
	
	/**
	 * Branches are tested in order with indexOf, so the first template name that matches wins; the
	 * cover and scoreboard branches return before repaint.
	 */
	public final void onShow()
	{
		cover0 = findSprite("sptCover0");
		cover1 = findSprite("sptCover1");
		cover2 = findSprite("sptCover2");
			
		String name = getTemplateName();
		if (name.indexOf("cover.txt") != -1)
		{
			Button g = (Button)getScene("sceneGUI");
			CharBuffer cb = g.getChild("txtVerion").getText();
			cb.set("Version 1.2");
			if (app.isTrial)
				cb.append(" (Trial Version)");
			return;
		}
		else if (name.indexOf("intro.txt") != -1)
		{
			Button g = (Button)getScene("SceneGUI");
			Entity movie = g.getChild("sptMovie");
			// The movie plays once with this page as its row listener, so onRow can load the next
			// movie when the last frame is reached.
			movie.image = effects.load("/gui/", "movie0.gif", false);
			movie.image.resize(movie.width, movie.height);
			movie.image.gotoFrame(0);
			movie.image.listener = this;
			movie.image.looping = false;
			
			AudioPlayer audio = getSound("titleMusic");
			Application.speaker.play(audio);
		}
		else if (name.indexOf("VehicleMenu.txt") != -1)
		{
			blinkTimer = 0;
			getScene("SceneGUI");
			
			PersistentProperties config = getTemplateLoader();
			
			// Both selections default to 0 when nothing has been saved yet.
			app.trackNo = config.getInt("trackSelected", 0);
			app.vehicleNo = config.getInt("vehicleSelected", 0);
						
			showTrack(app.trackNo);
			showVehicle(app.vehicleNo);
		}
		else if (name.indexOf("PlayerMenu.txt") != -1)
		{
			showTrack(app.trackNo);
			showVehicle(app.vehicleNo);				   	
		}
		else if (name.indexOf("back.txt") != -1)
		{
			AudioPlayer audio = getSound("titleMusic");
			Application.speaker.play(audio);
		}
		else if (name.indexOf("scoreboard.txt") != -1)
		{
			// The score column is titled as a time for one game and as a speed for the others,
			// matching how quitRace computes the score.
			boolean isCanada = app.gameName.equals("Snow Rally Canada"); 
			Button g = (Button)getScene("SceneGUI");
			String[] cols = {"name", "score", "date"};
			String[] titles = { 
					Application.getTextFromLT("RACER", "Racer"), 
					isCanada ?
							Application.getTextFromLT("SCORE", "Time") :
								Application.getTextFromLT("SCORE", "Spd(km/h)"),
					Application.getTextFromLT("DATE", "Date") };
			
			// The title and the score list both use the track name, the same key quitRace passes
			// to ScoreBoard.addScore.
			String trackName = app.trackNames[app.trackNo]; 
			g.getChild("sptScoreTitle").setText(trackName);

			
			Entity sptListBox = g.getChild("sptScoreBox");
			
			ScoreBoard.initView(sptListBox,
					3, cols, titles, null, trackName, "---");
			
			return;
		}

		repaint();
	}
	
	public final void onHide()
	{
		String name = getTemplateName();
		PersistentProperties config = getTemplateLoader();
		
		// Writes back what onShow restores: the player name, and the track and vehicle numbers as
		// strings that getInt reads on the next show.
		if (name.indexOf("VehicleMenu.txt") != -1)
		{
			Button g = (Button)getScene("SceneGUI");

			config.putEntryValue("txtPlayerName", "text", 
					g.getChild("txtPlayerName").getText().toString());
			
			config.putString("trackSelected", String.valueOf(app.trackNo));
			config.putString("vehicleSelected", String.valueOf(app.vehicleNo));
						
			this.requestSave();
		}
		else if (name.indexOf("gsetting") != -1)
		{
			// Sound is on when option 0 of soundEffect is selected, the same rule onCreate applies
			// at startup.
			SoundRegistry.setSoundEnabled( (config.getInt("soundEffect", "selected") == 0) );			
		}
		else if (name.indexOf("scoreboard") != -1)
		{
			Button g = (Button)getScene("SceneGUI");
			Entity sptListBox = g.getChild("sptScoreBox");
			ScoreBoard.release(sptListBox);
		}
		else if (name.indexOf("intro.txt") != -1 ||
				name.indexOf("back.txt") != -1) 
		{
			Application.speaker.stop();
		}
	}
		
	/** Shows the preview picture and name of the given track. */
	private void showTrack(int trackNo)
	{
		Button g = (Button)getScene("SceneGUI");
		Entity sptMovie = g.getChild("sptTrackPreview");
		// The previous preview is released before the next one is loaded.
		if (sptMovie.image != null)
		{
			effects.release(sptMovie.image);
		}
		
		String trackName = app.trackNames[trackNo];
		Bitmap2 photo = effects.load("/scenes/", 
				trackName + ".gif", false);
		photo.resize(sptMovie.width, sptMovie.height);
		sptMovie.image = photo;
		
		g.getChild("txtTrackName").setText(trackName);
		
		// In trial mode only the track named strAvailableTrackInTrial can be started. For any
		// other track the warning sprite shows and the start button hides, and update then blinks
		// that sprite.
		if (app.isTrial)
		{
			if (trackName.equals(app.strAvailableTrackInTrial))
			{
				g.getChild("sptUnavailable").visible = false;
				g.getChild("btnStartGame").visible = true;
			}
			else
			{
				g.getChild("sptUnavailable").visible = true;
				g.getChild("btnStartGame").visible = false;				
			}
		}
	}
	
	private void showVehicle(int vehicleNo)
	{
		Button g = (Button)getScene("SceneGUI");
		Entity sptMovie = g.getChild("sptVehiclePreview");
		if (sptMovie.image != null)
		{
			effects.release(sptMovie.image);
		}
		
		String vehicleName = app.vehicleNames[vehicleNo];
		
		Bitmap2 photo = effects.load("/vehicle/", 
				vehicleName + ".gif", false);
		photo.resize(sptMovie.width, sptMovie.height);
		sptMovie.image = photo;
		
		g.getChild("txtVehicleName").setText(vehicleName);
		
	}
	
	public final void update(float dt)
	{
		String name = getTemplateName();
		if (name.indexOf("back.txt") != -1)
		{
			// Scroll the prompt and wrap it around the screen
			Button scene = (Button)getScene("scenePrompt");
			// The step grows with dt but is never below 1, so the prompt still moves when dt *
			// scale(28) truncates to 0 (for example 0.02 * 28 = 0.56). Once it is fully off the
			// left edge it restarts at screenWidth.
			int s = (int)(dt * Desktop.scale(28));
			if (s <= 0) s = 1;
			scene.offsetX -= s;
			if (scene.offsetX < -scene.width)
			{
				scene.offsetX = screenWidth;
			}
		}
		else if (name.indexOf("VehicleMenu.txt") != -1)
		{
			// Blink unavailable message
			Button g = (Button)getScene("SceneGUI");
			Entity unavailable = g.getChild("sptUnavailable");
			if (unavailable.visible)
			{
				// sin(8t) stays above -0.2 for a little over half of each cycle of about 0.79 s,
				// so the dark red shows slightly longer than -1. blinkTimer advances only while
				// the sprite is visible and is reset in onShow.
				unavailable.bgColor = MathUtils.fastSin(blinkTimer * 8) > -0.2f ?
					ColorUtil.rgb(128, 0, 0) :
					-1;
				blinkTimer += dt;
			}
			
		}
	}
	
	public final void postUpdate(float dt)
	{
		updateScene(dt);
	}
	
	public final void onSelect(int key)
	{
		switch (key)
		{
		// Only key 1 is handled; other keys do nothing.
		case 1:
			Entity e = getCurrentSprite();
			if (e == null)
				break;
			CharBuffer mappings = e.name;
			if (mappings.indexOf("btnChangeTrack") != - 1)
			{
				// Up buttons step back by one and other change buttons step forward, and
				// MathUtils.wrap bounds the result by 0 and TRACK_NUM - 1.
				app.trackNo += mappings.equalsString("btnChangeTrackUp") ? -1 : +1;
				app.trackNo = MathUtils.wrap(app.trackNo,
						0, app.TRACK_NUM - 1);

				showTrack(app.trackNo);				
			}
			else if (mappings.indexOf("btnChangeVehicle") != - 1)
			{
				app.vehicleNo += mappings.equalsString("btnChangeVehicleUp") ? -1 : +1;
				app.vehicleNo = MathUtils.wrap(app.vehicleNo,
						0, app.VEHICLE_NUM - 1);

				showVehicle(app.vehicleNo);
			}
			else if (mappings.equalsString("btnStartGame"))
			{
				// Input is switched off first so that no further selections arrive while the race
				// starts.
				inputEnabled = false;
				
				String playerName = findSprite("txtPlayerName").
						getText().toString();
				app.startGame(app.trackNo, app.vehicleNo, playerName);
			}
			else if (mappings.equalsString("btnExit"))
			{
				Application.exit();
			}
			break;
		}
	}
	
	
	public final void onRow(Bitmap2 bitmap, int row)
	{
		// On the last frame, the digit is advanced modulo 3: movie0 goes to movie1, movie1 to
		// movie2, and movie2 back to movie0. The new movie is set up like the first one so the
		// chain continues.
		if (row == bitmap.frameCount - 1)
		{
			// The digit after "/gui/movie" selects the next movie
			int currentIndex = 
					bitmap.resource.charAt(10) - '0';
			Button g = (Button)getScene("SceneGUI");
			Entity sptMovie = g.getChild("sptMovie");
			effects.release(sptMovie.image);
			sptMovie.image = effects.load("/gui/movie", 
					"" + ((currentIndex + 1) % 3) + ".gif", false);
			sptMovie.image.resize(sptMovie.width, sptMovie.height);
			sptMovie.image.gotoFrame(0);
			sptMovie.image.listener = this;
			sptMovie.image.looping = false;
		}
	}

	/** Disposes the current page before the next template is loaded. */
	public final void clearScene()
	{
		dispose();
	}

	/**
	 * While both cover1 and cover2 exist, the template name is only stored in lastCommand and
	 * nothing is loaded. Otherwise the superclass reloads at once.
	 */
	public final void reloadTemplate(CharBuffer templateName)
	{
		if (cover1 == null || cover2 == null)
		{
			super.reloadTemplate(templateName);
			return;
		}
		else
		{
			lastCommand = templateName.toString();
		}
	}	 

}
