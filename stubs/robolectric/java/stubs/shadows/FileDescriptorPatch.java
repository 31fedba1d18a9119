/*
 * Stand-in for two members of Android's java.io.FileDescriptor that the host JDK lacks:
 * getInt$() and setInt$(int), which ManagementThread reaches by reflection to pass descriptors.
 * Run at build time (build-native.sh, with ASM on the class path), it writes a copy of the JDK's
 * own FileDescriptor class with both added to <dir>/java/io/FileDescriptor.class; tests run
 * with --patch-module java.base=<dir>.
 */
package stubs.shadows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class FileDescriptorPatch {
    private static final String FD = "java/io/FileDescriptor";

    public static void main(String[] args) throws IOException {
        ClassReader reader;
        try (InputStream in = Object.class.getResourceAsStream("/" + FD + ".class")) {
            reader = new ClassReader(in);
        }
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                // public int getInt$() { return fd; }
                MethodVisitor get = cv.visitMethod(Opcodes.ACC_PUBLIC, "getInt$", "()I", null, null);
                get.visitCode();
                get.visitVarInsn(Opcodes.ALOAD, 0);
                get.visitFieldInsn(Opcodes.GETFIELD, FD, "fd", "I");
                get.visitInsn(Opcodes.IRETURN);
                get.visitMaxs(0, 0);
                get.visitEnd();
                // public void setInt$(int fd) { set(fd); }
                MethodVisitor set = cv.visitMethod(Opcodes.ACC_PUBLIC, "setInt$", "(I)V", null, null);
                set.visitCode();
                set.visitVarInsn(Opcodes.ALOAD, 0);
                set.visitVarInsn(Opcodes.ILOAD, 1);
                set.visitMethodInsn(Opcodes.INVOKEVIRTUAL, FD, "set", "(I)V", false);
                set.visitInsn(Opcodes.RETURN);
                set.visitMaxs(0, 0);
                set.visitEnd();
                super.visitEnd();
            }
        }, 0);
        Path out = Paths.get(args[0], FD + ".class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}
