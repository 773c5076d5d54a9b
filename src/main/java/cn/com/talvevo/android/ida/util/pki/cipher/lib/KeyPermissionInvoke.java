package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyPermissionInvoke{
	public static int auth(Context context ,String absolutePath,String authmethod,int authtype) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
         // Runs setupEnv first so the external data directories exist before the native call.
         String pkg = setupEnv(context);
    	Class jSetpkg = Class.forName("cn.com.talvevo.android.ida.util.pki.cipher.lib.JSetPackageNameLib"); 
    	// The method named by authmethod is looked up on JSetPackageNameLib and must be static,
    	// taking (byte[], byte[], int). Its result's text is parsed as an int, so a non-numeric
    	// result throws NumberFormatException.
    	Method  method1=jSetpkg.getMethod(authmethod,byte[].class,byte[].class,int.class); 
    	Object obj = method1.invoke(null, pkg.getBytes(),absolutePath.getBytes(),authtype);  
		return Integer.valueOf(obj.toString());
	}
	
	/**
	 * 在带有 IO.SYS 的存储卷上创建应用的外部数据目录
	 * 
	 * @return 包名
	 */
	public static String setupEnv(Context context) throws IllegalAccessException,NoSuchMethodException, InvocationTargetException {
		String packageName = context.getPackageName();
		if (Build.VERSION.SDK_INT > 18) {
			// Called only so the primary external files directory gets created. The return value
			// is not used.
			context.getExternalFilesDir(null);
			StorageManager strgManager =null;
			String[] storageDirs = null;
			 try {
              strgManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
              // getVolumePaths is a hidden StorageManager method, so it is reached by reflection.
              Method getVolumePaths = strgManager.getClass().getMethod("getVolumePaths", null);
  			storageDirs = (String[]) getVolumePaths.invoke(strgManager,
  					null);
              for (int i = 0; i < storageDirs.length; i++) {
                  // Only volumes with IO.SYS at their root get the package directory.
                  File IO = new File(storageDirs[i] + "/IO.SYS");
                  if (!IO.exists())
                      continue;

                  File externalPackageDir = new File(storageDirs[i] + "/Android/data/" + packageName + "/");
                  if (!externalPackageDir.exists()) {
                      externalPackageDir.mkdirs();     // 强制创建物理目录
                  }
              }			
          } catch (Exception e) {
        	  Log.e("KeyPermissionInvoke",e.toString());
	        // Compiles without declaring Exception because the try body can throw only the checked
	        // exceptions already declared.
	        throw  e;
          }
		}
		return packageName;
	}
}
