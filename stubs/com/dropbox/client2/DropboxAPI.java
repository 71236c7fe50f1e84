// Stand-in for the Dropbox SDK v1 API client (com.dropbox.client2.DropboxAPI), written from this
// app's calls. Dropbox's v1 servers are gone, so it works on a local folder that plays the user's
// Dropbox.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

/**
 * The user's Dropbox is the folder named by the system property {@value #ROOT_PROPERTY}
 * (default: {@code <java.io.tmpdir>/dropbox}); it is created when first used. A path such as
 * "/Docs/plan.mmap" names a file below that folder; repeated slashes count as one, and "." or
 * ".." segments are refused. Listing, reading, writing, moving and deleting act on the real files
 * there. Every call needs a linked session, or it throws DropboxUnlinkedException. A missing path
 * gives DropboxServerException 404, a name already taken 403. The folder keeps no revisions, so
 * the rev and hash arguments are not used.
 */
public class DropboxAPI<SESS_T extends Session> {
    public static final String ROOT_PROPERTY = "dropbox.root";

    /** Metadata of one file or folder. */
    public static class Entry {
        /** Path from the Dropbox root, starting with "/"; the root itself is "/". */
        public String path;
        public boolean isDir;
        /** Size in bytes; 0 for a folder. */
        public long bytes;
        /** Last change, as "EEE, dd MMM yyyy HH:mm:ss Z" in English, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
        public String modified;
        /** The children, when a folder was listed; otherwise null. */
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The parent folder's path with a trailing "/", e.g. "/Docs/"; "" for the root. */
        public String parentPath() {
            if (path.equals("/")) {
                return "";
            }
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    /** An upload prepared but not yet sent. */
    public interface UploadRequest {
        Entry upload() throws DropboxException;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Returns the entry at path; with list set, a folder's entry carries its children (more than
     * fileLimit of them gives 406).
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        // hash is never compared, so the 304 Not Modified that Dropbox gives for an unchanged
        // folder never comes back, and rev is ignored, so the current state is always described.
        checkLinked();
        File file = existing(path);
        Entry entry = entry(file);
        if (list && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new DropboxIOException("Cannot list " + path);
            }
            if (children.length > fileLimit) {
                throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE,
                        "Too many entries to list");
            }
            Arrays.sort(children);
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                entry.contents.add(entry(child));
            }
        }
        return entry;
    }

    /** Writes the file's bytes to out (which stays open) and returns its entry. */
    public Entry getFile(String path, String rev, OutputStream out, ProgressListener listener)
            throws DropboxException {
        // rev is ignored, so the current bytes are sent even where Dropbox would send that older
        // revision.
        checkLinked();
        File file = existing(path);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path is a folder");
        }
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out, Long.MAX_VALUE, file.length(), listener);
            out.flush();
        } catch (IOException e) {
            throw new DropboxIOException("Download failed", e);
        }
        return entry(file);
    }

    /** Uploads a new file. A name already taken is not replaced: the file gets "name (n).ext". */
    public Entry putFile(String path, InputStream in, long length, String parentRev,
            ProgressListener listener) throws DropboxException {
        checkLinked();
        File target = file(path);
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // parentRev is ignored, so an existing file is never replaced, even when parentRev names
        // its latest revision, the case in which Dropbox overwrites.
        for (int n = 1; target.exists(); n++) {
            target = new File(target.getParentFile(), base + " (" + n + ")" + ext);
        }
        return write(target, in, length, listener);
    }

    /** Uploads a file, replacing the one at path. */
    public Entry putFileOverwrite(String path, InputStream in, long length, ProgressListener listener)
            throws DropboxException {
        checkLinked();
        File target = file(path);
        if (target.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A folder is at " + path);
        }
        return write(target, in, length, listener);
    }

    /** The upload of putFileOverwrite, run when upload() is called. */
    public UploadRequest putFileOverwriteRequest(final String path, final InputStream in,
            final long length, final ProgressListener listener) throws DropboxException {
        checkLinked();
        return new UploadRequest() {
            @Override
            public Entry upload() throws DropboxException {
                return putFileOverwrite(path, in, length, listener);
            }
        };
    }

    public Entry createFolder(String path) throws DropboxException {
        checkLinked();
        File folder = file(path);
        if (folder.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Already exists: " + path);
        }
        if (!folder.mkdirs()) {
            throw new DropboxIOException("Cannot create " + path);
        }
        return entry(folder);
    }

    /** Moves or renames a file or folder; the target must not exist yet. */
    public Entry move(String fromPath, String toPath) throws DropboxException {
        checkLinked();
        File from = existing(fromPath);
        File to = file(toPath);
        if (to.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Already exists: " + toPath);
        }
        if (from.equals(root()) || (to.getPath() + File.separator).startsWith(from.getPath() + File.separator)) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot move into itself");
        }
        try {
            to.getParentFile().mkdirs();
            Files.move(from.toPath(), to.toPath());
        } catch (IOException e) {
            throw new DropboxIOException("Move failed", e);
        }
        return entry(to);
    }

    /** Deletes a file, or a folder with all it holds. */
    public void delete(String path) throws DropboxException {
        checkLinked();
        File file = existing(path);
        if (file.equals(root())) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot delete the root");
        }
        try {
            // The files are removed for good, whereas Dropbox keeps deleted files so they can be
            // restored.
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            throw new DropboxIOException("Delete failed", e);
        }
    }

    private void checkLinked() throws DropboxUnlinkedException {
        if (session == null || !session.isLinked()) {
            throw new DropboxUnlinkedException("The session is not linked");
        }
    }

    private static File root() {
        File root = new File(System.getProperty(ROOT_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath())).getAbsoluteFile();
        root.mkdirs();
        return root;
    }

    private static File file(String path) throws DropboxServerException {
        File file = root();
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Bad path: " + path);
            }
            if (segment.length() > 0) {
                // Segments map straight to file names, so paths are as case-sensitive as the local
                // file system, whereas Dropbox matches paths regardless of case.
                file = new File(file, segment);
            }
        }
        return file;
    }

    private static File existing(String path) throws DropboxServerException {
        File file = file(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        }
        return file;
    }

    private static Entry entry(File file) {
        Entry entry = new Entry();
        String relative = root().toURI().relativize(file.toURI()).getPath();
        if (relative.endsWith("/")) {
            relative = relative.substring(0, relative.length() - 1);
        }
        entry.path = "/" + relative;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.modified = format.format(new Date(file.lastModified()));
        return entry;
    }

    /** Takes exactly length bytes from in into target, through a temp file so a failure leaves target as it was. */
    private static Entry write(File target, InputStream in, long length, ProgressListener listener)
            throws DropboxException {
        File temp = null;
        try {
            temp = File.createTempFile("dropbox", ".upload");
            long done;
            try (OutputStream out = new FileOutputStream(temp)) {
                done = copy(in, out, length, length, listener);
            }
            if (done < length) {
                throw new DropboxIOException("The stream ended after " + done + " of " + length + " bytes");
            }
            target.getParentFile().mkdirs();
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DropboxIOException("Upload failed", e);
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
        return entry(target);
    }

    private static long copy(InputStream in, OutputStream out, long limit, long total,
            ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long last = System.currentTimeMillis();
        int n;
        while (done < limit && (n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - done))) != -1) {
            out.write(buffer, 0, n);
            done += n;
            if (listener != null && System.currentTimeMillis() - last >= listener.progressInterval()) {
                listener.onProgress(done, total);
                last = System.currentTimeMillis();
            }
        }
        if (listener != null) {
            listener.onProgress(done, total);
        }
        return done;
    }
}
