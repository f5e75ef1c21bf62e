/*
 * Each test checks a dense routine of Env against a small case worked by hand, using column-major
 * arrays and a fresh Env from the field that is closed after the test.
 */
package privelix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DenseTest {
    final Env env = new Env();

    @AfterEach void close() { env.close(); }

    @Test void vectorOperations() {
        double[] x = { 1, 2, 3 }, y = { 4, 5, 6 }, xty = new double[1];
        env.dot(3, x, y, xty);
        // 1*4 + 2*5 + 3*6 = 32; axpy then sets y to 2x + y, which gives (6, 9, 12).
        assertEquals(32, xty[0]);
        env.axpy(3, 2, x, y);
        assertArrayEquals(new double[] { 6, 9, 12 }, y);
        // Arrays of length 3 are shorter than the n = 4 this call asks for.
        assertThrows(ArrayLengthException.class, () -> env.axpy(4, 1, x, y));
        assertThrows(NullPointerException.class, () -> env.dot(3, x, null, xty));
    }

    @Test void matrixProducts() {
        double[] a = { 1, 4, 2, 5, 3, 6 }; // 2 by 3, rows (1 2 3) and (4 5 6)
        double[] y = { 1, 1 };
        env.gemv(transpose.no, 2, 3, 1, a, new double[] { 1, 1, 1 }, 2, y);
        // A times ones is (6, 15), and with beta = 2 the old y of ones adds 2, which gives (8,
        // 17); the transposed call with beta 0 gives the column sums.
        assertArrayEquals(new double[] { 8, 17 }, y);
        double[] z = new double[3];
        env.gemv(transpose.yes, 2, 3, 1, a, new double[] { 1, 1 }, 0, z);
        assertArrayEquals(new double[] { 5, 7, 9 }, z);
        // op(A) = A^T with A stored 3 by 2, times a column of ones.
        double[] c = new double[2];
        env.gemm(transpose.yes, transpose.no, 2, 1, 3, 1, new double[] { 1, 2, 3, 4, 5, 6 }, new double[] { 1, 1, 1 }, 0, c);
        // The row sums of A^T are 1+2+3 = 6 and 4+5+6 = 15.
        assertArrayEquals(new double[] { 6, 15 }, c);
        double[] s = { 0, -1, 0, 0 };
        env.syrk(uplo.up, transpose.no, 2, 3, 1, a, 0, s);
        // A A^T is (14 32; 32 77); only the upper triangle s[0], s[2], s[3] is written, so s[1]
        // keeps its -1.
        assertArrayEquals(new double[] { 14, -1, 32, 77 }, s);
    }

    @Test void cholesky() {
        double[] a = { 4, 2, 2, 5 };
        env.potrf(uplo.lo, 2, a);
        // L is (2 0; 1 2): sqrt 4 = 2, 2/2 = 1, sqrt(5-1) = 2, and a[2], above the diagonal, keeps
        // its 2; the next matrix has eigenvalues 3 and -1.
        assertArrayEquals(new double[] { 2, 1, 2, 2 }, a);
        Error e = assertThrows(Error.class, () -> env.potrf(uplo.lo, 2, new double[] { 1, 2, 2, 1 }));
        assertTrue(e.getMessage().startsWith("err_not_posdef"));
    }

    @Test void eigenvalues() {
        double[] w = new double[2];
        env.syeig(uplo.lo, 2, new double[] { 2, 1, 1, 2 }, w);
        assertArrayEquals(new double[] { 1, 3 }, w, 1e-12);
        double[] a = { 2, 1, 1, 2 };
        w = new double[2];
        env.syevd(uplo.up, 2, a, w);
        assertArrayEquals(new double[] { 1, 3 }, w, 1e-12);
        double r = Math.sqrt(0.5);
        // syevd also leaves unit eigenvectors in the columns of a, in ascending order of
        // eigenvalue; multiplying by the sign of the other entry makes the checks hold whichever
        // sign the solver chooses.
        assertEquals(-r, a[0] * Math.signum(a[1]), 1e-12);
        assertEquals(r, a[2] * Math.signum(a[3]), 1e-12);
        assertEquals(a[2], a[3], 1e-12);
    }
}
