/*
 * Drives a remote unlock of the user PIN. sendRequestForUnLock posts the device ID, a random
 * 32-character applyCode, the user's name, contact and description as JSON to an unlockApply
 * endpoint. The applyCode is saved before sending, and the returned data is saved on success; both
 * go into the private SharedPreferences file "remoteKey". unLock later recomputes a hex value from
 * the device ID and the entered unlock code and compares it with the saved data. Only on a match
 * does it ask CertSupport to unlock the PIN, and it clears the stored values on success; unlock
 * skips that check.
 */
package cn.com.talvevo.mctk.cert.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.executor.NetExecutors;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UnlockUtil {

    private Context context;
    private SharedPreferences sharedPreferences;
    private CertSupport certSupport;

    public UnlockUtil(PNXClientContext clientContext) {
        context = clientContext.getContext();
        // Every stored value lives in this one preference file, which deleteToken clears entirely.
        sharedPreferences = context.getSharedPreferences("remoteKey",
                Context.MODE_PRIVATE);
        try {
            certSupport = PNXCertContext.getInstance(clientContext)
                    .createCertSupport();
        } catch (PNXClientException e) {
            // PNXClientException is rethrown through sneakyThrow so the constructor needs no
            // throws clause; callers still get the checked exception.
            throw sneakyThrow(e);
        }

    }

    public boolean sendRequestForUnLock(String privateHost, int port, String userName,
            String userEmail, String userPhone, String applyDesc, boolean isPhone) throws Exception {

        // Needs a host and a name plus at least one of email or phone; isPhone then decides which
        // of the two is sent.
        if (TextUtils.isEmpty(privateHost) || TextUtils.isEmpty(userName)
                || (TextUtils.isEmpty(userEmail) && TextUtils.isEmpty(userPhone))) {
            throw new NullPointerException("参数为空");
        }
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json");
        ConnectParam connectParam = new ConnectParam(privateHost, port, "api/JabQueryService/v1/jab/unlockApply", 1);
        connectParam.setHeaderParams(headMap);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", DevUtil.genDeviceId(context));
        MLog.e("TAG_deviceId", DevUtil.genDeviceId(context));
        // getStringRandom also stores the generated code under "applyCode", so each request
        // replaces the code saved by an earlier one.
        jsonObject.put("applyCode", getStringRandom(32));
        jsonObject.put("name", userName);
        if (isPhone) {
            jsonObject.put("phone", userPhone);
        } else {
            jsonObject.put("email", userEmail);
        }
        jsonObject.put("applyDesc", applyDesc);
        connectParam.setBodyParams(jsonObject.toString());

        // A null body is reported as a plain Exception, as is any non-success code below.
        byte[] body = NetExecutors.getHttpExecutor().execute(connectParam);
        if(body==null){
        	throw new Exception("获取解锁信息失败");
        }

        JSONObject resultJsonObject = new JSONObject(new String(body));
        // Only code "0" counts as success, and its data field is saved for checkToken. Any other
        // code throws an Exception carrying the server's message, and a missing code or message
        // field makes getString throw JSONException.
        if ("0".equals(resultJsonObject.getString("code"))) {
            saveToken("data", resultJsonObject.getString("data"));
            return true;
        } else {
            String result = resultJsonObject.getString("message");
            throw new Exception(result);
        }
    }
    
    public boolean sendRequestForUnLock( String privateHost, int port, String userName,  String userPhone, String applyDesc) throws Exception {

        // Phone-only variant: the phone is required and always sent, and no email field is built.
        if (TextUtils.isEmpty(privateHost) || TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(userPhone)) {
            throw new NullPointerException("参数为空");
        }
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json");
        ConnectParam connectParam = new ConnectParam(privateHost, port, "/api/JabQueryService/v1/jab/unlockApply", 1);
        connectParam.setHeaderParams(headMap);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", DevUtil.genDeviceId(context));
        MLog.e("TAG_deviceId", DevUtil.genDeviceId(context));
        jsonObject.put("applyCode", getStringRandom(32));
        jsonObject.put("name", userName);
        jsonObject.put("phone", userPhone);
        jsonObject.put("applyDesc", applyDesc);
        connectParam.setBodyParams(jsonObject.toString());

        byte[] body = NetExecutors.getHttpExecutor().execute(connectParam);
        if(body==null){
        	throw new Exception("获取解锁信息失败");
        }

        JSONObject resultJsonObject = new JSONObject(new String(body));
        if ("0".equals(resultJsonObject.getString("code"))) {
            saveToken("data", resultJsonObject.getString("data"));
            return true;
        } else {
            String result = resultJsonObject.getString("message");
            throw new Exception(result);
        }
    }

    private boolean isEmail(String strEmail) {
        String strPattern = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(strPattern, strEmail);
    }

    /*
     * 校验解锁码
     */
    private boolean checkToken(String unLockCode) {
        try {
            String token = getToken("data");
            // The saved data string is compared with the hex result computed from the device ID
            // and the entered code. A PKIException during the calculation counts as a failed
            // check.
            byte[] token2 = calculateHmac(DevUtil.genDeviceId(context).getBytes(), getToken("applyCode").getBytes(),
                    unLockCode.getBytes());
            return token.equals(new String(token2));
        } catch (PKIException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 解锁接口
     *
     * @param codeStr  解锁码
     * @param userPin 用户PIN
     * @return 是否解锁成功
     * @throws Exception
     */
    public boolean unLock(String codeStr, String userPin) throws Exception {
        // A failed check throws instead of returning false. The stored values are cleared only
        // after CertSupport reports a successful unlock, so after a failed unlock the same code
        // can be tried again.
        if (!checkToken(codeStr)) {
            throw new Exception("解锁码校验失败。");
        }
        boolean b = certSupport.unLockUserPin(userPin);
        if (b) {
            deleteToken();
        }
        return b;
    }

    /**
     * 不校验解锁码直接解锁UserPIN
     *
     * @param newPin
     * @return
     */
    public boolean unlock(String newPin) throws PKIException {
        // Skips checkToken and leaves the stored values in place.
        return certSupport.unLockUserPin(newPin);
    }

    private void saveToken(String key, String data) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes to disk asynchronously, while deleteToken uses commit(), which writes
        // synchronously.
        editor.putString(key, data).apply();
    }

    private void deleteToken() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear().commit();
    }

    private String getToken(String key) {
        return sharedPreferences.getString(key, "");
    }

    private byte[] calculateHmac(byte[] deviceId, byte[] applyCode, byte[] unLockCode) throws PKIException {
        // Lays out deviceId, applyCode and unLockCode with one '|' byte between them; e.g. parts
        // of 3, 4 and 5 bytes give 14 bytes, with separators at indexes 3 and 8.
        byte[] calc = new byte[deviceId.length + applyCode.length + unLockCode.length + 2];
        System.arraycopy(deviceId, 0, calc, 0, deviceId.length);
        calc[deviceId.length] = '|';
        System.arraycopy(applyCode, 0, calc, deviceId.length + 1, applyCode.length);
        calc[deviceId.length + applyCode.length + 1] = '|';
        System.arraycopy(unLockCode, 0, calc, deviceId.length + applyCode.length + 2, unLockCode.length);

        JCrypto jCrypto;
        Session session;
        JKey jKey;
        byte[] digest;
        byte[] mac;
        jCrypto = JCrypto.getInstance();
        // The library is initialized and a session is opened on every call.
        jCrypto.initialize("JSOFT_LIB", null);
        session = jCrypto.openSession("JSOFT_LIB");
        // The key is built from the SM3 digest of the unlock code, and the HMAC-SHA256 is taken
        // over the device ID. The MAC is returned hex-encoded so checkToken can compare it as a
        // string.
        digest = session.digest(new Mechanism("SM3"), unLockCode);
        jKey = new JKey("DES", digest);
        mac = session.mac(new Mechanism("HMac-SHA256"), jKey, deviceId);
        return Hex.encode(mac);
    }

    private String getStringRandom(int length) {

        String val = "";
        // SecureRandom makes every choice. For each character a coin flip picks letter or digit, a
        // second flip picks base 65 ('A') or 97 ('a'), and nextInt(26) adds the offset; e.g. base
        // 97 plus 2 gives 'c'.
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // 输出字母还是数字
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(charOrNum)) {
                // 输出是大写字母还是小写字母
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
                // 输出字母
                val += (char) (random.nextInt(26) + temp);
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                // 输出数字
                val += String.valueOf(random.nextInt(10));
            }
        }
        // The code is stored before it is returned, so checkToken can read it back under
        // "applyCode".
        saveToken("applyCode", val);
        // 保证applyCode存储成功！！后面校验时会用到！！！
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    // 抛出受检异常而不需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast checks nothing, so the original checked exception propagates unchanged;
        // the return type exists only so callers can write throw.
        throw (T) thrown;
    }

}
