/*
 * Factors a small sparse symmetric matrix with computesparsecholesky under each ordering, rebuilds
 * the dense factor to check L L^T against the permuted matrix, and solves through the factor with
 * two triangular solves. Matrices go in by columns of the lower triangle, given as counts, start
 * offsets, row indices and values.
 */
package privelix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SparseTest {
    final Env env = new Env();
    // (4 1 0 1; 1 4 1 0; 0 1 4 1; 1 0 1 4): its lower triangle by columns; column 0 fills in.
    final double[][] a = { { 4, 1, 0, 1 }, { 1, 4, 1, 0 }, { 0, 1, 4, 1 }, { 1, 0, 1, 4 } };
    final int[] anzc = { 3, 2, 2, 1 }, asubc = { 0, 1, 3, 1, 2, 2, 3, 3 };
    final long[] aptrc = { 0, 3, 5, 7 };
    final double[] avalc = { 4, 1, 1, 4, 1, 4, 1, 4 };
    /**
     * Each one-element outer array is an output slot that the factorization fills with a new
     * array.
     */
    int[][] perm = new int[1][], lnzc = new int[1][], lsubc = new int[1][];
    double[][] diag = new double[1][], lvalc = new double[1][];
    long[][] lptrc = new long[1][];
    long[] lensubnval = new long[1];

    @AfterEach void close() { env.close(); }

    void factor(int ordermethod, int[] anzc, long[] aptrc, int[] asubc, double[] avalc) {
        env.computesparsecholesky(0, ordermethod, 1e-10, anzc, aptrc, asubc, avalc, perm, diag, lnzc, lptrc, lensubnval, lsubc, lvalc);
    }

    @Test void factorAndSolveWithEachOrder() {
        for (int ordermethod : new int[] { 0, 1 }) {
            factor(ordermethod, anzc, aptrc, asubc, avalc);
            int[] p = perm[0];
            // diag stays all zero for this positive definite matrix, unlike in the singular case
            // below.
            assertArrayEquals(new double[4], diag[0]);
            assertEquals(lsubc[0].length, lensubnval[0]);
            double[][] l = new double[4][4];
            for (int k = 0; k < 4; k++) {
                // Each column stores its diagonal row index first.
                assertEquals(k, lsubc[0][(int) lptrc[0][k]]);
                for (int t = 0; t < lnzc[0][k]; t++)
                    l[lsubc[0][(int) lptrc[0][k] + t]][k] = lvalc[0][(int) lptrc[0][k] + t];
            }
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 4; c++) {
                    double llt = 0;
                    for (int k = 0; k < 4; k++) llt += l[r][k] * l[c][k];
                    // Row r of the permuted matrix is row p[r] of A, so L L^T must equal
                    // a[p[r]][p[c]].
                    assertEquals(a[p[r]][p[c]], llt, 1e-12);
                }
            // A x = b through the factor: permute, solve with L and L^T, permute back.
            double[] b = { 6, 6, 6, 6 }, y = new double[4], x = new double[4];
            // Each row of A sums to 6, so with b all 6 the solution x is all ones.
            for (int i = 0; i < 4; i++) y[i] = b[p[i]];
            env.sparsetriangularsolvedense(transpose.no, lnzc[0], lptrc[0], lsubc[0], lvalc[0], y);
            env.sparsetriangularsolvedense(transpose.yes, lnzc[0], lptrc[0], lsubc[0], lvalc[0], y);
            for (int i = 0; i < 4; i++) x[p[i]] = y[i];
            assertArrayEquals(new double[] { 1, 1, 1, 1 }, x, 1e-12);
        }
    }

    @Test void singularMatrixRaisesAPivot() {
        factor(0, new int[] { 2, 1 }, new long[] { 0, 2 }, new int[] { 0, 1, 1 }, new double[] { 1, 1, 1 });
        // For (1 1; 1 1) the second pivot is 1 - 1*1 = 0 after column 0, and diag holds a positive
        // value there while the first entry stays 0.
        assertEquals(0, diag[0][0]);
        assertTrue(diag[0][1] > 0);
    }

    @Test void lengthsOfAnzcAndAptrcMustAgree() {
        // An aptrc of 3 offsets does not match the 4 counts in anzc, and the message names aptrc.
        ArrayLengthException e = assertThrows(ArrayLengthException.class, () -> factor(0, anzc, new long[] { 0, 3, 5 }, asubc, avalc));
        assertTrue(e.getMessage().contains("aptrc"));
    }
}
