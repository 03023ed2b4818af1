/*
 * Runs the registration config request on a new thread while the caller waits on it with join,
 * then reports whether the registration is configured. The host is passed through a static field,
 * so overlapping calls share it.
 */
package unnamed;

import trireme.Trireme;

/**
 * runs the registration action from a separate thread, 
 * alerting if it fails
 * 
 */
public final class RegisterThread extends Thread {
	//Thread-------------------------------------------------------------------
	public final void run() {
		try {
			host.registration.requestConfig();
		} 
		catch (Throwable x) {
			// Failures are only logged; the caller then reads whatever configured holds.
			host.log(this, "RegisterUtil.failed in reg action", x);
			return;
		}
		finally {
			if (config != null) {
				return;
			}
		}
	}

	//RegisterUtil-------------------------------------------------------------
	public static boolean registerWithServer(
			Trireme host, 
			AppRegistration serverConfig) {
		
		RegisterThread.host = host;
		RegisterThread.config = null;

		final Thread thread = new RegisterThread();
		try {
			thread.start();
			
			if (config == null) {
				thread.join();
				
				return host.registration.configured;
			}

		} 
		catch (Throwable x) {
			host.log("RegisterUtil", "registerWithServer failed", x);
		} 
		
		return false;
	}
	
	//Members------------------------------------------------------------------
	private static Trireme host;
	private static AppRegistration config;
}
