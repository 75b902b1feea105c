/*
 * Abstract document handle with two kinds: plain files (RawDocumentFile) and Storage Access
 * Framework documents (TreeDocumentFile). The static factories create roots, and createFile on
 * either subclass returns a child of the same kind.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Base for documents that keep the parent they were created from; roots made by the static
 * factories have a null parent.
 */
public abstract class DocumentFile {
	/**
	 * Fixed at construction; a child receives the object that created it.
	 */
	private final DocumentFile mParent;

	DocumentFile(DocumentFile parent) {
		mParent = parent;
	}

    public static DocumentFile fromFile(File file) {
        // The file is not checked here; createFile later uses it as the parent directory.
        return new RawDocumentFile(null, file);
    }

    /**
     * Create a new {@link DocumentFile} representing the
     * document tree rooted at the given {@link Uri}.
     * Returns null below API 21.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Reads the tree part of the URI, which therefore has to be a tree URI.
            final String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // If the URI also names a document inside the tree, that document becomes the root;
            // otherwise the tree's own root document is used.
            final String documentId = DocumentsContract.isDocumentUri(context, treeUri) ?
				DocumentsContract.getDocumentId(treeUri) : docId;

            // buildDocumentUriUsingTree keeps the tree in the URI, so access granted to the tree
            // also covers this document.
            return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
        } else {
            return null;
        }
    }


    /**
     * Return the {@link Uri} for this document.
     */
    public abstract Uri getUri();

    /**
     * Create a new document as a direct child of this directory.
     *
     * @param mimeType The MIME type of the new document.
     * @param displayName The display name of the new document.
     */
    public abstract DocumentFile createFile(String mimeType, String displayName);

}
