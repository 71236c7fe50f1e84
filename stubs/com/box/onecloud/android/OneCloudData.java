// Stand-in for the Box OneCloud SDK file handle (com.box.onecloud.android.OneCloudData), written
// from this app's calls. The Box app is a host program that cannot be had here, so the handle
// names a local file that plays the Box file.
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The Box folder is a local folder and the Box file the file fileName in it; fileName is null when
 * the Box app asks for a new file. Bytes written to getOutputStream() are held apart until
 * uploadNewVersion() puts them into the file, or uploadNewFile(name) into a new file of that name
 * in the folder. Uploads run at once, on the calling thread.
 */
public class OneCloudData implements Parcelable {

    /** Told how an upload went. */
    public interface UploadListener {
        void onProgress(long bytesTransferred, long totalBytes);

        void onError();

        void onComplete();
    }

    public static final Parcelable.Creator<OneCloudData> CREATOR = new Parcelable.Creator<OneCloudData>() {
        @Override
        public OneCloudData createFromParcel(Parcel in) {
            return new OneCloudData(new File(in.readString()), in.readString());
        }

        @Override
        public OneCloudData[] newArray(int size) {
            return new OneCloudData[size];
        }
    };

    private final File folder;
    private String fileName;
    private File staged;

    public OneCloudData(File folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() throws IOException {
        if (fileName == null) {
            throw new IOException("No file: the Box app asked for a new one");
        }
        return new FileInputStream(new File(folder, fileName));
    }

    public OutputStream getOutputStream() throws IOException {
        if (staged == null) {
            staged = File.createTempFile("onecloud", ".upload");
        }
        return new FileOutputStream(staged);
    }

    public void uploadNewFile(String name, UploadListener listener) throws RemoteException {
        if (upload(new File(folder, name), listener)) {
            fileName = name;
        }
    }

    public void uploadNewVersion(UploadListener listener) throws RemoteException {
        upload(new File(folder, fileName), listener);
    }

    private boolean upload(File target, UploadListener listener) {
        if (staged == null) {
            listener.onError();
            return false;
        }
        try {
            long size = staged.length();
            // The upload is a local file move, whereas the SDK hands the bytes to the Box app,
            // which uploads them to Box.
            Files.move(staged.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            staged = null;
            listener.onProgress(size, size);
            listener.onComplete();
            return true;
        } catch (IOException e) {
            listener.onError();
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folder.getPath());
        dest.writeString(fileName);
    }
}
