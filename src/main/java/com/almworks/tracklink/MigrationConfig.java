package com.almworks.tracklink;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings that earlier versions kept for the whole application; projects without link types of
 * their own take them over when they open.
 */
@State(
  name = "TrackLink.Migration",
  storages = {
    @Storage(id = "other", file = "$APP_CONFIG$/tracklink.xml")
  }
)
public class MigrationConfig implements ApplicationComponent, PersistentStateComponent<MigrationConfig> {
  // Null when the application file holds no model, which makes isNeedMigrate false.
  @Nullable
  public IssueLinkModel myModel;

  public boolean isNeedMigrate() {
    return myModel != null;
  }

  @Nullable
  public IssueLinkModel getModel() {
    return myModel;
  }

  // Returns itself, so the public myModel field is what gets saved.
  public MigrationConfig getState() {
    return this;
  }

  public void loadState(MigrationConfig state) {
    // The loaded state must not be null. Its model is taken over as the same object.
    myModel = state.myModel;
  }

  @NotNull
  public String getComponentName() {
    return "TrackLink.Migration";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }
}
