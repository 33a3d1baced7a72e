package de.torratix.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Named lock that lets only one instance of a program run. The lock is held on the file
 * "<name>.lock" in the temp folder until it is released or the JVM ends.
 */
public class InstanceGuard {
	private static RandomAccessFile	lockFile;
	private static FileLock			lock;

	/**
	 * Returns false when another process already holds the lock of this name.
	 */
	public static boolean acquireInstanceLock( String name ) {
		try {
			lockFile = new RandomAccessFile( new File( System.getProperty( "java.io.tmpdir" ), name + ".lock" ), "rw" );
			lock = lockFile.getChannel().tryLock();
			if ( lock == null ) {
				lockFile.close();
				lockFile = null;
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return lock != null;
	}

	public static void releaseInstanceLock() {
		try {
			if ( lock != null ) {
				lock.release();
				lock = null;
			}
			if ( lockFile != null ) {
				lockFile.close();
				lockFile = null;
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
}
