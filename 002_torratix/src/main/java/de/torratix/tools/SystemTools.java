package de.torratix.tools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class SystemTools {

    public static final String DEFAULT_LnF_NAME = "Torratix Dark";

    public enum OS_LIST {

        WINDOWS, MAC, LINUX, SOLARIS
    }

    /**
     * Evaluated once at class initialisation. Code that needs the OS should use this rather than
     * calling checkOS again.
     */
    public static final OS_LIST SYSTEM_OS = checkOS();
    public static final String USER_HOME_PATH = System.getProperty("user.home");

    public static double JAVA_VERSION = getVersion();

    /**
     * gets and return opereting system type
     *
     * @return OS_LIST choosen operating system
     */
    public static OS_LIST checkOS() {
        // Matched by substring on the lower-cased name. Any unrecognised system, e.g. FreeBSD, is
        // treated as LINUX.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows") != -1) {
            return OS_LIST.WINDOWS;
        } else if (os.indexOf("mac") != -1) {
            return OS_LIST.MAC;
        } else if (os.indexOf("sunos") != -1) {
            return OS_LIST.SOLARIS;
        } else {
            return OS_LIST.LINUX;
        }
    }

    /**
     * gets and return java version
     *
     * @return java version up to the second dot as double
     */
    public static double getVersion() {
        // Keeps the text before the second dot, e.g. "1.8.0_292" gives 1.8, "11.0.2" gives 11.0
        // and "17" gives 17.0.
        String version = System.getProperty("java.version");
        int pos = 0, count = 0;
        for (; pos < version.length() && count < 2; pos++) {
            if (version.charAt(pos) == '.') {
                count++;
            }
        }
        // only cut off the trailing dot if the second dot was reached
        return Double.parseDouble(version.substring(0, count < 2 ? pos : pos - 1));
    }

    /**
     * return aplication root path.
     *
     * @return application absolute path as as a string.
     */
    public static String getApplicationPath() {
        // getAbsolutePath ends in "." (e.g. "/opt/app/."). Dropping it leaves a trailing
        // separator, so callers append file names directly.
        String temp = new File(".").getAbsolutePath();
        return temp.substring(0, temp.length() - 1);
    }

    /**
     * get command for launchind RCP application.
     *
     * @return aplication start command as a list of arguments.
     */
    public static List<String> getApplicationStartCommand() {
        List<String> result = new ArrayList<String>();
        if (SYSTEM_OS == OS_LIST.MAC) {
            // "open -n" starts a new instance even if one is already running.
            result.add("open");
            result.add("-n");
            result.add(getApplicationPath() + "Torratix-RCP.app");
        } else if (SYSTEM_OS == OS_LIST.WINDOWS) {
            result.add(getApplicationPath() + "Torratix-RCP.exe");
        } else {
            result.add("java");
            result.add("-Xmx1024M");
            result.add("-jar");
            result.add(getApplicationPath() + "Torratix-RCP.jar");
        }
        return result;
    }

    /**
     * get command for launchind CARMA 400 applicatio as standalone.
     *
     * @return aplication start command as a list of arguments.
     */
    public static List<String> getCarmaStartCommand() {
        List<String> result = new ArrayList<String>();
        if (SYSTEM_OS == OS_LIST.MAC) {
            result.add("open");
            result.add("-n");
            result.add(getApplicationPath() + "Torratix-CARMA.app");
        } else if (SYSTEM_OS == OS_LIST.WINDOWS) {
            result.add(getApplicationPath() + "Torratix-CARMA.exe");
        } else {
            result.add("java");
            result.add("-Xmx1024M");
            result.add("-jar");
            result.add(getApplicationPath() + "Torratix-CARMA.jar");
        }
        return result;
    }

    /**
     * open default system web browser or pdf viewer.
     *
     * @param url url string
     * @return true if the url was passed to the browser otherwise false.
     */
    public static boolean openUrl(String url) {
        // True only once browse accepted the URI. False when the desktop or browse action is
        // unsupported or an exception was printed.
        boolean result = false;
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(url));
                    result = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * delete content of a directory. if flag is true delete the given directory
     * otherwise only the content.
     *
     * @param path directory path
     * @param delecteDir delete directory or only content
     * @return boolean success status
     */
    public static boolean deleteDirectoryContent(File path, boolean delecteDir) {

        // Results of the nested deletes are ignored. The return value reflects only deleting path
        // itself, and is always true when delecteDir is false.
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectoryContent(files[i], true);
                } else {
                    files[i].delete();
                }
            }
        }
        return (delecteDir) ? path.delete() : true;
    }

    /**
     * move content of a directory into the target directory. subdirectories
     * missing in the target are created first.
     *
     * @param source source directory
     * @param target target directory
     * @return false if any file could not be moved
     */
    public static boolean moveDirectoryContent(File source, File target) {

        boolean ok = true;
        if (source.exists()) {
            File[] files = source.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    File temp = new File(target, files[i].getName());
                    if (!temp.exists()) {
                        temp.mkdirs();
                    }
                    ok &= moveDirectoryContent(files[i], temp);
                } else {
                    File temp = new File(target, files[i].getName());
                    ok &= files[i].renameTo(temp);
                }
            }
        }
        return ok;
    }

    public static File getCarmaConfigFolderPath() {
        return getConfigFolderPath("CARMA", true);
    }

    /**
     * Merges the RPC folder into RCP, then deletes RPC; RPC is kept if anything could not be moved.
     */
    public static File getRcpConfigFolderPath() {

        File bugSource = getConfigFolderPath("RPC", true);

        if (bugSource.exists()) {

            File bugTarget = getConfigFolderPath("RCP", true);
            if (moveDirectoryContent(bugSource, bugTarget)) {
                deleteDirectoryContent(bugSource, true);
            }
        }

        return getConfigFolderPath("RCP", true);
    }

    /**
     * Get platform dependency configuration folder path
     *
     * @param appName directory name to append config folder path
     * @param create if folder path does not exist create
     * @return File of configuration path
     */
    public static File getConfigFolderPath(String appName, boolean create) {

        // Base folder per OS, with appName appended as a subfolder when not null. The mkdirs
        // result is not checked, so the returned folder may not exist.
        String configDataFileName = "";
        if (SYSTEM_OS == OS_LIST.MAC) {
            configDataFileName = USER_HOME_PATH + "/Library/Preferences/Torratix";

        } else if (SYSTEM_OS == OS_LIST.WINDOWS) {
            configDataFileName = System.getenv("APPDATA") + "/Torratix";

        } else {
            configDataFileName = USER_HOME_PATH + "/Torratix";
        }

        if (appName != null) {
            configDataFileName += "/" + appName;
        }

        File configFolderPath = new File(configDataFileName);
        if (create && !configFolderPath.exists()) {
            configFolderPath.mkdirs();
        }
        return configFolderPath;
    }

    /**
     * method to write a wav file to storage
     *
     * @param ais : AudioInputStream
     * @param file : target File
     * @return success: true if success otherwise false
     */
    public static boolean writeAudioWaveFile(AudioInputStream ais, File file) {
        // False only when writing throws an IOException.
        boolean result = true;
        AudioFileFormat.Type targetType = AudioFileFormat.Type.WAVE;
        try {
            AudioSystem.write(ais, targetType, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    /**
     * pad string as left aligned string
     * @param s : string to pad
     * @param n total lenghth of padded string
     * @return padded string.
     */
    public static String padTextRight(String s, int n) {
        // Left-justifies within width n and never truncates, e.g. ("ab", 5) gives "ab   ".
        return String.format("%1$-" + n + "s", s);
    }
    
    /**
     * pad string as right aligned string
     * @param str : string to pad
     * @param toLength total lenghth of padded string
     * @return padded string.
     */
    public static String padTextLeft(String str, int toLength) {
        // A negative tempLength adds no spaces, so longer strings come back unchanged, e.g. ("ab",
        // 5) gives "   ab".
        StringBuffer sb = new StringBuffer();
        int tempLength = toLength - str.length();
        for (int i = 0; i < tempLength; i++) {
            sb.append(" ");
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Little-endian, four bytes per int, e.g. 0x12345678 becomes 78 56 34 12. This is the inverse
     * of byte2int.
     */
    public static byte[] int2byte(int[] src) {

        int srcLength = src.length;
        byte[] dst = new byte[srcLength << 2];

        for (int i = 0; i < srcLength; i++) {
            int x = src[i];
            int j = i << 2;
            dst[j++] = (byte) ((x >>> 0) & 0xff);
            dst[j++] = (byte) ((x >>> 8) & 0xff);
            dst[j++] = (byte) ((x >>> 16) & 0xff);
            dst[j++] = (byte) ((x >>> 24) & 0xff);
        }
        return dst;
    }

    public static int[] byte2int(byte[] src) {
        // Trailing bytes that do not fill a whole int are ignored, e.g. 10 bytes give 2 ints.
        int dstLength = src.length >>> 2;
        int[] dst = new int[dstLength];

        for (int i = 0; i < dstLength; i++) {
            int j = i << 2;
            int x = 0;
            // Masking with 0xff stops sign extension of negative bytes. The shifted bytes never
            // overlap, so adding equals OR-ing.
            x += (src[j++] & 0xff) << 0;
            x += (src[j++] & 0xff) << 8;
            x += (src[j++] & 0xff) << 16;
            x += (src[j++] & 0xff) << 24;
            dst[i] = x;
        }
        return dst;
    }

    /**
     * Splits on whitespace runs, so existing line breaks become spaces. len counts word characters
     * only and restarts at 0 after a break without counting the word placed there. Example with
     * max 10: "aaaa bbbb cccc" gives "aaaa bbbb " then a line break, the prefix and "cccc ".
     */
    public static String removeLineBreakAndSplit(String s, int maxCharaters, String preFix) {
        String[] parts = s.split("\\s+");
        int len = 0;
        StringBuffer sb = new StringBuffer();
        String ln = System.getProperty("line.separator");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            len += part.length();
            if (len < maxCharaters) {
                sb.append(part).append(" ");
            } else {
                sb.append(ln).append(preFix);
                sb.append(part).append(" ");
                len = 0;
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) {
    }
}
