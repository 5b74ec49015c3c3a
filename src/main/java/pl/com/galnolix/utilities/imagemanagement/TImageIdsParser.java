/*
 * Holds an index of image identifiers, each mapped to a group, a last-update date and a map
 * identifier, read from and written back to one text string. parse rebuilds the index and the
 * group list from that string, and the query and edit methods then work on the index.
 * createImageList serializes the index again through createId, so its output can be given back to
 * parse. parse must run before any other method, because it is the only place the map and the
 * group list are created.
 */
package pl.com.galnolix.utilities.imagemanagement;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TImageIdsParser implements IImageIdsParser {

    /**
     * Per-identifier record stored as the map value; the identifier itself is the map key.
     */
    private class TImageInfo {

        private String group;
        private IDateTime lastUpdate;
        private String mapId;

        public TImageInfo(String group, IDateTime lastUpdate, String mapId) {
            this.group = group;
            this.lastUpdate = lastUpdate;
            this.mapId = mapId;
        }

        public String getGroup() {
            return group;
        }

        public IDateTime getLastUpdate() {
            return lastUpdate;
        }

        public String getMapId() {
            return mapId;
        }
    }

    private ConcurrentHashMap<String, TImageInfo> idsMap;
    /**
     * Distinct groups in the order parse first met them; only parse adds to it, so addId, removeId
     * and removeGroup leave it unchanged.
     */
    private ArrayList<String> groups;

    @Override
    public void parse(String ids) throws EImageIOException {
        // Both collections are replaced, so earlier content is dropped; if a date fails later, the
        // new, partly filled index stays.
        idsMap = new ConcurrentHashMap<String, TImageInfo>();
        groups = new ArrayList<>();
        if (ids != null) {
            // Entries end with ';' and fields are split on '|', so no value may contain either
            // character. For example, createId("a", "x", D, "m") gives "g:a|id:x|d:D|map:m;",
            // which this loop reads back as id "x" in group "a".
            String[] ls = ids.split(";");
            for (String s : ls) {
                if (!s.isEmpty()) {
                    String[] elements = s.split("\\|");
                    String group = null;
                    String id = null;
                    IDateTime lastUpdate = null;
                    String mapId = null;
                    // Fields may come in any order, unknown prefixes are ignored, and a repeated
                    // prefix keeps its last value.
                    for (String e : elements) {
                        if (e.startsWith("g:")) {
                            group = e.substring("g:".length());
                        } else if (e.startsWith("id:")) {
                            id = e.substring("id:".length());
                        } else if (e.startsWith("d:")) {
                            try {
                                lastUpdate = TDateTimeFactory.createDateTimeUnified(e.substring("d:".length()));
                            } catch (EInvalidDateTimeException ex) {
                                throw new EImageIOException(ex.getMessage(), ex);
                            }
                        } else if (e.startsWith("map:")) {
                            mapId = e.substring("map:".length());
                        }
                    }
                    // An entry missing any of the four fields is skipped without error; a repeated
                    // id overwrites the earlier entry.
                    if ((group != null) && (id != null) && (lastUpdate != null) && (mapId != null)) {
                        idsMap.put(id, new TImageInfo(group, lastUpdate, mapId));
                        if (!groups.contains(group)) {
                            groups.add(group);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getGroup(String id) throws EImageIOException {
        TImageInfo info = idsMap.get(id);
        if (info != null) {
            return info.getGroup();
        } else {
            return null;
        }
    }

    @Override
    public String[] getIds() throws EImageIOException {
        // Calling keySet through AbstractMap binds to the Set-returning signature instead of
        // ConcurrentHashMap's own key-set view type.
        Set<String> keys = ((AbstractMap<String, TImageInfo>) idsMap).keySet();
        return keys.toArray(new String[keys.size()]);
    }

    @Override
    public IDateTime getLastUpdate(String id) throws EImageIOException {
        // For an unknown id, get returns null, so this throws NullPointerException rather than
        // returning null.
        return idsMap.get(id).getLastUpdate();
    }

    @Override
    public String createId(String group, String id, String date, String mapId) {
        return String.format("g:%s|id:%s|d:%s|map:%s;", group, id, date, mapId);
    }

    @Override
    public boolean contains(String imageId) {
        return idsMap.containsKey(imageId);
    }

    @Override
    public String createImageList() {
        // Entries follow map iteration order, not the order of the string last parsed.
        StringBuilder result = new StringBuilder("");
        Set<String> keys = ((AbstractMap<String, TImageInfo>) idsMap).keySet();
        for (String k : keys) {
            TImageInfo info = idsMap.get(k);
            result.append(createId(info.getGroup(), k, info.getLastUpdate().toStringUnified(), info.getMapId()));
        }
        return result.toString();
    }

    @Override
    public void removeId(String id, String group) {
        TImageInfo imgInfo = idsMap.get(id);
        // The entry is removed only when it belongs to the given group.
        if ((imgInfo != null) && (imgInfo.getGroup().equals(group))) {
            idsMap.remove(id);
        }
    }

    @Override
    public void removeGroup(String group) {
        // Matching ids are gathered first and removed in a second pass.
        ArrayList<String> idsToRemove = new ArrayList<>();
        Set<String> keys = ((AbstractMap<String, TImageInfo>) idsMap).keySet();
        for (String k : keys) {
            if (idsMap.get(k).getGroup().equals(group)) {
                idsToRemove.add(k);
            }
        }
        for (String id : idsToRemove) {
            idsMap.remove(id);
        }
    }

    @Override
    public void addId(String id, String group, String lastUpdateText, String mapId) throws EImageIOException {
        try {
            // A null group, id or date makes the call do nothing, and an existing id keeps its
            // record. mapId may be null, which is why the map-id lookups use Objects.equals.
            if ((group != null) && (id != null) && (lastUpdateText != null)) {
                if (!idsMap.containsKey(id)) {
                    idsMap.put(id, new TImageInfo(group,
                            TDateTimeFactory.createDateTimeUnified(lastUpdateText),
                            mapId
                    ));
                }
            }
        } catch (EInvalidDateTimeException ex) {
            throw new EImageIOException(ex.getMessage(), ex);
        }
    }

    @Override
    public String[] getGroups() {
        return groups.toArray(new String[groups.size()]);
    }

    @Override
    public String getMapId(String id) {
        TImageInfo info = idsMap.get(id);
        if (info != null) {
            return info.getMapId();
        } else {
            return null;
        }
    }

    @Override
    public boolean containsMapId(String mapId, String group) {
        Set<String> keys = ((AbstractMap<String, TImageInfo>) idsMap).keySet();
        for (String k : keys) {
            TImageInfo info = idsMap.get(k);
            if (info.getGroup().equals(group) && Objects.equals(info.getMapId(), mapId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getIdByMapId(String mapId, String group) {
        Set<String> keys = ((AbstractMap<String, TImageInfo>) idsMap).keySet();
        for (String k : keys) {
            TImageInfo info = idsMap.get(k);
            // When several ids in the group share the map id, the first in map iteration order is
            // returned.
            if (info != null && info.getGroup().equals(group) && Objects.equals(info.getMapId(), mapId)) {
                return k;
            }
        }
        return null;
    }

}
