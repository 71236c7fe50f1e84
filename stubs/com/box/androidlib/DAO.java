// Stand-in for the old Box Android SDK v1 data types (com.box.androidlib.DAO.*), written from this
// app's calls.
package com.box.androidlib;

/**
 * The signed-in user, and v1 file and folder records (ids are numbers; updated is in seconds).
 */
public final class DAO {

    public static class User {
    }

    public static class BoxFile {
        /**
         * Nothing here sets these fields, so every getter gives 0 or null, unlike the SDK, which
         * fills them from Box's replies.
         */
        private long id;
        private String fileName;
        private long updated;
        private long folderId;
        private long size;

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
        private long id;
        private String folderName;
        private long parentFolderId;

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
