import java.util.Arrays;
import privelix.*;

/** Prints the banner through a log-stream handler, then a few dense linear algebra results. */
public class Example {
    public static void main(String[] args) {
        try (Env env = new Env()) {
            env.set_Stream(streamtype.log, msg -> System.out.print("log: " + msg));
            env.echointro(0);

            double[] x = { 1, 2, 3 }, y = { 4, 5, 6 }, xty = new double[1];
            env.dot(3, x, y, xty);
            System.out.println("x.y = " + xty[0]);

            double[] a = { 4, 2, 2, 5 }; // the symmetric matrix (4 2; 2 5), column-major
            double[] w = new double[2];
            env.syeig(uplo.lo, 2, a, w);
            System.out.println("eigenvalues = " + Arrays.toString(w));
            env.potrf(uplo.lo, 2, a);
            System.out.println("Cholesky factor, lower = [" + a[0] + ", " + a[1] + ", " + a[3] + "]");
        }
    }
}
