/*
 * Pairs a Matrix with a Size in final, package-visible fields so they travel together.
 */
package app.camera.transform;

import android.graphics.Matrix;
import android.util.Size;

public final class MatrixSize {
    final Matrix matrix;
    final Size size;

    public MatrixSize(Matrix matrix, Size size) {
        this.matrix = matrix;
        this.size = size;
    }
}
