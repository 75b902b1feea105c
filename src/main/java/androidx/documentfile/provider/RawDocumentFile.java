package androidx.documentfile.provider;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/* package */ class RawDocumentFile extends DocumentFile {
    /**
     * The file or directory this object stands for; createFile treats it as the parent directory.
     */
    private File mFile;

    /* package */ RawDocumentFile(DocumentFile parent, File file) {
        super(parent);
        this.mFile = file;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        String result = null;

        // The extension comes from the MIME type, e.g. "image/png" with name "photo" gives
        // "photo.png"; unknown types keep the name as given.
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            result = displayName + "." + extension;
        }
        else {
            result = displayName;
        }

        // mFile is used as the parent directory here, so this object must stand for a directory;
        // the child keeps this object as its parent.
        File target = new File(mFile, result);
        try {
            // An already existing file is still returned wrapped; only an IOException yields null.
            target.createNewFile();
            return new RawDocumentFile(this, target);
        } catch (IOException e) {
            Log.w("DocumentFile", "Failed to createFile: " + e);
            return null;
        }
    }

    @Override
    public Uri getUri() {
        // Uri.fromFile builds the URI from the path alone, whether or not the file exists.
        return Uri.fromFile(mFile);
    }
}
