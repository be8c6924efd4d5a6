/*
 * Callback contract through which long file operations report progress, ask the user for text or
 * choices, show messages and poll for cancellation. The constants are the codes passed through
 * these calls.
 */
package com.android.tcplugins.FileSystem;

public interface ProgressEvent {
    public static final int CODE_UNDEFINED = -12345;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_RETRY = 1;

    /**
     * Choice codes overlap: CHOICE_NO and CHOICE_SKIP are both 0, and CHOICE_YES and CHOICE_CANCEL
     * are both 2, so a result must be read against the question that was asked.
     */
    public static final int CHOICE_NO = 0;
    public static final int CHOICE_YES = 2;

    public static final int CHOICE_SKIP = 0;
    public static final int CHOICE_ALL = 1;
    public static final int CHOICE_CANCEL = 2;
    public static final int CHOICE_OVERWRITE = 3;
    public static final int CHOICE_RENAME = 4;
    public static final int CHOICE_IGNORE = 5;

    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_FATAL = 4;
    public static final int LEVEL_DEBUG = 5;
    /**
     * FLAG_SILENT is 128, a bit above every level value (1 to 5) and FLAG_ASK (7).
     */
    public static final int FLAG_ASK = 7;
    public static final int FLAG_SILENT = 128;

    public abstract int reportProgress(String sourcePath, long size, long totalSize, String targetPath, long done,
                                       long total, int mode);

    public String promptInput(String caption, String prompt, String defaultText, int flags);

    public void dismissDialog();

    public int askChoice(String mbxAsk, String inputString, int showButtons);

    public boolean reportCurrentFile(String source, String dest);

    public boolean reportPercent(int percent);

    public boolean reportTotalPercent(int percent);

    public void showMessage(String title, String message);

    public void setBusy(boolean busy);

    public boolean isCancelled();

    public String getActionLabel(int action);

}
