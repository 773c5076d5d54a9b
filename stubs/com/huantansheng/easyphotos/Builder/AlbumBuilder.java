// Stand-in for EasyPhotos' AlbumBuilder (com.huantansheng.easyphotos.Builder), which is not served.
// There is no album screen of its own: start() lets the system picker choose one picture, copies it into
// the app's cache and hands its path to the SelectCallback, on a headless fragment of the activity.
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens the system picker for one image through a headless PickerFragment, which start adds with
 * commitNow so that it is attached before startActivityForResult. onActivityResult copies the
 * picked content into the cache directory under its display name (or photo_<millis>.jpg) and reads
 * only the image bounds. It then removes the fragment and calls the SelectCallback only when the
 * copy succeeded, so a cancelled pick or a failed copy never reaches the callback.
 */
public class AlbumBuilder {
    private static final String TAG = "EasyPhotosPicker";
    private final FragmentActivity activity;
    final boolean isShowCamera;
    final ImageEngine imageEngine;
    String fileProviderAuthority;
    boolean originalMenuChecked, originalMenuUsable, puzzleMenu = true;
    String originalUnusableHint;

    public AlbumBuilder(FragmentActivity activity, boolean isShowCamera, ImageEngine imageEngine) {
        this.activity = activity;
        this.isShowCamera = isShowCamera;
        this.imageEngine = imageEngine;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
        return this;
    }

    public AlbumBuilder setOriginalMenu(boolean isChecked, boolean usable, String unusableHint) {
        originalMenuChecked = isChecked;
        originalMenuUsable = usable;
        originalUnusableHint = unusableHint;
        return this;
    }

    public AlbumBuilder setPuzzleMenu(boolean show) {
        puzzleMenu = show;
        return this;
    }

    public void start(SelectCallback callback) {
        PickerFragment fragment = new PickerFragment();
        fragment.callback = callback;
        fragment.original = originalMenuChecked;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
    }

    public static class PickerFragment extends Fragment {
        SelectCallback callback;
        boolean original;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            ArrayList<Photo> photos = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                try {
                    Photo photo = copy(data.getData());
                    photos.add(photo);
                    paths.add(photo.path);
                } catch (Exception ignored) {
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null && !photos.isEmpty()) {
                callback.onResult(photos, paths, original);
            }
        }

        private Photo copy(Uri uri) throws Exception {
            String name = "photo_" + System.currentTimeMillis() + ".jpg";
            try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (i >= 0 && c.getString(i) != null) {
                        name = c.getString(i);
                    }
                }
            } catch (Exception ignored) {
            }
            File out = new File(getContext().getCacheDir(), name);
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getAbsolutePath(), o);
            String type = getContext().getContentResolver().getType(uri);
            return new Photo(name, out.getAbsolutePath(), out.lastModified(), o.outWidth, o.outHeight, out.length(),
                    type == null ? "image/jpeg" : type);
        }
    }
}
