package de.talrovik.android.inviu.routes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

/**
 * Connection to the navigation service.
 */
public class RouteNavigationConnection {
	
	/** The service messenger. */
	public static Messenger serviceMessenger;
	
	/** Whether the service is bound. */
	public static boolean bound;
	
	/** The client messenger. */
	public static Messenger clientMessenger;
	
	/** The Service connection. */
	protected static ServiceConnection serviceConnection = new ServiceConnection() {
		// The client messenger is created on connect, so it is null until the service has
		// connected at least once.
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			serviceMessenger = new Messenger(binder);
			bound = true;
			registerHandler(new IncomingHandler());
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// Only the service side is cleared on disconnect; the client messenger remains.
			serviceMessenger = null;
			bound = false;
		}
	};
	
	/**
	 * Binds to the navigation service.
	 *
	 * @param context the context
	 */
	public static void bind(Context context) {
		Intent riservice_intent = new Intent();
		riservice_intent.setClassName("com.ptvag.navigation.app", "com.ptvag.navigation.ri.RIService");
		// Binding through the application context keeps the connection independent of the calling
		// activity's lifecycle.
		context.getApplicationContext().bindService(riservice_intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}
	
	
	/**
	 * Creates the client messenger for the given handler.
	 */
	public static void registerHandler(Handler handler) {
		clientMessenger = new Messenger(handler);
	}

	/**
	 * Handler for incoming messages; messages with what == 100 are ignored.
	 */
	public static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 100:
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
