/*
 * Shows pictures from RoutesService.database one at a time in a swipeable SlowGallery. The
 * Intent's "type", "id" and "pictureId" extras choose which rows are loaded. loadPictures copies
 * each picture's ID and Matchcode into two parallel arrays, binds them to a PictureAdapter, and
 * wires a selection listener that updates the title, a page counter and the left and right arrows.
 * Each gallery view fetches its bitmap on a new background thread and posts the result back
 * through the handler, which belongs to the thread that built the activity.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.customcontrols.SlowGallery;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class PictureGallery extends Activity
{
  SlowGallery gallery;
  ImageView previousButton;
  ImageView nextButton;
  /**
   * Created during field initialisation on the UI thread, so runnables posted to it run there.
   */
  Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.picture_gallery);

    AppMain.setConfiguration(this, this.getIntent());

    // The database reference is a shared static field. Whichever activity finds it null first
    // creates it.
    if (RoutesService.database == null)
    {
      RoutesService.database = new RouteDatabase();
    }

    this.previousButton = (ImageView) PictureGallery.this.findViewById(R.id.arrowleft);
    this.previousButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_arrow_left"));
    this.nextButton = (ImageView) PictureGallery.this.findViewById(R.id.arrowright);
    this.nextButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_arrow_right"));

    // getInt returns 0 for a missing key, so an absent "pictureId" arrives as 0, which
    // loadPictures treats as "no single picture".
    loadPictures(this.getIntent().getExtras().getString("type"), this.getIntent().getExtras().getInt("id"), this.getIntent().getExtras().getInt("pictureId"));
  }

  @Override
  protected void onStart()
  {
    Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
    super.onStart();
  }

  private void loadPictures(String type, int id, Integer pictureId)
  {
    int[] pictureIds;
    String[] matchcodes;
    Cursor cursor = null;
    // A non-zero pictureId always narrows the query to that one row. Otherwise POI and ROUTE pick
    // the pictures linked to the given id, and an empty type takes every picture.
    if (type.equals("POI"))
    {
      if(pictureId != null && pictureId != 0){
        cursor = RoutesService.database.query("SELECT Pictures.ID, Matchcode FROM Pictures WHERE ID=" + pictureId);
      } else{
        cursor = RoutesService.database.query("SELECT Pictures.ID, Matchcode FROM Pictures INNER JOIN PictureToPoi ON Pictures.ID=PictureToPoi.IDPicture WHERE IDPoi=" + id);
      }

      // Both arrays are sized from the row count before the loop, so index i matches the row
      // position in the cursor.
      pictureIds = new int[cursor.getCount()];
      matchcodes = new String[cursor.getCount()];
      if (cursor.getCount() > 0)
      {
        int i=0;
        cursor.moveToFirst();
        // do-while is safe here only because the count check guarantees moveToFirst landed on a
        // row.
        do
        {
          pictureIds[i] = cursor.getInt(cursor.getColumnIndex("ID"));
          matchcodes[i++] = cursor.getString(cursor.getColumnIndex("Matchcode"));
        }
        while (cursor.moveToNext());
      }
    }
    else if (type.equals("ROUTE"))
    {
      if (pictureId != null && pictureId != 0)
      {
        cursor = RoutesService.database.query("SELECT Pictures.ID, Matchcode FROM Pictures WHERE ID=" + pictureId);
      }
      else
      {
        cursor = RoutesService.database.query("SELECT Pictures.ID, Matchcode FROM Pictures INNER JOIN PictureToRoute ON Pictures.ID=PictureToRoute.IDPicture WHERE IDRoute=" + id);
      }
      pictureIds = new int[cursor.getCount()];
      matchcodes = new String[cursor.getCount()];

      if (cursor.getCount() > 0)
      {
        int i=0;
        cursor.moveToFirst();
        do
        {
          pictureIds[i] = cursor.getInt(cursor.getColumnIndex("ID"));
          matchcodes[i++] = cursor.getString(cursor.getColumnIndex("Matchcode"));
        }
        while (cursor.moveToNext());
      }
    }
    else if (type.equals(""))
    {
      if (pictureId != null && pictureId != 0)
      {
        cursor = RoutesService.database.query("SELECT Pictures.ID, Matchcode FROM Pictures WHERE ID=" + pictureId);
      }
      else
      {
        cursor = RoutesService.database.query("SELECT Pictures.ID, Matchcode FROM Pictures");
      }

      pictureIds = new int[cursor.getCount()];
      matchcodes = new String[cursor.getCount()];
      if (cursor.getCount() > 0)
      {
        int i=0;
        cursor.moveToFirst();
        do
        {
          // If reading the ID throws, continue jumps to moveToNext without advancing i. The next
          // row then reuses that slot, and the unused slots at the end keep 0 and null.
          try
          {
            pictureIds[i]= cursor.getInt(cursor.getColumnIndex("ID"));
            i++;
          }
          catch (Exception e)
          {
            continue;
          }

          try
          {
            // i was already advanced, so i-1 is the slot that was just filled with the ID.
            matchcodes[i-1] = cursor.getString(cursor.getColumnIndex("Matchcode"));
          }
          catch (Exception e)
          {
            continue;
          }              
        }
        while (cursor.moveToNext());
      }
    }

    else
    {
      // Any other type yields empty arrays and leaves the cursor null. The page then shows the
      // generic "no pictures" text.
      pictureIds = new int[0];
      matchcodes = new String[0];
    }

    if (cursor != null)
    {
      // The cursor is closed only after all rows have been copied into the arrays, which are all
      // the adapter uses.
      cursor.close();
    }

    gallery = (SlowGallery) findViewById(R.id.gallery);
    // Spacing is in pixels between neighbouring gallery items.
    gallery.setSpacing(10);

    gallery.setAdapter(new PictureAdapter(this, pictureIds, matchcodes));

    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
      {
        // The window title shows the Matchcode of the selected picture, taken from the array at
        // the same position.
        PictureGallery.this.setTitle(((PictureAdapter) arg0.getAdapter()).matchcodes[arg2]);

        TextView pagesTextView = (TextView)PictureGallery.this.findViewById(R.id.pagenumber);
        // Positions are zero-based, so position 2 of 5 pictures displays "3/5".
        pagesTextView.setText((arg2+1) + "/" + ((PictureAdapter) arg0.getAdapter()).getCount());

        // The left arrow is hidden on the first picture and the right arrow on the last. With
        // exactly one picture both are hidden.
        if(arg2==0)
        {
          PictureGallery.this.previousButton.setVisibility(View.GONE);
        }
        else
        {
          PictureGallery.this.previousButton.setVisibility(View.VISIBLE);
        }

        if((arg2+1)==((PictureAdapter) arg0.getAdapter()).getCount())
        {
          PictureGallery.this.nextButton.setVisibility(View.GONE);
        }
        else
        {
          PictureGallery.this.nextButton.setVisibility(View.VISIBLE);
        }
      }
      public void onNothingSelected(AdapterView<?> arg0) {}
    });

    TextView textView = (TextView)findViewById(R.id.noexistingpictures);
    TextView pageTextView = (TextView)findViewById(R.id.pagenumber);

    if(pictureIds.length==0)
    {
      gallery.setVisibility(View.GONE);
      pageTextView.setVisibility(View.GONE);      
      this.previousButton.setVisibility(View.GONE);
      this.nextButton.setVisibility(View.GONE);
      textView.setVisibility(View.VISIBLE);

      if (type.equals("POI"))
      {
        textView.setText(AppMain.getLocaleManager().getString("poi_no_existing_pictures"));
      }
      else if (type.equals("ROUTE"))
      {
        textView.setText(AppMain.getLocaleManager().getString("route_no_existing_pictures"));
      }
      else
      {
        textView.setText(AppMain.getLocaleManager().getString("pictures_no_existing_pictures"));
      }
    }
    else
    {
      gallery.setVisibility(View.VISIBLE);              
      // Zero pictures is handled above, so this branch means exactly one picture. A page counter
      // and arrows would then serve no purpose.
      if(pictureIds.length<=1)
      {
        pageTextView.setVisibility(View.GONE);
        this.previousButton.setVisibility(View.GONE);
        this.nextButton.setVisibility(View.GONE);
      }
      else
      {
        // Both arrows start visible here, and the selection listener hides one whenever the
        // selection is at an end.
        this.previousButton.setVisibility(View.VISIBLE);
        this.nextButton.setVisibility(View.VISIBLE);
      }
      textView.setVisibility(View.GONE);
    }
  }



  /**
   * Adapts the parallel ID and Matchcode arrays to the gallery. Position is used as both item and
   * item ID.
   */
  class PictureAdapter extends BaseAdapter
  {
    private Context context;
    public int[] pictureIds;
    public String[] matchcodes;
    public PictureAdapter(Context context, int[] pictureIds, String[] matchcodes)
    {
      this.context = context;
      this.pictureIds = pictureIds;
      this.matchcodes = matchcodes;

    }

    public int getCount()
    {
      return pictureIds.length;
    }

    public Object getItem(int position)
    {
      return position;
    }

    public long getItemId(int position)
    {
      return position;
    }

    /**
     * Builds a fresh ImageView on every call without reusing convertView. Each call starts its own
     * loader thread, so scrolling back to a picture loads it again.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      final ImageView imageView = new ImageView(context);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);      

      //set image in thread
      new Thread(new Runnable()
      {
        public void run()
        {
          // Loads the picture twice, once with the third argument true and then with false, both
          // with the same 800.0f value. Each result is posted separately, so the first bitmap
          // appears while the second is still loading.
          final Bitmap bitmap = AppMain.loadPictureBitmap(pictureIds[position], 800.0f, true);

          PictureGallery.this.handler.post(new Runnable()
          {
            public void run()
            {
              imageView.setImageBitmap(bitmap);
            }
          });

          final Bitmap bitmapFull = AppMain.loadPictureBitmap(pictureIds[position], 800.0f, false);

          PictureGallery.this.handler.post(new Runnable()
          {
            public void run()
            {
              // Posted after the first bitmap, so on the handler's queue it replaces the earlier
              // image.
              imageView.setImageBitmap(bitmapFull);
            }
          });
        }
      }).start();

      // Each image fills the gallery cell, and FIT_CENTER keeps its aspect ratio inside it.
      Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(android.widget.Gallery.LayoutParams.FILL_PARENT, android.widget.Gallery.LayoutParams.FILL_PARENT);
      imageView.setLayoutParams(layoutParams);

      return imageView;
    }
  }
}
