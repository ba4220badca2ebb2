/*
 * Base of the game application, with subclasses supplying the race canvas and the menu page.
 * onCreate sets platform and trial flags, the language table, the sound setting and the score
 * table, and creates the canvas in an inactive state and the page. It then shows the cover page or
 * queues command-line handling through AppStarter. startGame switches from page to canvas.
 * prepareQuitRace stops the canvas, and quitRace records any score and returns to the page.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.ConfigFile;
import unnamed.CharBuffer;
import unnamed.SoundRegistry;
import unnamed.InputPad;
import unnamed.ScoreBoard;
import unnamed.PersistentProperties;

public abstract class GenericApp extends Application
{
	// constants and attributes
	
	public final static int QUIT_RACE = 0;
	public final static int FINISH_RACE = 1;
	public final static int FINISH_DEMO = 2;
	
	public int TRACK_NUM;
	public int VEHICLE_NUM;
	
	public int trackNo, vehicleNo;
	public String[] trackNames, vehicleNames;
	public String playerName;
	public float playTime;

	public String gameName;
	public BaseScreen canvas;
	public GamePage page;
	public int graphicsEngineType;
	public boolean isTrial;
	public boolean isInExercise;
	public String strAvailableTrackInTrial;
	public boolean isNokiaS605th;
	
	private String commandLine;
	
	/** Creates the race canvas. */
	public abstract BaseScreen createCanvas(GenericApp app);
	/** Creates the menu page. */
	public abstract GamePage createPage(GenericApp app);

	public void onCreate()
	{
		isNokiaS605th = Hud.hasS60FifthEdition();
		graphicsEngineType = 1;
		setLanguageTable("/gui/","LanguageTable.txt");
		// The game runs as a trial when this scene properties resource is absent.
		isTrial = !checkResourceExistence("/scenes/sceneX.properties");
		InputPad.setImageNames("/gui/", 0, "inputpad.gif", "btn.gif", "btnBig.gif");  
		PersistentProperties settings = new PersistentProperties();
		settings.load("/gui/", "gsetting.txt");
		SoundRegistry.setSoundEnabled( (settings.getInt("soundEffect", "selected") == 0) );
		// The settings are read once for the sound flag and then cleared.
		settings.clear();
		// The score table keeps the best five of each track.
		ScoreBoard.init(5, true);

		canvas = createCanvas(this);
		canvas.initialize();
		// The canvas is built up front but stays inactive until startGame activates it.
		canvas.active = false;
		
		page = createPage(this);
		page.initialize();
		
		commandLine = getCommandLine();
		if (commandLine == null || commandLine.length() == 0)
		{
			page.loadTemplate("/gui/", "cover.txt");
			
			desktop.setCurrent(page);
			page.repaint();
		}
		else
		{
			// A non-empty command line is not handled here; it is queued with callSerially and
			// later reaches handleCommandLine.
			callSerially(new AppStarter(this), null);
		}
	}
	
	/**
	 * Starts game: page -&gt; canvas. 
	 */
	public void startGame(int trackNo, int vehicleNo, String playerName)
	{
		this.playerName = playerName;		

		if (this.page != null)
		{
			page.inputEnabled = false;
			page.active = false;
			page.dispose();
		}
		
		canvas.renderConfig = null;
		canvas.active = true;
		
		desktop.setCurrent(canvas);
		
		canvas.startRace(trackNo, vehicleNo);
		canvas.repaint();
	}
	
	/**
	 * Starts transition to page; disables race canvas. 
	 */
	public void prepareQuitRace()
	{
		canvas.inputEnabled = false;
		speaker.stop();
		canvas.running = false;
		canvas.active = false;
	}
	
	/**
	 * Display scoreboard; transition canvas -&gt; page; free resources.
	 * @param removeReason  one of FINISH_RACE/QUIT_RACE. 
	 */
	public void quitRace(int removeReason)
	{
		desktop.reset();
		// The camera vehicle's distance is read before canvas.dispose runs.
		Vehicle playerVehicle = canvas.camera;
		float distance = playerVehicle.distance;  
		canvas.dispose();
		System.gc();
		
		page.active = true;
		desktop.setCurrent(page);

		if (removeReason == FINISH_RACE)
		{
			boolean isCanada = gameName.equals("Snow Rally Canada"); 
			// One game scores the distance rounded to the nearest integer, so 123.6 gives 124. The
			// others score 680 / distance rounded, so a distance of 16 gives 42.5 + 0.5, which
			// becomes 43.
			int score = 
					isCanada?
						(int)(distance + 0.5f) : 
						(int)(680 / distance + 0.5f);
			
			ScoreBoard.addScore(
				playerName,
				score,
				null,
				null,
				trackNames[trackNo]);
			
			page.loadTemplate("/gui/", "scoreboard.txt");
		}
		else
		{
			page.loadTemplate("/gui/",
					"VehicleMenu.txt");		
		}
		page.repaint();
	}
	
	static void handleCommandLine(GenericApp app)
	{
		// The command line is a list of comma-separated key=value pairs, for example
		// "Action=startGame,PlayerName=P1,Vehicle=1,Track=0". A missing or unknown Action changes
		// nothing, and the buffers are still released.
		CharBuffer commandLine = CharBuffer.create(app.commandLine);
		ConfigFile cf = new ConfigFile();
		cf.parse(commandLine, ',', '=');
		
		String action = cf.getString("Action");
		if (action != null)
		{
			if (action.equals("startGame"))
			{
				app.playerName = cf.getString("PlayerName");
				app.vehicleNo = cf.getInt("Vehicle");
				app.trackNo = cf.getInt("Track");			

				app.startGame(app.trackNo, app.vehicleNo, app.playerName);
			}
			else if (action.equals("gotoPage"))
			{
				String templateName = cf.getString("templateName");
				// Track is read only for the scoreboard, whose page title uses
				// app.trackNames[app.trackNo].
				if (templateName.indexOf("scoreboard.txt") != -1)
				{
					app.trackNo = cf.getInt("Track");	
				}
				
				app.page.loadTemplate("/gui/", templateName);		

				app.desktop.setCurrent(app.page);
				app.page.repaint();
			}
		}		
		commandLine.release();
		cf.clear();
	}

}
