/*
 * A document inside a Storage Access Framework tree, addressed by its document URI. createFile
 * asks the document provider, through the stored Context's ContentResolver, to create a child, and
 * wraps the returned URI.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/* package */ class TreeDocumentFile extends DocumentFile {
    /**
     * Used for its ContentResolver when creating children, and handed on to each child.
     */
    private Context mContext;
    private Uri mUri;

    /* package */ TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.mContext = context;
        this.mUri = uri;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        final Uri result = createFile(mContext, mUri, mimeType, displayName);
        // The new document records this directory as its parent and shares its Context.
        return result != null ? new TreeDocumentFile(this, mContext, result) : null;
    }

    /**
     * Any exception from the provider becomes null, so callers check a single result.
     */
    private static Uri createFile(Context context, Uri uri, String mimeType, String displayName) {
        try {
            // The returned URI is the only reference to the new document; a null from the provider
            // is passed on as null.
            return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
