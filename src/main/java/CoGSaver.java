/*
 * Swing window that backs up and restores a game's state file by copying the whole file. The user
 * picks the state file through changeGame, and its path is kept under the "saveLocation"
 * preference. updateGame then derives a saves folder and a quicksave file beside it, and each
 * button handler copies between those files and the state file. The quick actions always use one
 * fixed quicksave file, while the permanent ones let the user name or pick a .cogsav file, with
 * parseSave suggesting a name from the save's contents. All progress and errors go to the
 * timestamped log in the left pane.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

import org.apache.commons.io.FileUtils;

/**
 * All paths are fields shared by the handlers, so each handler sees whatever the last updateGame
 * or changeGame call set.
 */
public class CoGSaver extends JFrame
{
  private JTextArea mainMessage = new JTextArea();     // The text shown in the left section
  private File[] savesList;                            // The list of saved games in the saves folder
  private Preferences cogsavprops =                    // Get local properties for this program
                              Preferences.userNodeForPackage(CoGSaver.class);
  /**
   * Null means no game is chosen; every copy handler checks this first and only logs an error in
   * that case.
   */
  private File saveLocation = null;                    // The location of the save file for the game
  private File saveFolder = null;                      // The location of this save file's /saves/ folder
  private File quickSaveLocation = null;              // The location of this save file's quicksave

  /**
   * Builds the log pane and the button column and wires each button to one handler. It then
   * restores the last chosen state file from preferences so that updateGame can derive the
   * companion paths.
   */
  CoGSaver()
  {
    /* Build the graphical User Interface */
    setSize(600,200);
    setTitle("CoG Saver");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setIconImage(new ImageIcon("icon.gif").getImage());
    setLayout(new BorderLayout());
    JScrollPane mainPanelLeft = new JScrollPane(mainMessage);
    mainPanelLeft.setBorder(BorderFactory.createEtchedBorder());
    JPanel buttonPanel = new JPanel(new GridLayout(5, 1));
    JButton buttonQuickSave = new JButton("Quicksave");
    JButton buttonQuickLoad = new JButton("Quickload");
    JButton buttonSave = new JButton("Create save");
    JButton buttonLoad = new JButton("Load Save");
    JButton buttonChGam = new JButton("Select Game");
    buttonPanel.add(buttonQuickSave);
    buttonPanel.add(buttonQuickLoad);
    buttonPanel.add(buttonSave);
    buttonPanel.add(buttonLoad);
    buttonPanel.add(buttonChGam);
    buttonQuickSave.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        quickSave();
      }
    });
    buttonQuickLoad.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        quickLoad();
      }
    });
    buttonLoad.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        loadPermSave();
      }
    });
    buttonChGam.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The title shows the chosen file name, or the bare program name when none is set.
        setTitle(changeGame());
      }
    });
    buttonSave.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        createPermSave();
      }
    });
    JPanel mainPanelRight = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // A NORTH anchor with weighty 1.0 gives the spare height to the cell and pins the buttons to
    // its top instead of centring them.
    c.anchor = GridBagConstraints.NORTH;
    c.weighty = 1.0;
    mainPanelRight.add(buttonPanel, c);
    add(mainPanelLeft, BorderLayout.CENTER);
    add(mainPanelRight, BorderLayout.EAST);
    setVisible(true);
    // ALWAYS_UPDATE moves the caret on every append, so the scroll pane follows the newest log
    // line.
    DefaultCaret caret = (DefaultCaret)mainMessage.getCaret();
    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

    /* Initialize local settings */
    if (cogsavprops.get("saveLocation", null) != null)
      saveLocation = new File(cogsavprops.get("saveLocation", null));
    updateGame();
  }

  /**
   * Lists the .cogsav files directly inside saveFolder into savesList and logs each name and the
   * count. It does nothing until updateGame has set saveFolder.
   */
  private void generateSavesArray()
  {
    /* Find all the .cogsav files in the saves folder
         and add them to an array */
    extentionChecker acceptableTypes = new extentionChecker();
    if (saveFolder != null)
    {
      savesList = saveFolder.listFiles(acceptableTypes);
      for (int filenum = 0; filenum < savesList.length; filenum++)
        appendMessage("Found file: " + savesList[filenum].getName());
      appendMessage("Found " + savesList.length + " files.");
    }
  }

  /**
   * Each entry goes on its own line, prefixed with the local time in brackets in HH:mm:ss form.
   */
  private void appendMessage(String msg)
  { // Add text to the text area
    Date clock = new Date();
    SimpleDateFormat clockFormat = new SimpleDateFormat ("HH:mm:ss");
    mainMessage.append("[" + clockFormat.format(clock) + "] " + msg + "\n");
  }

  /**
   * Lets the user pick the game's state file and returns the window title to show. A name ending
   * in PSstate is kept, stored in preferences and passed to updateGame. Any other pick clears
   * saveLocation and logs instructions, and cancelling leaves everything unchanged.
   */
  private String changeGame()
  {
    /* Show a dialogue for the user to select where is the save file */
    JFileChooser chooser = new JFileChooser();
    File lastGame = new File(cogsavprops.get("saveLocation", ""));
    chooser.setCurrentDirectory(lastGame);
    chooser.setDialogTitle("Select a 'storePS<gamename>PSstate' file:");
    int chosen = chooser.showOpenDialog(null);
    if (chosen == JFileChooser.APPROVE_OPTION)
    { // User selected a file
      saveLocation = chooser.getSelectedFile();
      appendMessage("Selected " + saveLocation);
      String saveString = ""+saveLocation;
      // Keeps the last seven characters, the length of "PSstate"; for example,
      // storePSmygamePSstate passes and storePSmygamePSstate.bak does not.
      saveString = saveString.substring(saveString.length() - 7);
      if (saveString.equals("PSstate"))
      {
        // The path is stored as a string so the constructor and updateGame can restore it on the
        // next run.
        cogsavprops.put("saveLocation", ""+saveLocation); // Store properties locally
        updateGame();
        return "CoG Saver - " + saveLocation.getName();
      }
      else
      {
        // The preference still holds the previous path, so a later updateGame call would restore
        // it; until then the copy handlers treat no game as chosen.
        saveLocation = null;
        appendMessage("");
        appendMessage("");
        appendMessage("ERROR: Please select only a 'storePS<gamename>PSstate' file.");
        appendMessage("This file may be found in:");
        appendMessage("'\\Steam\\userdata\\<yourSteamID#>\\<SteamGame#>\\remote'");
        appendMessage("The file selected MUST be the one that ends with \"PSstate\" only!");
      }
    }

    return saveLocation == null ? "CoG Saver" : "CoG Saver - " + saveLocation.getName();
  }

  private void updateGame()
  { /* Assumes saveLocation will be in the form:
            remote/storePS<game>PSstate
       It will make the subdirectory:
            /saves
       It will instantiate quickSaveLocation to:
            quicksave.cogsav
    */
    if (cogsavprops.get("saveLocation", null) != null)
      saveLocation = new File(cogsavprops.get("saveLocation", null));
    // Because the preference is re-read just above, the paths below derive from the last file
    // accepted by changeGame, if there is one.
    if (saveLocation != null)
    {
      try{
        saveLocation = new File(saveLocation.getCanonicalPath());
        // Appending /../ and canonicalizing names a sibling of the state file. The second
        // getCanonicalPath stores that resolved form, so the logs and choosers show the path
        // without the .. step.
        saveFolder = new File(saveLocation.getCanonicalPath()+"/../saves");
        saveFolder = new File(saveFolder.getCanonicalPath());
        // Creates the folder and any missing parents before generateSavesArray lists it.
        saveFolder.mkdirs();
        appendMessage("Custom saves directory: " + saveFolder.getCanonicalPath());
        quickSaveLocation = new File(saveLocation.getCanonicalPath() + "/../quicksave.cogsav");
        quickSaveLocation = new File(quickSaveLocation.getCanonicalPath());
        appendMessage("Quicksave file: " + quickSaveLocation.getCanonicalPath());
        generateSavesArray();
      }
      catch (Exception e)
      {
        // getCanonicalPath can throw IOException. Fields assigned before the failing step keep
        // their new values, and the rest keep their old ones.
        appendMessage("Error: " + e.getMessage());
        appendMessage("Failed to use " + saveLocation + " as a base file!");
      }
    }
    else
    {
      appendMessage("No game selected!  Please select a save file location by");
      appendMessage("    clicking \"Select Game\" and choosing a ");
      appendMessage("    storePS<gamename>PSstate file!");
    }
  }

  /**
   * Copies the quicksave over the game's state file, replacing what the game will read next.
   */
  private void quickLoad()
  { // Loads the quicksave
    if (saveLocation != null)
    {
      try
      {
        FileUtils.copyFile(quickSaveLocation, saveLocation);
        appendMessage("Loaded");
      }
      catch (IOException e)
      {
         appendMessage("Error: " + e.getMessage());
         appendMessage("Load failed");
      }
    }
    else
      appendMessage("ERROR!  Please select your game's save file by clicking 'Select Game'");
  }

  /**
   * Copies the game's state file onto the single quicksave file, so each quicksave replaces the
   * previous one.
   */
  private void quickSave()
  { // Saves to quicksave
    try
    {
      if (saveLocation != null)
      {
        FileUtils.copyFile(saveLocation, quickSaveLocation);
        appendMessage("Quicksaved");
      }
      else
        appendMessage("ERROR!  Please select your game's save file by clicking 'Select Game'");
    }
    catch (IOException e)
    {
       appendMessage("Error: " + e.getMessage());
       appendMessage("Quicksave failed");
    }
  }

  /**
   * Copies the state file to a .cogsav file chosen in a save dialog that opens in saveFolder, with
   * the text from parseSave as the suggested name.
   */
  private void createPermSave()
  {
    if (saveLocation != null)
    {
      String fileSuggestion = parseSave();
      /* Show a dialogue for the user to select where to create the new save */
      JFileChooser chooser = new JFileChooser(saveFolder);
      
      chooser.setSelectedFile(new File (fileSuggestion));
      int chosen = chooser.showSaveDialog(null);
      if (chosen == JFileChooser.APPROVE_OPTION)
      { // User selected a file
        File newSave = chooser.getSelectedFile();
        // ".cogsav" is added unless the name has it, so the load filter and extentionChecker match
        // the new file and a chosen existing save is replaced.
        String saveName = newSave.toString();
        // accept reads only the name, so passing null for the directory has no effect. The check
        // lowercases the name, so run1.COGSAV is kept as typed while run1 becomes run1.cogsav.
        if (!new extentionChecker().accept(null, saveName))
          saveName = saveName.concat(".cogsav");
        File outputFile = new File(saveName);
        try
        {
          FileUtils.copyFile(saveLocation, outputFile);
          appendMessage("Saved to " + saveName);
        }
        catch (IOException e)
        {
           appendMessage("Error: " + e.getMessage());
           appendMessage("Save failed");
        }
      }
    }
    else
      appendMessage("ERROR!  Please select your game's save file by clicking 'Select Game'");
  }

  /**
   * Builds a suggested save name from the first player name and the first scene name found in the
   * state file, plus the current time. Read errors are logged, but a suggestion is still returned.
   */
  private String parseSave()
  {
    appendMessage("Parsing current save...");

    String name = null;
    String scene = null;

    /* Read through the save looking for 'name' and 'sceneName' */
    try {
      Scanner scanner = new Scanner(saveLocation);
      /* Split the file into its entries using commas and opening braces. */
      scanner.useDelimiter("[,{]");
      while (scanner.hasNext())
      {
        String currentLine = scanner.next();
        Scanner innerScanner = new Scanner(currentLine);
        /* Parse these lines for '"name"' and '"sceneName"' */
        innerScanner.useDelimiter("\"");
        if (innerScanner.hasNext())
        {
          String currentWord = innerScanner.next();
          // In Java, | binds tighter than &&, so the null check applies to both keys and whichever
          // of name or firstname appears first wins.
          if (currentWord.equals("name") | currentWord.equals("firstname")
              && name == null)
          {
            innerScanner.next(); // This skips the ':'
            name = innerScanner.next();
          }
          else if (currentWord.equals("sceneName") && scene == null)
          {
            innerScanner.next(); // This skips the ':'
            scene = innerScanner.next();
          }
        }
        innerScanner.close();
      }
      scanner.close();
    }
    catch (IOException e)
    {
       appendMessage("Error: " + e.getMessage());
       appendMessage("Save failed");
    }
    //Date format the current datetime for save
    Date saveDate = new Date();
    SimpleDateFormat formatter =new SimpleDateFormat("yy.MM.dd HH.mm");
    // A key that is never found stays null and prints as the text null. The result reads name,
    // then the time in yy.MM.dd HH.mm form, then scene.
    String returnVal = name + " " + formatter.format(saveDate) + " " + scene;
    appendMessage(returnVal);
    return returnVal;
  }

  /**
   * Copies the file the user picks, starting in saveFolder, over the game's state file. The
   * .cogsav filter is offered, but the all-files filter stays available.
   */
  private void loadPermSave()
  {
    if (saveLocation != null)
    {
      /* Show a dialogue for the user to select which save to load */
      JFileChooser chooser = new JFileChooser(saveFolder);
      chooser.addChoosableFileFilter(new FileNameExtensionFilter("CoG Saver Files","cogsav"));
      chooser.setAcceptAllFileFilterUsed(true);
      int chosen = chooser.showOpenDialog(null);
      if (chosen == JFileChooser.APPROVE_OPTION)
      { // User selected a file
        File newSave = chooser.getSelectedFile();
        try
        {
          FileUtils.copyFile(newSave, saveLocation);
          // Removes the remote\ segment from the logged path only; for example,
          // C:\x\remote\saves\a.cogsav is shown as C:\x\saves\a.cogsav.
          appendMessage("Loaded: " + newSave.toString().replace("remote\\", ""));
        }
        catch (IOException e)
        {
           appendMessage("Error: " + e.getMessage());
           appendMessage("Error loading save");
        }
      }
    }
    else
      appendMessage("ERROR!  Please select your game's save file by clicking 'Select Game'");
  }

  /**
   * Creates the window on the Swing event thread, where Swing components are meant to be built.
   */
  public static void main(String[] args)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new CoGSaver();
      }});
  }
}
