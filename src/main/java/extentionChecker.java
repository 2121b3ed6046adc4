/*
 * Accepts a file name only when it ends in .cogsav, ignoring letter case.
 */
import java.io.File;
import java.io.FilenameFilter;

public class extentionChecker implements FilenameFilter {
    public boolean accept(File dir, String name) {
        if (name.toLowerCase().endsWith(".cogsav")) return true;
        return false;
    }
}
