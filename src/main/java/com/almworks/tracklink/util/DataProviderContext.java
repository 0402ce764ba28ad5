/*
 * Adapts a DataProvider to the DataContext interface, so code that expects a context can read from
 * a provider. Each getData lookup is forwarded to the wrapped provider unchanged.
 */
package com.almworks.tracklink.util;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import org.jetbrains.annotations.Nullable;

public class DataProviderContext implements DataContext {
  private final DataProvider myProvider;

  public DataProviderContext(DataProvider provider) {
    myProvider = provider;
  }

  @Override
  public @Nullable Object getData(String dataId) {
    return myProvider.getData(dataId);
  }
}
