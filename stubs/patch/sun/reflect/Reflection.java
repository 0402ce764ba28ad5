// Shim (stubs/): openapi 7.0.3's IconLoader calls sun.reflect.Reflection.getCallerClass(int), which
// Java 17 lacks. Compiled and run with --patch-module jdk.unsupported=<this folder's classes>.
package sun.reflect;

import java.util.List;
import java.util.stream.Collectors;

public class Reflection {
  /** The class of the frame at the depth: 0 is this method, 1 its caller, 2 the caller's caller. */
  public static Class<?> getCallerClass(int depth) {
    List<StackWalker.StackFrame> frames = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(s -> s.limit(depth + 1).collect(Collectors.toList()));
    return depth < frames.size() ? frames.get(depth).getDeclaringClass() : null;
  }
}
