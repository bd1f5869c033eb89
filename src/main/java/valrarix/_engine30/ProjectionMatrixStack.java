package valrarix._engine30;

/**
 * The stack of projection matrices.
 */
public class ProjectionMatrixStack extends MatrixStack {
}
