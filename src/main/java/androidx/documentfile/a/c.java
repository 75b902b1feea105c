package androidx.documentfile.a;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/* package */ class c extends a_2 {
    private Context a;
    private Uri b;

    /* package */ c(a_2 parent, Context context, Uri uri) {
        super(parent);
        this.a = context;
        this.b = uri;
    }

    @Override
    public a_2 a(String mimeType, String displayName) {
        final Uri result = a(a, b, mimeType, displayName);
        // The new document records this directory as its parent and shares its Context.
        return result != null ? new c(this, a, result) : null;
    }

    /**
     * Any exception from the provider becomes null, so callers check a single result.
     */
    private static Uri a(Context context, Uri uri, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Uri a() {
        return b;
    }
}
