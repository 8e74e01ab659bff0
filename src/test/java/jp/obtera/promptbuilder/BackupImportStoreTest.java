/*
 * Tests BackupImportStore against a cache file in a fresh temporary folder for each test. Every
 * import follows the order the store expects: reading() hands out a generation, accept(stream,
 * generation) consumes the bytes, and state() reports the status, length, message and token. The
 * token returned on success is what chunk() and clear() check. When accept throws, its message
 * goes back through fail(generation, message), and the tests then check both the reported status
 * and whether the cache file still exists.
 */
package jp.obtera.promptbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupImportStoreTest {
  /**
   * Mixing Japanese and an emoji makes the UTF-8 byte count differ from the char count, so the
   * length check below shows that state.length counts chars.
   */
  private static final String JSON = "{\"title\":\"日本語のプロンプト 🎉\"}";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File cache;
  private BackupImportStore store;

  @Before
  public void setUp() {
    cache = new File(folder.getRoot(), "backup.json");
    store = new BackupImportStore(cache);
  }

  private static InputStream bytes(byte[] data) {
    return new ByteArrayInputStream(data);
  }

  /**
   * Takes a fresh generation for each import, so every call acts as a new, current read.
   */
  private BackupImportStore.State load(String text) throws IOException {
    store.accept(bytes(text.getBytes(StandardCharsets.UTF_8)), store.reading());
    return store.state();
  }

  @Test
  public void importMakesTextReadyAndSavesTheSameBytes() throws IOException {
    BackupImportStore.State state = load(JSON);
    assertEquals("ready", state.status);
    assertEquals(JSON.length(), state.length);
    assertFalse(state.token.isEmpty());
    assertArrayEquals(JSON.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(cache.toPath()));
    // The import must not leave a sibling .tmp file beside the cache.
    assertFalse(new File(folder.getRoot(), "backup.json.tmp").exists());
  }

  @Test
  public void chunkKeepsSurrogatePairsWholeAndRejectsOtherTokensAndOffsets() throws IOException {
    // CHUNK_CHARS-1 letters followed by a surrogate pair: a full-size first chunk would split the
    // emoji, so it must stop one char short and the second chunk returns the emoji with the b.
    String text = "a".repeat(BackupImportStore.CHUNK_CHARS - 1) + "😀b";
    String token = load(text).token;
    String first = store.chunk(token, 0);
    assertEquals(BackupImportStore.CHUNK_CHARS - 1, first.length());
    assertEquals("😀b", store.chunk(token, first.length()));
    assertNull(store.chunk("other", 0));
    assertNull(store.chunk(token, -1));
    // A null at the end offset is what ends the paging loop in the example's print.
    assertNull(store.chunk(token, text.length()));
  }

  @Test
  public void clearNeedsTheTokenThenDeletesTheCache() throws IOException {
    String token = load(JSON).token;
    assertFalse(store.clear("other"));
    assertEquals("ready", store.state().status);
    assertTrue(cache.isFile());
    assertTrue(store.clear(token));
    assertEquals("idle", store.state().status);
    assertFalse(cache.exists());
  }

  @Test
  public void restoreReloadsTheCacheWithoutRewritingIt() throws IOException {
    load(JSON);
    // Pins the modification time so that any rewrite during restore would show up below.
    assertTrue(cache.setLastModified(1_000_000_000_000L));
    BackupImportStore restored = new BackupImportStore(cache);
    assertTrue(restored.hasCache());
    restored.restore(restored.reading());
    BackupImportStore.State state = restored.state();
    assertEquals("ready", state.status);
    assertEquals(JSON, restored.chunk(state.token, 0));
    assertEquals(1_000_000_000_000L, cache.lastModified());
  }

  @Test
  public void badFilesThrowTheirOwnMessageAndFailDeletesTheCache() throws IOException {
    // The inputs are empty data, a lead byte followed by a non-continuation byte, one byte over
    // the limit, and no stream at all; messages[i] is the text expected for inputs[i].
    byte[][] inputs = {{}, {(byte) 0xC3, (byte) 0x28}, new byte[BackupImportStore.MAX_BYTES + 1], null};
    String[] messages = {"空のファイルです。バックアップJSONを選んでください。", "UTF-8のJSONファイルを選んでください。",
        "5MB以内のJSONファイルを選んでください。", "ファイルを開けませんでした。"};
    for (int i = 0; i < inputs.length; i++) {
      // Reloads so that a cache exists before each failure, making the deletion check meaningful.
      load(JSON);
      long generation = store.reading();
      try {
        store.accept(inputs[i] == null ? null : bytes(inputs[i]), generation);
        fail("accepted input " + i);
      } catch (IOException e) {
        assertEquals(messages[i], e.getMessage());
        store.fail(generation, e.getMessage());
      }
      assertEquals("error", store.state().status);
      assertEquals(messages[i], store.state().message);
      assertFalse(cache.exists());
    }
    // Exactly MAX_BYTES is still accepted, since each zero byte decodes to one char.
    store.accept(bytes(new byte[BackupImportStore.MAX_BYTES]), store.reading());
    assertEquals(BackupImportStore.MAX_BYTES, store.state().length);
  }

  @Test
  public void cancelStopsTheReadAndStaleFailuresAreDropped() throws IOException {
    load(JSON);
    long generation = store.reading();
    // Calls cancel() from inside read(), so the cancel lands in the middle of accept.
    InputStream cancelling = new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        store.cancel();
        return super.read(b, off, len);
      }
    };
    try {
      store.accept(cancelling, generation);
      fail("accepted after cancel");
    } catch (InterruptedIOException e) {
      // This failure uses the cancelled generation, and the state still shows the cancel message
      // rather than the exception's.
      store.fail(generation, e.getMessage());
    }
    assertEquals("cancelled", store.state().status);
    assertEquals("ファイルの選択をキャンセルしました。", store.state().message);
    assertFalse(cache.exists());
    load(JSON);
    // picking() after a successful import also removes the cache.
    store.picking();
    assertEquals("picking", store.state().status);
    assertFalse(cache.exists());
  }
}
