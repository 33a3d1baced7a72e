package de.torratix.carma4.core.update;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;

/**
 * This class downloads a file from a URL.
 * 
 */
public final class Downloader extends Observable implements Runnable {

    /**
     * Max size of download buffer.
     */
    private static final int MAX_BUFFER_SIZE = 8192;

    /**
     * These are the status codes.
     */
    private static final int DOWNLOADING = 0;

    private static final int COMPLETE = 2;

    private static final int CANCELLED = 3;

    private static final int ERROR = 4;

    static {
        // Status names, not used
        String[] statuses = { "Downloading", "Paused", "Complete", "Cancelled", "Error" };
    }

    /**
     * The URL.
     */
    private URL url;

    /**
     * The size of the download in bytes
     */
    private int totalSize;

    /**
     * Number of bytes downloaded
     */
    private int downloaded;

    /**
     * Current status of download
     */
    private int state;

    /**
     * The path of the file
     */
    private String localPath;

    /**
     * Creates a downloader for the URL with unknown size, nothing downloaded and the status downloading.
     * 
     * @param url The URL.
     */
    private Downloader(final URL url) {
        this.url = url;
        this.totalSize = -1;
        this.downloaded = 0;
        this.state = DOWNLOADING;
    }

    /**
     * Constructor using a given String theURL.
     * 
     * @param strUrl The URL in the format of String.
     * @param localDirectoryPath The directory the file is stored in.
     * @throws MalformedURLException if strUrl is no valid URL
     */
    public Downloader(final String strUrl, final String localDirectoryPath) throws MalformedURLException {
        this(new URL(strUrl));

        String path = this.url.getFile();
        this.localPath = localDirectoryPath + File.separator + path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Gets the progress of the download.
     * 
     * @return The progress as percent.
     */
    public float getProgress() {
        return ((float) downloaded / totalSize) * 100;
    }

    /**
     * Gets the state of the download.
     * 
     * @return The state of the download.
     */
    public int getState() {
        return this.state;
    }

    /**
     * Cancels the download and notifys the Observers.
     */
    public void cancel() {
        this.state = CANCELLED;
        notifyChanged();
    }

    /**
     * Marks the download as an error and notifys the Observers.
     */
    private void fail() {
        this.state = ERROR;
        notifyChanged();
    }

    /**
     * The main method to download.
     */
    @Override
    public void run() {
        RandomAccessFile file = null;
        InputStream stream = null;
        try {
            // Open connection
            HttpURLConnection con = (HttpURLConnection) this.url.openConnection();

            con.setRequestProperty("Range", "bytes=" + this.downloaded + "-");

            con.connect();

            if (con.getResponseCode() / 100 != 2) {
                fail();
            }

            // Check the size of the download. If not positive, there is an error.
            int contentLen = con.getContentLength();
            if (contentLen <= 0) {
                fail();
            }

            // Set the download-size to content-length
            if (this.totalSize == -1) {
                this.totalSize = contentLen;
                notifyChanged();
            }

            // Write the file, starting at the downloaded bytes.
            // create a random access file
            file = new RandomAccessFile(this.localPath, "rw");
            file.seek(this.downloaded);

            // Create the InputStream to read from the input of URL
            stream = con.getInputStream();
            while (this.state == DOWNLOADING) {
                byte buffer[];
                if (this.totalSize - this.downloaded > MAX_BUFFER_SIZE) {
                    buffer = new byte[MAX_BUFFER_SIZE];
                } else {
                    buffer = new byte[this.totalSize - this.downloaded];
                }

                // with byte[] -> read
                int read = stream.read(buffer);

                if (read <= 0) {
                    break;
                }

                // Write to file
                file.write(buffer, 0, read);
                this.downloaded += read;
                notifyChanged();
            }
        } catch (Exception e) {
            fail();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    // Ignorieren
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // Ignorieren
                }
            }
        }

        if (this.state == DOWNLOADING) {
            this.state = COMPLETE;
            notifyChanged();
        }
    }

    /**
     * Notifys the Observers that the state has changed.
     */
    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }
}
