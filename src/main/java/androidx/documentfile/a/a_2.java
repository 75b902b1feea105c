package androidx.documentfile.a;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Base for documents that keep the parent they were created from; roots made by the static
 * factories have a null parent.
 */
public abstract class a_2 {
	private final a_2 a;

	a_2(a_2 parent) {
		a = parent;
	}

    public static a_2 a(File file) {
        return new b(null, file);
    }

    /**
     * Create a new {@link a_2} representing the
     * document tree rooted at the given {@link Uri}.
     * Returns null below API 21.
     */
    public static a_2 a(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= 21) {
            final String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // If the URI also names a document inside the tree, that document becomes the root;
            // otherwise the tree's own root document is used.
            final String documentId = DocumentsContract.isDocumentUri(context, treeUri) ?
				DocumentsContract.getDocumentId(treeUri) : docId;

            return new c(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
        } else {
            return null;
        }
    }


    /**
     * Return the {@link Uri} for this document.
     */
    public abstract Uri a();

    /**
     * Create a new document as a direct child of this directory.
     *
     * @param mimeType The MIME type of the new document.
     * @param displayName The display name of the new document.
     */
    public abstract a_2 a(String mimeType, String displayName);

}
