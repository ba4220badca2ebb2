package com.dorrenix.minifc.miniawt;

final class AppStarter extends Thread {
	private final Application app;
	
	AppStarter(Application app) {
		this.app = app;
	}
	
	public final void run() {
		// wait until the desktop's touch pad has been created
		while(Application.desktop.getPadController() == null) { if (Application._isExiting) return; Application.sleep(100L); }
		app.onCreate();
		// a MIDlet destroyed meanwhile is not started
		if (Application._isExiting) return;
		app.startApp();
	}
}
