/*
 * Draws a route's speed and altitude against time into an offscreen bitmap and shows it as this
 * ImageView's image. The caller hands over parallel lists of speeds, altitudes and timestamps. The
 * first onDraw that finds no bitmap shows a progress dialog and starts a worker thread that runs
 * renderBitmap. renderBitmap sets the plot bounds that all four drawing helpers read, draws axes,
 * unit headers, both grids, time ticks, the filled curves and a start/stop/waypoint summary, then
 * posts the bitmap back to the UI thread. clearBitmap drops the image so that the next onDraw
 * renders again; scale widens the plot horizontally.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.activities.Graph;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DrawView extends ImageView
{
	private String title = "";

	Paint axisPaint = new Paint();
	Paint textPaint = new Paint();
	Paint altitudeTextPaint = new Paint();
	Paint speedTextPaint = new Paint();
	Paint headerPaint = new Paint();
	Paint emptyPaint = new Paint();
	Paint spareStrokePaint = new Paint();
	Paint gridPaint = new Paint();
	Paint altitudeGridPaint = new Paint();
	Paint tickPaint = new Paint();
	Paint speedFillPaint = new Paint();
	Paint altitudePaint = new Paint();
	Paint backgroundPaint = new Paint();
	
	Bitmap bitmap;
	Handler handler = new Handler();
	/**
	 * Horizontal zoom factor. renderBitmap multiplies graphRight by it, which widens the bitmap.
	 * drawTimeAxis divides its tick spacing factor by it, so a larger scale gives denser time
	 * ticks.
	 */
	public int scale = 1;

	/**
	 * Set to true on the UI thread only after setImageBitmap has run. The runnable posted from
	 * onDraw reads it to tell a finished render from a failed one.
	 */
	public boolean bitmapReady = false;
	/**
	 * Guards onDraw so that only one render thread is started while the bitmap is still null.
	 */
	private boolean rendering = false;
	ProgressDialog progressDialog;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");	
	/**
	 * Converts dp to pixels throughout, so margins and text sizes scale with screen density. Field
	 * initializers run after the ImageView constructor, so getContext() is already usable here.
	 */
	final float density = getContext().getResources().getDisplayMetrics().density;

	/**
	 * Parallel lists indexed together: entry i of speeds and altitudes belongs to timestamps entry
	 * i, in milliseconds. drawHeader walks timestamps by index, so the other two lists must have
	 * at least as many entries.
	 */
	private ArrayList<Float> speeds;
	private ArrayList<Float> altitudes;
	private ArrayList<Long> timestamps;
	Context context;
	
	/**
	 * Plot rectangle in bitmap pixels. renderBitmap sets these fields at the start of every
	 * render, and the axis, time and header helpers read them, so those helpers must only run
	 * after that step.
	 */
	private float graphLeft;
	private float graphWidth;
	private float graphBottom;
	private float graphRight;
	private float graphTop;
	
	/**
	 * Only configures paints; no drawing happens until onDraw. Several of these paints are later
	 * changed in place by the helpers, for example textPaint's size, alignment and colour, so
	 * these values describe the first render only.
	 */
	public DrawView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		
		axisPaint.setARGB(255, 255, 255, 255);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setStrokeWidth(1);
		axisPaint.setAntiAlias(true);
		axisPaint.setDither(true);		
		
		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(10 * density);
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		
		altitudeTextPaint.setARGB(255, 255, 255, 255);
		altitudeTextPaint.setTextAlign(Paint.Align.RIGHT);
		altitudeTextPaint.setTextSize(10 * density);
		altitudeTextPaint.setColor(Color.parseColor("#fabe27"));
		altitudeTextPaint.setAntiAlias(true);
		altitudeTextPaint.setDither(true);
		
		speedTextPaint.setARGB(255, 255, 255, 255);
		speedTextPaint.setTextAlign(Paint.Align.RIGHT);
		speedTextPaint.setTextSize(10 * density);
		speedTextPaint.setColor(Color.parseColor("#46b4e7"));
		speedTextPaint.setAntiAlias(true);
		speedTextPaint.setDither(true);

		headerPaint.setARGB(255, 255, 255, 255);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setTextSize(12 * density);
		headerPaint.setTypeface(Typeface.DEFAULT_BOLD);
		headerPaint.setAntiAlias(true);
		headerPaint.setDither(true);
		
		gridPaint.setARGB(100, 255, 255, 255);
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setColor(Color.parseColor("#46b4e7"));
		gridPaint.setStrokeWidth(0.5f);
		gridPaint.setAntiAlias(true);
		gridPaint.setDither(true);
		
		altitudeGridPaint.setARGB(100, 255, 255, 255);
		altitudeGridPaint.setStyle(Style.STROKE);
		altitudeGridPaint.setColor(Color.parseColor("#46b4e7"));
		altitudeGridPaint.setStrokeWidth(0.5f);
		altitudeGridPaint.setAntiAlias(true);
		altitudeGridPaint.setDither(true);
		
		tickPaint.setColor(Color.parseColor("#8d8d8c"));
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setStrokeWidth(2f);
		tickPaint.setAntiAlias(true);
		tickPaint.setDither(true);
		
		// drawHeader reuses this paint for both filled areas, retinting it before each use;
		// CornerPathEffect rounds the corners where the curve changes direction.
		speedFillPaint.setARGB(200, 255, 255, 255);
		speedFillPaint.setStyle(Style.FILL);
		speedFillPaint.setStrokeWidth(2f);
		speedFillPaint.setPathEffect(new CornerPathEffect(10));
		speedFillPaint.setAntiAlias(true);
		speedFillPaint.setDither(true);

		altitudePaint.setARGB(200, 255, 255, 255);
		altitudePaint.setStyle(Style.FILL);
		altitudePaint.setStrokeWidth(2f);
		altitudePaint.setPathEffect(new CornerPathEffect(10));
		altitudePaint.setAntiAlias(true);
		altitudePaint.setDither(true);

		// Only used when rendering falls back to RGB_565, which has no alpha channel and therefore
		// needs an explicit background.
		backgroundPaint.setColor(Color.parseColor("#282727"));
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setDither(true);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Draws the current image, which becomes the rendered bitmap once the UI thread has set
		// it.
		super.onDraw(canvas);
		

		// A non-null bitmap stops any further renders. clearBitmap resets it to null, so that the
		// next onDraw starts a fresh render.
		if (bitmap == null && !rendering)
		{
			rendering = true;
			bitmapReady  = false;
			// Indeterminate and not cancelable, so it stays up until the worker thread dismisses
			// it.
			progressDialog = ProgressDialog.show(context, 
					AppMain.getLocaleManager().getString("graphprogress_title"),
					AppMain.getLocaleManager().getString("graphprogress_message"), true, false);
			// Rendering runs off the UI thread because building the full-size bitmap can be slow.
			// renderBitmap retries on its own with RGB_565 if ARGB_8888 fails.
			new Thread(new Runnable() 
			{
				public void run() 
				{
					renderBitmap(Bitmap.Config.ARGB_8888);					
					progressDialog.dismiss();
					// renderBitmap's own setImageBitmap runnable was posted to the same handler
					// earlier, so it runs first and bitmapReady is already final when this one
					// runs.
					handler.post(new Runnable() 
					{
						public void run() 
						{
							// A failed render leaves bitmapReady false; rendering then stays set,
							// so onDraw does not start the same failing render again.
							rendering = !bitmapReady;
							invalidate();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * The list is stored by reference, not copied, and is read later on the render thread.
	 */
	public void setSpeeds(ArrayList<Float> speeds)
	{
		this.speeds = speeds;
	}

	public void setAltitudes(ArrayList<Float> altitudes)
	{
		this.altitudes = altitudes;
	}
	
	public void setTimestamps(ArrayList<Long> timestamps)
	{
		this.timestamps = timestamps;
	}

	/**
	 * Rounds the largest speed up to the axis top: to the next multiple of 40 below 200, otherwise
	 * to the next multiple of 200. For example, 95 gives 120 and 250 gives 400, and an exact 120
	 * gives 160 because the +1 always adds a step. An empty list gives 40, and negative speeds are
	 * ignored because the search starts at 0.
	 */
	private float maxSpeed()
	{
		float s = 0;
		for (int i = 0; i < this.speeds.size(); i++)
		{
			if (s < this.speeds.get(i))
				s = this.speeds.get(i);
		}
		
		if (s < 200)
			return 40 * ((int) (s / 40) + 1);
		else
			return 200 * ((int) (s / 200) + 1);			
	}

	/**
	 * Same rounding as maxSpeed, applied to altitudes. A null or empty list gives 40, so the scale
	 * stays finite.
	 */
	private float maxAltitude()
	{
		float s = 0;

		if (this.altitudes != null)
		{
			for (int i = 0; i < this.altitudes.size(); i++)
			{
				if (s < this.altitudes.get(i))
					s = this.altitudes.get(i);
			}
		}
		
		if (s < 200)
			return 40 * ((int) (s / 40) + 1);
		else
			return 200 * ((int) (s / 200) + 1);			
	}
	
	/**
	 * Largest timestamp, or 0 when the list is null or empty.
	 */
	private long maxTime()
	{
		long s = 0;
		
		if (this.timestamps != null)
		{
			for (int i = 0; i < this.timestamps.size(); i++)
			{
				if (s < this.timestamps.get(i))
					s = this.timestamps.get(i);
			}
		}
		
		return s;
	}

	/**
	 * Smallest timestamp, or Long.MAX_VALUE when the list is null or empty. The time span is
	 * measured from this value, so the earliest sample sits on graphLeft.
	 */
	private long minTime()
	{
		long s = Long.MAX_VALUE;

		if (this.timestamps != null)
		{
			for (int i = 0; i < this.timestamps.size(); i++)
			{
				if (s > this.timestamps.get(i))
					s = this.timestamps.get(i);
			}
		}
	
		return s;
	}

	/**
	 * Despite the name, this draws the route summary below the plot and both data curves. It does
	 * nothing when timestamps is null.
	 */
	private void drawHeader(Canvas canvas)
	{
		if (this.timestamps != null)
		{
			// Width available for the summary. BOX_SIZE is half of it after a further 20dp, and
			// the centre column is placed relative to it.
			final float GRAPHWIDTH = getWidth() - 20 * density;
			
			final float BOX_SIZE = (GRAPHWIDTH - 20 * density) / 2;
			
			textPaint.setTextAlign(Align.LEFT);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);			
			textPaint.setTextSize(9 * density);
			
			textPaint.setColor(Color.parseColor("#46b4e7"));
			
			// Portrait or square views lay the summary out in three columns: labels at
			// graphBottom+30dp, values at +45dp. Wider views use a single line instead.
			if (this.getWidth() <= this.getHeight())
			{
				canvas.drawText(AppMain.getLocaleManager().getString("graph_startroute"), 
						20 * density,
						this.graphBottom + 30 * density, textPaint);
	
				textPaint.setTextAlign(Align.CENTER);
				canvas.drawText(AppMain.getLocaleManager().getString("graph_stoproute"), 
						BOX_SIZE + 20 * density,
						this.graphBottom + 30 * density, textPaint);
	
				textPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(AppMain.getLocaleManager().getString("graph_waypoints"), 
						GRAPHWIDTH,
						this.graphBottom + 30 * density, textPaint);
				
				textPaint.setColor(Color.parseColor("#ffffff"));
				textPaint.setTypeface(Typeface.DEFAULT);
				textPaint.setTextAlign(Paint.Align.LEFT);
				
				// Start and stop are the first and last list entries, not minTime and maxTime, so
				// the list is expected in time order.
				String startroute = dateFormat.format(new Date(this.timestamps.get(0)));
				
				canvas.drawText(startroute, 
						20 * density,
						this.graphBottom + 45 * density, textPaint);
	
				float width = textPaint.measureText(AppMain.getLocaleManager().getString("graph_stoproute"));
				
				String stoproute = dateFormat.format(new Date(this.timestamps.get(this.timestamps.size() - 1)));
				
				// The stop label is centred at BOX_SIZE+20dp, so subtracting half its width starts
				// the value at the label's left edge. The waypoint value is aligned the same way
				// against its right-aligned label.
				canvas.drawText(stoproute, 
						20 * density + BOX_SIZE - width / 2,
						this.graphBottom + 45 * density, textPaint);
	
				width = textPaint.measureText(AppMain.getLocaleManager().getString("graph_waypoints"));
				
				// The waypoint count is the number of timestamps.
				String waypoints = "" + this.timestamps.size();
				canvas.drawText(waypoints, 
						GRAPHWIDTH - width,
						this.graphBottom + 45 * density, textPaint);
				
			}
			else
			{
				// Single line at graphBottom+45dp that alternates bold blue labels with plain
				// white values, each starting where the previous piece ended.
				float left = 20 * density;
				canvas.drawText(AppMain.getLocaleManager().getString("graph_startroute"), 
						left,
						this.graphBottom + 45 * density, textPaint);

				textPaint.setColor(Color.parseColor("#ffffff"));
				textPaint.setTypeface(Typeface.DEFAULT);
				
				float width = textPaint.measureText(AppMain.getLocaleManager().getString("graph_startroute") + " ");
				// left advances by each piece's measured width, so the pieces sit one after
				// another without fixed positions.
				left += width;
				
				String startroute = dateFormat 
						.format(new Date(this.timestamps.get(0)));
				
				canvas.drawText(startroute, left,
						this.graphBottom + 45 * density, textPaint);
	
				
				textPaint.setColor(Color.parseColor("#46b4e7"));
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				width = textPaint.measureText(dateFormat
						.format(new Date(this.timestamps.get(0))));
				left += width;
				
				canvas.drawText(" \u2022 " + AppMain.getLocaleManager().getString("graph_stoproute"), 
						left,
						this.graphBottom + 45 * density, textPaint);
				
				textPaint.setColor(Color.parseColor("#ffffff"));
				textPaint.setTypeface(Typeface.DEFAULT);
				width = textPaint.measureText(" \u2022 " + AppMain.getLocaleManager().getString("graph_stoproute") + " ");
				left += width;

				canvas.drawText(dateFormat.format(new Date(this.timestamps.get(this.timestamps.size() - 1))), 
						left,
						this.graphBottom + 45 * density, textPaint);
				
				
				textPaint.setColor(Color.parseColor("#46b4e7"));
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				
				width = textPaint.measureText(dateFormat
						.format(new Date(this.timestamps.get(this.timestamps.size() - 1))));
				left += width;

				canvas.drawText(" \u2022 " + AppMain.getLocaleManager().getString("graph_waypoints"), 
						left,
						this.graphBottom + 45 * density, textPaint);
				
				textPaint.setColor(Color.parseColor("#ffffff"));
				textPaint.setTypeface(Typeface.DEFAULT);
				width = textPaint.measureText(" \u2022 " + AppMain.getLocaleManager().getString("graph_waypoints") + " ");
				left += width;

				String waypoints = "" + this.timestamps.size();
				canvas.drawText(waypoints, 
						left,
						this.graphBottom + 45 * density, textPaint);
				
				
			}
			
			
			// The two Path objects each close into a filled area under a curve; the two Line
			// objects trace only the curve's outline on top.
			Path speedPath = new Path();
			Path speedLine = new Path();
			Path altitudePath = new Path();
			Path altitudeLine = new Path();
			
			long ts_min = minTime();
			
			float ts = timeScale();
			float ss = speedScale();
			float as = altitudeScale();
			
			// Each sample maps to x = graphLeft + (t - minTime) * timeScale and y = graphBottom -
			// value * scale. For example, with a 460px plot height and a speed axis top of 120, a
			// speed of 60 sits 230px above graphBottom.
			for (int i = 0; i < this.timestamps.size(); i++)
			{
				if (i == 0)
				{
					// Both filled areas begin on the baseline at the left edge, so the closed
					// shape has a flat bottom.
					speedPath.moveTo(this.graphLeft, this.graphBottom);
					altitudePath.moveTo(this.graphLeft, this.graphBottom);
					speedPath.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
							this.graphBottom - this.speeds.get(i) * ss);
					altitudePath.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
							this.graphBottom - this.altitudes.get(i) * as);
					
					speedLine.moveTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
							this.graphBottom - this.speeds.get(i) * ss);

					altitudeLine.moveTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
							this.graphBottom - this.altitudes.get(i) * as);
				}
				else
				{	
					speedPath.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
							this.graphBottom - this.speeds.get(i) * ss);
					
					altitudePath.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
							this.graphBottom - this.altitudes.get(i) * as);

					// At the last sample the filled paths drop to the baseline, and close() then
					// returns them along the bottom edge to the start.
					if (i == this.timestamps.size() - 1)
					{
						speedPath.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
								this.graphBottom);
						altitudePath.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
								this.graphBottom);
					}
				}
				
				speedLine.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
						this.graphBottom - this.speeds.get(i) * ss);
				altitudeLine.lineTo(this.graphLeft + (this.timestamps.get(i) - ts_min) * ts, 
						this.graphBottom - this.altitudes.get(i) * as);
			}
			
			speedPath.close();
			altitudePath.close();
			
			
			// Both fills use alpha 100, so the altitude area drawn second lets the speed area show
			// through where they overlap.
			speedFillPaint.setARGB(100, 70, 180, 231);
			canvas.drawPath(speedPath, speedFillPaint);
			
			speedFillPaint.setARGB(100, 250, 190, 39);
			canvas.drawPath(altitudePath, speedFillPaint);
			
			// altitudePaint is switched from fill to stroke here and recoloured for each outline.
			altitudePaint.setStyle(Style.STROKE);
			
			altitudePaint.setColor(Color.parseColor("#46b4e7"));
			canvas.drawPath(speedLine, altitudePaint);
			
			altitudePaint.setColor(Color.parseColor("#fabe27"));
			canvas.drawPath(altitudeLine, altitudePaint);
		}
	}
	
	/**
	 * Pixels per altitude unit, so the rounded maxAltitude lands exactly on graphTop.
	 */
	private float altitudeScale()
	{
		float max = maxAltitude();
		
		return (this.graphBottom - this.graphTop) / max;
	}
	
	private float speedScale()
	{
		float max = maxSpeed();
		
		return (this.graphBottom - this.graphTop) / max;
	}

	/**
	 * Pixels per millisecond across the plot width, so the latest sample lands on graphRight.
	 */
	private float timeScale()
	{
		float max = maxTime() - minTime();
		
		return (this.graphRight - this.graphLeft) / max;
	}

	/**
	 * Grid lines and labels at 1, 1/2, 1/4 and 3/4 of maxAltitude; with a top of 400 these are
	 * 400, 200, 100 and 300. Labels sit left-aligned 10dp right of graphRight, and NumberFormat
	 * drops fractions in the default locale's style.
	 */
	private void drawAltitudeAxis(Canvas canvas)
	{
		altitudeTextPaint.setTextAlign(Paint.Align.LEFT);
  	
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);	

    	float speed_max = maxAltitude();
    	float scale = altitudeScale();

    	// The +3.33dp shift lowers the text baseline so the label sits roughly centred on its grid
    	// line.
    	canvas.drawText(nf.format(speed_max), this.graphRight + 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), altitudeTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, gridPaint);

    	speed_max = maxAltitude() / 2;
        canvas.drawText(nf.format(speed_max), this.graphRight + 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), altitudeTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, gridPaint);

    	speed_max = maxAltitude() / 4;
        canvas.drawText(nf.format(speed_max), this.graphRight + 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), altitudeTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, gridPaint);

    	// speed_max holds a quarter of the top here, so this yields three quarters.
    	speed_max = maxAltitude() - speed_max;
        canvas.drawText(nf.format(speed_max), this.graphRight + 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), altitudeTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, gridPaint);
	}

	/**
	 * Mirrors drawAltitudeAxis on the left side, using speedTextPaint, which is right-aligned from
	 * the constructor. With a top of 120 the lines fall at 120, 60, 30 and 90.
	 */
	private void drawSpeedAxis(Canvas canvas)
	{
		altitudeTextPaint.setTextAlign(Paint.Align.RIGHT);
  	
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);	

    	float speed_max = maxSpeed();
    	float scale = speedScale();

    	canvas.drawText(nf.format(speed_max), this.graphLeft - 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), speedTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, altitudeGridPaint);

    	speed_max = speed_max / 2;
        canvas.drawText(nf.format(speed_max), this.graphLeft - 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), speedTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, altitudeGridPaint);

    	speed_max = speed_max / 2;
        canvas.drawText(nf.format(speed_max), this.graphLeft - 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), speedTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, altitudeGridPaint);

    	// speed_max is a quarter of the top after the two halvings, so this gives three quarters.
    	speed_max = maxSpeed() - speed_max;
        canvas.drawText(nf.format(speed_max), this.graphLeft - 10 * this.density, 
        		(float) (this.graphBottom + 3.33 * this.density - speed_max * scale), speedTextPaint);
        
    	canvas.drawLine(this.graphLeft, this.graphBottom - speed_max * scale, 
    			this.graphRight, this.graphBottom - speed_max * scale, altitudeGridPaint);
	}

	/**
	 * Chooses tick spacing from the span dt: ticks at the start, middle and end up to 10 minutes,
	 * 10-minute steps up to an hour, and a wider step beyond that. Labels read HH:mm with the
	 * colon replaced by "h", for example 14h05.
	 */
	private void drawTimeAxis(Canvas canvas)
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
	    long ts_min = minTime();
	    long ts_max = maxTime();
	    
    	float scale = timeScale();
    	float second;

    	long dt = ts_max - ts_min;
    	
		second = this.graphLeft + dt * scale;
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(8 * this.density);
		
		// No tick is drawn at the start because the left speed axis already marks it.
		if (dt / 1000 <= 600)
		{
	    	String time = simpleDateFormat.format(new Date(ts_min));
			time = time.replace(":", "h");
    		
	    	canvas.drawText(time, this.graphLeft,
            		this.graphBottom + 12 * this.density, textPaint);
	
	    	time = simpleDateFormat.format(new Date(ts_max));
			time = time.replace(":", "h");
    		canvas.drawText(time, this.graphLeft + dt * scale,
            		this.graphBottom + 12 * this.density, textPaint);
	
    		canvas.drawLine(this.graphLeft + dt * scale, this.graphBottom - 5 * this.density, 
    				this.graphLeft + dt * scale, this.graphBottom, tickPaint);

	    	// The middle label uses the clock time halfway through the span; its x position is
	    	// half of dt*scale.
	    	time = simpleDateFormat.format(new Date(ts_min + dt / 2));
			time = time.replace(":", "h");
    		
	    	canvas.drawText(time, this.graphLeft + ((graphLeft + dt * scale) - graphLeft) / 2,
            		this.graphBottom + 12 * density, textPaint);

    		canvas.drawLine(this.graphLeft + ((graphLeft + dt * scale) - graphLeft) / 2, this.graphBottom - 5 * this.density, 
    				this.graphLeft + ((graphLeft + dt * scale) - graphLeft) / 2, this.graphBottom, tickPaint);

		}
		else if (dt / 1000 <= 3600)
		{
			// 10 Minutes
			long h_min = 0;
			
			Date date = new Date(ts_min);
			// Date.getMinutes is local time. Only the minutes are removed, so seconds remain: a
			// start at 14:23:15 gives candidates 14:00:15, 14:10:15, 14:20:15 and 14:30:15, and
			// only the last is drawn, as 14h30.
			h_min = ts_min - date.getMinutes() * 60 * 1000;
			
			// Candidates before ts_min are stepped through but skipped by the check below.
			for (long h = h_min; h <= ts_max; h+=(1000  * 1 * 10 * 60))
			{
		    	if (h >= ts_min)
		    	{
    		    	second = this.graphLeft + (h - ts_min) * scale;
    		    	
	    	    	String time = simpleDateFormat.format(new Date(h));
	    			time = time.replace(":", "h");
	    			
	    	    	canvas.drawText(time, second,
	                		this.graphBottom + 12 * density, textPaint);

    		    	canvas.drawLine(second, this.graphBottom - 5 * this.density, 
	        				second, this.graphBottom, tickPaint);
		    	}
			}
		}
		else
		{
			// factor becomes the smallest power of two hours, at least 2, that exceeds the span; a
			// 5-hour span goes 2, 4, 8. With scale 1 the interval is then 8/8 = 1 hour, and with
			// scale 2 it is 4/8, so 30 minutes.
			int factor = 2;
			long interval;
				
			while (dt / 1000 >= factor * 3600)
				factor *= 2;
				
			// Integer division. The floor of 2 and the odd-number bump below keep the interval a
			// multiple of a quarter hour.
			factor /= this.scale;
			
		 	if (factor < 2)
				 factor = 2;   			 	
			
			Date date = new Date(ts_min);
			// Removes minutes and seconds, leaving the top of the local hour as the first
			// candidate tick.
			long h_min = ts_min - date.getSeconds() * 1000 - date.getMinutes() * 60 * 1000;

			if (factor % 2 != 0) factor++;
			// an eighth of "factor" hours, in milliseconds
			interval = (long) (factor * 3600 * 125);
			
			for (long h = h_min; h <= ts_max; h+=interval)
			{
		    	if (h >= ts_min)
		    	{
    		    	second = this.graphLeft + (h - ts_min) * scale;
    		    	
    		    	String time = simpleDateFormat.format(new Date(h));
	    			time = time.replace(":", "h");

        			canvas.drawText(time, second,
                    		this.graphBottom + 12 * this.density, textPaint);

	        		canvas.drawLine(second, this.graphBottom - 5 * this.density, 
    	        				second, this.graphBottom, tickPaint);
				}
			}
		}
    }

	/**
	 * Draws the whole graph into a new bitmap and hands it to the UI thread; it is meant to run on
	 * the worker thread started by onDraw. Exceptions and OutOfMemoryError are logged, and an
	 * ARGB_8888 attempt is retried once as RGB_565, which uses half the memory per pixel. If the
	 * retry also fails, bitmapReady stays false.
	 */
	public void renderBitmap(Config config)
	{
		try
		{
		
			// Margins of 40dp left, right and top, and 60dp at the bottom for time labels and the
			// summary rows.
			this.graphLeft = 40 * this.density;
			this.graphRight = this.getWidth() - 40 * this.density;
			
			// Scaling graphRight stretches only the time direction; the bitmap below is sized from
			// it, so it can be wider than the view.
			this.graphRight *= this.scale;
			this.graphWidth = this.graphRight - this.graphLeft;
			
			this.graphTop = 40 * this.density;
			this.graphBottom = this.getHeight() - 60 * this.density;
			
			// Adds the 40dp right margin back so the altitude labels beyond graphRight fit; the
			// height matches the view.
			bitmap = Bitmap.createBitmap((int) ((int) this.graphRight + 40 * this.density),
					this.getHeight(), config);
			
        	// ARGB_8888 pixels start transparent, so the view's own background shows through. The
        	// RGB_565 fallback instead gets the dark fill from backgroundPaint.
        	Canvas canvas = new Canvas(bitmap);
         	
        	// Background
        	if (config == Bitmap.Config.RGB_565)
        		canvas.drawRect(new RectF(0,0, (int) ((int) this.graphRight + 40 * this.density), this.getHeight()), this.backgroundPaint);
        	
        	// Left speed axis
        	canvas.drawLine(this.graphLeft, this.graphTop - 10 * this.density, this.graphLeft, this.graphBottom, axisPaint);
        	
        	// Right altitude axis
        	canvas.drawLine(this.graphRight, this.graphTop - 10 * this.density, this.graphRight, this.graphBottom, axisPaint);

        	// The preference changes only the unit names in the headers. The values are plotted
        	// exactly as supplied in the lists.
        	if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
        	{
        		headerPaint.setTextAlign(Paint.Align.LEFT);
                headerPaint.setColor(Color.parseColor("#46b4e7"));
                canvas.drawText(AppMain.getLocaleManager().getFormattedString("graph_speed", null, AppMain.getLocaleManager().getString("kmh")),
                		this.graphLeft,
                		20 * this.density, headerPaint);

                headerPaint.setTextAlign(Paint.Align.RIGHT);
                headerPaint.setColor(Color.parseColor("#fabe27"));
                canvas.drawText(AppMain.getLocaleManager().getFormattedString("graph_altitude", null, AppMain.getLocaleManager().getString("m")),
                		this.graphRight,
                		20f * this.density, headerPaint);
        	}
        	else
        	{
        		headerPaint.setTextAlign(Paint.Align.LEFT);
                headerPaint.setColor(Color.parseColor("#46b4e7"));
                canvas.drawText(AppMain.getLocaleManager().getFormattedString("graph_speed", null, AppMain.getLocaleManager().getString("mph")),
                		this.graphLeft,
                		20 * this.density, headerPaint);

                headerPaint.setTextAlign(Paint.Align.RIGHT);
                headerPaint.setColor(Color.parseColor("#fabe27"));
                canvas.drawText(AppMain.getLocaleManager().getFormattedString("graph_altitude", null, AppMain.getLocaleManager().getString("ft")),
                		this.graphRight,
                		20 * this.density, headerPaint);
        	}

        	// Bottom time axis 
        	textPaint.setARGB(255, 255, 255, 255);
        	// Resets textPaint's colour and alignment, which the previous render's drawHeader left
        	// changed.
        	textPaint.setTextAlign(Paint.Align.CENTER);
        	canvas.drawLine(this.graphLeft, this.graphBottom, this.graphRight, this.graphBottom, axisPaint);

    		textPaint.setTextAlign(Align.LEFT);
        	// Left-aligned just past the right axis, on the baseline.
        	canvas.drawText(AppMain.getLocaleManager().getString("time"), this.graphRight + 5 * this.density, this.graphBottom, textPaint);
        	
        	// Grids and ticks are drawn before drawHeader so the data curves and their fills
        	// appear on top of them.
        	drawAltitudeAxis(canvas);
        	drawSpeedAxis(canvas);
        	drawTimeAxis(canvas);
        	drawHeader(canvas);
        	
        	// setImageBitmap must run on the UI thread; handler was created with the view, on the
        	// thread that constructed it.
        	handler.post(new Runnable() 
			{
				public void run() 
				{
					setImageBitmap(bitmap);
					bitmapReady = true;
				}
			});
		}
		catch(Exception e) 
		{
			// The retry uses RGB_565, so this branch recurses at most once.
			AppMain.logException(e);
			if (config != Bitmap.Config.RGB_565)
				renderBitmap(Bitmap.Config.RGB_565);
		}
		catch(OutOfMemoryError e)
		{
			AppMain.logException(e);
			if (config != Bitmap.Config.RGB_565)
				renderBitmap(Bitmap.Config.RGB_565);
		}
	}
	
	public void clearBitmap() 
	{
		// Detaches the image before recycle so the view never draws a recycled bitmap. Nulling the
		// field lets onDraw start a new render.
		setImageBitmap(null);
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Skipped on the first layout, when the old width is 0. On later resizes, such as after a
		// scale change, the host Graph's scrollView is scrolled so the point at centerRatio of
		// this view's width lands mid-screen.
		if (oldw != 0)
		{
			// For example, a width of 2000 with ratio 0.5 on a 720px display scrolls to 1000 - 360
			// = 640. The context must be a Graph for these casts.
			int displayWidth = ((WindowManager) this.context.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			((Graph) this.context).scrollView.scrollTo(
					(int) ((double) this.getWidth() * ((Graph) this.context).centerRatio - (double) (displayWidth / 2)), 0);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
