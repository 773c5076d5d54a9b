package com.velnenix.gxq.eid.interfac;

import org.json.JSONObject;

/**
 * @ 用户逻辑
 */

public interface UserInterface {

    /**
     * 查询数字身份开通情况
     *
     * @param cplc      芯片信息
     * @param appletId  应用包AID
     * @param expansion 扩展值
     * @return true：已开通，false：未开通
     */
    boolean hasOpen(String cplc, String appletId, String expansion);//查询是否开通eID身份

    /**
     * 吊销身份
     *
     * @param cplc     芯片信息
     * @param appletId 应用包AID
     * @return true：操作成功，false：发生异常
     */
    boolean revokeApplet(String cplc, String appletId);//实现废除eID身份的逻辑


    /**
     * 用户登录
     *
     * @param base     用户登录信息
     * @param password app密码
     * @return 返回码(成功时为"00")及服务端返回的各项数据
     */
    JSONObject login(String base, String password);


    /**
     * 获取数字证书
     *
     * @param cplc 芯片信息
     * @return 数字证书，失败时返回"false"
     */
    String getDigital(String cplc);//获取数字证书


    /**
     * 获取蓝牙属性
     *
     * @param cplc 芯片信息
     * @return 蓝牙属性
     */
    //失败返回 {code="04"}
    //成功返回服务端的data，并附code="00"
    JSONObject getBle(String cplc);

    /**
     * 修改用户口令
     *
     * @param token  平台访问令牌
     * @param oldPwd 原口令
     * @param newPwd 新口令
     * @return true：修改成功，false：发生异常
     */
    boolean updatePwd(String token, String oldPwd, String newPwd);

    /**
     * 解析数字证书
     *
     * @param digital 数字证书
     * @return 解析结果
     */
    JSONObject parseDigital(String digital); //数字证书解析接口

    /**
     * 在线开通SIM卡身份
     *
     * @param userId   用户ID
     * @param cplc     芯片信息
     * @param appletId 应用包AID
     * @param phoneNum 手机号
     * @param seid     SEID
     * @param encPin   用户加密PIN码
     * @return true：开通成功，false: 开通失败
     */
    boolean openSimCa(String userId, String cplc, String appletId, String phoneNum, String seid, String encPin);

    /**
     * 在线开通服务平台软证书身份
     *
     * @param userId   用户ID
     * @param appletId 应用包AID
     * @param pin0Enc  加密PIN码
     * @return true：开通成功，false：开通失败
     */
    boolean openSoftCa(String userId, String appletId, String pin0Enc);

    /**
     * 更新用户加密PIN码
     *
     * @param appletId 应用包AID
     * @param idNumMd5 用户身份证号
     * @param encPin   新的加密PIN码
     * @return true：更新成功，false：更新失败
     */
    boolean updateEncPin(String appletId, String idNumMd5, String encPin);

    /**
     * 通过人脸查询指定用户的加密PIN码
     *
     * @param appletId 应用包AID
     * @param idNumMd5 用户身份证号
     * @param idFace 用户人脸照片
     * @param name 用户姓名
     * @return JSONObject
     *              服务端返回的结果；请求失败时code为1，msg为请求结果
     */
    JSONObject queryUserEncPin(String appletId, String idNumMd5, String idFace, String name);

    /**
     * 设置指定用户的载体证书类型
     *
     * @param idNumMd5 用户身份证号
     * @param carrierCertType 载体证书类型
     * @return JSONObject
     *              服务端返回的结果；请求失败时code为1，msg为请求结果
     */
    JSONObject setUsedCarrier(String idNumMd5, String carrierCertType);
}
