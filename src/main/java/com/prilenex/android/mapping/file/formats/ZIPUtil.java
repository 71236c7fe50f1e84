package com.prilenex.android.mapping.file.formats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Helpers that copy zip entries to files or a memory buffer; entry name matching ignores case.
 */
public class ZIPUtil {

	//Extract the first entry whose lowercased, trimmed name equals findFile into dest.
	public static void extract(ZipFile zipFile, File dest, String findFile)
	{
		try
		{
			Enumeration<? extends ZipEntry> entries;
			entries = zipFile.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if(entry.isDirectory()) continue;

				// find the file that matches the location of the document being
				// searched for
				String entryName = entry.getName().toLowerCase().trim();
				// findFile is compared as given against the lowercased, trimmed name, so callers
				// must pass it lowercase and trimmed or nothing matches.
				boolean foundEntry = (entryName.equals(findFile));

				if (foundEntry)
				{
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(dest));

					byte[] buffer = new byte[1024];
					int 		nrBytesRead;
				
					// Read the entry from the archive and write to destination
					InputStream	inStream = zipFile.getInputStream(entry);
					while( (nrBytesRead = inStream.read(buffer)) > 0)
						bos.write(buffer, 0, nrBytesRead);
				 
					bos.close();
					break;
				} // endif
			} // end while()
			// The archive is closed here after a match or a full scan, so the caller cannot reuse
			// zipFile afterwards; an IOException skips this close.
			zipFile.close();
		}
		catch (IOException ioe)
		{
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			return;
		}
	} // end extract();

	//Unpack an archive by copying all archived files to an output directory, each named by its index.
	public static HashMap<String, String> extractZip(String path , String extractPath, String documentName ) throws IOException {
		InputStream				inStream = null;
		ZipFile					zipFile;
		// Only case is folded for the document match; entry names are not trimmed here, unlike in
		// extract().
		documentName = documentName.toLowerCase();
		Enumeration<? extends ZipEntry> zipEnum;
		HashMap<String, String> toc = new HashMap<String, String>();
		zipFile = new ZipFile(new File(path));
		zipEnum = zipFile.entries();
		byte[] buffer     = new byte[1024];
		int    nrBytesRead;
		Integer count = 0;
		Integer docIndex = -1;
		while(zipEnum.hasMoreElements()) {
			ZipEntry item = zipEnum.nextElement();

			if (!item.isDirectory()) {
				// Keys count only non-directory entries, so with a directory first the first file
				// gets key "0". The same number names the output file.
				toc.put(new Integer(count).toString(), item.getName());
				if (documentName.equals(item.getName().toLowerCase())) {
					docIndex = count;
					if (item.getExtra() != null && PrileNexReader.isCompatibilityFlag(item.getExtra()))
						toc.put("compatibility_flag", "true");
				}

				// extractPath is concatenated, not joined, so a directory path needs a trailing
				// separator: "/tmp/m/" and the third file give "/tmp/m/2".
				String outPath = extractPath + count;
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outPath));

				// Read the entry from the archive and write to destination
				inStream = zipFile.getInputStream(item);
				while( (nrBytesRead = inStream.read(buffer)) > 0 )
					bos.write(buffer, 0, nrBytesRead);

				// Close to flush!
				bos.flush();
				bos.close();

				count++;
			}
		}
		zipFile.close();
		// The numeric keys cannot clash with "length", "document", "dir" or "compatibility_flag".
		// "document" stays "-1" when no entry matched.
		toc.put("length", count.toString());
		toc.put("document", docIndex.toString());
		toc.put("dir", extractPath);
		return toc;
	}

	//Alternative implementation of extractZip() reading the archive as a stream.
	public static HashMap<String, String> extractZip2(String path, String outPath) throws IOException {
		int BUFFER = 8192;
		BufferedOutputStream dest = null;
		HashMap<String, String> toc = new HashMap<String, String>();

		FileInputStream fis = new FileInputStream(path);
		BufferedInputStream originBis=new BufferedInputStream(fis);
		ZipInputStream zin = new ZipInputStream(originBis);
		ZipEntry entry;
		byte[] data	= new byte[BUFFER];
		int count;
		int		index = 0;
		int		docIndex = -1;
		// Unlike extractZip(), every entry gets an index and an output file, directories included,
		// and the document name is fixed to "document.xml".
		while((entry = zin.getNextEntry()) != null) {
			FileOutputStream fos = new FileOutputStream(outPath+index);
			toc.put(new Integer(index).toString(), entry.getName());
			if("document.xml".equals(entry.getName().toLowerCase())){
				docIndex = index;
				if(entry.getExtra() != null && PrileNexReader.isCompatibilityFlag(entry.getExtra()))
					toc.put("compatibility_flag", "true");
			}
			dest = new BufferedOutputStream(fos, BUFFER);
			while((count = zin.read(data, 0, BUFFER)) > 0)
				dest.write(data, 0, count);

			dest.flush();
			dest.close();
			index++;
		}
		zin.close();
		toc.put("length", new Integer(index).toString());
		toc.put("document", new Integer(docIndex).toString());
		toc.put("dir", outPath);
		return toc;
	}

	//Extract files into a stream buffer.
	public static ByteArrayOutputStream extractStream( ZipFile zipFile, String findFile)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			Enumeration<? extends ZipEntry> entries;

			entries = zipFile.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry		entry = entries.nextElement();
				if(entry.isDirectory())
					continue;

				// find the file that matches the location of the document being
				// searched for
				String entryName = entry.getName().toLowerCase().trim();
				// findFile is lowercased here but not trimmed.
				boolean foundEntry = (entryName.equals(findFile.toLowerCase()));

				if (foundEntry)
				{
					// Closing bos also closes output; ByteArrayOutputStream.close() has no effect,
					// so the bytes stay readable after return.
					BufferedOutputStream bos = new BufferedOutputStream(output);

					byte[] buffer = new byte[8192];
					int 		nrBytesRead;

					// Read the entry from the archive and write to destination
					InputStream	inStream = zipFile.getInputStream(entry);
					while( (nrBytesRead = inStream.read(buffer)) > 0)
						bos.write(buffer, 0, nrBytesRead);

					bos.flush();
					bos.close();
					break;
				} // endif
			} // end while()
			zipFile.close();
			// Returns an empty buffer when no entry matches. On IOException the bytes copied so
			// far are returned.
			return output;
		}
		catch (IOException ioe)
		{
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			return output;
		}
	}
}
