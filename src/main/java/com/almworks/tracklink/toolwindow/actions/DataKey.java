/*
 * Typed wrappers around string data ids: getData looks the id up in a DataContext and casts the
 * value to the key's type, while the nested Array variant returns an array value as a List.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DataKey<T> {
  public static final DataKey<Project> PROJECT = create("project");
  public static final Array<VirtualFile> VIRTUAL_FILE_ARRAY = createArray("virtualFileArray");

  private final String myDataId;

  public DataKey(String dataId) {
    myDataId = dataId;
  }

  @Nullable
  public T getData(DataContext dataContext) {
    return (T) getRawData(dataContext);
  }

  @Nullable
  protected Object getRawData(DataContext dataContext) {
    return dataContext.getData(myDataId);
  }

  public static <T> DataKey<T> create(String dataId) {
    return new DataKey<T>(dataId);
  }

  public static <T> Array<T> createArray(String dataId) {
    return new Array<T>(dataId);
  }


  public static class Array<T> extends DataKey<List<T>> {

    public Array(String dataId) {
      super(dataId);
    }

    public List<T> getData(DataContext dataContext) {
      // The raw value is expected to be an array; Arrays.asList wraps it as a fixed-size list
      // backed by that array, and a missing value gives null.
      T[] array = (T[]) getRawData(dataContext);
      return array != null ? Arrays.asList(array) : null;
    }
  }
}
