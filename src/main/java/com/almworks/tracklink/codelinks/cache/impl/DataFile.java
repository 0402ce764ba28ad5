/*
 * Wraps one data file with a write that keeps a backup: write renames the current file to a ".bak"
 * sibling, writes the new bytes, and then deletes the backup. The constructor renames a leftover
 * backup over the main file, so an interrupted write falls back to the previous content. The class
 * also holds a dirty flag for its owner and helpers that derive or randomly pick file names in a
 * directory.
 */
package com.almworks.tracklink.codelinks.cache.impl;

import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.jetbrains.annotations.NonNls;

public class DataFile {
  @NonNls
  private static final String BACKUP_SUFFIX = ".bak";
  private final File myStorage;
  private boolean myDirty = false;

  /**
   * A missing file is first created empty, along with its parent folders, before any backup is
   * restored over it.
   */
  public DataFile(File storage) throws IOException {
    myStorage = storage;
    if(!myStorage.exists()) {
      reset();
    }
    File bakFile = getBakFile();
    if(bakFile.exists()) {
      FileUtil.rename(bakFile, myStorage);
    }
  }

  /**
   * The order matters: a stale backup is removed, the current file becomes the backup, and the new
   * data is written. The backup is deleted only after the stream has closed.
   */
  public void write(byte[] data) throws IOException {
    File bakFile = getBakFile();
    if(bakFile.exists()) {
      if(!bakFile.delete())
        throw new IOException("Can't delete " + bakFile.getAbsolutePath());
    }
    if(myStorage.exists()) {
      FileUtil.rename(myStorage, bakFile);
    }
    FileOutputStream fileOutputStream = new FileOutputStream(myStorage);
    try {
      fileOutputStream.write(data);
    } finally {
      fileOutputStream.close();
    }
    // A false result from delete is an error only if the backup still exists.
    if(!bakFile.delete() && bakFile.exists())
      throw new IOException("Can't delete " + bakFile.getAbsolutePath());
    // The flag is cleared only after every step has succeeded.
    myDirty = false;
  }

  public void setDirty() {
    myDirty = true;
  }

  public boolean isDirty() {
    return myDirty;
  }

  public byte[] read() throws IOException {
    return FileUtil.loadFileBytes(myStorage);
  }

  public DataInputStream getInputStream() throws IOException {
    return new DataInputStream(read());
  }

  public String getReferenceName() {
    // Without the extension, which fromConfig appends again.
    String name = myStorage.getName();
    // With DAT_EXTENSION "dat" and no dot, "artifacts.dat" gives "artifacts.", and fromConfig adds
    // "dat" to rebuild "artifacts.dat".
    return name.endsWith(DAT_EXTENSION) ? name.substring(0, name.length() - DAT_EXTENSION.length()) : name;
  }

  private File getBakFile() {
    return new File(myStorage.getParentFile(), myStorage.getName() + BACKUP_SUFFIX);
  }

  @NonNls private static final String DAT_EXTENSION = "dat";
  public static DataFile fromConfig(String name, File dir, @NonNls String prefix) throws IOException {
    return new DataFile(fileFromConfig(name, dir, prefix, DAT_EXTENSION));
  }

  public static DataFile newUnique(File dir, @NonNls String prefix, int seed) throws IOException {
    return new DataFile(newUniquFile(dir, prefix, DAT_EXTENSION, seed));
  }

  /**
   * A null name gives seed 0 (System.identityHashCode(null) is 0), so the candidate names follow
   * one fixed sequence.
   */
  public static File fileFromConfig(String name, File dir, String prefix, String ext) {
    if(name != null) {
      return new File(dir, name + ext);
    } else {
      return newUniquFile(dir, prefix, ext, System.identityHashCode(name));
    }
  }

  /**
   * The same seed yields the same candidate sequence, for example prefix + "-1155869325.dat" when
   * the int is negative. The loop has no limit and returns the first name that does not exist yet.
   */
  public static File newUniquFile(File dir, String prefix, String ext, int seed) {
    Random rnd = new Random(seed);
    for(;;) {
      File newFile = new File(dir, prefix + rnd.nextInt() + "." + ext);
      if(newFile.exists())
        continue;
      return newFile;
    }
  }

  public long length() {
    return myStorage.length();
  }

  /**
   * A file without a parent folder causes an unchecked exception. A failure of createNewFile is
   * ignored, so the file may still be missing afterwards.
   */
  public void reset() {
    myStorage.delete();
    File parentFile = myStorage.getParentFile();
    if(parentFile == null) {
      throw new RuntimeException(myStorage.getAbsolutePath());
    }
    parentFile.mkdirs();
    try {
      myStorage.createNewFile();
    } catch(IOException e) {
      // ignored
    }
  }
}
