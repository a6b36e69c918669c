package co.dorvalin.cmsmobile.zebra;

/**
 * Called from the print thread when printing ends.
 */
public interface IPrintCallback {

    /**
     * @param message null or empty when printing finished, otherwise what went wrong
     */
    void PrintCompleted(String message);
}
