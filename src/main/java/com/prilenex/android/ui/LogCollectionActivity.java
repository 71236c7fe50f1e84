/*
 * Gathers a debug bundle from the device and hands it to a share chooser. When the send button is
 * pressed, accquireData writes text files under getDataPath: dumps of seven content-provider
 * tables, report info, per-file state and, if it can be read, the logcat buffer. zipFiles then
 * packs those files into data.zip in the same folder, and the zip becomes the attachment of a
 * share intent before the activity finishes. The attach button toggles the static attachFile,
 * which the file-picker dialog fills from FileTable and MetaTable rows and which getInfo reports
 * as the highlighted file. The picker's icons live in static fields that showFilePickerDialog must
 * load before the dialog is shown.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prilenex.android.content.AbstractCheckoutTable;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.content.CheckoutTable;
import com.prilenex.android.content.FileTable;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.content.LogTable;
import com.prilenex.android.content.MetaTable;
import com.prilenex.android.content.OperatorTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.persistence.ExposedStorage;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.mapping.App;
import com.prilenex.android.util.DbUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

@SuppressWarnings("deprecation")
public class LogCollectionActivity extends Activity {

	/**
	 * Id passed to showDialog and matched in onCreateDialog. The platform calls onCreateDialog
	 * only the first time an id is shown in an activity and reuses that dialog afterwards, so the
	 * file list is queried once per activity instance.
	 */
	private static final int DIALOG_FILE_PICKER = 0;

	/**
	 * Static because the static ViewHolder reads these icons. Each is filled lazily in
	 * showFilePickerDialog and kept for the rest of the process.
	 */
	private static Drawable fileIcon = null;
	private static Drawable mmapIcon = null;
	private static Drawable xmmapIcon = null;
	private static Drawable mmIcon = null;
	private static Drawable xmindIcon = null;
	private static Drawable folderIcon = null;
	protected static final DateFormat dateFormatter = DateFormat.getDateInstance();

	private Spinner issue;
	private EditText description;
	private Button send;
	private Spinner natureSecondary;
	private Button attachFileButton;
	
	/**
	 * Static, so it outlives an activity instance; onCreate resets it to null so each new report
	 * starts with no highlighted file.
	 */
	private static Meta attachFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_collection_tool);

		issue = (Spinner) findViewById(R.id.log_tool_issue);
		description = (EditText) findViewById(R.id.log_tool_description);
		send = (Button) findViewById(R.id.log_tool_send_button);
		send.setOnClickListener(getOnSendClickListener());
		attachFileButton = (Button)findViewById(R.id.log_tool_attach_file_button);
		attachFileButton.setOnClickListener(getOnFilePickListener());
		attachFile = null;
	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_FILE_PICKER is known here; any other id throws.
		switch (id) {
		case DIALOG_FILE_PICKER:
			return getFilePickerDialog(getFilePickerDialogCallback());
		default:
			throw new IllegalArgumentException("Unsupported dialog id: " + id);
		}
	}

	private OnClickListener getOnFilePickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button works as a toggle: with nothing attached it opens the picker,
				// otherwise it drops the current attachment and restores the default label.
				if (attachFile == null) {
					showFilePickerDialog();
				} else {
					attachFile = null;
					attachFileButton.setText(R.string.log_tool_attach_text);
				}
			}
		};		
	}

	private interface FilePickerDialogCallback {
		void onFilePicked(Meta item);
	}
	
	private FilePickerDialogCallback getFilePickerDialogCallback() {
		return new FilePickerDialogCallback() {
			
			@Override
			public void onFilePicked(Meta item) {
				// Runs from the picker's item click; the item stored here is what getInfo later
				// writes as the highlighted file.
				attachFile = item;
				attachFileButton.setText(attachFile.getName());
				Toast.makeText(LogCollectionActivity.this, item.getName(), Toast.LENGTH_SHORT).show();
			}
		};
	}

	private OnClickListener getOnSendClickListener() {

		return new OnClickListener() {

			public void onClick(View v) {
				// All dump files are written first; zipFiles below reads them back by path, so
				// this step must finish before the archive is built.
				List<Uri> files = accquireData();

				// The archive sits in the same folder as the dumps but is not in the files list,
				// so it is never packed into itself.
				File zipFile = new File(getDataPath(), "data.zip");
				try {
					zipFiles(zipFile, files, null);
				} catch (IOException e) {
					// A failed zip aborts the send by rethrowing unchecked, before any intent is
					// started.
					throw new RuntimeException(e);
				}

				ArrayList<Uri> attachments = new ArrayList<Uri>();
				attachments.add(Uri.fromFile(zipFile));

				Intent shareIntent;
				// A single attachment goes as one EXTRA_STREAM with ACTION_SEND; a longer list
				// would go as a parcelable list with ACTION_SEND_MULTIPLE.
				if (attachments.size() == 1) {
					shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
					shareIntent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
				} else {
					shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							attachments);
				}
				String shareSubject = "Prilenex for Android debug data";
				shareIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "debug-reports@vendor.example" });
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "Map data for debug");
				shareIntent.setType("application/octet-stream");
				startActivity(Intent.createChooser(shareIntent, null));
				// Closes the tool once the chooser is launched; the files on disk stay until the
				// next send overwrites them.
				finish();
			}

		};

	}

	/**
	 * Resolves the fixed subfolder log0 inside the exposed logs storage. Every send reuses it, so
	 * earlier dumps with the same names are overwritten.
	 */
	private File getDataPath() {
		LocalStorage logsStorage = new ExposedStorage(getApplicationContext(), "logs");
		File logsFolder = new File(logsStorage.getPath().getPath());

		return new File(logsFolder, "log0");
	}

	// send data methods
	private List<Uri> accquireData() {
		File dataPath = getDataPath();
		// Creates the folder and its parents if missing, so the dump files below can be opened for
		// writing.
		dataPath.mkdirs();

		ContentWrapper wrapper = new ContentWrapper(null, getContentResolver());

		// files, uris and cols are read by the same index i, so their orders must stay aligned.
		// The cache table dump uses the meta column set, and both checkout tables share the
		// abstract checkout columns.
		String[] files = { "cache.txt", "meta.txt", "file.txt",
				"operator.txt", "log.txt", "checkout.txt", "local_checkout.txt" };
		Uri[] uris = { CacheTable.CONTENT_URI, MetaTable.CONTENT_URI,
				FileTable.CONTENT_URI, OperatorTable.CONTENT_URI,
				LogTable.CONTENT_URI, CheckoutTable.CONTENT_URI,
				LocalCheckoutTable.CONTENT_URI };

		List<String[]> cols = new ArrayList<String[]>();
		cols.add(MetaTable.Columns.QUERY_COLUMNS);
		cols.add(MetaTable.Columns.QUERY_COLUMNS);
		cols.add(FileTable.Columns.QUERY_COLUMNS);
		cols.add(OperatorTable.Columns.QUERY_COLUMNS);
		cols.add(LogTable.Columns.QUERY_COLUMNS);
		cols.add(AbstractCheckoutTable.Columns.QUERY_COLUMNS);
		cols.add(AbstractCheckoutTable.Columns.QUERY_COLUMNS);

		List<Uri> filePaths = new ArrayList<Uri>();
		// Each of the seven tables is dumped to its own text file and recorded by file URI. With
		// info.txt, fileState.txt and device.txt the list ends with ten entries, or nine when
		// logcat cannot be read.
		for (int i = 0; i < files.length; i++) {
			File file = new File(dataPath, files[i]);
			String data = DbUtil.tableToString(wrapper, uris[i], cols.get(i),
					null);
			Log.i("DB", data);
			writeStringToFile(data, file);
			filePaths.add(Uri.fromFile(file));
		}

		File infoFile = new File(dataPath, "info.txt");
		String info = getInfo();
		writeStringToFile(info, infoFile);
		filePaths.add(Uri.fromFile(infoFile));

		File fileState = new File(dataPath, "fileState.txt");
		info = getFileStateInfo();
		writeStringToFile(info, fileState);
		filePaths.add(Uri.fromFile(fileState));

		// Any failure starting or reading logcat is swallowed; device.txt is then left out of the
		// returned list and the send goes on without it.
		try {
			// logcat -d prints the current log buffer and exits, so the read loop below ends at
			// end of stream instead of waiting for new lines.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				// readLine strips line endings, so each line is rejoined with CRLF to match the
				// other dump files.
				log.append(line + "\r\n");
			}
			File deviceLog = new File(dataPath, "device.txt");
			writeStringToFile(log.toString(), deviceLog);
			filePaths.add(Uri.fromFile(deviceLog));
		} catch (Exception ex) {
		}

		return filePaths;
	}

	private String getFileStateInfo() {
		String result = "";
		Cursor c = getContentResolver().query(FileTable.CONTENT_URI,
				FileTable.Columns.QUERY_COLUMNS, null, null, null);
		// An empty FileTable leaves the result empty. Otherwise each row adds one line with the
		// uri, authority, local path, whether the file exists, its last-modified time and its size
		// in bytes, read from disk now. For a missing file, java.io.File gives false, 0 and 0 for
		// the last three.
		if (c.moveToFirst()) {
			do {
				FileMeta fileMeta = FileTable.getMeta(c);
				File file = new File(fileMeta.getLocation().getPath());
				String fileStats = String.format("%s, %s, %s, %s, %s, %s",
						fileMeta.getUri().toString(), fileMeta.getAuthority()
								.toString(), file.getPath(), file.exists(),
						file.lastModified(), file.length());
				result += fileStats + "\r\n";
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	private void writeStringToFile(String content, File file) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// getBytes encodes with the platform default charset.
			os.write(content.getBytes());
			os.flush();
		} catch (IOException e) {
			// A write failure is only printed and not reported to the caller, which records the
			// file's URI regardless.
			e.printStackTrace();
		} finally {
			// closeQuietly also accepts the null stream left when opening the file failed.
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Builds the plain-text report header from the form fields and device data, ending each field
	 * with CRLF. The Issue entry shows the spinner position and the selected item, for example
	 * "Issue: 2, <item text>". Because that line carries its own CRLF before another is appended,
	 * a blank line follows it.
	 */
	private String getInfo() {
		String info = "";
		info += String.format("App: %s", App.getVerisonCode(this));
		info += "\r\n";
		info += String.format("Issue: %d, %s\r\n",
				issue.getSelectedItemPosition(), issue.getSelectedItem());
		info += "\r\n";
		info += "Description: " + description.getText().toString();
		info += "\r\n";
		info += "Highlighted file: " + ((attachFile == null) ? "None" : attachFile.toString());
		info += "\r\n";
		info += String.format("Android: %s (%s), %s, %s", Build.VERSION.SDK_INT,
				Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
		info += "\r\n";
		// The value from App.getFreespace is printed with a MiB suffix, and the text ends with an
		// extra CRLF.
		info += String.format("Free space: %sMiB", App.getFreespace());
		info += "\r\n";
		info += "\r\n";

		return info;
	}

	/**
	 * Backs the picker list. getView recycles row views and keeps a ViewHolder in each row's tag,
	 * so child views are looked up once per row view.
	 */
	private static class FilePickerAdapter extends ArrayAdapter<Meta> {

		final LayoutInflater inflater;
		private final List<Meta> items;

		public FilePickerAdapter(Context context, List<Meta> items) {
			super(context, R.layout.log_collector_file_picker_item, items);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.log_collector_file_picker_item, null);
			}

			// A recycled view may already carry a holder; only a fresh view gets one here.
			if (convertView.getTag() == null) {
				ViewHolder holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			Meta item = items.get(position);

			holder.set(item);

			return convertView;
		}

		private static class ViewHolder {
			private final View view;
			
			public final TextView fileName;
			public final ImageView image;
			public final TextView modDateText;

			public ViewHolder(View view) {
				this.view = view;

				fileName = (TextView) view.findViewById(R.id.log_collecter_file_list_filename);
				image = (ImageView) view.findViewById(R.id.log_collector_file_picker_type_icon);
				modDateText = (TextView)view.findViewById(R.id.log_collector_file_picker_mod_date);
			}

			/**
			 * Picks the icon by file extension, ignoring case: "Plan.XMIND" gives "XMIND" and the
			 * xmind icon. Names with no extension or any other extension fall back to fileIcon.
			 * The modified value is read as epoch milliseconds and shown in the default-locale
			 * date format.
			 */
			private void set(Meta item) {
				fileName.setText(item.getName());
				
				String ext = FilenameUtils.getExtension(item.getName());
				if (ext.equalsIgnoreCase("mmap")) {
					image.setImageDrawable(mmapIcon);
				} else if (ext.equalsIgnoreCase("xmind")) {
					image.setImageDrawable(xmindIcon);
				} else if (ext.equalsIgnoreCase("mm")) {
					image.setImageDrawable(mmIcon);
				} else if (ext.equalsIgnoreCase("xmmap")) {
					image.setImageDrawable(xmmapIcon);					
				} else {
					image.setImageDrawable(fileIcon);
				}

				modDateText.setText(dateFormatter.format(new Date(item
						.getModified())));
			}

		}

	}

	/**
	 * Loads each icon only while its static field is still null, so later openings reuse it. This
	 * must run before showDialog because the list rows read these fields.
	 */
	private void showFilePickerDialog() {
		if (fileIcon == null) {
			fileIcon = getResources().getDrawable(R.drawable.file);
		}
		if (mmapIcon == null) {
			mmapIcon = getResources().getDrawable(R.drawable.prilenex);
		}
		if (xmmapIcon == null) {
			xmmapIcon = getResources().getDrawable(R.drawable.xmind);
		}
		if (mmIcon == null) {
			mmIcon = getResources().getDrawable(R.drawable.freemind);
		}
		if (xmindIcon == null) {
			xmindIcon = getResources().getDrawable(R.drawable.xmind);
		}
		if (folderIcon == null) {
			folderIcon = getResources().getDrawable(R.drawable.folder);
		}

		showDialog(DIALOG_FILE_PICKER);
	}
	
	/**
	 * Builds the picker dialog around a list of Meta items; a tap hands the item to the callback
	 * and then dismisses the dialog.
	 */
	private Dialog getFilePickerDialog(final FilePickerDialogCallback callback) {

		final Dialog d = new Dialog(LogCollectionActivity.this);
		View v = ((LayoutInflater) LogCollectionActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.log_collector_file_picker, null, false);
		final ListView list = (ListView) v
				.findViewById(R.id.log_collector_file_list);

		final ArrayAdapter<Meta> listAdapter = getFilePickerAdapter();
		list.setAdapter(listAdapter);
		list.setItemsCanFocus(false);
		list.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Meta item = listAdapter.getItem(position);
				callback.onFilePicked(item);				
				
				d.dismiss();
			}
		});

		d.setContentView(v);
		return d;
	}

	/**
	 * Walks FileTable and looks up each distinct URI's MetaTable row by the uri column. Only the
	 * first matching meta row is kept, and URIs with no meta row are skipped. Example: file rows
	 * with URIs A, A, B give two meta queries and at most two list items, in FileTable order.
	 */
	private ArrayAdapter<Meta> getFilePickerAdapter() {
		List<Meta> items = new ArrayList<Meta>();

		Cursor c = getContentResolver().query(FileTable.CONTENT_URI,
				FileTable.Columns.QUERY_COLUMNS, null, null, null);
		if (c.moveToFirst()) {
			List<FileMeta> fileList = new ArrayList<FileMeta>();

			// Several FileTable rows can share a URI; the set ensures each URI is queried and
			// listed once.
			Set<Uri> unique = new HashSet<Uri>();
			do {
				FileMeta fileMeta = FileTable.getMeta(c);

				if (!unique.contains(fileMeta.getUri())) {
					unique.add(fileMeta.getUri());

					String selection = String.format("%s = ?", "uri");
					String[] args = { fileMeta.getUri().toString() };

					Cursor metaCursor = getContentResolver().query(
							MetaTable.CONTENT_URI,
							MetaTable.Columns.QUERY_COLUMNS, selection, args,
							null);
					if (metaCursor.moveToFirst()) {
						Meta meta = MetaTable.getMeta(metaCursor);

						items.add(meta);
					}

					metaCursor.close();
				}
			} while (c.moveToNext());
		}

		c.close();

		return new FilePickerAdapter(this, items);
	}

	/**
	 * Each listed file becomes one entry named by its base name only, so the archive has no
	 * folders, and entries follow the list order.
	 */
	public void zipFiles(File outFile, List<Uri> files, String password)
			throws IOException {

		ZipOutputStream os = new ZipOutputStream(new FileOutputStream(outFile));
		for (Uri fileUri : files) {
			File file = new File(fileUri.getPath());
			ZipEntry entry = new ZipEntry(file.getName());

			os.putNextEntry(entry);
			IOUtils.copy(new FileInputStream(file), os);
			os.closeEntry();
		}
		os.flush();
		os.close();
	}

}
