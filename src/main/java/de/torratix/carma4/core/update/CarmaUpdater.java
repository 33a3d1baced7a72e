package de.torratix.carma4.core.update;

import de.torratix.tools.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is used to download and install the new CARMA version.
 * 
 */
public class CarmaUpdater {

    /**
     * The directory for filereading and storing.
     */
    private String updateDir;

    /**
     * The name of the file to download.
     */
    private String fileName;

    /**
     * The downloader used for download.
     */
    private static Downloader downloader;

    /**
     * Main-method, creates an empty CarmaUpdater.
     * 
     * @param args The argument list.
     */
    public static void main(final String[] args) {
        new CarmaUpdater();
    }

    /**
     * Empty constructor.
     */
    public CarmaUpdater() {

    }

    /**
     * Creates a new CarmaUpdater and a new folder for the new file.
     * 
     * @param newFile The file to be stored.
     */
    public CarmaUpdater(final FileUpdate newFile) {
        File newDir = new File(SystemTools.getCarmaDir(), "update");
        this.fileName = newFile.getFileName();
        newDir.mkdirs();
        this.updateDir = newDir.getAbsolutePath();
        String downloadUrl = "http://updates.example/updates/" + newFile.getFileName();
        try {
            CarmaUpdater.downloader = new Downloader(downloadUrl, this.updateDir);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the downloader in order to get the download status.
     * 
     * @return The downloader used for download.
     */
    public static Downloader getDownloader() {
        return CarmaUpdater.downloader;
    }

    /**
     * Starts the download with a new downloadThread.
     */
    public static void startDownload() {
        Thread downloadThread = new Thread(CarmaUpdater.downloader);
        downloadThread.start();
    }

    /**
     * Extracts the downloaded archive, except the Torratix-CARMA.app entries, into the updateDir. Copies the
     * extracted files to the CARMA-SystemFolder and deletes the updateDir.
     * 
     * @return False if the archive could not be extracted or its files not copied.
     */
    public final boolean installUpdate() {
        // Release the downloader
        CarmaUpdater.downloader = null;

        ZipFile zipFile;
        File file = new File(this.updateDir, this.fileName);

        try {
            zipFile = new ZipFile(file);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (!entryName.contains("Torratix-CARMA.app")) {
                    File destinationFile = new File(this.updateDir, entryName);
                    // An entry that would land outside the update directory is skipped
                    if (!destinationFile.getCanonicalPath().startsWith(
                            new File(this.updateDir).getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (entryName.endsWith("/")) {
                        destinationFile.mkdirs();
                        continue;
                    }

                    File parent = destinationFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    InputStream in = zipFile.getInputStream(entry);
                    FileOutputStream out = new FileOutputStream(destinationFile);
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int readCount = in.read(buffer);
                        if (readCount < 0) {
                            break;
                        }
                        out.write(buffer, 0, readCount);
                    }
                    in.close();
                    out.close();
                }
            }
            zipFile.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        File src = new File(this.updateDir, "Torratix-CARMA-4");
        File dest = new File(SystemTools.getWorkingDirectory());
        // Copy the files from updateDir to CARMA-SystemFolder
        try {
            copyRecursively(src, dest);
        } catch (IOException ex1) {
            ex1.printStackTrace();
            return false;
        }

        // Kill the download-Folder (update)
        File deleteDir = new File(this.updateDir);
        deleteRecursively(deleteDir);
        return true;
    }

    /**
     * Deletes a directory and all files and subdirectories in it.
     * 
     * @param path The path to the directory which should be deleted.
     * @return True if the delete action has been successful.
     */
    private static boolean deleteRecursively(final File path) {
        // Delete the content of the directory first
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    CarmaUpdater.deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    /**
     * Recursively copies the files from the source folder to the destination folder.
     * 
     * @param src The source folder.
     * @param dest The destination folder.
     * @throws IOException if reading or writing a file fails
     */
    private void copyRecursively(final File src, final File dest) throws IOException {

        // Check if source is a directory or a file
        if (src.isDirectory()) {

            // If directory not exists, create it
            if (!dest.exists()) {
                dest.mkdir();
            }

            // Create a list of all files and directories in src
            String files[] = src.list();

            for (int i = 0; i < files.length; i++) {
                File srcFile = new File(src, files[i]);
                File destFile = new File(dest, files[i]);

                // Recursion
                copyRecursively(srcFile, destFile);
            }
        } else {
            // Else is a file
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            // Create a buffer for copy
            byte[] buffer = new byte[1024];

            int length;
            // Copy the file
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }
}
