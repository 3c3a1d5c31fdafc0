package cc.diffusion.progression.android.utils;

/**
 * Rewrites each line of a text file downloaded by Utils.getTextFileFromWeb before it is saved.
 */
public interface LineProcessor {

    String processLine(String line);
}
