/*
 * Wraps an opaque native environment handle behind Java methods. The constructors obtain the
 * handle from createEnv, and each public operation checks its arrays for null and minimum length,
 * then passes the handle, enum codes (via getValue) and arrays to a private native counterpart. Up
 * to four Stream handlers are held in slots indexed by stream type, and the native side is
 * attached or detached per slot so messages reach stream_func. Loading the class first probes the
 * native library with checkversion; if it is not linked, reload_library extracts bundled native
 * files to a temporary directory, or falls back to the JAR's directory or the current directory,
 * and loads them. finalize, dispose and close all release the handle at most once, after detaching
 * every stream.
 */
package privelix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Instance methods that touch the handle are synchronized, so calls on one Env run one at a time;
 * the static natives take no handle and are not synchronized.
 */
public final class Env implements java.io.Closeable {
	/**
	 * Handle returned by createEnv and passed first to every instance native call; finalize resets
	 * it to 0, which marks the environment as already released.
	 */
	private long native_env;
    /**
     * Handler slots indexed by streamtype.getValue(); the constructor allocates four, and
     * set_Stream indexes without a bounds check, so a stream value of 4 or more would throw
     * ArrayIndexOutOfBoundsException there.
     */
    private Stream[] stream;
    /**
     * Static, so it is shared by every instance; reload_library points it at the directory the
     * native files were extracted into.
     */
    private static File tempdir;

	static {
        try {
            // checkversion is itself native, so if no library is linked yet the call throws
            // UnsatisfiedLinkError, which triggers the loader below; a successful call means
            // nothing extra is loaded.
            checkversion();
        } catch (UnsatisfiedLinkError e) {
            reload_library();
        }
    }

    private void set(long native_env) { this.native_env = native_env; }
    public  long get() { return native_env; }
    private static native long createEnv (String licensePath,boolean debug);
	private static native void deleteEnv (long env);
	private native void attachStream(long env, int whichstream);
	private native void detachStream(long env, int whichstream);
	/**
	 * Delivers a message to the handler in slot whichstream; an out-of-range index or an empty
	 * slot drops the message without error.
	 */
	private void stream_func(int whichstream, String msg)
	{
		if ( whichstream < stream.length && stream[whichstream] != null )
			stream[whichstream].print(msg);
	}

    public Env()
    {
        // Same as the two-argument constructor with no license path and debugging off.
        this(null,false);
    }
    public Env(String licensePath)
    {
        this(licensePath,false);
    }
    public Env(boolean debug)
    {
        this(null,debug);
    }
    public Env(String licensePath,boolean debug)
    {
        // The stream array is allocated only after createEnv returns, so if the native call
        // throws, no half-built Env with slots exists.
        native_env = createEnv(licensePath,debug);
        stream = new Stream[4];
    }

    /**
     * Replaces the handler for one stream; passing null only detaches it. For a stream type whose
     * value is 2, the old handler in stream[2] is detached and cleared, and the new one is stored
     * and attached.
     */
    public synchronized void set_Stream(streamtype whichstream, Stream handler)
	{
        int val = whichstream.getValue();
        // Detaching comes first and is unconditional, so native code stops delivering to the old
        // handler before its slot is cleared.
        detachStream(native_env,val);
		if (stream[val] != null)
			stream[val] = null;
        if (handler != null)
        {
            // The handler is stored before attachStream, so any message the native side sends as
            // soon as it is attached finds a handler in the slot.
            stream[val] = handler;
            attachStream(native_env,val);
        }
    }


	/**
	 * Same as set_Stream with the arguments in the opposite order.
	 */
	public void connectStream(Stream handler, streamtype whichStream)
    {
        set_Stream(whichStream, handler);
    }

	/**
	 * The zero check plus synchronization make release idempotent: dispose, close and
	 * garbage-collection finalization may all run, but deleteEnv is called only for a live handle.
	 * Streams are detached first, while the handle is still valid.
	 */
	@Override protected synchronized void finalize()
	{
        if(native_env != 0) {
            cleanup();
            deleteEnv(native_env);
            native_env = 0;
        }
	}
	/**
	 * Detaches and clears every stream type in turn; the handle itself stays live, so the Env
	 * remains usable afterwards.
	 */
	public void cleanup()
    {
        for (streamtype t : streamtype.values()) {
            set_Stream(t,null);
        }
    }

    /**
     * Calls finalize directly, so an explicit release and a later garbage-collector pass share the
     * same zero-guarded path.
     */
    public void dispose() { finalize(); }

    /**
     * Static native; the static initializer uses it as the probe for whether the native library is
     * already linked.
     */
    public static native boolean checkversion();
    /**
     * Each private native takes the handle first; enums arrive as ints from getValue, and
     * single-element arrays serve as output slots for scalar results.
     */
    private native void p_axpy(long env_,int n_,double alpha_,double[] x_,double[] y_);
    private native void p_checkinall(long env_);
    private native void p_checkinlicense(long env_,int feature_);
    private native void p_checkoutlicense(long env_,int feature_);
    private native void p_computesparsecholesky(long env_,int multithread_,int ordermethod_,double tolsymmetric_,int anzc_len_,int [] anzc_,long [] aptrc_,int [] asubc_,double [] avalc_,int [][] perm_,double [][] d_,int [][] lnzc_,long [][] lptrc_,long [] lensubnval_,int [][] lsubc_,double [][] lvalc_);
    private native void p_dot(long env_,int n_,double[] x_,double[] y_,double[] xty_);
    private native void p_echointro(long env_,int longver_);
    private native void p_expirylicenses(long env_,long[] expiry_);
    private native void p_gemm(long env_,int transa_,int transb_,int m_,int n_,int k_,double alpha_,double[] a_,double[] b_,double beta_,double[] c_);
    private native void p_gemv(long env_,int transa_,int m_,int n_,double alpha_,double[] a_,double[] x_,double beta_,double[] y_);
    private static native void p_getcodedesc(int code_,byte[] symname_,byte[] str_);
    private static native void p_getversion(int[] major_,int[] minor_,int[] build_);
    private static native void p_licensecleanup();
    private native void p_linkfiletoenvstream(long env_,int whichstream_,String filename_,int append_);
    private native void p_optimizebatch(long env_,boolean israce_,double maxtime_,int maxnumthr_,long num_,long[] tasks_,int[] trmcode_,int[] rcode_);
    private native void p_potrf(long env_,int uplo_,int n_,double[] a_);
    private native void p_putlicensecode(long env_,int[] code_);
    private native void p_putlicensedebug(long env_,int licdebug_);
    private native void p_putlicensepath(long env_,String licensepath_);
    private native void p_putlicensewait(long env_,int licwait_);
    private native void p_resetexpirylicenses(long env_);
    private static native void p_shutdownglobalthreadpool();
    private native void p_sparsetriangularsolvedense(long env_,int transposed_,int lnzc_len_,int[] lnzc_,long[] lptrc_,long lensubnval_,int[] lsubc_,double[] lvalc_,double[] b_);
    private native void p_syeig(long env_,int uplo_,int n_,double[] a_,double[] w_);
    private native void p_syevd(long env_,int uplo_,int n_,double[] a_,double[] w_);
    private native void p_syrk(long env_,int uplo_,int trans_,int n_,int k_,double alpha_,double[] a_,double beta_,double[] c_);

    //METHODS
    public synchronized void axpy(int n_ ,double alpha_ ,double[] x_ ,double[] y_) throws Error{
        // Only lengths shorter than n are rejected, so longer arrays pass. With n = 3, both x and
        // y need at least 3 elements.
        if (x_ == null ) throw new NullPointerException("Argument x in axpy is null");
        if (x_ != null && x_.length < n_ ) throw new ArrayLengthException("axpy","x");
        if (y_ == null ) throw new NullPointerException("Argument y in axpy is null");
        if (y_ != null && y_.length < n_ ) throw new ArrayLengthException("axpy","y");
        p_axpy(native_env, n_ ,alpha_ ,x_ ,y_ );
    }
    public synchronized void checkinall() throws Error{
        p_checkinall(native_env);
    }
    /**
     * The feature enum crosses to native code as its integer value; checkoutlicense below converts
     * it the same way.
     */
    public synchronized void checkinlicense(feature feature_) throws Error{
        p_checkinlicense(native_env, feature_.getValue());
    }
    public synchronized void checkoutlicense(feature feature_) throws Error{
        p_checkoutlicense(native_env, feature_.getValue());
    }
    public synchronized void computesparsecholesky(int multithread_ ,int ordermethod_ ,double tolsymmetric_ ,int[] anzc_ ,long[] aptrc_ ,int[] asubc_ ,double[] avalc_ ,int[][] perm_ ,double[][] d_ ,int[][] lnzc_ ,long[][] lptrc_ ,long[] lensubnval_ ,int[][] lsubc_ ,double[][] lvalc_) throws Error{
    	// -1 means the count is not fixed yet: the first non-null array among anzc and aptrc sets
    	// it, and any later one must match. With anzc of length 5 and aptrc of length 4, the aptrc
    	// check throws ArrayLengthException.
    	int anzc_size = -1 ;
        if (anzc_ != null) {
            if ( anzc_size < 0 ) 
                anzc_size = anzc_.length ;
            else if ( anzc_size != anzc_.length )
                throw new ArrayLengthException("computesparsecholesky","anzc");
        }
        if (aptrc_ != null) {
            if ( anzc_size < 0 ) 
                anzc_size = aptrc_.length ;
            else if ( anzc_size != aptrc_.length )
                throw new ArrayLengthException("computesparsecholesky","aptrc");
        }
        // Null checks run after the length agreement, so a null anzc with a non-null aptrc gets
        // its count from aptrc and is only then rejected here.
        if (anzc_ == null ) throw new NullPointerException("Argument anzc in computesparsecholesky is null");
        if (aptrc_ == null ) throw new NullPointerException("Argument aptrc in computesparsecholesky is null");
        if (asubc_ == null ) throw new NullPointerException("Argument asubc in computesparsecholesky is null");
        if (avalc_ == null ) throw new NullPointerException("Argument avalc in computesparsecholesky is null");
        if (perm_ == null ) throw new NullPointerException("Argument perm in computesparsecholesky is null");
        if (d_ == null ) throw new NullPointerException("Argument diag in computesparsecholesky is null");
        if (lnzc_ == null ) throw new NullPointerException("Argument lnzc in computesparsecholesky is null");
        if (lptrc_ == null ) throw new NullPointerException("Argument lptrc in computesparsecholesky is null");
        // lensubnval must have exactly one element, which serves as a scalar slot; the other
        // outputs are passed as two-dimensional containers.
        if (lensubnval_.length != 1 ) 
			throw new ArrayLengthException("computesparsecholesky","lensubnval");
        if (lsubc_ == null ) throw new NullPointerException("Argument lsubc in computesparsecholesky is null");
        if (lvalc_ == null ) throw new NullPointerException("Argument lvalc in computesparsecholesky is null");
        // anzc_size, the agreed length of anzc and aptrc, is passed as the column count ahead of
        // the arrays.
        p_computesparsecholesky(native_env, multithread_ ,ordermethod_ ,tolsymmetric_ ,anzc_size ,anzc_ ,aptrc_ ,asubc_ ,avalc_ ,perm_ ,d_ ,lnzc_ ,lptrc_ ,lensubnval_ ,lsubc_ ,lvalc_ );
    }
    /**
     * Same length rule as axpy for x and y; the scalar product is passed out through xty.
     */
    public synchronized void dot(int n_ ,double[] x_ ,double[] y_ ,double[] xty_) throws Error{
        if (x_ == null ) throw new NullPointerException("Argument x in dot is null");
        if (x_ != null && x_.length < n_ ) throw new ArrayLengthException("dot","x");
        if (y_ == null ) throw new NullPointerException("Argument y in dot is null");
        if (y_ != null && y_.length < n_ ) throw new ArrayLengthException("dot","y");
        // xty must have exactly one element, where the result is placed.
        if (xty_.length != 1 ) 
			throw new ArrayLengthException("dot","xty");
        p_dot(native_env, n_ ,x_ ,y_ ,xty_ );
    }
    public synchronized void echointro(int longver_) throws Error{
        p_echointro(native_env, longver_);
    }
    public synchronized void expirylicenses(long[] expiry_) throws Error{
        // The single element of expiry is the output slot for the native call.
        if (expiry_.length != 1 ) 
			throw new ArrayLengthException("expirylicenses","expiry");
        p_expirylicenses(native_env, expiry_);
    }
    /**
     * Length checks ignore the transpose flags: a needs m*k, b needs k*n, and c needs m*n. With m
     * = 2, n = 3, k = 4, the minimums are 8, 12 and 6.
     */
    public synchronized void gemm(transpose transa_ ,transpose transb_ ,int m_ ,int n_ ,int k_ ,double alpha_ ,double[] a_ ,double[] b_ ,double beta_ ,double[] c_) throws Error{
        if (a_ == null ) throw new NullPointerException("Argument a in gemm is null");
        if (a_ != null && a_.length < m_ * k_ ) throw new ArrayLengthException("gemm","a");
        if (b_ == null ) throw new NullPointerException("Argument b in gemm is null");
        if (b_ != null && b_.length < k_ * n_ ) throw new ArrayLengthException("gemm","b");
        if (c_ == null ) throw new NullPointerException("Argument c in gemm is null");
        if (c_ != null && c_.length < m_ * n_ ) throw new ArrayLengthException("gemm","c");
        p_gemm(native_env, transa_.getValue(), transb_.getValue(), m_ ,n_ ,k_ ,alpha_ ,a_ ,b_ ,beta_ ,c_ );
    }
    public synchronized void gemv(transpose transa_ ,int m_ ,int n_ ,double alpha_ ,double[] a_ ,double[] x_ ,double beta_ ,double[] y_) throws Error{
        if (a_ == null ) throw new NullPointerException("Argument a in gemv is null");
        if (a_ != null && a_.length < n_ * m_ ) throw new ArrayLengthException("gemv","a");
        if (x_ == null ) throw new NullPointerException("Argument x in gemv is null");
        // The required length of x depends on orientation. With m = 2 and n = 3, x needs 3 and y
        // needs 2 when transa is no; with a transposed a, x needs 2 and y needs 3.
        if (x_ != null && x_.length < (transa_ == transpose.no ? n_ : m_) ) throw new ArrayLengthException("gemv","x");
        if (y_ == null ) throw new NullPointerException("Argument y in gemv is null");
        if (y_ != null && y_.length < (transa_ == transpose.no ? m_ : n_) ) throw new ArrayLengthException("gemv","y");
        p_gemv(native_env, transa_.getValue(), m_ ,n_ ,alpha_ ,a_ ,x_ ,beta_ ,y_ );
    }
    /**
     * Static, so it needs no Env. The native call fills two 1024-byte buffers; each is cut at its
     * first zero byte, or used in full if there is none, decoded as UTF-8 and appended to the
     * caller's StringBuffer, keeping what it already held.
     */
    public static void getcodedesc(rescode code_ ,StringBuffer symname_ ,StringBuffer str_) throws Error{
        int PMAX = 1024;
        byte[] symbuf = new byte[PMAX];
        byte[] strbuf = new byte[PMAX];
        
        p_getcodedesc(code_.getValue(), symbuf, strbuf);
        
        int j = 0;
        while (j < symbuf.length && symbuf[j] != 0) j++;
        String symname = null;
        try {
            symname = new String(symbuf, 0, j, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e) { }
        symname_.append(symname);
        j = 0;
        while (j < strbuf.length && strbuf[j] != 0) j++;
        String str = null;
        try {
            str = new String(strbuf, 0, j, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e) { }
        str_.append(str);
    }
    /**
     * Static output call: each array must have exactly one element to receive its part of the
     * version. The build array is reported as "revision" in the error.
     */
    public static void getversion(int[] major_ ,int[] minor_ ,int[] build_) throws Error{
        if (major_.length != 1 ) 
			throw new ArrayLengthException("getversion","major");
        if (minor_.length != 1 ) 
			throw new ArrayLengthException("getversion","minor");
        if (build_.length != 1 ) 
			throw new ArrayLengthException("getversion","revision");
        p_getversion(major_, minor_, build_);
    }
    public static void licensecleanup() throws Error{
        p_licensecleanup();
    }
    public synchronized void linkfiletostream(streamtype whichstream_ ,String filename_ ,int append_) throws Error{
        // The stream enum is sent as its integer value together with the file name and append
        // flag; the file name is not checked for null here.
        p_linkfiletoenvstream(native_env, whichstream_.getValue(), filename_, append_);
    }
    public synchronized void optimizebatch(boolean israce_ ,double maxtime_ ,int maxnumthr_ ,Task[] tasks_ ,rescode[] trmcode_ ,rescode[] rcode_) throws Error{
        // The count comes from the tasks array alone and is passed to native code as a long;
        // trmcode and rcode must each be at least that long.
        long num_size = -1 ;
        if (tasks_ != null) {
            if ( num_size < 0 ) 
                num_size = tasks_.length ;
            else if ( num_size != tasks_.length )
                throw new ArrayLengthException("optimizebatch","task");
        }
        if (tasks_ == null ) throw new NullPointerException("Argument task in optimizebatch is null");
        if (tasks_ != null && tasks_.length < num_size ) throw new ArrayLengthException("optimizebatch","task");
        // Java Task objects are reduced to their native_task handles, so the native call sees only
        // longs; a null element is rejected before anything runs.
        long[] tasks_nat = (tasks_ != null ? new long[tasks_.length] : null);
        if (tasks_ != null)
            for (int i = 0; i < tasks_.length; ++i) { 
                if (tasks_[i] == null)
                    throw new NullPointerException("Element in argument task in optimizebatch is null");
                tasks_nat[i] = tasks_[i].native_task; 
            }
        if (trmcode_ == null ) throw new NullPointerException("Argument trmcode in optimizebatch is null");
        if (trmcode_ != null && trmcode_.length < num_size ) throw new ArrayLengthException("optimizebatch","trmcode");
        // The int arrays are allocated at the full length of the caller's arrays and start as
        // zeros, ready for the native call to fill.
        int[] trmcode_IntVal = null;
        if (trmcode_ != null) 
          trmcode_IntVal = new int[trmcode_.length];
        if (rcode_ == null ) throw new NullPointerException("Argument rcode in optimizebatch is null");
        if (rcode_ != null && rcode_.length < num_size ) throw new ArrayLengthException("optimizebatch","rcode");
        int[] rcode_IntVal = null;
        if (rcode_ != null) 
          rcode_IntVal = new int[rcode_.length];
        p_optimizebatch(native_env, israce_ ,maxtime_ ,maxnumthr_ ,num_size ,tasks_nat ,trmcode_IntVal ,rcode_IntVal );
        // Results are written back into the caller's arrays in place through rescode.fromValue.
        // Any entry the native call leaves untouched is converted from 0; for example, with 3
        // tasks and an rcode array of length 5, all 5 entries are overwritten.
        if (trmcode_ != null)
            for (int i = 0; i < trmcode_.length; ++i) { 
                trmcode_[i] = rescode.fromValue(trmcode_IntVal[i]);
              }
        if (rcode_ != null)
            for (int i = 0; i < rcode_.length; ++i) { 
                rcode_[i] = rescode.fromValue(rcode_IntVal[i]);
              }
    }
    public synchronized void potrf(uplo uplo_ ,int n_ ,double[] a_) throws Error{
        if (a_ == null ) throw new NullPointerException("Argument a in potrf is null");
        // a must hold at least an n by n matrix, so n = 4 needs 16 elements.
        if (a_ != null && a_.length < n_ * n_ ) throw new ArrayLengthException("potrf","a");
        p_potrf(native_env, uplo_.getValue(), n_ ,a_ );
    }
    public synchronized void putlicensecode(int[] code_) throws Error{
        // A null code passes through to native code; a non-null one needs at least 21 entries.
        if (code_ != null && code_.length < 21 ) throw new ArrayLengthException("putlicensecode","code");
        p_putlicensecode(native_env, code_);
    }
    public synchronized void putlicensedebug(int licdebug_) throws Error{
        p_putlicensedebug(native_env, licdebug_);
    }
    public synchronized void putlicensepath(String licensepath_) throws Error{
        // Unlike the constructor, which accepts a null path, this method rejects null.
        if (licensepath_ == null ) throw new NullPointerException("Argument licensepath in putlicensepath is null");
        p_putlicensepath(native_env, licensepath_);
    }
    public synchronized void putlicensewait(int licwait_) throws Error{
        p_putlicensewait(native_env, licwait_);
    }
    public synchronized void resetexpirylicenses() throws Error{
        p_resetexpirylicenses(native_env);
    }
    /**
     * Static and handle-free, like licensecleanup; it acts on process-wide native state rather
     * than on this Env.
     */
    public static void shutdownglobalthreadpool() throws Error{
        p_shutdownglobalthreadpool();
    }
    public synchronized void sparsetriangularsolvedense(transpose transposed_ ,int[] lnzc_ ,long[] lptrc_ ,int[] lsubc_ ,double[] lvalc_ ,double[] b_) throws Error{
        // The row count is fixed by the first non-null array among b, lnzc and lptrc, and the
        // others must equal it. With all three of length 4, n_size is 4.
        int n_size = -1 ;
        if (b_ != null) {
            if ( n_size < 0 ) 
                n_size = b_.length ;
            else if ( n_size != b_.length )
                throw new ArrayLengthException("sparsetriangularsolvedense","b");
        }
        if (lnzc_ != null) {
            if ( n_size < 0 ) 
                n_size = lnzc_.length ;
            else if ( n_size != lnzc_.length )
                throw new ArrayLengthException("sparsetriangularsolvedense","lnzc");
        }
        if (lptrc_ != null) {
            if ( n_size < 0 ) 
                n_size = lptrc_.length ;
            else if ( n_size != lptrc_.length )
                throw new ArrayLengthException("sparsetriangularsolvedense","lptrc");
        }
        if (lnzc_ == null ) throw new NullPointerException("Argument lnzc in sparsetriangularsolvedense is null");
        if (lnzc_ != null && lnzc_.length < n_size ) throw new ArrayLengthException("sparsetriangularsolvedense","lnzc");
        if (lptrc_ == null ) throw new NullPointerException("Argument lptrc in sparsetriangularsolvedense is null");
        if (lptrc_ != null && lptrc_.length < n_size ) throw new ArrayLengthException("sparsetriangularsolvedense","lptrc");
        // A second group works the same way: lsubc and lvalc must have equal lengths, for example
        // 10 and 10, and that length is passed as lensubnval.
        long lensubnval_size = -1 ;
        if (lsubc_ != null) {
            if ( lensubnval_size < 0 ) 
                lensubnval_size = lsubc_.length ;
            else if ( lensubnval_size != lsubc_.length )
                throw new ArrayLengthException("sparsetriangularsolvedense","lsubc");
        }
        if (lvalc_ != null) {
            if ( lensubnval_size < 0 ) 
                lensubnval_size = lvalc_.length ;
            else if ( lensubnval_size != lvalc_.length )
                throw new ArrayLengthException("sparsetriangularsolvedense","lvalc");
        }
        if (lsubc_ == null ) throw new NullPointerException("Argument lsubc in sparsetriangularsolvedense is null");
        if (lsubc_ != null && lsubc_.length < lensubnval_size ) throw new ArrayLengthException("sparsetriangularsolvedense","lsubc");
        if (lvalc_ == null ) throw new NullPointerException("Argument lvalc in sparsetriangularsolvedense is null");
        if (lvalc_ != null && lvalc_.length < lensubnval_size ) throw new ArrayLengthException("sparsetriangularsolvedense","lvalc");
        if (b_ == null ) throw new NullPointerException("Argument b in sparsetriangularsolvedense is null");
        if (b_ != null && b_.length < n_size ) throw new ArrayLengthException("sparsetriangularsolvedense","b");
        // Both derived sizes are passed ahead of their arrays. b is the only dense array, the
        // right-hand side.
        p_sparsetriangularsolvedense(native_env, transposed_.getValue(), n_size ,lnzc_ ,lptrc_ ,lensubnval_size ,lsubc_ ,lvalc_ ,b_ );
    }
    public synchronized void syeig(uplo uplo_ ,int n_ ,double[] a_ ,double[] w_) throws Error{
        if (a_ == null ) throw new NullPointerException("Argument a in syeig is null");
        // a needs n*n elements and w needs n; syevd below applies the same rules.
        if (a_ != null && a_.length < n_ * n_ ) throw new ArrayLengthException("syeig","a");
        if (w_ == null ) throw new NullPointerException("Argument w in syeig is null");
        if (w_ != null && w_.length < n_ ) throw new ArrayLengthException("syeig","w");
        p_syeig(native_env, uplo_.getValue(), n_ ,a_ ,w_ );
    }
    public synchronized void syevd(uplo uplo_ ,int n_ ,double[] a_ ,double[] w_) throws Error{
        if (a_ == null ) throw new NullPointerException("Argument a in syevd is null");
        if (a_ != null && a_.length < n_ * n_ ) throw new ArrayLengthException("syevd","a");
        if (w_ == null ) throw new NullPointerException("Argument w in syevd is null");
        if (w_ != null && w_.length < n_ ) throw new ArrayLengthException("syevd","w");
        p_syevd(native_env, uplo_.getValue(), n_ ,a_ ,w_ );
    }
    public synchronized void syrk(uplo uplo_ ,transpose trans_ ,int n_ ,int k_ ,double alpha_ ,double[] a_ ,double beta_ ,double[] c_) throws Error{
        if (a_ == null ) throw new NullPointerException("Argument a in syrk is null");
        // a needs n*k elements whatever trans is, and c needs a full n by n square. With n = 3 and
        // k = 2, the minimums are 6 and 9.
        if (a_ != null && a_.length < n_ * k_ ) throw new ArrayLengthException("syrk","a");
        if (c_ == null ) throw new NullPointerException("Argument c in syrk is null");
        if (c_ != null && c_.length < n_ * n_ ) throw new ArrayLengthException("syrk","c");
        p_syrk(native_env, uplo_.getValue(), trans_.getValue(), n_ ,k_ ,alpha_ ,a_ ,beta_ ,c_ );
    }

    /**
     * Closeable support, so try-with-resources releases the handle through dispose and the
     * zero-guarded finalize.
     */
    @Override
    public void close()
    {
        dispose();
    }

    /**
     * Chooses a platform directory from os.name: a name containing "OS X" maps to OSX, one
     * containing "Windows" to Win, and exactly "Linux" to Linux. Any other name leaves
     * platform_dir null, which later skips straight to the library-path fallback.
     */
    public static void reload_library()
    {
        String base = "mosekjava11_1";
        String os_name = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String ext = null;
        String pfx = null;
        String platform_dir = null;
        if (os_name.contains("OS X")) {
            ext = ".jnilib";
            pfx = "lib";
            platform_dir = "OSX";
        }
        else if (os_name.contains("Windows"))
        {
            ext = ".dll";
            pfx = "";
            platform_dir = "Win";
        }
        else if (os_name.equals("Linux")) {
            ext = ".so";
            pfx = "lib";
            platform_dir = "Linux";
        }

        // We can extract from JAR and/or follow symlinks
        String resource_dir = "/libs/"+platform_dir+"-"+arch;
        // Null when the directory is not on the class path, in which case extraction is skipped
        // entirely.
        URL extract_from = Env.class.getResource(resource_dir);
        File extract_dir = null;

        if(extract_from != null) {
            ArrayList<Path> cleanup_paths = new ArrayList<Path>();
            try {
                URI copy_src_uri = null;
                try {
                    copy_src_uri = extract_from.toURI();
                } catch (URISyntaxException _ignore) {}


                // Extract files, following symlinks if present
                tempdir = java.nio.file.Files.createTempDirectory("privelix-java").toFile();
                // A "file" URI means the resources sit unpacked on disk, so entries are copied
                // straight from the directory.
                if (copy_src_uri != null && copy_src_uri.getScheme().equals("file")) {
                    File rd = new File(copy_src_uri.getPath());
                    ArrayList<Path> files = new ArrayList<Path>();
                    // Entries are gathered before copying, so an IOException from Files.copy in
                    // the loop propagates to the outer catch instead of having to be handled
                    // inside a lambda; try-with-resources closes the directory listing.
                    try (java.util.stream.Stream<Path> list = java.nio.file.Files.list(rd.toPath())) {
                        list.forEach(file -> files.add(file));
                    }
                    for (Path file : files) {
                        String filename = file.getFileName().toString();
                        // A name ending in ".symlink" holds a link target as text. Say
                        // "liba.so.symlink" contains "liba.so.1": a link named "liba.so" pointing
                        // at the relative target "liba.so.1" is created in the temporary
                        // directory, and a relative target resolves against the link's own
                        // directory.
                        if (filename.endsWith(".symlink")) {
                            byte[] target_bytes = java.nio.file.Files.readAllBytes(file);
                            String target_name = new String(target_bytes, 0, target_bytes.length).trim();
                            File target = new File(target_name);

                            String real_filename = filename.substring(0, filename.length() - ".symlink".length());
                            Path rv = (new File(tempdir, real_filename)).toPath();
                            // Any earlier entry is removed first, because createSymbolicLink fails
                            // if the path already exists.
                            if (java.nio.file.Files.exists(rv)) {
                                try { java.nio.file.Files.delete(rv); } catch (IOException e) {}
                            }

                            try {
                                // A failure to create the link is ignored, so that name is simply
                                // absent from the extracted set.
                                rv = java.nio.file.Files.createSymbolicLink(rv, target.toPath());
                                cleanup_paths.add(rv);
                            } catch (IOException e) {}
                        } else {
                            File temp_file = new File(tempdir, filename);
                            Path rv = temp_file.toPath();
                            // REPLACE_EXISTING lets a copy overwrite a file of the same name
                            // instead of failing.
                            java.nio.file.Files.copy(file, temp_file.toPath(), 
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            cleanup_paths.add(rv);
                        }
                    }

                    // extract_dir is set only after every entry succeeds; an IOException skips
                    // this line and leaves it null.
                    extract_dir = tempdir;

                } else if (copy_src_uri != null && copy_src_uri.getScheme().equals("jar")) {
                    // A "jar" URI is opened as a zip file system so the resource directory can be
                    // listed; contents are then read through the class loader.
                    java.nio.file.FileSystem system = java.nio.file.FileSystems.newFileSystem(copy_src_uri, 
                            java.util.Collections.<String, Object>emptyMap());
                    java.nio.file.Path copy_src = system.getPath(resource_dir);
                    // Depth 1 lists only the direct children of the resource directory.
                    java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(copy_src, 1);
                    Iterator<Path> entries = walk.iterator();
                    // The first entry is the directory itself
                    entries.next();
                    while (entries.hasNext()) {
                        Path file = entries.next();
                        // Each entry is read through getResourceAsStream with the path inside the
                        // JAR, and the same symlink and copy rules apply as in the file branch.
                        try (InputStream input = Env.class.getResourceAsStream(file.toString())) {
                            String filename = file.getFileName().toString();
                            if (filename.endsWith(".symlink")) {
                                // The link target is taken from a single read of at most 1024
                                // bytes and trimmed.
                                byte[] target_bytes = new byte[1024];
                                int filename_length = input.read(target_bytes);
                                String target_filename = new String(target_bytes, 0, filename_length).trim();
                                File target = new File(target_filename);

                                String real_filename = filename.substring(0, filename.length() - ".symlink".length());
                                Path rv = (new File(tempdir, real_filename)).toPath();
                                if (java.nio.file.Files.exists(rv)) {
                                    try { java.nio.file.Files.delete(rv); } catch (IOException e) {}
                                }

                                try {
                                    rv = java.nio.file.Files.createSymbolicLink(rv, target.toPath());
                                    cleanup_paths.add(rv);
                                } catch (IOException e) {}
                            } else {
                                File temp_file = new File(tempdir, filename);
                                Path rv = temp_file.toPath();
                                java.nio.file.Files.copy(input, temp_file.toPath(), 
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                cleanup_paths.add(rv);
                            }
                        }
                    }
                    // The walk stream and the zip file system are closed explicitly here, after
                    // every entry has been copied.
                    walk.close();
                    system.close();

                    extract_dir = tempdir;
                }
            } catch (IOException e) {
                // Extracting files failed
                // Try removing extracted files
                for (Path path : cleanup_paths) {
                    try {
                        java.nio.file.Files.delete(path);
                    } catch (IOException e1) {
                        // Ignore files that cannot be removed
                    }
                }
            }
        }

        // If extraction failed (or wasn't requested), try same directory as JAR file is in
        if(extract_dir == null) {
            try {
                // The code source path is URL-encoded, so for example %20 becomes a space, and its
                // parent is the JAR's directory. A plus sign in it is literal and is kept.
                extract_dir = new File(java.net.URLDecoder.decode(Env.class.getProtectionDomain().getCodeSource()
                        .getLocation().getPath().replace("+", "%2B"), "UTF-8")).getParentFile();
            } catch (java.io.UnsupportedEncodingException e) {}
        }
        // And if that failed, use the current directory
        if (extract_dir == null) { extract_dir = new File("."); }

        // Each platform names its files under the chosen directory. Only Windows sets libf_w,
        // which is preloaded before the wrapper.
        File wrapper_file = null;
        File libf = null;
        File libf_w = null;

        // Comparing with == holds here because platform_dir can only hold one of the same string
        // literals assigned above, and Java interns identical literals.
        if (platform_dir == "Win")
        {
            wrapper_file = new File(extract_dir, base+".dll");
            libf = null;
            libf_w = new File(extract_dir, "privelix64_11_1.dll");
        }
        else if (platform_dir == "Linux")
        {
            wrapper_file = new File(extract_dir,"lib" + base+".so");
            libf = new File(extract_dir,"libmosek64.so.11.1");
            libf_w = null;
        }
        else if (platform_dir == "OSX") {
            wrapper_file = new File(extract_dir,"lib" + base+".jnilib");
            libf = new File(extract_dir,"libmosek64.dylib.11.1");
            libf_w = null;
        }

        // Preload the native PRIVELIX library on Windows.
        try{
            // Preloading the core library lets the wrapper's dependency resolve by name; if the
            // preload fails, the error is ignored and the wrapper load is still attempted.
            if (platform_dir == "Win") { System.load(libf_w.getAbsolutePath()); }
        } catch (UnsatisfiedLinkError e)
        {
        }
        try
        {
            // Loads the wrapper by absolute path from the chosen directory. An unknown platform
            // has none, so it goes straight to the fallback.
            if (wrapper_file == null) throw new UnsatisfiedLinkError("no wrapper file name for " + os_name);
            System.load(wrapper_file.getAbsolutePath());
        }
        catch (UnsatisfiedLinkError e)
        {
            // Last resort: searches java.library.path under the platform's mapped name for base.
            // If this also fails, the UnsatisfiedLinkError escapes the static initializer and the
            // class cannot be initialized.
            System.loadLibrary(base);
        }
    }
}
