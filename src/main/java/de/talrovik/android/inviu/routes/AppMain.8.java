package de.talrovik.android.inviu.routes;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.point.RoutePoint;
import de.talrovik.android.inviu.routes.services.RoutesService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import okhttp3.Request;
import okhttp3.Response;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application
{
	public static boolean loggingEnabled = true;
	public static boolean flagI = true;

	private static String serverUrl;

	public static int friendId;


	private static boolean isBusy = false;

	public static int retryCount;

	public static boolean loadingFlag;

	public static ArrayList<Float> distances;

	public static ArrayList<RoutePoint> routeItems;

	public static Double cachedDouble;

	public static Context appContext;

	public enum ItemType
	{
		MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE
	}

	public enum MapFilter
	{
		POI, ROUTE, PICTURE, NONE, ALL, FRIENDS, GEONOTES, MESSAGE, PARKEDCAR, VISIBLEELEMENTS
	}

	/**
	 * Only the id field that matches the type is set, and the others stay null. MYSELF sets only
	 * isMyself, and NONE carries a map point instead of an id.
	 */
	public static class MapItem
	{
		public ItemType type;
		public boolean isMyself;
		public Integer poiId;
		public Integer trackableId;
		public Integer pictureId;
		public Integer messageId;
		public Integer geonoteId;
		public GeoPoint point;

		public MapItem(ItemType type, int id)
		{
			this.type = type;
			switch (type)
			{
			case MYSELF:
				isMyself = true;
				break;
			case POI:
				poiId = id;
				break;
			case TRACKABLE:
				trackableId = id;
				break;
			case PICTURE:
				pictureId = id;
				break;
			case MESSAGE:
				messageId = id;
				break;
			case GEONOTE:
				geonoteId = id;
				break;
			// Types with no id field, such as NONE, leave every id null.
			default:
			}
		}

		public MapItem(GeoPoint geoPoint)
		{
			this.type = ItemType.NONE;
			this.point = geoPoint;
		}
	}

	public static void loadBlackboxRoute(final Context context, final Handler handler, final String user, final String password, final String from, final String to)
	{
		// The whole download runs off the caller's thread. Results reach the UI only through
		// handler posts.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				long bytesSent = 0;
				long bytesRecv = 0;

				try
				{
					try {
						// NoClassDefFoundError is caught here so that a missing TrafficStats class
						// only skips the traffic counts and does not abort the download.
						bytesRecv = TrafficStats.getUidRxBytes(Main.uid);
						bytesSent = TrafficStats.getUidTxBytes(Main.uid);
					} catch (NoClassDefFoundError e) {
						logException(e);
					}

					// With friendId 0 no request is made. Only the traffic logging and the final
					// clear below run.
					if (friendId != 0)
					{
						routeItems.clear();

						logMessage("getBlackboxRouteData START");

						String serialNo = "";
						// serialNo stays empty when no Friends row matches, and the request is
						// still sent with that empty value.
						Cursor itemCursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + friendId);
						if (itemCursor != null)
						{
							if (itemCursor.getCount() > 0)
							{
								itemCursor.moveToFirst();
								serialNo = itemCursor.getString(itemCursor.getColumnIndex("serial"));
							}

							itemCursor.close();
						}

						showAlert(NonUIAlertDialog.DialogType.BLACKBOXROUTEDATA, AppMain.getLocaleManager().getString("blackbox_routepathdownload_title"), AppMain.getLocaleManager().getString("blackbox_routepathdownload_message"));

						// The same token goes into both the ticket query parameter and the
						// Authorization header.
						String authorization = fetchAuthToken(user, password, false);

						final String urlString = serverUrl+"mm/api/query-way-points"+"?ticket="+authorization+"&trackableSerials="+serialNo+"&from="+from+"&to="+to+"&maxWPType=DISTRIBUTE_EQUALLY&maxWPPerTrackable=100"+"&cn=inviu-routes&cv="+"4.1.6";

						logMessage("getBlackboxRouteData URL: "+urlString);

						Request request = new Request.Builder()
								.url(urlString)
								.addHeader("Authorization", authorization)
								.build();

						Response response = getHttpClient().newCall(request).execute();

						logMessage("getBlackboxRouteData response status code: "+response.code());

						if (response.code() == 200)
						{
							try
							{
								InputStream ins = response.body().byteStream();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] buffer = new byte[1024 * 4];
								int len = 0;

								while ((len = ins.read(buffer)) != -1)
								{
									baos.write(buffer, 0, len);
								}

								M2MHelper.subArray(baos.toByteArray(), 3, baos.toByteArray().length);
								logMessage("getBlackboxRouteData content: "+baos.toByteArray().toString());

								final int payloadLength = baos.size();
								// The header fields below read up to byte 18, so anything shorter
								// than 19 bytes cannot hold them.
								if (payloadLength < 19)
								{
									throw new IOException("Route data too short: " + payloadLength + " bytes");
								}

								// Byte 3 to 10 - Serial number
								long serial = 0;
								byte[] serialArray = M2MHelper.subArray(baos.toByteArray(), 3, 11);
								for (int i=0; i<serialArray.length; i++)
								{
									// Little-endian unsigned assembly. The & 0xff stops a negative
									// byte from sign-extending, so the bytes 0x01 0x02 give 0x0201
									// = 513.
									serial += (((long) serialArray[i] & 0xff) << (8 * i));
								}
								logMessage("getBlackboxRouteData serial: "+serial);

								// Byte 11 to 14 - Number of waypoints
								long waypoints = 0;
								byte[] waypointsArray = M2MHelper.subArray(baos.toByteArray(), 11, 15);

								for (int i=0; i<waypointsArray.length; i++)
								{
									waypoints += (((long) waypointsArray[i] & 0xff) << (8 * i));
								}
								logMessage("getBlackboxRouteData waypoints: "+waypoints);

								// Byte 15 to 18 - Number of statusblocks
								long statusblocks = 0;
								byte[] statusblocksArray = M2MHelper.subArray(baos.toByteArray(), 15, 19);

								for (int i=0; i<statusblocksArray.length; i++)
								{
									statusblocks += (((long) statusblocksArray[i] & 0xff) << (8 * i));
								}
								logMessage("getBlackboxRouteData statusblocks: "+statusblocks);

								// Each status block is 17 bytes and starts after the 19-byte
								// header, so this caps the loop at the blocks that fully fit. For
								// example, a 53-byte payload holds (53 - 19) / 17 = 2 blocks.
								if (statusblocks > (payloadLength - 19) / 17)
								{
									throw new IOException("Route data holds fewer status blocks than announced: " + statusblocks);
								}

								// Byte 19 to 22 - Event time
								// Byte 23 to 26 - Longitude
								// Byte 27 to 30 - Latitude
								// Byte 31 - Speed
								// Byte 32 - Bearing
								// Byte 33 - Digital IO
								// Byte 34 to 35 - Ignition

								double latitude = 0.0d;
								double longitude = 0.0d;
								long speed = 0;
								long digitalIO = 0;
								long bearing = 0;
								long eventTime = 0;
								long ignition = 0;

								long latitudeLong = 0;
								long longitudeLong = 0;

								long digitalIOLast = 0;

								for (int i=0; i<statusblocks; i++)
								{
									final RoutePoint item = new RoutePoint();

									// Offset of block i. For example, i = 2 gives 17 * 2 + 19 =
									// 53.
									int waypointbytecount = (17*i) + 19;

									byte[] eventArray = M2MHelper.subArray(baos.toByteArray(), waypointbytecount, waypointbytecount + 4);
									eventTime = 0;

									for (int j=0; j<eventArray.length; j++)
									{
										eventTime += (((long) eventArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData eventtime: "+eventTime);

									ByteBuffer bb = ByteBuffer.wrap(M2MHelper.subArray(baos.toByteArray(), waypointbytecount + 4, waypointbytecount+8));
									bb.order(ByteOrder.LITTLE_ENDIAN);
									// getInt reads a signed value, unlike the & 0xff loops, so
									// coordinates west or south of zero keep their negative sign.
									longitudeLong = bb.getInt();

									logMessage("getBlackboxRouteData longitude: "+longitudeLong);

									bb = ByteBuffer.wrap(M2MHelper.subArray(baos.toByteArray(), waypointbytecount + 8, waypointbytecount+12));
									bb.order(ByteOrder.LITTLE_ENDIAN);
									latitudeLong = bb.getInt();

									logMessage("getBlackboxRouteData latitude: "+latitudeLong);

									byte[] speedArray = M2MHelper.subArray(baos.toByteArray(), waypointbytecount + 12, waypointbytecount+13);
									speed = 0;

									for (int j=0; j<speedArray.length; j++)
									{
										speed += (((long) speedArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData speed: "+speed);

									byte[] bearingArray = M2MHelper.subArray(baos.toByteArray(), waypointbytecount + 13, waypointbytecount+14);
									bearing = 0;

									for (int j=0; j<bearingArray.length; j++)
									{
										bearing += (((long) bearingArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData bearing: "+bearing);

									byte[] digitalIOArray = M2MHelper.subArray(baos.toByteArray(), waypointbytecount + 14, waypointbytecount+15);
									digitalIO = 0;

									for (int j=0; j<digitalIOArray.length; j++)
									{
										digitalIO += (((long) digitalIOArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData digitalIO: "+digitalIO);

									byte[] ignitionArray = M2MHelper.subArray(baos.toByteArray(), waypointbytecount + 15, waypointbytecount+17);
									ignition = 0;

									for (int j=0; j<ignitionArray.length; j++)
									{
										ignition += (((long) ignitionArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData ignition: "+ignition);

									item.name = Long.toString(serial);
									// Event time is in seconds. eventTime is a long, so the
									// multiplication to milliseconds does not overflow int.
									item.time = new Date(eventTime * 1000);

									// Coordinates are fixed-point in units of 1/100000 degree. For
									// example, 5234567 becomes 52.34567.
									latitude = (double)latitudeLong / 100000.0;

									longitude = (double)longitudeLong / 100000.0;

									item.location = new GeoPoint(latitude, longitude);
									item.bearing = bearing;
									item.speed = speed;

									// The index is set only where the digital IO value changes
									// from the previous block: 0 maps to 4, 8 maps to 3, and any
									// other value to 0. digitalIOLast starts at 0, so a leading
									// block with IO 0 counts as unchanged and gets index 0.
									if (digitalIOLast != digitalIO)
									{
										if (digitalIO == 0)
										{
											item.index = 4;
										} else if (digitalIO == 8)
										{
											item.index = 3;
										} else
										{
											item.index = 0;
										}

										digitalIOLast = digitalIO;
									} else
									{
										item.index = 0;
									}

									routeItems.add(item);
								}

								// The map is redrawn on the handler's thread, since this code runs
								// on a background thread.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											Main.mapView.invalidate();
										} catch (Exception e)
										{
											logException(e);
										}
									}
								});

								// The loaded points are kept; only the dialog gets closed
								return;
							} catch (final Exception e)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_unexpected_error"));
									}
								});

								logException(e);

								response.close();
							}
						}
					}

					try {
						// These are deltas against the counts taken at the start. If the class was
						// missing at the start, the start values are still 0.
						bytesRecv = TrafficStats.getUidRxBytes(Main.uid) - bytesRecv;
						bytesSent = TrafficStats.getUidTxBytes(Main.uid) - bytesSent;
					} catch (NoClassDefFoundError e)
					{
						logException(e);
					}
					TrafficMonitor.logTraffic("getBlackboxRouteData()", bytesRecv, bytesSent);
				} catch (final SocketTimeoutException e)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_noconnection"));
						}
					});

					logException(e);
				} catch(final UnknownHostException e)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_noconnection"));
						}
					});

					logException(e);
				} catch (final Exception e)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_unexpected_error"));
						}
					});

					logException(e);
				} finally
				{
					// This also runs after the successful return above, so the progress dialog is
					// closed on every path.
					if (NonUIAlertDialog.currentActivity != null)
					{
						NonUIAlertDialog.currentActivity.finish();
					}
				}

				// Reached only when no route was loaded
				routeItems.clear();
			}
		});

		thread.start();

	}


	/**
	 * Handler that runs log rotation about once a second.
	 */
	@SuppressWarnings("deprecation")
	static class RefreshHandler extends Handler
	{
		public RefreshHandler()
		{
			// Polling starts only while Main is not yet initialised or logging is on.
			if (Main.initDone==false || Main.loggingEnabled==true)
			{
				scheduleNext(1000);
			}
		}

		@Override
		public void handleMessage(Message message)
		{
			// Rotation runs on its own thread so that file work stays off this handler's thread.
			// The next tick is scheduled only after rotation returns, so ticks never overlap.
			final Thread loggingThread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					rotateLogFile(isBusy);
					scheduleNext(1000);
				}
			});
			loggingThread.start();
		}

		public void scheduleNext(long delay)
		{
			// Dropping any pending tick first keeps at most one scheduled message, even when
			// scheduleNext is called from the constructor and from the rotation thread.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
}
