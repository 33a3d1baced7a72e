/*
 * Keeps a list of absolute file paths, newest first, and mirrors it into a Swing submenu of
 * numbered OpenRecentAction items. The list is stored by Java object serialization in
 * recent_files.xml, in the directory SystemTools.getCarmaDir gives. attachMenu must run before
 * addFile or removeFile, because both rebuild the menu through the field it sets. addFile and
 * removeFile change the list while holding the lock object. save writes the list back to disk.
 */
package de.torratix.carma4.core.util;

import de.torratix.carma4.core.action.OpenRecentAction;
import de.torratix.tools.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public final class RecentFilesMenu {
	
	private static int maxRecent = 10;
	private ArrayList recentFiles;
	JMenu menu;
	private Object lock = new Object();	
	private static RecentFilesMenu instance = null;
	
	public static RecentFilesMenu getInstance() {
		if (instance == null)
			instance = new RecentFilesMenu();

		return instance;
	}

        public RecentFilesMenu() {
		recentFiles = new ArrayList();
		instance = this;
	}
	
	public final void attachMenu(JMenu jsubmenu) {
		File file = new File(SystemTools.getCarmaDir(), "recent_files.xml");
		if (file.exists()) {
			ObjectInputStream is = null;
			try {
				is = new ObjectInputStream(new FileInputStream(file));
				recentFiles = (ArrayList) is.readObject();
			} catch (Exception e) {
				// On any failure, including a bad cast of the read object, the error is only
				// printed and the list keeps its previous contents.
				System.out.println(e);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			// With no saved file, the current list, empty on first use, is written out so the file
			// exists next time.
			writeFile();
		}
		this.menu = jsubmenu;
		refreshMenu();
	}

	public final void save() {
		writeFile();
	}

	private void writeFile() {
		FileOutputStream fOut = null;
		try {
			File file = new File(SystemTools.getCarmaDir(), "recent_files.xml");
			fOut = new FileOutputStream(file);
			ObjectOutputStream os = new ObjectOutputStream(fOut);
			os.writeObject(recentFiles);
			os.close();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public final void addFile(File file) {
		synchronized(lock) {
			String path = file.getAbsolutePath();
			// Paths are compared as plain strings, so two spellings of the same file count as two
			// entries.
			int index = recentFiles.indexOf(path);
			// Already the newest entry: nothing changes and the menu is not rebuilt.
			if (index == 0) {
			} else if (index == -1) {
				// Example: with ten entries, a new path makes eleven, and the entry now at index
				// 10, the oldest, is then removed.
				recentFiles.add(0, path);
				// drop the oldest entry
				if (recentFiles.size() > maxRecent)
					recentFiles.remove(maxRecent);
				refreshMenu();
			} else {
				// A path found further down is moved to the front, so the list size stays the
				// same.
				recentFiles.remove(path);
				recentFiles.add(0, path);
				refreshMenu();
			}
		}
	}

	public final void removeFile(File file) {
		synchronized(lock) {
			// A path not in the list leaves both the list and the menu untouched.
			int index = recentFiles.indexOf(file.getAbsolutePath());
			if (index != -1) {
				recentFiles.remove(index);
				refreshMenu();
			}
		}
	}

	/**
	 * The enabled state is set at once, while the items are rebuilt later on the event thread from
	 * the list as it is then. Items are numbered from 1.
	 */
	private void refreshMenu() {
		int count = recentFiles.size();
		if (count == 0) {
			menu.setEnabled(false);
		} else {
			menu.setEnabled(true);
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					menu.removeAll();
					for (int i = 0; i < recentFiles.size(); i++) {
						String name = (String) recentFiles.get(i);
						OpenRecentAction action = new OpenRecentAction(new File(name), i + 1);
						JMenuItem item = new JMenuItem(action);
						menu.add(item);
					}
				}
			});
		}
	}
}
