package pl.com.galnolix.utilities.imagemanagement;

import android.graphics.Bitmap;

import pl.com.galnolix.eventlog.IEventJournal;

/**
 * Factory for images management modules
 */
public class TImageManagerFactory {

    /**
     * Creates manager for management of Bitmap type images (used on Android)
     *
     * @param io - access to images lack
     * @param errorImage - error image
     * @param log - event journal
     * @return images manager
     */
    public static IImageManager<String, Bitmap> createImageManager(IImageIO<String, Bitmap> io, Bitmap errorImage, IEventJournal log) {
        // Each manager creates its own temporary storage, so temp images are not shared between
        // managers.
        return new TImageManager<String, Bitmap>(io, errorImage, log);
    }

    /**
     * Creates instance for management of identifiers
     * @return identifiers parser
     */
    public static IImageIdsParser createImageIdsParserDB() {
        return new TImageIdsParser();
    }

    public static IImageIO<String, Bitmap> createImageIOMemory() {
       // Contents live only as long as this instance.
       return new TImageIOMemory<String,Bitmap>(String.class);
    }
}
