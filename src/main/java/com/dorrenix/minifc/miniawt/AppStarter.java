package com.dorrenix.minifc.miniawt;

final class AppStarter extends Thread {
	private final Application app;
	
	AppStarter(Application app) {
		this.app = app;
	}
	
	public final void run() {
		// wait until the desktop's touch pad has been created
		while(Application.desktop.getPadController() == null) { Application.sleep(100L); }
		app.onCreate();
		app.startApp();
	}
}
