/*
 * Lets the user pick a picture from a grid of thumbnails and returns that picture's ID to the
 * calling activity. Creating the GridAdapter loads every thumbnail from the Pictures table,
 * ordered by Matchcode, into the thumbnails and pictureIds arrays on the UI thread. Each grid cell
 * stores its picture ID as its view tag. A tap returns that ID with result code 1234 and finishes,
 * and onDestroy recycles the loaded bitmaps.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** 
 * All pictures are displayed in a grid of tiles
 */
public class PicturesGrid extends Activity
{

  /**
   * Parallel arrays: thumbnails[i] belongs to pictureIds[i]. Both stay null when the table has no
   * rows.
   */
  Bitmap[] thumbnails;
  int[] pictureIds;
  int currentIndex = 0;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.picturesgrid);

    AppMain.setConfiguration(this, this.getIntent());
    setTitle(AppMain.getLocaleManager().getString("activity_picture_chooser"));

    GridView g = (GridView) findViewById(R.id.gridview);

    // The adapter's constructor runs loadThumbnails, so all thumbnails are decoded before the grid
    // is displayed.
    g.setAdapter(new GridAdapter(this));

    g.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
        Intent intent = new Intent();
        // The tag set in getView holds the picture ID. The caller reads it from the "pictureId"
        // extra.
        intent.putExtra("pictureId", (Integer) v.getTag());
        // The result code is 1234 rather than RESULT_OK (-1), so the caller must test for 1234.
        setResult(1234, intent);
        finish();
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    if (thumbnails != null)
    {
      // Each bitmap is recycled in its own try block. A failing entry, such as a null one, is
      // logged and the rest are still recycled.
      for (Bitmap item : thumbnails)
      {
        try
        {
          item.recycle();
        }
        catch (Exception e)
        {
          AppMain.logException(e);
        }
      }

      thumbnails = null;
    }

    super.onDestroy();
  }

  @Override
  protected void onStart()
  {
    Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
    super.onStart();
  }

  private void loadThumbnails()
  {
    if (RoutesService.database == null)
    {
      RoutesService.database = new RouteDatabase();
    }

    Cursor c = RoutesService.database.query("select ID, thumbnail, orientation from Pictures order by Matchcode");

    if (c != null && c.getCount() != 0)
    {
      this.thumbnails = new Bitmap[c.getCount()];
      this.pictureIds = new int[c.getCount()];

      c.moveToFirst();

      int i = 0;

      do
      {
        // The thumbnail blob is decoded with the row's stored orientation. The ID is then stored
        // at the same index before i advances.
        this.thumbnails[i] = AppMain.getPicture(c.getBlob(c.getColumnIndex("thumbnail")), 1, c.getInt(c.getColumnIndex("orientation")));
        this.pictureIds[i++] = c.getInt(c.getColumnIndex("ID"));
      }
      while (c.moveToNext());
    }

    c.close();
  }

  public class GridAdapter extends BaseAdapter
  {
    private Context context;

    public GridAdapter(Context context)
    {
      loadThumbnails();
      this.context = context;
    }

    public int getCount()
    {
      if (thumbnails != null)
      {
        return thumbnails.length;
      }
      else
      {
        return 0;
      }
    }

    public Object getItem(int i)
    {
      return null;
    }

    public long getItemId(int i)
    {
      return 0;
    }

    public View getView(final int i, View convertView, ViewGroup viewGroup)
    {
      final ImageView imageView;

      // Recycled views keep their 120×120 px size, crop and padding, so only the bitmap and tag
      // are replaced.
      if (convertView == null)
      {
        imageView = new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(120, 120));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(8, 8, 8, 8);
      }
      else
      {
        imageView = (ImageView) convertView;
      }

      // If this lookup throws, the view comes back unchanged, and a recycled one keeps its
      // previous bitmap and tag.
      try
      {
        imageView.setImageBitmap(thumbnails[i]);
        imageView.setTag(pictureIds[i]);
      }
      catch (Exception e)
      {
      }

      return imageView;
    }
  }
}
