package valrarix._engine30;

import java.util.ArrayList;

/**
 * A stack of matrices. Nothing pushes yet; unloadAll empties it.
 */
public class MatrixStack {

    protected final ArrayList<Matrix2> matrices = new ArrayList<Matrix2>();

    public void unloadAll() {
        matrices.clear();
    }
}
