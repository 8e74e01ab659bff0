/*
 * Imports a backup file into BackupImportStore, or with no FILE restores it from the cache, and
 * prints the state and the text, paged through chunk.
 * Usage: java -cp target/classes examples/ImportBackup.java CACHE [FILE]
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import jp.obtera.promptbuilder.BackupImportStore;

public class ImportBackup {
  public static void main(String[] args) throws IOException {
    BackupImportStore store = new BackupImportStore(new File(args[0]));
    if (args.length > 1) {
      long generation = store.reading();
      try (FileInputStream in = new FileInputStream(args[1])) {
        store.accept(in, generation);
      } catch (IOException e) {
        store.fail(generation, e.getMessage());
      }
      print(store);
    } else if (store.hasCache()) {
      store.restore(store.reading());
      System.out.println(store.clear(print(store)));
    }
  }

  /** Prints the state on one line and, when ready, the whole text; returns the token. */
  private static String print(BackupImportStore store) {
    BackupImportStore.State state = store.state();
    System.out.println(state.status + " " + state.length + " " + state.message);
    if ("ready".equals(state.status)) {
      StringBuilder text = new StringBuilder();
      for (String chunk; (chunk = store.chunk(state.token, text.length())) != null; ) {
        text.append(chunk);
      }
      System.out.println(text);
    }
    return state.token;
  }
}
