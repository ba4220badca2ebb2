/*
 * Runnable that hands the application to GenericApp.handleCommandLine when it runs.
 */
package com.dorrenix.snowrallycommon;

final class AppStarter implements Runnable
{
	private final GenericApp app;
	AppStarter(GenericApp app)
	{
		this.app = app;
	}
	public final void run()
	{
		GenericApp.handleCommandLine(app);
	}

}
