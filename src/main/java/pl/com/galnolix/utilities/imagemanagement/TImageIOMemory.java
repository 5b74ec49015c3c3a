/*
 * Keeps images in a HashMap under an inner key that pairs an identifier with the group current at
 * save time. Key equality looks only at the identifier, and every key hashes to the same value. So
 * load and remove find an entry from the identifier alone, and changeId can rename keys in place
 * without rehashing. getIds builds its array with the element class given to the constructor: the
 * factory passes String.class and TImageManager passes Object.class.
 */
package pl.com.galnolix.utilities.imagemanagement;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * IImageIO in-memory implementation
 *
 * @param <T> - type used to store binaries identifiers (e.g. String)
 * @param <K> - type that represents image binaries
 */
class TImageIOMemory<T, K> implements IImageIO<T, K> {

    private HashMap<TKey, K> data = new HashMap<>();
    private String group = "";
    private final Class<?> idClass; // element type of the array returned by getIds

    TImageIOMemory(Class<?> idClass) {
        this.idClass = idClass;
    }

    @Override
    public K load(T id) throws EImageIOException {
        // The group is null here because key equality ignores it.
        return data.get(new TKey(id, null));
    }

    @Override
    public T save(T id, K value) throws EImageIOException {
        // HashMap.put keeps the existing key object when an equal one is present, so saving an id
        // again replaces the image but keeps the group it was first saved under.
        data.put(new TKey(id, group), value);
        return id;
    }

    @Override
    public void remove(T id) throws EImageIOException {
        data.remove(new TKey(id, null));
    }

    @Override
    public void changeId(T oldId, T newId) throws EImageIOException {
        for (TKey key : data.keySet()) {
            if (key.getId().equals(oldId)) {
                key.setId(newId);
            }
        }
    }

    @Override
    public T[] getIds() throws EImageIOException {
        int i = 0;
        // idClass must be a non-primitive class, or the cast to Object[] fails.
        Object[] result = (Object[]) Array.newInstance(idClass, data.keySet().size());
        for (TKey key : data.keySet()) {
            result[i++] = key.getId();
        }
        return (T[]) result;
    }

    @Override
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String[] getGroups() {
        ArrayList<String> result = new ArrayList<>();
        for (TKey key : data.keySet()) {
            // Each group appears once, in key iteration order.
            if (!result.contains(key.getGroup())) {
                result.add(key.getGroup());
            }
        }

        return result.toArray(new String[result.size()]);
    }

    private class TKey {

        private T id;
        private String group;

        public TKey(T id, String group) {
            this.id = id;
            this.group = group;
        }

        @Override
        public boolean equals(Object obj) {
            // Two keys with the same identifier are equal whatever their groups, so at most one
            // image is held per identifier.
            return (obj instanceof TImageIOMemory.TKey) && (id.equals(((TKey) obj).getId()));

        }

        // constant hash keeps keys findable after their id is changed
        @Override
        public int hashCode() {
            return 1;
        }

        public T getId() {
            return id;
        }

        public void setId(T id) {
            this.id = id;
        }

        public String getGroup() {
            return group;
        }

    }

}
