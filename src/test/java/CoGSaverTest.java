/*
 * Tests run the real CoGSaver window on the Swing event thread and act as a user would: each test
 * clears the stored save location, writes a fake game file into a temporary folder, builds the
 * frame, and then clicks buttons and answers the file choosers they open. press only queues a
 * click, so the test thread stays free while a chooser waits for an answer. chooser finds that
 * chooser by polling the open windows, and answer fills it in and approves it. log first waits for
 * queued events to run and then reads the frame's text area. tearDown disposes every window so
 * that no frame or chooser carries over into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real window: buttons are pressed and file choosers answered as a user would. */
public class CoGSaverTest
{
  private static final String NO_GAME =
      "ERROR!  Please select your game's save file by clicking 'Select Game'";
  /**
   * Game contents that the copy tests compare byte for byte; it holds a stats name and a
   * sceneName.
   */
  private static final byte[] GAME =
      "{\"stats\":\n{\"name\":\"Alice\"},\"sceneName\":\"chapter2\"}".getBytes();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final Preferences prefs = Preferences.userNodeForPackage(CoGSaver.class);
  private CoGSaver frame;
  private File remote;
  private File game;

  @Before
  public void setUp() throws Exception
  {
    // Preferences persist in the user node between runs, so each test starts as a first run unless
    // startWithGame stores the path again.
    prefs.remove("saveLocation");
    remote = tmp.newFolder("remote");
    // This name matches the storePS<gamename>PSstate pattern that the app's selection error asks
    // for.
    game = new File(remote, "storePSgamePSstate");
    Files.write(game.toPath(), GAME);
  }

  @After
  public void tearDown() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  private void start() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> frame = new CoGSaver());
  }

  /** Starts with the game already chosen, as a later run does. */
  private void startWithGame() throws Exception
  {
    prefs.put("saveLocation", game.getPath());
    start();
  }

  private String log() throws Exception
  {
    // An empty invokeAndWait returns only after the events queued before it have run, such as a
    // click queued by press.
    SwingUtilities.invokeAndWait(() -> { });
    return find(frame, JTextArea.class, null).getText();
  }

  private void press(String button) throws Exception
  {
    AbstractButton b = find(frame, AbstractButton.class, button);
    // invokeLater rather than invokeAndWait keeps the test thread free if the click opens a
    // chooser that waits for an answer.
    SwingUtilities.invokeLater(b::doClick);
  }

  /** Waits for the file chooser that a pressed button opens. */
  private JFileChooser chooser() throws Exception
  {
    JFileChooser chooser = null;
    // Polls up to 100 times with a 100 ms sleep, about ten seconds, and returns null if no showing
    // window holds a chooser.
    for (int i = 0; chooser == null && i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (chooser == null && w.isShowing())
          chooser = find(w, JFileChooser.class, null);
    return chooser;
  }

  /** Answers the open file chooser: types name (unless null) and presses its approve button. */
  private void answer(String name) throws Exception
  {
    final JFileChooser c = chooser();
    SwingUtilities.invokeAndWait(() -> {
      if (name != null)
        find(c, JTextField.class, null).setText(name);
      // The approve button is looked up by the text the chooser's UI reports, so the test does not
      // depend on the dialog's wording.
      find(c, AbstractButton.class, c.getUI().getApproveButtonText(c)).doClick();
    });
    SwingUtilities.invokeAndWait(() -> { }); // lets the pressed button's action finish
  }

  /**
   * Searches depth first and returns the first match; text is compared only when given, and the
   * cast means text must be passed only when looking for buttons.
   */
  private static <T extends Component> T find(Component root, Class<T> type, String text)
  {
    if (type.isInstance(root)
        && (text == null || text.equals(((AbstractButton) root).getText())))
      return type.cast(root);
    if (root instanceof Container)
      for (Component child : ((Container) root).getComponents())
      {
        T found = find(child, type, text);
        if (found != null)
          return found;
      }
    return null;
  }

  @Test
  public void firstStartAsksForAGameAndEveryActionRefuses() throws Exception
  {
    start();
    assertTrue(log().contains("No game selected!"));
    press("Select Game");
    // Cancelling closes the chooser without a choice, so no game is selected for the four presses
    // that follow.
    SwingUtilities.invokeAndWait(chooser()::cancelSelection);
    for (String button : new String[] {"Quicksave", "Quickload", "Create save", "Load Save"})
      press(button);
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of matches: four messages give five pieces.
    assertEquals(4, log().split(NO_GAME, -1).length - 1);
  }

  @Test
  public void selectGameStoresItAndAWrongFileIsRefused() throws Exception
  {
    start();
    press("Select Game");
    answer(game.getPath());
    assertEquals("CoG Saver - storePSgamePSstate", frame.getTitle());
    assertTrue(new File(remote, "saves").isDirectory());
    assertEquals(game.getCanonicalPath(), prefs.get("saveLocation", null));
    String log = log();
    assertTrue(log.contains("Quicksave file: " + new File(remote, "quicksave.cogsav").getCanonicalPath()));
    assertTrue(log.contains("Found 0 files."));

    File wrong = new File(remote, "notes.txt");
    Files.write(wrong.toPath(), GAME);
    press("Select Game");
    // A file that does not match the pattern clears the earlier choice: the title reverts and
    // Quicksave is refused.
    answer(wrong.getPath());
    assertEquals("CoG Saver", frame.getTitle());
    assertTrue(log().contains("ERROR: Please select only a 'storePS<gamename>PSstate' file."));
    press("Quicksave");
    assertTrue(log().endsWith(NO_GAME + "\n"));
  }

  @Test
  public void restartRestoresTheGameAndListsOnlyCogsavFiles() throws Exception
  {
    File saves = new File(remote, "saves");
    saves.mkdir();
    // The uppercase extension is still listed, while b.txt is skipped.
    new File(saves, "a.COGSAV").createNewFile();
    new File(saves, "b.txt").createNewFile();
    startWithGame();
    String log = log();
    assertTrue(log.contains("Custom saves directory: " + saves.getCanonicalPath()));
    assertTrue(log.contains("Found file: a.COGSAV"));
    assertFalse(log.contains("b.txt"));
    assertTrue(log.contains("Found 1 files."));
  }

  @Test
  public void quicksaveAndQuickloadCopyBothWays() throws Exception
  {
    startWithGame();
    File quick = new File(remote, "quicksave.cogsav");
    // Quickload before any quicksave exists fails and leaves the game file untouched.
    press("Quickload");
    assertTrue(log().contains("Load failed"));
    assertArrayEquals(GAME, Files.readAllBytes(game.toPath()));

    press("Quicksave");
    assertTrue(log().contains("Quicksaved"));
    assertArrayEquals(GAME, Files.readAllBytes(quick.toPath()));

    Files.write(game.toPath(), "later".getBytes());
    press("Quickload");
    assertTrue(log().endsWith("Loaded\n"));
    assertArrayEquals(GAME, Files.readAllBytes(game.toPath()));
  }

  @Test
  public void createSaveNamesItFromTheFirstNameAndTheScene() throws Exception
  {
    byte[] content = "{\"stats\":{\"firstname\":\"Bob\",\"name\":\"Alice\"},\"sceneName\":\"ch3\"}".getBytes();
    Files.write(game.toPath(), content);
    startWithGame();
    // The clock can pass into a new minute during the save, so the name may carry either the
    // earlier or the later timestamp.
    SimpleDateFormat format = new SimpleDateFormat("yy.MM.dd HH.mm");
    String before = format.format(new Date());
    press("Create save");
    // Passing null approves the name the chooser already holds.
    answer(null);
    // Called only to wait until the save action has finished.
    log();
    String after = format.format(new Date());
    File[] saved = new File(remote, "saves").listFiles();
    assertEquals(1, saved.length);
    String name = saved[0].getName();
    assertTrue(name, name.equals("Bob " + before + " ch3.cogsav")
                     || name.equals("Bob " + after + " ch3.cogsav"));
    assertArrayEquals(content, Files.readAllBytes(saved[0].toPath()));
  }

  @Test
  public void loadSaveCopiesTheChosenSaveOverTheGame() throws Exception
  {
    File saves = new File(remote, "saves");
    saves.mkdir();
    File old = new File(saves, "old.cogsav");
    Files.write(old.toPath(), "old".getBytes());
    startWithGame();
    press("Load Save");
    answer("old.cogsav");
    assertTrue(log().contains("Loaded: " + old.getCanonicalPath()));
    assertArrayEquals("old".getBytes(), Files.readAllBytes(game.toPath()));
  }
}
