// Part of the host stand-in (stubs/): the project's files as IDEA's VirtualFiles, the local file
// system, file types and file statuses.
package idea.standin;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Java's File API backs IDEA's local virtual files, file types and file statuses here, reading the
 * disk on every call and firing no file-system events.
 */
public class HostFiles {
  private final Map<File, HostFile> myFiles = new HashMap<File, HostFile>();
  final LocalFileSystem myFileSystem = Stand.of(LocalFileSystem.class, this);
  private final Map<String, FileType> myTypes = new HashMap<String, FileType>();

  HostFiles(Host host) {
    host.myAppServices.put(LocalFileSystem.class, myFileSystem);
    host.myAppServices.put(VirtualFileManager.class, Stand.of(VirtualFileManager.class, this));
    host.myAppServices.put(FileTypeManager.class, Stand.of(FileTypeManager.class, this));
    host.myProjectServices.put(FileStatusManager.class, Stand.of(FileStatusManager.class, this));
    // the IDE's encoding option, which VirtualFile.getCharset() falls back on
    host.myAppServices.put(com.intellij.openapi.vfs.CharsetSettings.class, Stand.of(com.intellij.openapi.vfs.CharsetSettings.class, new Object() {
      public String getCharsetName() {
        return "UTF-8";
      }
    }));
  }

  /** The same VirtualFile for the same path, while the file exists. */
  public synchronized VirtualFile findFile(File file) {
    file = file.getAbsoluteFile();
    if (!file.exists())
      return null;
    HostFile result = myFiles.get(file);
    if (result == null) {
      result = new HostFile(file);
      myFiles.put(file, result);
    }
    return result;
  }

  // LocalFileSystem and VirtualFileManager

  public VirtualFile findFileByIoFile(File file) {
    return findFile(file);
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return findFile(file);
  }

  public VirtualFile findFileByPath(String path) {
    return findFile(new File(path));
  }

  public VirtualFile findFileByUrl(String url) {
    return url.startsWith("file://") ? findFile(new File(url.substring("file://".length()))) : null;
  }

  public String getProtocol() {
    return "file";
  }

  // FileTypeManager: a plain text type named after the extension

  public synchronized FileType getFileTypeByFile(VirtualFile file) {
    return getFileTypeByFileName(file.getName());
  }

  /**
   * Each extension gets its own made-up type here, unlike IDEA, which maps names to registered
   * file types and returns an unknown type for names it does not recognise.
   */
  public synchronized FileType getFileTypeByFileName(String name) {
    int dot = name.lastIndexOf('.');
    final String extension = dot < 0 ? "" : name.substring(dot + 1);
    FileType type = myTypes.get(extension);
    if (type == null) {
      type = Stand.of(FileType.class, new Object() {
        public String getName() {
          return extension.length() == 0 ? "PLAIN_TEXT" : extension.toUpperCase();
        }

        public String getDescription() {
          return getName();
        }

        public String getDefaultExtension() {
          return extension;
        }

        public String getCharset(VirtualFile file) {
          return "UTF-8";
        }
      });
      myTypes.put(extension, type);
    }
    return type;
  }

  /** IDEA's file statuses and difference kinds, which openapi creates through PeerFactory. */
  public static class StatusFactory {
    public FileStatus createFileStatus(final String id, final String description, final java.awt.Color color) {
      return Stand.of(FileStatus.class, new Object() {
        public String getText() {
          return description;
        }

        public java.awt.Color getColor() {
          return color;
        }

        public String toString() {
          return id;
        }
      });
    }

    private com.intellij.openapi.vcs.checkin.DifferenceType difference(final String name, final FileStatus status) {
      return Stand.of(com.intellij.openapi.vcs.checkin.DifferenceType.class, new Object() {
        public String getDisplayName() {
          return name;
        }

        public FileStatus getFileStatus() {
          return status;
        }

        public String toString() {
          return name;
        }
      });
    }

    public com.intellij.openapi.vcs.checkin.DifferenceType createDifferenceTypeInserted() {
      return difference("Inserted", FileStatus.ADDED);
    }

    public com.intellij.openapi.vcs.checkin.DifferenceType createDifferenceTypeDeleted() {
      return difference("Deleted", FileStatus.DELETED);
    }

    public com.intellij.openapi.vcs.checkin.DifferenceType createDifferenceTypeNotChanged() {
      return difference("Not changed", FileStatus.NOT_CHANGED);
    }

    public com.intellij.openapi.vcs.checkin.DifferenceType createDifferenceTypeModified() {
      return difference("Modified", FileStatus.MODIFIED);
    }
  }

  // FileStatusManager

  public FileStatus getStatus(VirtualFile file) {
    // This stub returns NOT_CHANGED for every file, whereas IDEA's FileStatusManager reports each
    // file's real version-control status.
    return FileStatus.NOT_CHANGED;
  }

  public String toString() {
    return "file";
  }

  class HostFile extends VirtualFile {
    private final File myFile;

    HostFile(File file) {
      myFile = file;
    }

    public String getName() {
      return myFile.getName();
    }

    public VirtualFileSystem getFileSystem() {
      return myFileSystem;
    }

    public String getPath() {
      return myFile.getPath();
    }

    public String getUrl() {
      return "file://" + getPath();
    }

    public boolean isWritable() {
      return myFile.canWrite();
    }

    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    public boolean isValid() {
      return myFile.exists();
    }

    public VirtualFile getParent() {
      return myFile.getParentFile() == null ? null : findFile(myFile.getParentFile());
    }

    public VirtualFile[] getChildren() {
      File[] files = myFile.listFiles();
      if (files == null)
        return new VirtualFile[0];
      Arrays.sort(files);
      VirtualFile[] result = new VirtualFile[files.length];
      for (int i = 0; i < files.length; i++)
        result[i] = findFile(files[i]);
      return result;
    }

    public OutputStream getOutputStream(Object requestor, long stamp, long timeStamp) throws IOException {
      // This stub ignores the requestor and both stamps and writes straight to disk, unlike IDEA,
      // which checks the modification stamp and fires file-change events.
      return new FileOutputStream(myFile);
    }

    public byte[] contentsToByteArray() throws IOException {
      return Files.readAllBytes(myFile.toPath());
    }

    public long getTimeStamp() {
      return myFile.lastModified();
    }

    public long getModificationStamp() {
      // This stub returns the disk's last-modified time, unlike IDEA, whose modification stamp is
      // a counter raised on every change.
      return myFile.lastModified();
    }

    public long getLength() {
      return myFile.length();
    }

    public void refresh(boolean async, boolean recursive, Runnable postRunnable) {
      // Nothing is rescanned and the callback runs at once, even when async is true, unlike IDEA's
      // refresh.
      if (postRunnable != null)
        postRunnable.run();
    }

    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(contentsToByteArray());
    }

    public String toString() {
      return getPath();
    }
  }
}
