package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A triangle mesh read from a text file: "v px py pz u v nx ny nz" per vertex, "f a b c" per
 * triangle (0-based vertex indices) and "t name x y z" per tag point. The vertices are interleaved
 * in one GL buffer and the indices are unsigned shorts in another, so the GL context must be
 * current while reading.
 */
public class Mesh implements ShaderUser {

    /** Eight floats per vertex: position, texture coordinate and normal. */
    private static final int STRIDE = 8 * 4;

    /**
     * Named points; each "t" line with the tag's name adds the next position.
     */
    public static final class Tag {
        private final ArrayList<float[]> positions = new ArrayList<float[]>();

        public void getPosition(Vec3 out, int index) {
            float[] p = positions.get(index);
            out.set(p[0], p[1], p[2]);
        }
    }

    private final HashMap<String, Tag> tags = new HashMap<String, Tag>();
    private final int vertexBuffer;
    private final int indexBuffer;
    private final int indexCount;

    public Mesh(InputStream stream) throws IOException {
        ArrayList<Float> vertices = new ArrayList<Float>();
        ArrayList<Short> indices = new ArrayList<Short>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] tokens = line.trim().split("\\s+");
            if (tokens[0].equals("v")) {
                for (int i = 1; i <= 8; i++) {
                    vertices.add(Float.parseFloat(tokens[i]));
                }
            } else if (tokens[0].equals("f")) {
                for (int i = 1; i <= 3; i++) {
                    indices.add((short) Integer.parseInt(tokens[i]));
                }
            } else if (tokens[0].equals("t")) {
                Tag tag = tags.get(tokens[1]);
                if (tag == null) {
                    tag = new Tag();
                    tags.put(tokens[1], tag);
                }
                tag.positions.add(new float[] {
                        Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]), Float.parseFloat(tokens[4])});
            }
        }

        ByteBuffer vertexData = EngineUtils.newByteBuffer(vertices.size() * 4);
        FloatBuffer floats = vertexData.asFloatBuffer();
        for (Float f : vertices) {
            floats.put(f);
        }
        ByteBuffer indexData = EngineUtils.newByteBuffer(indices.size() * 2);
        ShortBuffer shorts = indexData.asShortBuffer();
        for (Short s : indices) {
            shorts.put(s);
        }
        indexCount = indices.size();

        IntBuffer ids = EngineUtils.allocateIntBuffer(2);
        Gl.instance.genBuffers(2, ids);
        vertexBuffer = ids.get(0);
        indexBuffer = ids.get(1);
        Gl.instance.bindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        Gl.instance.bufferData(GLES20.GL_ARRAY_BUFFER, vertexData.capacity(), vertexData, GLES20.GL_STATIC_DRAW);
        Gl.instance.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        Gl.instance.bufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity(), indexData, GLES20.GL_STATIC_DRAW);
        Gl.instance.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        Gl.instance.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /** Returns null when the file names no tag of that name. */
    public Tag findTag(String name) {
        return tags.get(name);
    }

    /**
     * Points the program's a_position, a_normal and a_texcoord_0 at the vertex buffer and draws the
     * triangles. Attributes the program lacks are skipped by setAttribute.
     */
    @Override
    public void activate(ShaderProgram program) {
        program.setAttribute(0, vertexBuffer, GLES20.GL_FLOAT, false, STRIDE, 0);
        program.setAttribute(4, vertexBuffer, GLES20.GL_FLOAT, false, STRIDE, 12);
        program.setAttribute(1, vertexBuffer, GLES20.GL_FLOAT, false, STRIDE, 20);
        Gl.instance.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        Gl.instance.drawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
    }

    public void release() {
        IntBuffer ids = EngineUtils.allocateIntBuffer(2);
        ids.put(0, vertexBuffer);
        ids.put(1, indexBuffer);
        Gl.instance.deleteBuffers(2, ids);
    }
}
