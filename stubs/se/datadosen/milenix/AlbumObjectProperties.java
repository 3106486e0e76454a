package se.datadosen.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host program's library, which can't be had: an album object's own properties,
 * kept as a serialized map in a hidden file beside the object's file.
 */
public class AlbumObjectProperties {
    private final File store;
    private Map<String, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    AlbumObjectProperties(File store) {
        this.store = store;
        if (store.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
                values = (Map<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                Logger.getLogger(AlbumObjectProperties.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    public Object get(String key, Object defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * @param notify whether the host should be told of the change; the stand-in has no listeners
     */
    public void save(boolean notify) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
            out.writeObject(new HashMap<>(values));
        }
    }
}
