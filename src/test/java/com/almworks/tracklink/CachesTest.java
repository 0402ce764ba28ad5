/*
 * Tests three caches on their own. The file mapper must forget only the issue URLs it is told to.
 * The collections cache is tested with a dynamic proxy standing in for the issue cache, and must
 * pass on only the URLs no other collection still holds. The issue-info cache must write its data
 * file and read it back. The first test runs on the event thread after the host starts, and the
 * third sets the system path property before any cache is built.
 */
package com.almworks.tracklink;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoEvent;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCacheImpl;
import com.almworks.tracklink.filemonitoring.FileMapperImpl;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import idea.standin.HostFixture;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CachesTest {
  @Rule
  public HostFixture f = new HostFixture();

  @Test
  public void forgettingIssuesDropsOnlyTheirFileAssociations() throws Exception {
    // The host is started first because the lookup of Shop.java below goes through the project
    // folder the fixture sets up.
    f.start();
    HostFixture.edt(new Callable<Object>() {
      public Object call() {
        VirtualFile shop = LocalFileSystem.getInstance().findFileByIoFile(new File(f.project, "src/Shop.java"));
        FileMapperImpl mapper = new FileMapperImpl();
        mapper.associate(shop, Arrays.asList("u1", "u2"));
        mapper.forgetURLs(Collections.singleton("u1"));
        // Shop starts with two URLs, so forgetting u1 must leave exactly {u2} and not drop the
        // whole file entry.
        assertEquals(Collections.singleton("u2"), mapper.getURLs(shop));
        return null;
      }
    });
  }

  @Test
  public void forgettingACollectionKeepsTheIssuesOfOthers() {
    final List<Object> removed = new ArrayList<Object>();
    // Every method called on this proxy adds its first argument, read as a collection, to removed.
    // The test therefore sees every URL the collections cache passes to the issue cache.
    ArtifactInfoCache artifacts = (ArtifactInfoCache) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ArtifactInfoCache.class},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) {
          removed.addAll((Collection) args[0]);
          return null;
        }
      });
    CollectionsCacheImpl cache = new CollectionsCacheImpl(artifacts);
    cache.store(collection("a"), Arrays.asList("u1", "u2"));
    cache.store(collection("b"), Arrays.asList("u2", "u3"));
    cache.forgetCollection("a");
    // u2 is still held by collection b, so only u1 is expected to reach the issue cache.
    assertEquals(Arrays.asList("u1"), removed);
    assertNull(cache.restore("a"));
    // restore gives a pair whose first element is the stored CollectionData; a forgotten id gives
    // null instead.
    assertEquals("b", cache.restore("b").getFirst().getCollectionId());
  }

  static CollectionData collection(String id) {
    // The id also serves as the collection's name under COLLECTION_NAME, so the stored data can be
    // told apart by either.
    return new CollectionData(id, true, Collections.singletonMap(CollectionData.COLLECTION_NAME, id));
  }

  @Test
  public void onlyLoadedIssuesAreKeptInTheDataFile() throws Exception {
    // the host stand-in's system folder of the test run; openapi's PathManager keeps the first one
    File system = new File("target/test-standin/system");
    new File(system, "Tracklink").mkdirs();
    System.setProperty("idea.system.path", system.getAbsolutePath());
    // invokeAndWait wraps anything the runnable throws, failed assertions included, in an
    // InvocationTargetException, so a failure on the event thread still fails the test.
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        ArtifactInfoCacheImpl cache = new ArtifactInfoCacheImpl();
        cache.onEvent(new ArtifactInfoEvent(info("u1", ArtifactInfoStatus.OK, "Loaded")));
        cache.onEvent(new ArtifactInfoEvent(info("u2", ArtifactInfoStatus.NO_ARTIFACT, "Missing")));
        cache.writeExternal();
        // A fresh cache that reads the file shows what was saved. u1, loaded with OK, keeps its
        // status and summary; u2, reported as NO_ARTIFACT, comes back with a snapshot whose status
        // is null.
        ArtifactInfoCacheImpl again = new ArtifactInfoCacheImpl();
        again.readExternal();
        assertEquals("Loaded", again.getArtifactInfoSnapshot("u1").getPresentation(GenericKeys.SUMMARY));
        assertEquals(ArtifactInfoStatus.OK, again.getArtifactInfoSnapshot("u1").getStatus());
        assertNull(again.getArtifactInfoSnapshot("u2").getStatus());
      }
    });
  }

  /**
   * A minimal ArtifactInfo with a fixed timestamp of 5 whose only presentation key is the summary;
   * any other key gives null.
   */
  static ArtifactInfo info(final String url, final ArtifactInfoStatus status, final String summary) {
    return new ArtifactInfo() {
      public String getUrl() {
        return url;
      }

      public ArtifactInfoStatus getStatus() {
        return status;
      }

      public long getTimestamp() {
        return 5;
      }

      public <T> T getPresentation(ArtifactPresentationKey<T> key) {
        return GenericKeys.SUMMARY.equals(key) ? (T) summary : null;
      }

      public Collection<ArtifactPresentationKey> getApplicableKeys() {
        return Collections.<ArtifactPresentationKey>singleton(GenericKeys.SUMMARY);
      }
    };
  }
}
