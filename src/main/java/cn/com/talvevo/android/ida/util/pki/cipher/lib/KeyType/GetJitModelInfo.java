package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.ini.InIReader;
import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.util.CopyFileFromAssets;
import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.android.ida.util.pki.util.DeviceUtil;
import cn.com.talvevo.android.ida.util.pki.util.ExternalFilesDirUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: GetJitModelInfo.java
 * @Package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType
 * @Description: 获取安全模块初始化信息
 */
public class GetJitModelInfo {

	/**
	 * @param context
	 * @return 模块路径、包名、应用文件路径、设备标识
	 */
	public static List<String> get(Context context) {
		// The result is positional: model path, package name, app file path, device id. Callers
		// index by position.
		String packageName = context.getPackageName();
		List<String> moduleInfoList = new ArrayList<String>();
		// The external directory is created before any path below is resolved.
		ExternalFilesDirUtil.createJitDefaultDir(context);// 创建外部目录
		String imeiNum = DevUtil.getDevIDFilter(context);
		String modelPath = PKIConstant.getJitModelPath();
		// Read through the context held by PKIConstant, not the context passed in.
		InIReader reader = new InIReader(PKIConstant.getAndroidContext().getResources(),"SafeModelConfig.ini");
		String jniStr = reader.get("CO", "jni");
		// A missing or empty value means false. Only "true", in any case, gives true.
		boolean isJNI =  TextUtils.isEmpty(jniStr)?false:Boolean.parseBoolean(jniStr);// 是否 JNI
		MLog.i("JitModuleinit", "isJNI:" + isJNI);
		// jitModel 路径
		if (TextUtils.isEmpty(modelPath)) {
			System.out.println(".....JitModelPath is empty use new path");
			InIReader iniReader = new InIReader(context.getResources());
			String modelFile = iniReader.get("JITMODEL", "SoFile");
			if (isJNI) {
				// In JNI mode the bare library name is used and the SoFile value is discarded.
				modelFile = "libJITSafeModel.so";// 如果是jni加载模式
			} else {
				modelFile = DeviceUtil.copyFileFromAssets(context, modelFile);
			}
			PKIConstant.setJitModelPath(modelFile);
			modelPath = modelFile;
		}

		// JIT根目录
		String iniPath = "";
		// A path set in PKIConstant wins over the device default.
		if (!TextUtils.isEmpty(PKIConstant.getJitModelAppPath())) {
			iniPath = PKIConstant.getJitModelAppPath();// 安全模块路径
		} else {
			iniPath = DeviceUtil.getFilePath(context);
		}
		String iniFile = "SafeModelConfig.ini";

		// 将ini拷贝到jit根目录
		iniFile = CopyFileFromAssets.copy(context, iniFile, iniPath, iniFile);
		MLog.i("JitModuleinit", "iniPath:" + iniFile);
		MLog.i("JitModuleinit", "modelPath:" + modelPath);
		MLog.i("JitModuleinit", "packageName:" + packageName);
		MLog.i("JitModuleinit", "appFilePath:" + iniPath);
		MLog.i("JitModuleinit", "imeiNum:" + imeiNum);
		moduleInfoList.add(modelPath);
		moduleInfoList.add(packageName);
		moduleInfoList.add(iniPath);
		moduleInfoList.add(imeiNum);
		return moduleInfoList;
	}
}
