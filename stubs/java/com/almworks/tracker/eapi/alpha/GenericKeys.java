// Part of the tracker API stand-in (stubs/): the API is not served by any registry.
package com.almworks.tracker.eapi.alpha;

public class GenericKeys {
  public static final ArtifactPresentationKey<String> ID = new ArtifactPresentationKey<String>("id", String.class);
  public static final ArtifactPresentationKey<String> SUMMARY = new ArtifactPresentationKey<String>("summary", String.class);
  public static final ArtifactPresentationKey<String> SHORT_DESCRIPTION_HTML = new ArtifactPresentationKey<String>("shortDescriptionHtml", String.class);
  public static final ArtifactPresentationKey<String> LONG_DESCRIPTION_HTML = new ArtifactPresentationKey<String>("longDescriptionHtml", String.class);

  /** The key saved under the given name, as getName() gave it. */
  public static <T> ArtifactPresentationKey<T> fromExternalForm(String name, Class<T> valueClass) {
    return new ArtifactPresentationKey<T>(name, valueClass);
  }
}
