/*
 * Stand-in for the gomobile runtime's go.Seq (not served by any registry). Its static init loads
 * the Go library through the app's GoRuntimeLoader, as the real Seq loads libgojni; the refnum
 * bookkeeping keeps each Java proxy reachable while the Go side holds it.
 */
package go;

import com.renletec.s_client.core.GoRuntimeLoader;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    private static final Map<Integer, Object> goRefs = new HashMap<>();

    static {
        GoRuntimeLoader.load("gojni");
    }

    private Seq() {}

    public static void touch() {}

    public interface Proxy {
        int incRefnum();
    }

    public static synchronized void incGoRef(int refnum, Object obj) {
        goRefs.put(refnum, obj);
    }

    public static synchronized void trackGoRef(int refnum, Object obj) {
        goRefs.put(refnum, obj);
    }
}
