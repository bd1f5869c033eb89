package valrarix._engine30;

/**
 * The stack of view matrices.
 */
public class ViewMatrixStack extends MatrixStack {
}
