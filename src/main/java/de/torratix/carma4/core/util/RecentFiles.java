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

/**
 * RecentFiles stellt verschiedene Methoden bereit, um Daten aus dem "Zuletzt geöffnete 
 * Dateien"-Menü auszulesen, zu speichern oder zu modifizieren.
 */
public final class RecentFiles {
	/**
	 * Maximale Anzahl Dateien, die im "Zuletzt geöffnet"-Menü stehen.
	 */
	private static int MAX_RECENT_FILES = 10;

	/**
	 * ArrayList, die Pfade zu den zuletzt geöffneten Dateien speichert.
	 */
	private ArrayList recentPaths = new ArrayList();

	/**
	 * Guards recentPaths in addRecent and removeRecent.
	 */
	private Object lock = new Object();

	JMenu menu;

	private static RecentFiles instance;
	/**
	 * The constructor also sets instance, so the last RecentFiles constructed is the one returned
	 * here.
	 */
	public static RecentFiles getInstance(){
		if(instance == null){
			instance = new RecentFiles();
		}
		return instance;
	}


	public RecentFiles(){
		instance = this;
	}


	/**
	 * Must be called before addRecent or removeRecent, because updateMenu uses menu.
	 */
	public void attachMenu(JMenu menu){
		// Auslesen per Serialisierung
		File recentFile = new File(SystemTools.getCarmaDir(), "recent_files.xml");
		if (recentFile.exists()) {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(recentFile));
				recentPaths = (ArrayList) in.readObject();
			} catch (Exception e) {
				System.out.println(e);
			} finally{
				try {
					if(in != null){
						in.close();						
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else{
			// Writes the current list so that the file exists on the next start.
			saveToFile();
		}
		this.menu = menu;
		updateMenu();
	}


	public void save(){
		saveToFile();
	}


	private void saveToFile(){
		try {
			File recent_file = new File(SystemTools.getCarmaDir(), "recent_files.xml");
			FileOutputStream fos = new FileOutputStream(recent_file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(recentPaths);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Fügt den absoluten Pfad einer Datei der "Zuletzt-geöffnet"-Liste hinzu.
	 * 
	 * @param file	Hinzuzufügendes File 
	 *            	Falls ein Pfad des Files bereits in der Liste enthalten ist, 
	 *            	wird dieser Pfad an den Anfang geschoben.
	 *            	Steht der Pfad bereits an erster Stelle, bleibt die Liste 
	 *            	unverändert.
	 */
	public void addRecent(File file){
		synchronized(lock){
			String path = file.getAbsolutePath();
			int index = recentPaths.indexOf(path);
			// Index 0 means the path is already first, so neither the list nor the menu changes.
			if (index != 0){
				if (index == -1){
					// Pfad noch nicht in Liste vorhanden
					// An Beginn der (unsortierten) Liste schieben
					recentPaths.add(0, path);

					//Definierte Anzahl an »recently opened« Dateien darf nicht überschritten werden
					if(recentPaths.size() > MAX_RECENT_FILES){
						int lastIndex = recentPaths.size() - 1;
						recentPaths.remove(lastIndex);
					}
				} else{
					// Pfad bereits in Liste vorhanden
					// An Anfang schieben
					recentPaths.remove(path);
					recentPaths.add(0, path);
				}
				updateMenu();
			}
		}
	}


	/**
	 * Entfernt den Pfad der übergebenen Datei aus dem Menü und dem globalem 
	 * Array-List-Objekt.
	 * 
	 * @param file	zu entfernende Datei
	 */
	public void removeRecent(File file){
		synchronized(lock){
			int index = recentPaths.indexOf(file.getAbsolutePath());
			if(index != -1){
				recentPaths.remove(index);
				updateMenu();
			}
		}
	}


	/**
	 * Aktualisiert das "Zuletzt geöffnete Dateien"-Menü.
	 * 
	 * <ul>
	 * <li>Deaktiviert das Menü, wenn es keine zuletzt geöffneten Dateien gibt.</li>
	 * <li>Aktiviert es sonst und baut die Menüeinträge neu auf.</li>
	 * </ul>
	 */
	private void updateMenu(){
		int count = recentPaths.size();

		if (count == 0){
			menu.setEnabled(false);
			return;
		}

		menu.setEnabled(true);

		// Enabling happens on the calling thread. The items are rebuilt later on the Swing event
		// thread and numbered from 1.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				menu.removeAll();

				synchronized(lock){
					for(int i = 0; i < recentPaths.size(); i++){
						String path = (String) recentPaths.get(i);
						OpenRecentAction action = new OpenRecentAction(
								new File(path), (i + 1));
						JMenuItem item = new JMenuItem(action);
						menu.add(item);
					}
				}
			}
		});
	}
}
