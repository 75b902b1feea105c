/*
 * Toolbar button whose icon can be replaced by a user-picked image, stored as PNG bytes in a local
 * SQLite table keyed by the button's background resource id. A static list of weak references
 * links the live instances. Buttons sharing a view id share background and text, and buttons
 * sharing a resource id are redrawn together after a new icon is saved. applyBackground uses the
 * stored image first, then a cached drawable, then the resource itself; setBackgroundGravity then
 * places the chosen drawable beside the label or as the background.
 */
package de.talrovik.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import de.talrovik.android.inviu.routes.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ToolbarButton extends Button {

    /*package*/ SQLiteDatabase database;

    private Context context;
    private int backgroundResId = 0;
    /**
     * Side on which the icon sits relative to the label; CENTER makes the icon the plain
     * background.
     */
    private int gravity = Gravity.CENTER;
    private boolean textVisible = true;
    /**
     * Holds the label while text is hidden, so setTextVisible(true) can restore it.
     */
    private CharSequence savedText = null;

    /**
     * Shared by all instances and keyed by background resource id; consulted only when no user
     * image is stored for that id.
     */
    private static HashMap<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();
    /**
     * Weak references let discarded buttons be collected; dead entries are pruned whenever a loop
     * over the list reaches them.
     */
    private static LinkedList<WeakReference<ToolbarButton>> buttonInstances = new LinkedList<WeakReference<ToolbarButton>>();

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("ToolbarButton", "ToolbarButton(context: " + context + ", attrs: " + attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolbarButton);
        TypedValue tv = a.peekValue(0);
        // The background attribute is mandatory because its resource id is the key for both the
        // icon table and the drawable cache.
        if (tv == null) {
            throw new RuntimeException(toString() + ": background required");
        }
        backgroundResId = tv.resourceId;
        a.recycle();
        setMinWidth((int)getResources().getDimension(R.dimen.toolbar_item_min_width));
        setMinHeight((int)getResources().getDimension(R.dimen.toolbar_item_min_height));
        setMaxWidth((int)getResources().getDimension(R.dimen.toolbar_item_max_width));
        setPadding(
                (int)getResources().getDimension(R.dimen.toolbar_item_padding_left),
                (int)getResources().getDimension(R.dimen.toolbar_item_padding_top),
                (int)getResources().getDimension(R.dimen.toolbar_item_padding_right),
                (int)getResources().getDimension(R.dimen.toolbar_item_padding_bottom));
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextColor(Color.WHITE);
        // A live button with the same view id passes on its background id and label. If that label
        // is empty, its saved hidden text is used, or null if there is none.
        for (Iterator<WeakReference<ToolbarButton>> i = ToolbarButton.buttonInstances.iterator(); i.hasNext(); ) {
            ToolbarButton b = i.next().get();
            if (b == null)
                i.remove();
            else if (b.getId() == this.getId()) {
                backgroundResId = b.backgroundResId;
                setText( b.getText().equals("") ? b.savedText != null ? b.savedText : null : b.getText());
                Log.d("ToolbarButton", "b: " + b);
                break;
            }
        }
        buttonInstances.add(new WeakReference<ToolbarButton>(this));
        applyBackground();
    }

    protected void applyBackground() {
        int gravity = this.gravity;
        // Resetting to CENTER first moves any side icon into the background, so the replacement
        // below overwrites it instead of leaving the old icon where setBackgroundGravity would
        // pick it up again.
        setBackgroundGravity(Gravity.CENTER);
        Bitmap bitmap = null;
        byte bytes[] = loadIconBytes();
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            // The cache is consulted only when the table has no image for this id; stored bytes
            // take precedence over it.
            Drawable drawable = drawableCache.get(backgroundResId);
            if (drawable != null) {
                super.setBackgroundDrawable(drawable);
                setBackgroundGravity(gravity);
                return;
            }
        }
        if (bitmap != null) {
            super.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
        } else {
            super.setBackgroundResource(backgroundResId);
        }
        setBackgroundGravity(gravity);
    }

    /**
     * Does not set this view's background directly. Each live button with the same view id, this
     * one included, records the new id and redraws through applyBackground.
     */
    @Override
    public void setBackgroundResource(int resid) {
        for (Iterator<WeakReference<ToolbarButton>> i = ToolbarButton.buttonInstances.iterator(); i.hasNext(); ) {
            ToolbarButton b = i.next().get();
            if (b == null)
                i.remove();
            else if (b.getId() == this.getId()) {
                b.backgroundResId = resid;
                Log.d("ToolbarButton", "b: " + b);
                b.applyBackground();
            }
        }
    }

    public void cacheDrawable(int backgroundResId, Drawable drawable) {
        drawableCache.put(backgroundResId, drawable);
    }

    /**
     * Redraws each live button that uses the given resource id, so an icon saved through one
     * button appears on all of them.
     */
    protected static void refreshBackgrounds(int backgroundResId) {
        for (Iterator<WeakReference<ToolbarButton>> i = ToolbarButton.buttonInstances.iterator(); i.hasNext(); ) {
            ToolbarButton b = i.next().get();
            if (b == null)
                i.remove();
            else if (b.backgroundResId == backgroundResId)
                b.applyBackground();
        }
    }

    public void setCustomBackground(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
            Log.d("ToolbarButton", "bitmap out_width: " + options.outWidth + ", out_height: " + options.outHeight);
            int min_width = (int)getResources().getDimension(R.dimen.toolbar_item_min_width);
            int min_height = (int)getResources().getDimension(R.dimen.toolbar_item_min_height);
            Log.d("ToolbarButton", "bitmap min_width: " + min_width + ", min_height: " + min_height);
            // The sample size is the larger integer ratio to the minimum size. For example, a
            // 400x300 image against 48x48 gives max(8, 6) = 8, so about 50x37 pixels are decoded
            // before scaling.
            if ((options.outWidth > min_width) || (options.outHeight > min_height))
                options.inSampleSize = Math.max(options.outWidth / min_width, options.outHeight / min_height);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
            if (bitmap == null)
                return;
            Log.d("ToolbarButton", "bitmap width: " + bitmap.getWidth() + ", height: bitmap: " + bitmap.getHeight());
            // Scaled to exactly the minimum item size without keeping the aspect ratio.
            bitmap = Bitmap.createScaledBitmap(bitmap, min_width, min_height, false);
            Log.d("ToolbarButton", "bitmap width: " + bitmap.getWidth() + ", height: bitmap: " + bitmap.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not affect the saved bytes.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                saveIconBytes(out.toByteArray());
                refreshBackgrounds(backgroundResId);
            }
        } catch (FileNotFoundException e) {
            Log.d("ToolbarButton", "" + e);
        }

    }

    public void setBackgroundGravity (int gravity) {
        Log.d ("ToolbarButton", "setBackgroundGravity(gravity: " + gravity + ") " + this);

        Drawable d = null;
        // The icon is taken from the first non-null compound drawable, checked in left, top,
        // right, bottom order, or else from the background.
        Drawable drawables[] = this.getCompoundDrawables ();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                d = drawable;
                break;
            }
        }
        if (d == null)
            d = this.getBackground ();
        // Both slots are cleared first so the icon ends up in only one of them.
        super.setBackgroundDrawable (null);
        this.setCompoundDrawablesWithIntrinsicBounds (null, null, null, null);
        // With text shown, LEFT, RIGHT, TOP and BOTTOM put the icon on that side of the label, and
        // any other value makes it the background; with text hidden it always becomes the
        // background.
        if (textVisible) {
            switch (gravity) {
                case Gravity.LEFT:
                    this.setCompoundDrawablesWithIntrinsicBounds (d, null, null, null);
                    break;
                case Gravity.RIGHT:
                    this.setCompoundDrawablesWithIntrinsicBounds (null, null, d, null);
                    break;
                case Gravity.TOP:
                    this.setCompoundDrawablesWithIntrinsicBounds (null, d, null, null);
                    break;
                case Gravity.BOTTOM:
                    this.setCompoundDrawablesWithIntrinsicBounds (null, null, null, d);
                    break;
                default:
                    super.setBackgroundDrawable (d);
                    break;
            }
        } else {
            super.setBackgroundDrawable (d);
        }
        this.gravity = gravity;
    }

     /* Enables background adjustments and text visibility, for example in "Drag-and-drop mode" */

    public void setTextVisible(boolean visible) {
        // Hiding keeps the current text in savedText and showing restores it; the gravity is
        // reapplied so the icon moves between the label side and the background.
        if (visible != textVisible) {
            if  (visible) {
                setText (savedText);
                savedText = null;
                Log.i("ToolbarButton", "mText: " + savedText + ", getText(): " + getText());
            } else {
                savedText = getText();
                setText(null);
            }
            textVisible = visible;
            setBackgroundGravity(gravity);
        }
    }

    /**
     * Writes to the label when it is shown, otherwise to savedText, so the text appears once
     * setTextVisible(true) runs.
     */
    private void setTextOrStore(CharSequence text) {
        if (textVisible)
            setText (text);
        else {
            savedText = text;
        }
    }

    public void setSharedText(CharSequence text) {
        // Applies the text to each live button with this view id, this one included.
        for (Iterator<WeakReference<ToolbarButton>> i = ToolbarButton.buttonInstances.iterator(); i.hasNext(); ) {
            ToolbarButton b = i.next().get();
            if (b == null)
                i.remove();
            else if (b.getId() == this.getId()) {
                b.setTextOrStore(text);
            }
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, "toolbar_button", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("ToolbarButton", "DBHelper.onCreate(db: " + db + ")");
            // UNIQUE ON CONFLICT REPLACE makes a second insert for the same id replace the earlier
            // row, so each resource id keeps one icon.
            db.execSQL ("CREATE TABLE _user_defined_icons (_id INTEGER UNIQUE ON CONFLICT REPLACE, _image BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("ToolbarButton", "DBHelper.onUpgrade(oldVersion: " + oldVersion + ", newVersion: " + newVersion + ")");
        }
    }

    private byte[] loadIconBytes () {
        DbHelper dbHelper = new DbHelper(context);
        byte bytes[] = null;
        try {
            if (database == null) {
                database = dbHelper.getReadableDatabase();
            }
            // Matches the row keyed by this button's background resource id; if no row exists,
            // bytes stays null.
            Cursor cursor = database.query("_user_defined_icons", new String[]{"_id", "_image"}, "_id = " + backgroundResId, null, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_image");
                bytes = cursor.getBlob(columnIndex);
            }
            cursor.close();
        } catch (SQLiteException e) {
            // Any failure, SQLite or otherwise, also yields null, which makes applyBackground fall
            // back to the cache or the resource.
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return bytes;
    }

    private void saveIconBytes (byte[] iconBytes) {
        DbHelper dbHelper = new DbHelper(context);
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_image", iconBytes);
            contentValues.put("_id", backgroundResId);
            // Replaces any earlier icon for this id through the table's conflict rule instead of
            // throwing.
            database.insertOrThrow("_user_defined_icons", null, contentValues);
            database.close();
        } catch (SQLException sqlException) {
            Log.d("ToolbarButton", sqlException.toString());
        }
    }


}
