// Stand-in for the old Box Android SDK v1 data types (com.box.androidlib.DAO.*), written from this
// app's calls.
package com.box.androidlib;

/**
 * The signed-in user, and v1 file and folder records (ids are numbers; updated is in seconds).
 */
public final class DAO {
    private DAO() {
    }

    public static class User {
    }

    public static class BoxFile {
        private final long id;
        private final String fileName;
        private final long updated;
        private final long folderId;
        private final long size;

        public BoxFile(long id, String fileName, long updated, long folderId, long size) {
            this.id = id;
            this.fileName = fileName;
            this.updated = updated;
            this.folderId = folderId;
            this.size = size;
        }

        public long getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public long getUpdated() {
            return updated;
        }

        public long getFolderId() {
            return folderId;
        }

        public long getSize() {
            return size;
        }
    }

    public static class BoxFolder {
        private final long id;
        private final String folderName;
        private final long parentFolderId;

        public BoxFolder(long id, String folderName, long parentFolderId) {
            this.id = id;
            this.folderName = folderName;
            this.parentFolderId = parentFolderId;
        }

        public long getId() {
            return id;
        }

        public String getFolderName() {
            return folderName;
        }

        public long getParentFolderId() {
            return parentFolderId;
        }
    }
}
