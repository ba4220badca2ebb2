/*
 * Configures the city-stage rally game with its name, trial track, three tracks, eight vehicles
 * and frame rate, then hands over to the shared app setup; the two factories supply its own screen
 * and menu page.
 */
package com.dorrenix.snowrallycitystagejava;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.BaseScreen;
import com.dorrenix.snowrallycommon.GamePage;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.Utils;

public class App extends GenericApp {
	
	public void onCreate() {
		gameName = "Snow Rally City Stage";
		
		super.strAvailableTrackInTrial = "Vancouver";
		
		// The counts match the lengths of the name arrays below.
		this.TRACK_NUM = 3;
		this.VEHICLE_NUM = 8;

		trackNames = new String[] { 
				"Montreal", "Toronto", "Vancouver"
				};

		vehicleNames = new String[] { 
				"Cheetah", "Goshawk", "Oxygen", "Pyrostar", "Rocky", "Snowbird", "Stallion", "Thunder"
				};

		// Screens under 200 scaled pixels tall get rate 5, others 6.
		Utils.setFrameRate(Desktop.scaledHeight < 200 ? 5 : 6, true);

		super.onCreate();
	}
	
	public BaseScreen createCanvas(GenericApp app) { 
		return new StageScreen(app); 
	}

	public GamePage createPage(GenericApp app) { 
		return new MenuScroller(app); 
	}
	
}
