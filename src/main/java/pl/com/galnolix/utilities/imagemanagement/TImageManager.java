/*
 * Serves images from three places: a HashMap cache, the persistent IImageIO given to the
 * constructor, and an in-memory store of temporary images. getImage looks in the cache, then the
 * persistent store, then the temporary store, and caches any hit. flush moves temporary images
 * into the persistent store. Storage exceptions are logged to the journal instead of thrown, so
 * failures show up as null results or unchanged state.
 */
package pl.com.galnolix.utilities.imagemanagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;

class TImageManager<T, K> implements IImageManager<T, K> {

    private HashMap<T, K> buffer;
    private IImageIO<T, K> io;
    private IImageIO<T, K> tmpIo;
    private IEventJournal log;
    private K errorImage;

    public TImageManager(IImageIO<T, K> io, K errorImage, IEventJournal log) {
        buffer = new HashMap<>();
        tmpIo = new TImageIOMemory<>(Object.class);
        this.io = io;
        this.log = log;
        this.errorImage = errorImage;
    }

    @Override
    public T addImage(K image, T id, boolean toServer) {
        if (toServer) {
            return add(image, id);
        } else {
            // Only the cache is checked, so an image saved earlier but not yet loaded here is
            // saved again.
            if (!buffer.containsKey(id)) {
                return add(image, id);
            }
        }
        return id;
    }

    @Override
    public T addTempImage(K image, T id) {
        T result = null;
        try {
            result = tmpIo.save(id, image);
        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }

        return result;
    }

    @Override
    public K getImage(T id, boolean required) {
        K bImage = buffer.get(id);
        if (bImage != null) {
            return bImage;
        } else {
            K result = null;
            try {
                result = io.load(id);
                if (result == null) {
                    result = tmpIo.load(id);
                }
            } catch (EImageIOException ex) {
                log.logEvent(Level.SEVERE, ex.getMessage(), ex);
            }
            // A required image that cannot be found yields null; otherwise the error image is
            // returned, and it is not cached.
            if ((result == null) && required) {
                return null;
            }
            if (result == null) {
                return errorImage;
            } else {
                // Images found in the temporary store are cached too, so they stay visible here
                // after clearTempImages.
                buffer.put(id, result);
                return result;
            }
        }
    }

    @Override
    public T[] getIds() {
        T[] result = null;
        try {
            result = io.getIds();
        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }
        return result;
    }

    @Override
    public void removeImage(T id) {
        try {
            io.remove(id);
            // The cache entry is dropped only after the store removal succeeds.
            buffer.remove(id);
        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    @Override
    public void changeImageId(T oldId, T newId) {
        try {
            // The cached copy is evicted before the rename, so the next getImage reloads from the
            // store even if the rename fails.
            buffer.remove(oldId);
            io.changeId(oldId,newId);
        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    @Override
    public void setGroup(String groupId) {
        io.setGroup(groupId);
    }

    @Override
    public String[] getGroups() {
        return io.getGroups();
    }

    @Override
    public void flush() {
        try {
            // A temporary image whose id the persistent store already has is discarded, not saved.
            // Each temporary entry is removed once handled, and an exception stops the loop with
            // the rest still temporary.
            ArrayList<T> storedIds = new ArrayList<>(Arrays.asList(io.getIds()));
            for (T tmpId : tmpIo.getIds()) {
                if (!storedIds.contains(tmpId)) {
                    io.save(tmpId, tmpIo.load(tmpId));
                }
                tmpIo.remove(tmpId);
            }

        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private T add(K image, T id) {
        T result = null;
        try {
            result = io.save(id, image);
            // The image is cached under the id passed in, and only when save did not throw; on
            // failure result stays null.
            buffer.put(id, image);
        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }
        return result;
    }

    @Override
    public void clearTempImages() {
        try {
            // getIds returns a newly built array, so removing entries while looping over it does
            // not disturb the iteration.
            for (T id : tmpIo.getIds()) {
                tmpIo.remove(id);
            }
        } catch (EImageIOException ex) {
            log.logEvent(Level.SEVERE, ex.getMessage(), ex);
        }
    }

}
