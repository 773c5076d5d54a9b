/*
 * Implements the user operations as calls to a backend rooted at REQ_URL, each building a JSON or
 * form body, posting it through HttpRequest and turning the reply into a boolean, a string or a
 * JSONObject. The calls block on the network, so they run off the main thread, while error texts
 * go to handler, which shows them as centered toasts on the thread that constructed this object.
 * Replies follow two conventions: errCode and errMsg with "00" for success, or code and msg with
 * "0" for success. A JSONException is printed and ends in the method's default failure value.
 */
package com.velnenix.gxq.eid.interfac;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ 用户逻辑
 */

public class UserImpl implements UserInterface {
    private String TAG = "app-personal";
    /**
     * Every endpoint path is appended to this base, so it must end with a slash.
     */
    private String REQ_URL = "http://core.example:9538/gxq-core/";
    private Context context;
    public UserImpl(Context context) {
        this.context = context;
    }

    /**
     * The handler binds to the Looper of the thread that constructs this object, so that thread
     * must have one; each message's obj is used as the toast text.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String msgInfo = (String) msg.obj;
            showToast(msgInfo);
        }
    };

    /**
     * The toast is centered on screen and uses the context passed to the constructor.
     */
    public void showToast(String errMsg) {
        Toast toast = Toast.makeText(context, errMsg, Toast
                .LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 查询数字身份开通情况
     *
     * @param cplc 芯片信息
     * @param appletId 应用包AID
     * @param expansion 扩展值
     * @return true：已开通，false：未开通
     */
    @Override
    public boolean hasOpen(String cplc, String appletId, String expansion) {
        // One Message is obtained up front and sent at most once, on whichever failure branch
        // runs.
        JSONObject json = new JSONObject();
        Message msg = Message.obtain();
        try {
            json.put("cplc",cplc);
            json.put("appletId",appletId);
            json.put("expansion",expansion);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL +"app/hasOpen",json.toString());
            if (resultParams.isOK){
                JSONObject retJson = new JSONObject((String) resultParams.more);
                // getString throws when errCode is absent, which lands in the catch and returns
                // false with no toast.
                if (retJson.getString("errCode").equals("00")){
                    return true;
                }else {
                    Log.e("getCode", "safeLogin: "+retJson.getString("errMsg"));
                    msg.obj = retJson.getString("errMsg");
                    handler.sendMessage(msg);
                    return false;
                }
            }else {
                msg.obj = "网络异常";
                handler.sendMessage(msg);
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 吊销身份
     *
     * @param cplc      芯片信息
     * @param appletId  应用包AID
     * @return true：操作成功，false：发生异常
     */
    @Override
    public boolean revokeApplet(String cplc, String appletId) {
        JSONObject json = new JSONObject();
        Message msg = Message.obtain();
        try {
            json.put("cplc",cplc);
            json.put("appletId",appletId);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL +"app/revokeApplet",json.toString());
            if (resultParams.isOK){
                JSONObject retJson = new JSONObject((String) resultParams.more);
                // Uses the same errCode convention as hasOpen: any failure returns false, with the
                // server's errMsg or a network notice shown as a toast.
                if (retJson.getString("errCode").equals("00")){
                    return true;
                }else {
                    msg.obj = retJson.getString("errMsg");
                    handler.sendMessage(msg);
                    return false;
                }
            }else {
                msg.obj = "网络异常";
                handler.sendMessage(msg);
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     *  获取数字证书
     * @param cplc 芯片信息
     * @return 数字证书，失败时返回"false"
     */
    @Override
    public String getDigital(String cplc) {
        JSONObject json = new JSONObject();
        try {
            json.put("cplc", cplc);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/getDigital", json.toString());
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                if (retJson.getString("errCode").equals("00")) {
                    JSONObject data = retJson.getJSONObject("data");
                    // Returns the eidDigital field of the data object; a missing field throws and
                    // falls through to the string "false".
                    return data.getString("eidDigital");
                } else {
                    Message msg = Message.obtain();
                    msg.obj = retJson.getString("errMsg");
                    handler.sendMessage(msg);
                    return "false";
                }
            } else {
                // A network failure is only logged here, while a server-side error is shown as a
                // toast.
                Log.e(TAG,": 网络异常" );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "false";
    }

    /**
     * 获取蓝牙属性
     *
     * @param cplc 芯片信息
     * @return 蓝牙属性，成功时code为"00"，失败时code为"04"
     */
    @Override
    public JSONObject getBle(String cplc) {
        JSONObject json = new JSONObject();
        JSONObject retUinfo = new JSONObject();

        try {
            json.put("cplc", cplc);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/getBle", json.toString());
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                if ("00".equals(retJson.getString("errCode"))) {
                    // On success the server's own data object is returned with code "00" added; a
                    // reply that is not JSON throws before any code is set, so the caller then
                    // gets an empty object.
                    retUinfo = retJson.getJSONObject("data");
                    retUinfo.put("code", "00");
                } else {
                    retUinfo.put("code", "04");
                }
            } else {
                retUinfo.put("code", "04");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retUinfo;
    }

    /**
     * 修改用户口令
     *
     * @param token   平台访问令牌
     * @param oldPwd  原口令
     * @param newPwd  新口令
     * @return true：修改成功，false：发生异常
     */
    @Override
    public boolean updatePwd(String token, String oldPwd, String newPwd) {
        Map<String, String> params = new HashMap<>();
        //{"code":"0", "msg":"返回信息"}
        try {
            params.put("token", token);
            params.put("oldPwd", oldPwd);
            params.put("newPwd", newPwd);
            // Unlike the JSON endpoints, this posts the token and both passwords as form fields
            // and reads code and msg, with "0" meaning success.
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/modifyPwd", params);
            Log.e(TAG, "修改密码响应参数:\n" + resultParams.more);
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                if (retJson.getString("code").equals("0")) {
                    return true;
                } else {
                    Message msg = handler.obtainMessage(0,retJson.getString("msg"));
                    handler.sendMessage(msg);
                }
            } else {
                Message msg = handler.obtainMessage(0, "网络异常");
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 用户登录
     *
     * @param base 用户登录信息
     * @param password app密码
     * @return 返回码(成功时为"00")及服务端返回的data中的各项
     */
    @Override
    public JSONObject login(String base, String password) {
        JSONObject resultJson = new JSONObject();
        Map<String,String> params = new HashMap<>();
        Message msg = Message.obtain();
        try {
            params.put("base",base);
            params.put("password",password);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/login", params);
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                // The server's "0" is mapped to "00" for callers, any other server code is passed
                // through unchanged, and "04" marks a transport failure whose toast shows
                // HttpRequest's error text.
                if (retJson.getString("code").equals("0")) {
                    resultJson.put("code", "00");
                    // code is put before data is read, so a reply without a data object still
                    // returns code "00" with no other keys.
                    JSONObject data = retJson.getJSONObject("data");
                    if (data.length() != 0) {
                        Iterator it = data.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            // getString coerces numbers and booleans, so every copied value
                            // becomes a string; for example, data {"id":5} gives "id":"5".
                            resultJson.put(key, data.getString(key));
                        }
                    }
                } else {
                    resultJson.put("code", retJson.getString("code"));
                    msg.obj = retJson.getString("msg");
                    handler.sendMessage(msg);
                }
            } else {
                resultJson.put("code", "04");
                msg.obj = resultParams.more;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * 解析数字证书
     *
     * @param digital 数字证书
     * @return 解析结果，成功时code为"00"，失败时code为"04"并附msg
     */
    @Override
    public JSONObject parseDigital(String digital) {

        JSONObject json = new JSONObject();
        JSONObject retUinfo = new JSONObject();
        try {
            json.put("digital", digital);
            // This path has no "app/" prefix, unlike every other endpoint here.
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "parseDigital", json.toString());
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                if (retJson.getString("errCode").equals("00")) {
                    retUinfo = retJson.getJSONObject("data");
                    retUinfo.put("code", "00");
                } else {
                    retUinfo.put("code", "04");
                    String retMsg = retJson.getString("errMsg");
                    // A message longer than 8 characters loses its first 8 characters and its last
                    // one, so "abcdefghXYZ!" becomes "XYZ". A 9-character message becomes empty,
                    // and 8 or fewer characters are kept whole.
                    retUinfo.put("msg", retMsg.length() > 8 ? retMsg.substring(8, retMsg.length() - 1) : retMsg);
                }
            } else {
                retUinfo.put("code", "04");
                // On a transport failure msg carries HttpRequest's error text.
                retUinfo.put("msg", resultParams.more);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retUinfo;
    }

    @Override
    public boolean openSimCa(String userId,String cplc, String appletId, String phoneNum, String seid, String encPin) {
        JSONObject json = new JSONObject();
        try{
            json.put("userId", userId);
            json.put("cplc", cplc);
            json.put("appletId", appletId);
            json.put("phoneNum", phoneNum);
            json.put("seid", seid);
            json.put("encPin", encPin);
            // Success needs both a 2xx reply and code "0"; every failure returns false without a
            // toast.
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/openCa", json.toString());
            if(resultParams.isOK){
                JSONObject retJson = new JSONObject((String) resultParams.more);
                if(retJson.getString("code").equals("0")){
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean openSoftCa(String userId,String appletId, String qrContent) {
        JSONObject json = new JSONObject();
        try{
            json.put("userId", userId);
            json.put("appletId", appletId);
            // qrContent is sent under the key pin0Enc.
            json.put("pin0Enc", qrContent);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/openSoftCa", json.toString());
            if(resultParams.isOK){
                JSONObject retJson = new JSONObject((String) resultParams.more);
                if(retJson.getString("code").equals("0")){
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean updateEncPin(String appletId, String idNum, String encPin) {
        JSONObject json = new JSONObject();
        try {
            json.put("idNum", idNum);
            json.put("appletId", appletId);
            json.put("encPin", encPin);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/updateUserEncPin", json.toString());
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                // code is read as a number here, so success is compared against the integer 0; any
                // failure returns false without a toast.
                int code = retJson.getInt("code");
                if (code == 0) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject queryUserEncPin(String appletId, String idNum, String idFace, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("idNum", idNum);
            json.put("appletId", appletId);
            json.put("name", name);
            json.put("image", idFace);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/queryPinByFace", json.toString());
            if (resultParams.isOK) {
                JSONObject retJson = new JSONObject((String) resultParams.more);
                // Any 2xx reply is returned exactly as the server sent it, without checking its
                // code, leaving the interpretation to the caller.
                return retJson;
            } else {
                json = new JSONObject();
                // Transport failures are reported as a numeric code 1 with HttpRequest's error
                // text, and a JSONException returns null.
                json.put("code", 1);
                json.put("msg", resultParams.more);
                return json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject setUsedCarrier(String idNum, String carrierCertType) {
        JSONObject json = new JSONObject();
        try {
            json.put("idNum", idNum);
            json.put("carrierCertType", carrierCertType);
            ResultParams resultParams = HttpRequest.sendPost(REQ_URL + "app/setUsedCarrier", json.toString());
            if (resultParams.isOK) {
                // This has the same shape as queryUserEncPin: the server's object on a 2xx reply,
                // code 1 with the error text on a transport failure, and null on a JSONException.
                JSONObject retJson = new JSONObject((String) resultParams.more);
                return retJson;
            } else {
                json = new JSONObject();
                json.put("code", 1);
                json.put("msg", resultParams.more);
                return json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
