package cn.com.talvevo.mctk.common.util.io;

import android.content.Context;

import java.io.File;

/**
 * The client's storage paths; the work is done by net.utils.StorageUtil.
 */
public final class StorageUtil {
	public static File getExternalStorageAppFilesFile(Context context) {
		return cn.com.talvevo.mctk.net.utils.StorageUtil.getExternalStorageAppFilesFile(context);
	}
}
