/*
 * Shows Swing file choosers for opening, saving, importing and exporting, choosing extension
 * filters from a numeric type code and remembering the last folder for each type code through
 * Carma4Settings. All dialogs share static state: the last dialog size, which becomes the
 * preferred size of the next chooser, and whether the details view was active, which a listener on
 * the chooser's FilePane keeps current. chooseFiles dispatches on the mode. Modes 0 and 1 go
 * through chooseFilesByType and showFileChooser, while import and export build their choosers
 * inline. Values from loadViewPrefs apply only to dialogs opened after it runs, and saveViewPrefs
 * writes them back.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.ComponentFinder;
import de.torratix.tools.gui.ExtensionFileFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import sun.swing.FilePane;

public final class FileChooserDialogs {
	/**
	 * Null until a dialog has closed or loadViewPrefs found a stored size. While it is null,
	 * choosers keep their default size.
	 */
	private static Dimension lastDialogSize = null;
	/**
	 * Read by applyViewType for each new chooser. Written by ViewTypeListener and loadViewPrefs.
	 */
	private static boolean detailsView = false;
	/**
	 * Replaced for every configured chooser, so this holds only the listener of the most recent
	 * dialog.
	 */
	private static ViewTypeListener viewTypeListener = null;

	/**
	 * i selects the mode and j is the type code, which keys both the filter and the remembered
	 * folder. The result's slot 0 is null when the user cancels or the code has no filter, and an
	 * unknown mode returns such an empty array. In mode 0 with multi-selection, several files can
	 * come back.
	 */
	public static File[] chooseFiles(Component component, int i, int j,
			String filename) {
		switch (i) {
		case 0:
		case 1: {
			// Passes true so these modes always allow directories as well as files.
			return chooseFilesByType(component, i, j, filename, true);
		}
		case 2: { // import
			File[] files = new File[1];
			int type = j;

			ExtensionFileFilter filter = null;
			switch (type) {
			case 256: {
				filter = new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_TXT"), "txt");
				break;
			}
			case 512: {
				filter = new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_FRD"),
						new String[] { "frd", "txt" });
				break;
			}
			case 768: {
				filter = new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_WAV"), "wav");
				break;
			}
			case 1792: {
				filter = new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_ZMA"),
						new String[] { "zma", "zda", "txt" });
				break;
			}
			case 32: {
				filter = new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_AEF"), "aef");
				break;
			}
			case 48: {
				filter = new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_AOF"), "aof");
				break;
			}
			default: {
				break;
			}
			}

			// A type code with no filter skips the dialog and returns the empty array.
			if (filter != null) {
				String path = Carma4Settings.getInstance().getPathForType(type);

				JFileChooser fc = new JFileChooser(path);
				configureChooser(fc);
				fc.setFileFilter(filter);

				if (lastDialogSize != null) {
					fc.setPreferredSize(lastDialogSize);
				}

				if (fc.showDialog(component, Localizer.translate("IMPORT")) == JFileChooser.APPROVE_OPTION) {
					files[0] = fc.getSelectedFile();

					if (files[0] != null) {
						// Stores the chosen file's folder so the next import with the same type
						// code starts there.
						Carma4Settings.getInstance().setPathForType(
								files[0].getParentFile().getAbsolutePath(),
								type);
					}
				}

				// Recorded whether the user approved or cancelled.
				lastDialogSize = fc.getSize();
			}

			return files;
		}
		case 3: { // export
			File[] selectedFiles = new File[1];
			selectedFiles[0] = null;

			String filename2 = filename;
			int type = j;
			ExtensionFileFilter filter = null;
			// Type codes 1024 and 1536 offer two filters, png and jpg, and all others offer one.
			List<ExtensionFileFilter> filters = new ArrayList<ExtensionFileFilter>();

			switch (type) {

			case 1792: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_ZMA"), "zma"));
				break;
			}

			case 32: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_AEF"), "aef"));
				break;
			}

			case 512: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_FRD"), "frd"));
				break;
			}

			case 1024: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_PNG"), "png"));
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_JPG"), "jpg"));
				break;
			}

			case 2048: {
				filters.add(new ExtensionFileFilter());
				break;
			}

			case 1280: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_JPG"), "jpg"));
				break;
			}

			case 768: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_WAV"), "wav"));
				break;
			}

			case 48: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_AOF"), "aof"));
				break;
			}

			case 256: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_TXT"), "txt"));
				break;
			}

			case 1536: {
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_PNG"), "png"));
				filters.add(new ExtensionFileFilter(Localizer
						.translate("FILE_DESCRIPTION_JPG"), "jpg"));
				break;
			}

			default:
				break;
			}


			int t = type;
			String filename3 = filename2;
			List<ExtensionFileFilter> fs = filters;
			Component c = component;

			File[] fileArray = selectedFiles;

			{
				JFileChooser fc;
				fc = new JFileChooser(Carma4Settings.getInstance().getPathForType(t));
				configureChooser(fc);
				int defaultSelectedIndex = 0;

				// For example, if the last export used "jpg", type 1024's list [png, jpg]
				// preselects index 1. With no match, index 0 (png) stays selected.
				if (fs.size() > 1) {
					// preselect the filter matching the last used export type
					for (int i1 = 0; i1 < fs.size(); ++i1) {
						ExtensionFileFilter fileFilter = fs.get(i1);
						fc.addChoosableFileFilter((FileFilter) fs.get(i1));

						if (fileFilter.getFirstExtension().toLowerCase().equals(
								Carma4Settings.screenExportFiletype)) {
							defaultSelectedIndex = i1;
						}
					}

					fc.setFileFilter(fs.get(defaultSelectedIndex));
				} else {
					fc.setFileFilter(fs.get(0));
				}

				// Prefills the name field with the caller's suggested file name.
				if (filename3 != null) {
					fc.setSelectedFile(new File(filename3));
				}

				if (lastDialogSize != null) {
					fc.setPreferredSize(lastDialogSize);
				}

				if (fc.showDialog(c, Localizer.translate("EXPORT")) == JFileChooser.APPROVE_OPTION) {
					File f2 = fc.getSelectedFile();

					Carma4Settings.getInstance().setPathForType(
							f2.getParentFile().getAbsolutePath(), t);

					File f3 = null;
					String extension = "";
					// Uses the filter the user left active, falling back to the first filter in
					// the list.
					if (fc.getFileFilter() instanceof ExtensionFileFilter) {
						extension = ((ExtensionFileFilter) fc.getFileFilter())
								.getFirstExtension();
					} else {
						extension = ((ExtensionFileFilter) fs.get(0))
								.getFirstExtension();
					}

					if (extension != null) {
						// Shared across all export types, so the next multi-filter export of any
						// type preselects this extension.
						Carma4Settings.screenExportFiletype = extension
								.toLowerCase();
						// The check ignores case: "plot" with the png filter becomes "plot.png",
						// while "PLOT.PNG" is kept unchanged.
						if (!f2.getName().toUpperCase().endsWith(
								extension.toUpperCase())) {
							f3 = new File(f2.getAbsolutePath() + "."
									+ extension);
						} else {
							f3 = f2;
						}
					} else {

						f3 = new File(f2.getAbsolutePath());
					}

					// On this path the size is saved only after an approved dialog.
					lastDialogSize = fc.getSize();

					// An existing file is returned only if showConfirm answers 0. Any other answer
					// leaves slot 0 null, so the caller receives no file.
					if (!f3.exists()
							|| (f3.exists() && MainWindowController
									.getInstance().showConfirm(
											Localizer
													.translate("OVERWRITE_FILE"),
											Localizer
													.translate("INFO")) == 0)) {
						selectedFiles[0] = f3;
					}

				}
			}
			return fileArray;
		}
		}

		return new File[1];
	}

	/**
	 * Maps type code j to a filter and decides whether multi-selection is on. Code 2048 always
	 * enables it, while codes 16 and 96 enable it only when opening (i == 0). An unknown code
	 * returns a one-slot array holding null without showing a dialog.
	 */
	public static File[] chooseFilesByType(Component component, int i, int j,
			String filename, boolean allowDirectories) {
		ExtensionFileFilter filter = null;
		File[] files = new File[1];
		boolean folder = false;

		switch (j) {
		case 16: {
			filter = new ExtensionFileFilter(Localizer
					.translate("FILE_DESCRIPTION_AMF"), "amf");
			folder = (i == 0);
			break;
		}
		case 64: {
			filter = new ExtensionFileFilter(Localizer
					.translate("FILE_DESCRIPTION_ACF"), "acf");
			break;
		}
		case 2304: {
			filter = new ExtensionFileFilter(Localizer
					.translate("FILE_DESCRIPTION_MEF"), "mef");
			break;
		}
		case 80: {
			filter = new ExtensionFileFilter(Localizer
					.translate("FILE_DESCRIPTION_MIC"), new String[] {
					"amt", "acf", "cal", "txt", "frd", "sen" });
			break;
		}
		case 768: {
			filter = new ExtensionFileFilter(Localizer
					.translate("FILE_DESCRIPTION_WAV"), "wav");
			break;
		}
		case 2048: {
			filter = new ExtensionFileFilter(Localizer
					.translate("FILE_DESCRIPTION_TXT"), new String[] {
					"txt", "directories" });
			folder = true;

			break;
		}
		case 96: {
			// Description and extension both come from the rcp Localizer, not the Carma4 one.
			filter = new ExtensionFileFilter(de.torratix.rcp.core.util.localization.Localizer
					.translate("TORRATIX_PLAYLIST_DESCRIPTION"),
					de.torratix.rcp.core.util.localization.Localizer.translate("TORRATIX_PLAYLIST_EXTENSION"));
			folder = (i == 0);
			break;
		}
		default:
			break;
		}

		if (filter != null) {
			files = showFileChooser(component, i, j, filter, folder, filename,
					allowDirectories);
		}

		return files;
	}

	@SuppressWarnings("serial")
	private static File[] showFileChooser(Component component, int i, int pref,
			ExtensionFileFilter filter, boolean folder, String filename,
			boolean allowDirectories) {
		File[] files = new File[1];

		String path = Carma4Settings.getInstance().getPathForType(pref);

		JFileChooser fc = new JFileChooser(path);
		configureChooser(fc);
		fc.setMultiSelectionEnabled(folder);
		fc.setFileFilter(filter);

		if (lastDialogSize != null) {
			fc.setPreferredSize(lastDialogSize);
		}

		// Type code 2048 permits directories even when the caller passes false.
		if (pref == 2048 || allowDirectories) {
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		// Any value of i other than 0 is handled as a save.
		if (i == 0) { // open
			if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
				if (folder) {
					files = fc.getSelectedFiles();
				} else {
					files[0] = fc.getSelectedFile();
				}
			}
		} else { // save
			if (filename != null) {
				fc.setSelectedFile(new File(filename));
			}

			if (fc.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
				File f2 = fc.getSelectedFile();
				// Appends the filter's first extension in the same case-insensitive way as export,
				// for example "data" with the amf filter becomes "data.amf".
				String extension = filter.getFirstExtension();
				if (!f2.getName().toUpperCase()
						.endsWith(extension.toUpperCase())) {
					f2 = new File(f2.getAbsolutePath() + "." + extension);
				}

				if (!f2.exists()
						|| (f2.exists() && MainWindowController.getInstance()
								.showConfirm(
										Localizer
												.translate("OVERWRITE_FILE"),
										Localizer.translate("INFO")) == 0)) {
					files[0] = f2;
				}
			}
		}

		// Unlike export, the size is stored here whether or not the user approved.
		lastDialogSize = fc.getSize();

		// Only the first selected file's folder is remembered for the type code.
		if (files[0] != null) {
			Carma4Settings.getInstance().setPathForType(
					files[0].getParentFile().getAbsolutePath(), pref);
		}

		return files;
	}

	/**
	 * Writes nothing until a size is known, so the view flag is never saved on its own.
	 */
	public static void saveViewPrefs(TorratixPrefs torratixPrefs) {
		if (lastDialogSize != null) {
			torratixPrefs.putInt("fileChooser_width", lastDialogSize.width);
			torratixPrefs.putInt("fileChooser_height", lastDialogSize.height);
			torratixPrefs.putBoolean("fileChooser_details_view", detailsView);
		}
	}

	public static void loadViewPrefs(TorratixPrefs torratixPrefs) {
		// -1 marks a missing key. The size and the view flag are restored only when both width and
		// height were stored.
		int width = torratixPrefs.getInt("fileChooser_width", -1);
		int height = torratixPrefs.getInt("fileChooser_height", -1);

		if (width != -1 && height != -1) {
			lastDialogSize = new Dimension(width, height);
			detailsView = torratixPrefs.getBoolean("fileChooser_details_view", false);
		}

	}

	/**
	 * The stored view is applied before the new listener is attached, so the listener records only
	 * view changes made afterwards.
	 */
	private static void configureChooser(JFileChooser chooser) {
		applyViewType(chooser);
		trackViewType(chooser);
	}

	@SuppressWarnings("unchecked")
	private static void trackViewType(JFileChooser chooser) {
		// Uses the first FilePane found in the chooser's component tree, because the viewType
		// property is fired there and not on the chooser.
		FilePane filePane = (FilePane) ComponentFinder.findComponents(
				FilePane.class, chooser).get(0);
		viewTypeListener = new ViewTypeListener();
		filePane.addPropertyChangeListener("viewType", viewTypeListener);
	}

	private static void applyViewType(JFileChooser chooser) {
		if (detailsView) {
			switchToDetailsView(chooser);
		} else {
			switchToListView(chooser);
		}
	}

	private static void switchToDetailsView(JFileChooser chooser) {
		// Looks up the look-and-feel action by name and runs it with a null event to switch the
		// view.
		Action action = chooser.getActionMap().get("viewTypeDetails");
		action.actionPerformed(null);
	}

	private static void switchToListView(JFileChooser chooser) {
		Action action = chooser.getActionMap().get("viewTypeList");
		action.actionPerformed(null);
	}

	private static final class ViewTypeListener implements
			PropertyChangeListener {

		@Override
		public final void propertyChange(PropertyChangeEvent evt) {
			// The viewType value arrives as an Integer. Only VIEWTYPE_DETAILS sets the flag, and
			// any other view clears it.
			int newValue = (((Integer) evt.getNewValue()).intValue());
			detailsView = newValue == FilePane.VIEWTYPE_DETAILS;
		}
	}
}
