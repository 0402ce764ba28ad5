// Part of the host stand-in (stubs/): IDEA's services are abstract classes and interfaces of the
// openapi jar that the IDE implements. Stand makes an instance of one whose abstract methods go to
// a handler object's public method of the same name and arguments; a method the handler lacks
// answers null, 0 or false. So each service of the stand-in holds just the members the plug-in calls.
package idea.standin;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;

public class Stand implements Opcodes {
  private static final List<String[]> ourMethods = new ArrayList<String[]>();
  private static final Map<Class, Class> ourSubclasses = new HashMap<Class, Class>();
  private static final Map<String, Method> ourTargets = new HashMap<String, Method>();
  private static final Set<String> ourMissing = new HashSet<String>();
  private static final Loader ourLoader = new Loader();

  /** A handler's user data, for the UserDataHolder methods of what it stands for. */
  public static class Handler {
    private final Map<Key, Object> myUserData = new HashMap<Key, Object>();

    public Object getUserData(Key key) {
      return myUserData.get(key);
    }

    public void putUserData(Key key, Object value) {
      myUserData.put(key, value);
    }
  }

  public static <T> T of(Class<T> type, Object handler) {
    try {
      Class sub = subclass(type);
      Object instance = sub.getDeclaredConstructor().newInstance();
      sub.getField("$handler").set(instance, handler);
      return (T) instance;
    } catch (Exception e) {
      throw new RuntimeException("cannot stand in for " + type, e);
    }
  }

  /** Called by the generated methods: runs the handler's method of the name and arguments. */
  public static Object dispatch(Object handler, int methodId, Object[] args) throws Throwable {
    String[] method;
    synchronized (ourMethods) {
      method = ourMethods.get(methodId);
    }
    Method target = findTarget(handler, method[0], method[1]);
    Type returnType = Type.getReturnType(method[1]);
    // A missing handler method raises no error; the caller just gets the default value. With the
    // system property standin.debug set to true, each missing handler class and method pair is
    // reported once on stderr.
    if (target == null) {
      if (Boolean.getBoolean("standin.debug") && ourMissing.add(handler.getClass().getName() + "." + method[0]))
        System.err.println("stand-in: no " + handler.getClass().getName() + "." + method[0] + method[1]);
      return defaultValue(returnType);
    }
    try {
      return target.invoke(handler, args);
    } catch (InvocationTargetException e) {
      // The handler's own exception is rethrown unwrapped, so callers see it as if the service
      // itself threw it.
      throw e.getCause();
    }
  }

  private static Method findTarget(Object handler, String name, String desc) {
    String key = handler.getClass().getName() + " " + name + desc;
    synchronized (ourTargets) {
      if (ourTargets.containsKey(key))
        return ourTargets.get(key);
      Type[] args = Type.getArgumentTypes(desc);
      Method found = null;
      for (Method candidate : handler.getClass().getMethods()) {
        if (candidate.getName().equals(name) && candidate.getDeclaringClass() != Object.class && compatible(candidate.getParameterTypes(), args))
          found = candidate;
      }
      if (found != null)
        found.setAccessible(true);
      ourTargets.put(key, found);
      return found;
    }
  }

  private static boolean compatible(Class[] mine, Type[] theirs) {
    if (mine.length != theirs.length)
      return false;
    for (int i = 0; i < mine.length; i++) {
      if (mine[i] == Object.class)
        continue;
      if (mine[i].isPrimitive() || theirs[i].getSort() != Type.OBJECT && theirs[i].getSort() != Type.ARRAY) {
        if (!Type.getType(mine[i]).equals(theirs[i]))
          return false;
        continue;
      }
      try {
        Class declared = Class.forName(theirs[i].getSort() == Type.ARRAY ? theirs[i].getDescriptor().replace('/', '.') : theirs[i].getClassName(), false, Stand.class.getClassLoader());
        if (!mine[i].isAssignableFrom(declared))
          return false;
      } catch (Throwable e) {
        if (!Type.getType(mine[i]).equals(theirs[i]))
          return false;
      }
    }
    return true;
  }

  private static Object defaultValue(Type type) {
    switch (type.getSort()) {
      case Type.BOOLEAN: return false;
      case Type.CHAR: return (char) 0;
      case Type.BYTE: return (byte) 0;
      case Type.SHORT: return (short) 0;
      case Type.INT: return 0;
      case Type.LONG: return 0L;
      case Type.FLOAT: return 0f;
      case Type.DOUBLE: return 0d;
      default: return null;
    }
  }

  private static synchronized Class subclass(Class type) {
    Class sub = ourSubclasses.get(type);
    if (sub == null) {
      sub = generate(type);
      ourSubclasses.put(type, sub);
    }
    return sub;
  }

  /**
   * The abstract methods of the type and its supertypes (name and descriptor to access flags), read
   * from the class files, so that types their signatures name need not be loadable.
   */
  private static Map<String, Integer> abstractMethods(String internalName) {
    Map<String, Integer> abstracts = new LinkedHashMap<String, Integer>();
    Set<String> concrete = new HashSet<String>();
    collect(internalName, abstracts, concrete, new HashSet<String>());
    for (String key : concrete)
      abstracts.remove(key);
    return abstracts;
  }

  private static void collect(final String internalName, final Map<String, Integer> abstracts, final Set<String> concrete, Set<String> seen) {
    if (internalName == null || !seen.add(internalName))
      return;
    final List<String> supers = new ArrayList<String>();
    try {
      InputStream in = Stand.class.getClassLoader().getResourceAsStream(internalName + ".class");
      if (in == null)
        in = ClassLoader.getSystemResourceAsStream(internalName + ".class");
      new ClassReader(in).accept(new EmptyVisitor() {
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
          supers.add(superName);
          for (String i : interfaces)
            supers.add(i);
        }

        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
          if ((access & (ACC_STATIC | ACC_PRIVATE | ACC_SYNTHETIC)) != 0 || name.startsWith("<"))
            return null;
          String key = name + desc;
          if ((access & ACC_ABSTRACT) != 0) {
            if (!abstracts.containsKey(key))
              abstracts.put(key, access);
          } else if ((access & ACC_PUBLIC) != 0 || !internalName.equals("java/lang/Object")) {
            // Object's protected clone() does not implement a public clone() an interface declares
            concrete.add(key);
          }
          return null;
        }
      }, ClassReader.SKIP_CODE);
      in.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    for (String s : supers)
      collect(s, abstracts, concrete, seen);
  }

  private static Class generate(Class type) {
    String typeName = Type.getInternalName(type);
    String superName = type.isInterface() ? "java/lang/Object" : typeName;
    String name = "idea/standin/gen/" + type.getName().replace('.', '_') + "$Stand";
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cw.visit(V1_5, ACC_PUBLIC, name, null, superName, type.isInterface() ? new String[] {typeName} : null);
    cw.visitField(ACC_PUBLIC, "$handler", "Ljava/lang/Object;", null, null).visitEnd();
    MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
    init.visitCode();
    init.visitVarInsn(ALOAD, 0);
    init.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V");
    init.visitInsn(RETURN);
    init.visitMaxs(0, 0);
    init.visitEnd();
    // Only the abstract methods of the type and its supertypes get generated bodies. A concrete
    // method of an abstract openapi service class keeps the jar's own code and never reaches the
    // handler, even when the handler has a method of that name.
    for (Map.Entry<String, Integer> m : abstractMethods(typeName).entrySet()) {
      int paren = m.getKey().indexOf('(');
      String methodName = m.getKey().substring(0, paren);
      String desc = m.getKey().substring(paren);
      int id;
      synchronized (ourMethods) {
        id = ourMethods.size();
        ourMethods.add(new String[] {methodName, desc});
      }
      int access = (m.getValue() & ACC_PUBLIC) != 0 ? ACC_PUBLIC : ACC_PROTECTED;
      MethodVisitor mv = cw.visitMethod(access, methodName, desc, null, null);
      mv.visitCode();
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, name, "$handler", "Ljava/lang/Object;");
      mv.visitLdcInsn(id);
      Type[] args = Type.getArgumentTypes(desc);
      mv.visitLdcInsn(args.length);
      mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
      int slot = 1;
      for (int i = 0; i < args.length; i++) {
        mv.visitInsn(DUP);
        mv.visitLdcInsn(i);
        mv.visitVarInsn(args[i].getOpcode(ILOAD), slot);
        box(mv, args[i]);
        mv.visitInsn(AASTORE);
        slot += args[i].getSize();
      }
      mv.visitMethodInsn(INVOKESTATIC, "idea/standin/Stand", "dispatch", "(Ljava/lang/Object;I[Ljava/lang/Object;)Ljava/lang/Object;");
      unboxAndReturn(mv, Type.getReturnType(desc));
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }
    // toString names the handler, for logs
    MethodVisitor ts = cw.visitMethod(ACC_PUBLIC, "toString", "()Ljava/lang/String;", null, null);
    ts.visitCode();
    ts.visitVarInsn(ALOAD, 0);
    ts.visitFieldInsn(GETFIELD, name, "$handler", "Ljava/lang/Object;");
    ts.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    ts.visitInsn(ARETURN);
    ts.visitMaxs(0, 0);
    ts.visitEnd();
    cw.visitEnd();
    return ourLoader.define(name.replace('/', '.'), cw.toByteArray());
  }

  private static final String[][] BOXES = {
    {"Z", "java/lang/Boolean", "booleanValue"}, {"C", "java/lang/Character", "charValue"},
    {"B", "java/lang/Byte", "byteValue"}, {"S", "java/lang/Short", "shortValue"},
    {"I", "java/lang/Integer", "intValue"}, {"J", "java/lang/Long", "longValue"},
    {"F", "java/lang/Float", "floatValue"}, {"D", "java/lang/Double", "doubleValue"}};

  private static String[] boxOf(Type type) {
    for (String[] box : BOXES) {
      if (box[0].equals(type.getDescriptor()))
        return box;
    }
    return null;
  }

  private static void box(MethodVisitor mv, Type type) {
    String[] box = boxOf(type);
    if (box != null)
      mv.visitMethodInsn(INVOKESTATIC, box[1], "valueOf", "(" + box[0] + ")L" + box[1] + ";");
  }

  private static void unboxAndReturn(MethodVisitor mv, Type type) {
    if (type.getSort() == Type.VOID) {
      mv.visitInsn(POP);
      mv.visitInsn(RETURN);
      return;
    }
    String[] box = boxOf(type);
    if (box != null) {
      mv.visitTypeInsn(CHECKCAST, box[1]);
      mv.visitMethodInsn(INVOKEVIRTUAL, box[1], box[2], "()" + box[0]);
    } else {
      mv.visitTypeInsn(CHECKCAST, type.getSort() == Type.ARRAY ? type.getDescriptor() : type.getInternalName());
    }
    mv.visitInsn(type.getOpcode(IRETURN));
  }

  private static class Loader extends ClassLoader {
    Loader() {
      super(Stand.class.getClassLoader());
    }

    Class define(String name, byte[] bytes) {
      return defineClass(name, bytes, 0, bytes.length);
    }
  }
}
