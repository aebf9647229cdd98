/*
 * Runs a folder browser inside an AlertDialog whose rows come from m_subdirs through
 * m_listAdapter. chooseDirectory picks the start folder, builds and shows the dialog, then swaps
 * in listeners that keep it open. A tap on a row calls enterDirectory, and a tap on the neutral
 * button calls askNewFolder. Both refill m_subdirs in place and retitle the dialog. The adapter
 * and the dialog are made only in chooseDirectory, so the other methods work only after it has
 * run, and m_dir always holds the folder OK will report.
 */
package com.garsalor.directorychooserdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog for choosing a folder. It lists the subfolders of the current folder, with ".." to
 * go up, and can make a new folder. OK hands the current folder's absolute path (no trailing
 * slash) to the listener; Cancel hands nothing.
 */
public class DirectoryChooserDialog
{
	private static final String PARENT = "..";

	private final Context m_context;
	private final ChosenDirectoryListener m_chosenDirectoryListener;
	/**
	 * Read only in chooseDirectory, so it must be set before that call to take effect.
	 */
	private boolean m_isNewFolderEnabled = true;

	private File m_dir;
	/**
	 * The very list the adapter wraps, so it is cleared and refilled but never replaced; a new
	 * list object would leave the adapter showing the old one.
	 */
	private final List<String> m_subdirs = new ArrayList<String>();
	private ArrayAdapter<String> m_listAdapter;
	private AlertDialog m_dialog;

	public interface ChosenDirectoryListener
	{
		void onChosenDir(String chosenDir);
	}

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener)
	{
		m_context = context;
		m_chosenDirectoryListener = chosenDirectoryListener;
	}

	public void setNewFolderEnabled(boolean isNewFolderEnabled)
	{
		m_isNewFolderEnabled = isNewFolderEnabled;
	}

	/**
	 * Shows the dialog at the given folder. An empty string, or a folder that does not exist,
	 * starts at the external storage folder.
	 */
	public void chooseDirectory(String dir)
	{
		File start = null;
		// A null dir falls back to external storage just as an empty one does.
		if (dir != null && !dir.equals(""))
		{
			start = new File(dir);
		}
		if (start == null || !start.isDirectory())
		{
			start = Environment.getExternalStorageDirectory();
		}
		// Made absolute so getParentFile can walk upward from a relative start such as "music",
		// whose own parent would be null.
		m_dir = start.getAbsoluteFile();

		m_listAdapter = new ArrayAdapter<String>(m_context, android.R.layout.simple_list_item_1, m_subdirs);
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(m_dir.getAbsolutePath());
		// No click listener here: the builder's own one would close the dialog on every tap.
		builder.setAdapter(m_listAdapter, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (m_chosenDirectoryListener != null)
				{
					// Reports m_dir as it is when OK is tapped, that is, the last folder entered.
					m_chosenDirectoryListener.onChosenDir(m_dir.getAbsolutePath());
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		if (m_isNewFolderEnabled)
		{
			// Replaced below by a listener that keeps the dialog open.
			builder.setNeutralButton("New folder", null);
		}
		m_dialog = builder.create();
		// The dialog's buttons exist only once it is shown, so the listeners below can be swapped
		// in only after this call.
		m_dialog.show();

		// Replacing the list's click listener makes a tap open the folder instead of closing the
		// dialog.
		m_dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String name = m_subdirs.get(position);
				if (name.equals(PARENT))
				{
					// ".." is listed only when the parent is non-null, so this never enters null.
					enterDirectory(m_dir.getParentFile());
				}
				else
				{
					enterDirectory(new File(m_dir, name));
				}
			}
		});
		if (m_isNewFolderEnabled)
		{
			m_dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					askNewFolder();
				}
			});
		}
		// Fills the list for the start folder; until this call the list is empty.
		enterDirectory(m_dir);
	}

	/** Makes dir the current folder and lists its subfolders. */
	private void enterDirectory(File dir)
	{
		m_dir = dir;
		m_subdirs.clear();
		// A root folder has no parent, so it gets no ".." row.
		if (m_dir.getParentFile() != null)
		{
			m_subdirs.add(PARENT);
		}
		List<String> names = new ArrayList<String>();
		// listFiles gives null for a folder that can't be read, and the list then holds at most
		// "..".
		File[] files = m_dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					names.add(file.getName());
				}
			}
		}
		// Only the names are sorted, after ".." was added on its own, so ".." stays first; names
		// "b", "A", "c" come out as "A", "b", "c".
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		m_subdirs.addAll(names);
		// Needed because the list the adapter shows was changed in place.
		m_listAdapter.notifyDataSetChanged();
		m_dialog.setTitle(m_dir.getAbsolutePath());
	}

	/** Asks a name, makes that folder in the current one and goes into it. */
	private void askNewFolder()
	{
		final EditText input = new EditText(m_context);
		new AlertDialog.Builder(m_context)
				.setTitle("New folder name")
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						File newDir = new File(m_dir, input.getText().toString());
						// mkdir returns false when the folder already exists or can't be made; the
						// current folder then stays as it was and only the toast appears.
						if (newDir.mkdir())
						{
							enterDirectory(newDir);
						}
						else
						{
							Toast.makeText(m_context, "Failed to create '" + input.getText().toString()
									+ "' folder", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
