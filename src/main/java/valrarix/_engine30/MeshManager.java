package valrarix._engine30;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads meshes from raw resources and caches them by name.
 */
public final class MeshManager {

    private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();

    /**
     * Reads the raw resource of this name, once; later calls return the cached mesh.
     */
    public Mesh load(String name) {
        Mesh mesh = meshes.get(name);
        if (mesh == null) {
            Log2.debug("MeshManager reading " + name);
            try {
                InputStream stream = AppResources.openRawByName(name);
                try {
                    mesh = new Mesh(stream);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("MeshManager: error loading " + name, e);
            }
            meshes.put(name, mesh);
        }
        return mesh;
    }

    /**
     * A mesh not loaded yet is loaded on demand.
     */
    public Mesh get(String name) {
        Mesh mesh = meshes.get(name);
        if (mesh == null) {
            Log2.debug("MeshManager couldn't find mesh: " + name + ", attempting load...");
            mesh = load(name);
        }
        return mesh;
    }

    public void unloadAll() {
        Log2.info("MeshManager unloading all meshes");
        for (Mesh mesh : meshes.values()) {
            mesh.release();
        }
        meshes.clear();
    }
}
