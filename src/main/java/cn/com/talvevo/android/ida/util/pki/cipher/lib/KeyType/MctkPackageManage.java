package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MctkPackageManage{
	
	/**
	 * 在带有 IO.SYS 的存储卷上创建应用的外部数据目录
	 * 
	 * @return 包名
	 */
	public static String getPackageName(Context context) throws IllegalAccessException,NoSuchMethodException, InvocationTargetException {
		String packageName = context.getPackageName();
		if (Build.VERSION.SDK_INT > 18) {
			// Called only for its side effect of creating the primary external files directory.
			context.getExternalFilesDir(null);
			StorageManager strgManager =null;
			String[] storageDirs = null;
			 try {
		              strgManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		              // Hidden StorageManager method, reached by reflection.
		              Method getVolumePaths = strgManager.getClass().getMethod("getVolumePaths", null);
					storageDirs = (String[]) getVolumePaths.invoke(strgManager,
							null);
		              for (int i = 0; i < storageDirs.length; i++) {
		                  File IO = new File(storageDirs[i] + "/IO.SYS");
		                  if (!IO.exists())
		                      continue;

		                  File externalPackageDir = new File(storageDirs[i] + "/Android/data/" + packageName + "/");
		                  if (!externalPackageDir.exists()) {
		                      externalPackageDir.mkdirs();     // 强制创建物理目录
		                  }
		              }			
		          } catch (Exception e) {
		        	  Log.e("PackageManage",e.getMessage());
			        // Allowed by precise rethrow: only the declared checked exceptions can reach
			        // this catch.
			        throw  e;
		          }
		}
		return packageName;
	}
}
