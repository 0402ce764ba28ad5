/*
 * A Swing panel that answers data lookups first from its own key-value map, then from the added
 * providers in the order they were registered. The first non-null result wins, so the panel's own
 * entries shadow the providers and earlier providers shadow later ones. A null result means no
 * source had the key.
 */
package com.almworks.tracklink.util;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.util.containers.HashMap;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class DataProvidingPanel extends JPanel implements DataProvider {
  private final Map<String, Object> myOwnData = new HashMap<String, Object>();
  private final List<DataProvider> myProviders = new ArrayList<DataProvider>();

  public DataProvidingPanel(LayoutManager layout) {
    super(layout);
  }

  @Nullable
  public Object getData(String dataId) {
    Object data = myOwnData.get(dataId);
    if (data != null)
      return data;
    for (DataProvider provider : myProviders) {
      data = provider.getData(dataId);
      if (data != null)
        return data;
    }
    return null;
  }

  public void putData(String id, Object data) {
    // A null value removes the key, so the map never holds nulls and lookup falls through to the
    // providers for that key.
    if (data != null)
      myOwnData.put(id, data);
    else
      myOwnData.remove(id);
  }

  public void addProvider(DataProvider provider) {
    myProviders.add(provider);
  }
}
