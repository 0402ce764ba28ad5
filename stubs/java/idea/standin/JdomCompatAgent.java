// Part of the host stand-in (stubs/). openapi 7.0.3 was built against IDEA's own JDOM, whose Element
// has an addContent(Element) overload; jdom 1.0 from Maven Central has addContent(Content), which
// does the same. This agent points openapi's calls at that method as its classes load.
package idea.standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

public class JdomCompatAgent implements ClassFileTransformer {
  private static final String OLD_DESC = "(Lorg/jdom/Element;)Lorg/jdom/Element;";
  private static final String NEW_DESC = "(Lorg/jdom/Content;)Lorg/jdom/Element;";

  public static void premain(String args, Instrumentation instrumentation) {
    instrumentation.addTransformer(new JdomCompatAgent());
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (className == null || !className.startsWith("com/intellij/") || !new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains(OLD_DESC))
      return null;
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new ClassAdapter(writer) {
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new MethodAdapter(super.visitMethod(access, name, desc, signature, exceptions)) {
          public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            if ("org/jdom/Element".equals(owner) && "addContent".equals(name) && OLD_DESC.equals(desc))
              desc = NEW_DESC;
            super.visitMethodInsn(opcode, owner, name, desc);
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }
}
