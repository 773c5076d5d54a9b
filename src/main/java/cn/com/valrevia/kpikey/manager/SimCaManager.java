/*
 * Wraps an SKFServices device connection as a set of card operations. Each returns 0 on success, a
 * device status other than 0x9000 when a device call fails, or a local 0x999x code. A session
 * starts with simFormat or simConnectDevice. These connect to "devNo#addr", authenticate the
 * device by SM4-encrypting a device random with authKey, and leave an application open in
 * mCurrentApp. Most later container, file, PIN and signing methods work inside that application,
 * so they must run after one of those calls and before simDisConnect. Containers are found by
 * name, or by comparing their exported Base64 public key through simExportPubKey, and certificates
 * are kept as application files named after the container with "_1" for signing or "_2" for
 * encryption.
 */
package cn.com.valrevia.kpikey.manager;

import android.content.Context;
import android.util.Base64;

import cn.com.valrevia.SKFService.algorithm.SM4;
import cn.com.valrevia.SKFService.algorithm.SM4_Context;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.api.SKFInterface.ECCCIPHERBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.ECCPUBLICKEYBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.HANDLE;
import cn.com.valrevia.SKFService.api.SKFInterface.HAPPLICATION;
import cn.com.valrevia.SKFService.api.SKFInterface.HCONTAINER;
import cn.com.valrevia.SKFService.api.SKFInterface.PECCSIGNATUREBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.PENVELOPEDKEYBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.PUBLICKEYBOLB;
import cn.com.valrevia.SKFService.api.SKFInterface.RSAPUBLICKEYBOLB;
import cn.com.valrevia.SKFService.api.SKFInterface.WrapedInteger;
import cn.com.valrevia.SKFService.api.SKFServices;
import cn.com.valrevia.SKFService.bean.EnumCardAppList;
import cn.com.valrevia.SKFService.bean.EnumContainerList;
import cn.com.valrevia.SKFService.bean.EnumFilesList;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;
import cn.com.valrevia.kpikey.util.MngUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyFactorySpi;
import org.bouncycastle.jcajce.provider.digest.SM3;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class SimCaManager implements SimCaMngInterface{
    /**
     * Device service that carries every command; it is built once per manager from the Android
     * context, and its device handles are reused across calls.
     */
    private SKFServices mServices;
    /**
     * Application handle shared by the container, file, PIN and signing methods. It is set by
     * simFormat or simConnectDevice and cleared by simDisConnect, so those methods act on
     * whichever application was opened last.
     */
    private HAPPLICATION mCurrentApp;
    /**
     * Container handle from the most recent simCreateP10; simInstallCert imports into it, so that
     * call depends on a request having been created earlier on this manager.
     */
    private HCONTAINER mCurrentContainer;
    /**
     * Hex text of the SM4 key used for device authentication, read from a system property when the
     * manager is built; each authentication step turns it into key bytes with hex2byte.
     */
    private String authKey = System.getProperty("valrevia.sim.authKey", "YOUR_DEVICE_AUTH_KEY_HEX");
    public SimCaManager(Context context){
        mServices = new SKFServices(context);
    }

    /**
     * Passes the command text straight to the device and returns its raw response bytes; no status
     * check or session state is involved, and isContact is forwarded unchanged.
     */
    public byte[] simSendApdu(String xml,boolean isContact){
        NLog.e("KPI","要发送的指令: "+xml);
        byte[] revc = mServices.SKF_SendData(xml,isContact);
        return revc;
    }

    @Override
    public Integer simFormat(String devNo, String addr,String appName, String adminPin, int adminRetry,
                             String userPin, int userRetry) {
        Integer ret;
        // The same DEVHANDLE object is filled by SKF_ConnectDev and then reused for the random,
        // enumeration and application calls below.
        SKFInterface.DEVHANDLE handle = mServices.getDevHandle();
        ret = mServices.SKF_ConnectDev(devNo+"#"+addr,handle);
        if (ret != 0x9000){
            return ret;
        }

        // initial() must succeed after connecting and before any command is sent; a false result
        // maps to 0x9998.
        if (!mServices.initial()){
            return 0x9998;
        }
        NLog.e("KPI","蓝牙连接成功");
        // Device authentication starts from 8 random bytes from the device. Their 16 hex
        // characters are padded with "00" until the length is a multiple of 32, giving one 16-byte
        // SM4 block. Example: 8 bytes → 16 hex chars → the loop runs 8 times → 32 chars.
        byte[] random = new byte[8];
        ret  = mServices.SKF_GenRandom(handle,random,8);
        if(ret != 0x9000){
            return ret;
        }
        StringBuilder ep = new StringBuilder();
        String output = StringUtil.ByteHexToStringHex(random);
        ep.append(output);
        while (ep.toString().length() % 32 != 0 ){
            ep.append("00");
        }
        byte[] encrypt;
        try {
            SM4_Context sm4_context = new SM4_Context();
            // Padding is off because the padded input is already exactly one block; the block is
            // ECB-encrypted with authKey and sent back as proof of the shared key.
            sm4_context.isPadding = false;
            sm4_context.mode = 1;
            SM4 sm4 = new SM4();
            byte[] keybyte = StringUtil.hex2byte(authKey);
            sm4.sm4_setkey_enc(sm4_context,keybyte);
            encrypt = sm4.sm4_crypt_ecb(sm4_context,StringUtil.hex2byte(ep.toString()));
        }catch (Exception e){
            // Any failure in key parsing or SM4, such as authKey not being valid hex, maps to
            // 0x9999 before anything is sent to the device.
            return 0x9999;
        }
        // Authentication goes through a handle built by getDevHandle(0,0,0,0x0002), not through
        // the connection handle filled above.
        ret = mServices.SKF_DevAuth(mServices.getDevHandle(0,0,0,0x0002),encrypt,encrypt.length);
        if (ret != 0x9000 ){
            return ret;
        }
        NLog.e("KPI","设备认证成功");
        EnumCardAppList enumCardAppList = new EnumCardAppList();
        // Up to 10 application names are enumerated; the resulting list decides below whether
        // appName is created or opened.
        ret = mServices.SKF_EnumApplication(handle,enumCardAppList,10);
        if (ret == 0x9000){
            mCurrentApp = new HAPPLICATION();
            // If appName is already on the card, it is opened into mCurrentApp instead of being
            // created.
            if (!enumCardAppList.getAppList().contains(appName)){
                NLog.e("KPI","创建应用");
                // Creation sets both PINs with their retry counts. On success the new handle
                // becomes the session application, just as it does after the open in the other
                // branch.
                ret = mServices.SKF_CreateApplication(handle,appName,adminPin,adminRetry,userPin,userRetry,255,mCurrentApp);
                if (ret != 0x9000){
                    return ret;
                }
            } else {
                ret = mServices.SKF_OpenApplication(handle,appName,mCurrentApp);
                if (ret != 0x9000){
                    return ret;
                }
            }
        }else {
            return ret;
        }
        // Success is reported as 0 rather than the device's 0x9000, which matches the other public
        // methods.
        return 0;
    }

    /**
     * Connects without initial(), without device authentication and without opening an
     * application, so mCurrentApp keeps its previous value. Any non-success status is collapsed to
     * 0x9998 instead of being passed on.
     */
    public Integer simConnect(String devNo,String addr){
        Integer ret;
        SKFInterface.DEVHANDLE handle = mServices.getDevHandle();
        ret = mServices.SKF_ConnectDev(devNo+"#"+addr,handle);
        if (ret == 0x9000){
            return 0;
        }
        else
            return 0x9998;
    }

    @Override
    public Integer simConnectDevice(String devNo, String addr) {
        Integer ret;
        SKFInterface.DEVHANDLE handle = mServices.getDevHandle();
        ret = mServices.SKF_ConnectDev(devNo+"#"+addr,handle);
        if (ret != 0x9000){
            return ret;
        }

        if (!mServices.initial()){
            return 0x9998;
        }
        NLog.e("KPI","蓝牙连接成功");
        byte[] random = new byte[8];
        ret  = mServices.SKF_GenRandom(handle,random,8);
        if(ret != 0x9000){
            return ret;
        }
        StringBuilder ep = new StringBuilder();
        String output = StringUtil.ByteHexToStringHex(random);
        ep.append(output);
        while (ep.toString().length() % 32 != 0 ){
            ep.append("00");
        }
        byte[] encrypt;
        try {
            SM4_Context sm4_context = new SM4_Context();
            sm4_context.isPadding = false;
            sm4_context.mode = 1;
            SM4 sm4 = new SM4();
            byte[] keybyte = StringUtil.hex2byte(authKey);
            sm4.sm4_setkey_enc(sm4_context,keybyte);
            encrypt = sm4.sm4_crypt_ecb(sm4_context,StringUtil.hex2byte(ep.toString()));
        }catch (Exception e){
            return 0x9999;
        }
        ret = mServices.SKF_DevAuth(mServices.getDevHandle(0,0,0,0x0002),encrypt,encrypt.length);
        if (ret != 0x9000 ){
            return ret;
        }
        NLog.e("KPI","设备认证成功");
        EnumCardAppList enumCardAppList = new EnumCardAppList();
        ret = mServices.SKF_EnumApplication(handle,enumCardAppList,10);
        if (ret == 0x9000){
            // A missing or empty application list gives 0x9996. Example: the card lists ["A","B"],
            // so "A" is opened into mCurrentApp.
            if (enumCardAppList.getAppList()==null||enumCardAppList.getAppList().size()==0)
                return 0x9996;
            else {
                mCurrentApp = new HAPPLICATION();
                ret = mServices.SKF_OpenApplication(handle,(String) enumCardAppList.getAppList().get(0),mCurrentApp);
                NLog.e("KPI","打开应用完成ret： "+ret+"，handle："+mCurrentApp.getHandle());
                // If the open fails, its status falls through to the final return.
                if (ret == 0x9000)
                    return  0;
            }
        }
        return ret;
    }

    @Override
    public Integer simDisConnect() {
        Integer ret;
        // The application is closed only if one is open. Its close status is logged but does not
        // affect the result, and the field is cleared before disconnecting.
        if (mCurrentApp != null) {
            int ret1 = mServices.SKF_CloseApplication(mCurrentApp);
            NLog.e("KPI","SKF_CloseApplication关闭通道结果ret： "+ret1);
            mCurrentApp = null;
        }
        // Only the disconnect status decides the return value.
        ret = mServices.SKF_DisConnectDev();
        if (ret == 0x9000)
            return 0;
        else
            return ret;
    }

    @Override
    public Integer simVerifyPin(String pin) {
        Integer ret;
        // Verifies with PIN type 1 against mCurrentApp; simUnlockPin, by contrast, uses type 0
        // with the admin PIN.
        ret = mServices.SKF_VerifyPIN(mCurrentApp,1,pin);
        if (ret == 0x9000)
            return 0;
        else
            return ret;
    }

    @Override
    public Integer simEnumContainerList(ArrayList cmList, PackedInteger size) {
        Integer ret;
        EnumContainerList containerList = new EnumContainerList();
        // size.getValue() is passed as the enumeration limit. Found names are appended to cmList,
        // which is not cleared first.
        ret = mServices.SKF_EnumContainer(mCurrentApp,containerList,size.getValue());
        if (ret == 0x9000){
            cmList.addAll(containerList.getContainerList());
            return 0;
        }
        else {
            return ret;
        }
    }

    @Override
    public Integer simDeleteContainer(String cmName) {
        Integer ret;
        EnumFilesList filesList = new EnumFilesList();
        // Files are enumerated, up to 10, so the container's certificate files go with it, and a
        // null list is treated as empty. The statuses of the enumeration and of each file deletion
        // are overwritten, so only SKF_DeleteContainer decides the result.
        ret = mServices.SKF_EnumFiles(mCurrentApp,filesList,10);
        ArrayList<String> names = filesList.getFilesList();
        // Only the cmName_1 and cmName_2 certificate files are deleted.
        for (String name : names != null ? names : new ArrayList<String>()){
            if (name.equals(cmName+"_1") || name.equals(cmName+"_2")){
                ret = mServices.SKF_DeleteFile(mCurrentApp,name);
            }
        }
        ret = mServices.SKF_DeleteContainer(mCurrentApp,cmName);
        if (ret == 0x9000){
            return 0;
        }
        else
            return ret;
    }

    @Override
    public Integer simReadCertInfo(String cmName, boolean bSign, StringBuilder strCert, PackedInteger size) {
        Integer ret;
        HCONTAINER hcontainer = new HCONTAINER();
        // Opening the container only checks that it exists; it is closed again at once, and the
        // rest of the method reads application files.
        ret = mServices.SKF_OpenContainer(mCurrentApp,cmName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }

        mServices.SKF_CloseContainer(hcontainer);
        PackedInteger ciType = new PackedInteger();
        PackedInteger keyLen = new PackedInteger();
        StringBuilder key = new StringBuilder();
        // The public key is exported as Base64 to find where the certificate starts in the stored
        // file. That file holds the public key, one flag byte and then the certificate, as
        // simInstallCertInfo writes it. The export status is not checked.
        ret = simExportPubKey(cmName,bSign,ciType,key,keyLen);
        String fileName = cmName +(bSign?"_1":"_2");
        WrapedInteger length = new WrapedInteger();
        // The file is read in two steps: a null buffer asks for the file length, then a buffer of
        // that size is filled.
        ret = mServices.SKF_ReadFile(mCurrentApp,fileName,0,0,null,length);
        if (ret != 0x9000){
            return ret;
        }
        byte[] certByte = new byte[length.getValue()];
        ret = mServices.SKF_ReadFile(mCurrentApp,fileName,0,0,certByte,length);
        if (ret != 0x9000){
            return ret;
        }
        byte[] bytes = Base64.decode(key.toString(),Base64.DEFAULT);
        String publ = StringUtil.ByteHexToStringHex(bytes);
        // A decoded key of N bytes is 2N hex characters, so skipping 2N+2 characters drops the key
        // and the flag byte and leaves the certificate. Example: a 64-byte key is 128 hex chars,
        // so the substring starts at 130.
        String str = StringUtil.ByteHexToStringHex(certByte).substring(publ.length()+2);
        byte[] str1 = StringUtil.hex2byte(str);
        String base64str = Base64.encodeToString(str1,Base64.DEFAULT);
        // The certificate is returned only if the file contains the key's hex, otherwise 0x9999.
        // size receives the Base64 text length, which counts the line breaks Base64.DEFAULT
        // inserts.
        if (StringUtil.ByteHexToStringHex(certByte).contains(publ)){
            if (strCert!= null){
                strCert.append(base64str);
            }
            size.setValue(base64str.length());
            return 0;
        }
        else
            return 0x9999;
    }

    /**
     * SM3 over Z (the default SM2 ID "1234567812345678" and the key X | Y, as hex) and data: the
     * 32-byte value the card signs as a digest.
     */
    private static byte[] sm3WithZ(String pubXY, byte[] data) {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SM3.Digest digester = new SM3.Digest();
        // The inner SM3 hashes the fixed ID prefix, the curve coefficients a and b, the base
        // point's affine x and y, and then pubXY. The outer SM3 hashes that 32-byte Z followed by
        // data. pubXY must already be hex of X then Y.
        return digester.digest(MngUtil.mergerByte(digester.digest(StringUtil.hex2byte("008031323334353637383132333435363738"
                + StringUtil.ByteHexToStringHex(sm2.getCurve().getA().getEncoded()) + StringUtil.ByteHexToStringHex(sm2.getCurve().getB().getEncoded())
                + StringUtil.ByteHexToStringHex(sm2.getG().normalize().getAffineXCoord().getEncoded())
                + StringUtil.ByteHexToStringHex(sm2.getG().normalize().getAffineYCoord().getEncoded()) + pubXY)), data));
    }

    /**
     * Prefixes hex content with a DER SEQUENCE header: tag 30 and a definite length in bytes (hex
     * length / 2). Up to 127 bytes use one length byte, up to 255 bytes use 81 plus one byte, and
     * larger content uses 82 plus two bytes. Examples: 300 hex chars → 150 bytes → "308196"; 600
     * bytes → "30820258".
     */
    private String handleBERCode(String code){
        String str = "";
        int len = code.length()/2;
        if (len<=127){
            str = "30"+String.format("%02x",len);
        }
        else if(len<=255){
            str = "3081"+String.format("%02x",len);
        }
        else {
            str = "3082"+String.format("%04x",len);
        }
        str += code;
        return str;
    }

    @Override
    public Integer simCreateP10(String cmName, int keySize, String dn, StringBuilder outStr, PackedInteger size) {
        Integer ret;
        boolean flag = false;
        EnumContainerList containerList = new EnumContainerList();
        // Up to 20 container names are enumerated. cmName is created only when it is missing, and
        // a key pair is then generated in it in either case.
        ret = mServices.SKF_EnumContainer(mCurrentApp,containerList,20);
        if (ret != 0x9000){
            return ret;
        }
        NLog.e("KPI","枚举容器成功");
        if (containerList.getContainerList() != null &&
                containerList.getContainerList().contains(cmName)){
            flag = true;
        }
        if (!flag){
            HCONTAINER hcontainer = new HCONTAINER();
            ret = mServices.SKF_CreateContainer(mCurrentApp,cmName,hcontainer);
            if (ret!=0x9000){
                return ret;
            }
            NLog.e("KPI","创建容器成功");
            // The new container is closed and then reopened below, so the created and the existing
            // case both continue from the same open handle.
            mServices.SKF_CloseContainer(hcontainer);
        }
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,cmName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        NLog.e("KPI","打开容器成功");
        // Kept for simInstallCert; the finally block closes hcontainer when this call ends.
        mCurrentContainer = hcontainer;
        byte[] pubByte = null;

        try {
            // keySize 256 selects an SM2 key pair, with algorithm id 1 passed to the device. Any
            // other value is passed to RSA generation as the modulus bit length, for example 2048.
            if (keySize == 256 ){
                ECCPUBLICKEYBLOB pubKey = new ECCPUBLICKEYBLOB();
                pubKey.setBitLen(keySize);
                ret = mServices.SKF_GenECCKeyPair(hcontainer,1,pubKey);
                if (ret != 0x9000){
                    return ret;
                }
                NLog.e("KPI","X: "+StringUtil.ByteHexToStringHex(pubKey.getXCoordinate()));
                NLog.e("KPI","Y: "+StringUtil.ByteHexToStringHex(pubKey.getYCoordinate()));
                BigInteger modulus = new BigInteger(1, pubKey.getXCoordinate());
                BigInteger publicExponent = new BigInteger(1,pubKey.getYCoordinate());
                X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
                ECParameterSpec ecParameterSp =  new ECParameterSpec(x9.getCurve(),x9.getG(),x9.getN());
                ECCurve fpCurve = x9.getCurve();
                org.bouncycastle.math.ec.ECPoint q = fpCurve.createPoint(modulus, publicExponent);
                ECPublicKeySpec ecPublicKeySp = new ECPublicKeySpec(q,ecParameterSp);

                PublicKey publicKey = new BCECPublicKey("EC",ecPublicKeySp,BouncyCastleProvider.CONFIGURATION);
                // The SM2 key is laid out as hex: a fixed prefix, the raw X and Y coordinates,
                // then a fixed suffix. pubByte later feeds both the request body and the Z value.
                String strPub = "03420004"+StringUtil.ByteHexToStringHex(pubKey.getXCoordinate())+StringUtil.ByteHexToStringHex(pubKey.getYCoordinate())+"a000";
                pubByte = StringUtil.hex2byte(strPub);
                AlgorithmIdentifier sm2Alg= new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3,DERNull.INSTANCE);
                NLog.e("KPI","SM2公钥： "+StringUtil.ByteHexToStringHex(pubByte));
            }
            else{
                RSAPUBLICKEYBOLB pubKey = new RSAPUBLICKEYBOLB();
                ret = mServices.SKF_GenRSAKeyPair(hcontainer,keySize,pubKey);
                if (ret != 0x9000){
                    return ret;
                }
                BigInteger modulus = new BigInteger(1, pubKey.getModulus());
                BigInteger publicExponent = new BigInteger(1,pubKey.getPublicExponent());
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
                KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
                java.security.PublicKey publicKey = kf.generatePublic(rsaPublicKeySpec);
                AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
                // The RSA key is DER-encoded by BouncyCastle from the device's modulus and
                // exponent. getInstance("RSA","BC") needs the BC provider registered; otherwise
                // the catch returns 0x9999.
                pubByte = publicKey.getEncoded();
                NLog.e("KPI","RSA公钥： "+StringUtil.ByteHexToStringHex(pubByte));
            }
            // The request body is the version, the DER-encoded subject name from dn, and the
            // public key part, all wrapped by handleBERCode. For SM2 the key part is a fixed
            // algorithm prefix plus pubByte; for RSA it is the encoded key plus a fixed suffix.
            String strSubPubKeyInfo = keySize == 256 ? "3059301306072A8648CE3D020106082A811CCF5501822D" : "";
            strSubPubKeyInfo += StringUtil.ByteHexToStringHex(pubByte);
            if (keySize != 256){
                strSubPubKeyInfo += "a000";
            }
            String strVersion = "020100";
            X500Name subName = new X500Name(dn);
            String strSubName = StringUtil.ByteHexToStringHex(subName.getEncoded());
            String strUnverifyCSR = strVersion+strSubName+strSubPubKeyInfo;
            strUnverifyCSR = handleBERCode(strUnverifyCSR);
            NLog.e("KPI","unsignature： "+strUnverifyCSR);

            byte[] unverifyCSR = StringUtil.hex2byte(strUnverifyCSR);
            byte[] signature = null;
            if (keySize == 256){
                PECCSIGNATUREBLOB ecdsaSignature = new PECCSIGNATUREBLOB();
                NLog.e("KPI","待签名原文:  "+StringUtil.ByteHexToStringHex(unverifyCSR));
                // The SM2 path sends SM3(Z | request) to the device, as simUpdateP10 does: the whole
                // request may not fit into one command.
                byte[] sm3Hash = sm3WithZ(StringUtil.ByteHexToStringHex(pubByte).substring(8, 136), unverifyCSR);
                // The Z input comes from pubByte's hex: substring(8,136) skips the 4-byte prefix
                // and keeps 128 characters, which are X and Y at 32 bytes each.
                ret = mServices.SKF_ECCSignData(hcontainer,sm3Hash,sm3Hash.length,ecdsaSignature);
                if (ret != 0x9000){
                    return ret;
                }
                // R and S are read as unsigned big-endian values and encoded as a DER SEQUENCE of
                // two INTEGERs. Each INTEGER gains a leading zero byte when its top bit is set.
                signature = new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, ecdsaSignature.getR()))
                , new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, ecdsaSignature.getS()))}).getEncoded();
            }
            else{
                // The RSA path hashes the request body locally with SHA-256 and has the device
                // sign the digest. The first sign call, with a null buffer, only reports the
                // signature length.
                byte[] verifyCode = MngUtil.sha256(unverifyCSR,"SHA-256");
                NLog.e("KPI","sha256： "+StringUtil.ByteHexToStringHex(verifyCode));

                WrapedInteger sigLen = new WrapedInteger();
                ret = mServices.SKF_RSASignData(hcontainer,verifyCode,verifyCode.length,null,sigLen);
                if (ret != 0x9000){
                    return ret;
                }

                signature = new byte[sigLen.getValue()];
                ret = mServices.SKF_RSASignData(hcontainer,verifyCode,verifyCode.length,signature,sigLen);
                if (ret != 0x9000){
                    return ret;
                }
            }
            // The full request is the body, then the signature algorithm identifier, then the
            // signature as a BIT STRING, wrapped again in a SEQUENCE. The identifier is a fixed
            // encoding for SM2 and BouncyCastle's sha256WithRSAEncryption for RSA.
            String pkcs10Der = strUnverifyCSR + (keySize == 256 ? "300A06082A811CCF55018375" : StringUtil.ByteHexToStringHex(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE).getEncoded()))+ StringUtil.ByteHexToStringHex(new DERBitString(signature).getEncoded());
            pkcs10Der = handleBERCode(pkcs10Der);
            NLog.e("KPI","signature： "+ pkcs10Der);
            byte[] pkcs10DerBytes = StringUtil.hex2byte(pkcs10Der);
            String basePKCS10 = Base64.encodeToString(pkcs10DerBytes,Base64.DEFAULT);
            NLog.e("KPI","basePKCS10: "+basePKCS10);
            if (outStr != null){
                outStr.append(basePKCS10);
            }
            // size always receives the Base64 length, even when outStr is null. Each call still
            // generates a new key pair in the container.
            size.setValue(basePKCS10.length());
            return 0;
        } catch (Exception e) {
            NLog.e("KPI","error: "+e.toString());
            e.printStackTrace();
            return 0x9999;
        } finally {
            mServices.SKF_CloseContainer(hcontainer);
        }
    }

    /**
     * Builds a new request for the key already in cmName without generating one. It exports the
     * signing public key, builds CertificationRequestInfo with BouncyCastle, has the device sign
     * it and wraps the result with PKCS10CertificationRequest. keySize is not used; the algorithm
     * follows the container type.
     */
    public Integer simUpdateP10(String cmName, int keySize, String dn, StringBuilder outStr, PackedInteger size) {
        Integer ret;
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,cmName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        WrapedInteger outType = new WrapedInteger();
        ret = mServices.SKF_GetContainerType(hcontainer, outType);
        if (ret != 0x9000){
            mServices.SKF_CloseContainer(hcontainer);
            return ret;
        }
        PUBLICKEYBOLB publicKeyBoblb = null;
        // Container type 1 selects an RSA key blob and type 2 an ECC key blob; any other type
        // closes the container and returns 0x9995.
        if (hcontainer.getContainerInfo().getContainerType() == 1) {
            publicKeyBoblb = new RSAPUBLICKEYBOLB();
        } else if (hcontainer.getContainerInfo().getContainerType() == 2) {
            publicKeyBoblb = new ECCPUBLICKEYBLOB();
        } else {
            mServices.SKF_CloseContainer(hcontainer);
            return 0x9995;
        }
        WrapedInteger publicKeyBoblbSize = new WrapedInteger();
        // Passing true exports the signing public key, which is the key the device signs with
        // below.
        ret = mServices.SKF_ExportPublicKey(hcontainer, true, publicKeyBoblb, publicKeyBoblbSize);
        if (ret != 0x9000){
            mServices.SKF_CloseContainer(hcontainer);
            return ret;
        }
        byte[] pubByte = null;
        AlgorithmIdentifier sigAlg;
        try {
            if (hcontainer.getContainerInfo().getContainerType() == 1) {
                RSAPUBLICKEYBOLB pub = (RSAPUBLICKEYBOLB) publicKeyBoblb;
                BigInteger modulus = new BigInteger(1, pub.getModulus());
                BigInteger publicExponent = new BigInteger(1,pub.getPublicExponent());
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
                KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
                java.security.PublicKey publicKey = kf.generatePublic(rsaPublicKeySpec);
                sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
                pubByte = publicKey.getEncoded();
                NLog.e("KPI","RSA公钥： "+StringUtil.ByteHexToStringHex(pubByte));
            } else {
                ECCPUBLICKEYBLOB pub = (ECCPUBLICKEYBLOB) publicKeyBoblb;
                NLog.e("KPI","X: "+StringUtil.ByteHexToStringHex(pub.getXCoordinate()));
                NLog.e("KPI","Y: "+StringUtil.ByteHexToStringHex(pub.getYCoordinate()));
                BigInteger modulus = new BigInteger(1, pub.getXCoordinate());
                BigInteger publicExponent = new BigInteger(1,pub.getYCoordinate());
                X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
                ECParameterSpec ecParameterSp =  new ECParameterSpec(x9.getCurve(),x9.getG(),x9.getN());
                ECCurve fpCurve = x9.getCurve();
                org.bouncycastle.math.ec.ECPoint q = fpCurve.createPoint(modulus, publicExponent);
                ECPublicKeySpec ecPublicKeySp = new ECPublicKeySpec(q,ecParameterSp);

                PublicKey publicKey = new BCECPublicKey("EC",ecPublicKeySp,BouncyCastleProvider.CONFIGURATION);
                pubByte = publicKey.getEncoded();
                sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3, DERNull.INSTANCE);
                NLog.e("KPI","SM2公钥： "+StringUtil.ByteHexToStringHex(pubByte));
            }
            X500Name subName = new X500Name(dn);
            // pubByte is a SubjectPublicKeyInfo encoding from BouncyCastle, so it parses back
            // directly. The request carries an empty attribute set.
            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(pubByte);
            CertificationRequestInfo requestInfo = new CertificationRequestInfo(subName,subjectPublicKeyInfo,new DERSet());
            NLog.e("KPI","unsignature： "+StringUtil.ByteHexToStringHex(requestInfo.getEncoded("DER")));

            // The signed bytes are the DER encoding of requestInfo, the same bytes that are placed
            // into the final request.
            byte[] unverifyCSR = requestInfo.getEncoded("DER");
            byte[] signature;
            if (hcontainer.getContainerInfo().getContainerType() == 1){
                byte[] verifyCode = MngUtil.sha256(unverifyCSR,"SHA-256");
                NLog.e("KPI","sha256： "+StringUtil.ByteHexToStringHex(verifyCode));

                WrapedInteger sigLen = new WrapedInteger();
                ret = mServices.SKF_RSASignData(hcontainer,verifyCode,verifyCode.length,null,sigLen);
                if (ret != 0x9000){
                    return ret;
                }

                signature = new byte[sigLen.getValue()];
                ret = mServices.SKF_RSASignData(hcontainer,verifyCode,verifyCode.length,signature,sigLen);
                if (ret != 0x9000){
                    return ret;
                }
            }else{
                PECCSIGNATUREBLOB ecdsaSignature = new PECCSIGNATUREBLOB();
                SM3.Digest digester = new SM3.Digest();
                // SM2 signs the 32-byte SM3 digest of Z (default ID, key) and the DER request info.
                byte[] sm3Hash = sm3WithZ(StringUtil.ByteHexToStringHex(((ECCPUBLICKEYBLOB) publicKeyBoblb).getXCoordinate())
                        + StringUtil.ByteHexToStringHex(((ECCPUBLICKEYBLOB) publicKeyBoblb).getYCoordinate()), unverifyCSR);
                NLog.e("KPI", "SM3长度:  "+sm3Hash.length);
                ret = mServices.SKF_ECCSignData(hcontainer,sm3Hash,sm3Hash.length,ecdsaSignature);
                if (ret != 0x9000){
                    return ret;
                }
                // The signature bit string holds the DER SEQUENCE of R and S.
                signature = new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, ecdsaSignature.getR())), new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, ecdsaSignature.getS()))}).getEncoded();
            }
            NLog.e("KPI","signature： "+StringUtil.ByteHexToStringHex(signature));
            // The request combines requestInfo, the algorithm chosen from the container type and
            // the signature bits; getEncoded() yields the DER that is Base64-encoded.
            CertificationRequest csr = new CertificationRequest(requestInfo,sigAlg,new DERBitString(signature));
            PKCS10CertificationRequest req = new PKCS10CertificationRequest(csr);
            NLog.e("KPI","pkcs10： "+ StringUtil.ByteHexToStringHex(req.getEncoded()));

            String basePKCS10 = Base64.encodeToString(req.getEncoded(),Base64.DEFAULT);
            NLog.e("KPI","basePKCS10: "+basePKCS10);
            if (outStr != null){
                outStr.append(basePKCS10);
            }
            size.setValue(basePKCS10.length());
            return 0;
        } catch (Exception e) {
            NLog.e("KPI","error: "+e.toString());
            e.printStackTrace();
            return 0x9999;
        } finally {
            mServices.SKF_CloseContainer(hcontainer);
        }
    }

    public static PublicKey getPublicKey(SubjectPublicKeyInfo keyInfo) throws IOException {
        // 添加BouncyCastle作为JCA安全Provider ("BC" may already be the platform's own; the key
        // converters below are shared by all BouncyCastleProvider instances)
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Security.addProvider ignores the call and returns -1 when a provider with the same name
        // is already installed.
        Security.addProvider(provider);
        // 为支持的算法注册密钥转换器
        provider.addKeyInfoConverter(PKCSObjectIdentifiers.rsaEncryption, new KeyFactorySpi());
        provider.addKeyInfoConverter(X9ObjectIdentifiers.id_ecPublicKey,new org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi.EC());
        // The key is built from keyInfo by BouncyCastle using the converters registered above, for
        // RSA and EC keys.
        return BouncyCastleProvider.getPublicKey(keyInfo);
    }

    /**
     * Verifies a SHA256withRSA signature over signData with the BC provider. Any exception, such
     * as a missing provider or a wrong key type, is logged and yields false.
     */
    private boolean testRSAVerifySign(byte[] signData,byte[] signValue,PublicKey publicKey) {
        try {
            Signature rsaSignature = Signature.getInstance("SHA256WITHRSA", "BC");
            rsaSignature.initVerify(publicKey);
            rsaSignature.update(signData);
            return rsaSignature.verify(signValue);
        } catch (Exception e) {
            NLog.e("KPI",""+e.toString());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Integer simInstallCertInfo(boolean bSign, int certType, String PubKey, String Cert) {
        // Stores a certificate as an application file beside the container whose exported key
        // equals PubKey. Any file of the same name is deleted first, then a file of exactly the
        // content size is created and written.
        Integer ret;
        EnumContainerList containerList = new EnumContainerList();
        ret = mServices.SKF_EnumContainer(mCurrentApp,containerList,20);
        if (ret != 0x9000){
            return ret;
        }
        String conName = null;
        ArrayList<String> names = containerList.getContainerList();
        // Each container's key for the requested usage is exported and compared as text with
        // PubKey, so the caller must pass exactly the Base64 string simExportPubKey produces. The
        // first match wins, and no match gives 0x9997.
        for (String name : names){
            PackedInteger ciType = new PackedInteger();
            PackedInteger keyLen = new PackedInteger();
            StringBuilder strPubKey = new StringBuilder();
            ret = simExportPubKey(name,bSign,ciType,strPubKey,keyLen);
            if (PubKey.equals(strPubKey.toString())){
                conName = name;
                break;
            }
        }
        if (conName == null){
            return 0x9997;
        }
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,conName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        String fileName = conName+(bSign?"_1":"_2");
        EnumFilesList filesList = new EnumFilesList();
        // Files are listed in the application, not in the container; up to 20 names are checked
        // against fileName.
        ret = mServices.SKF_EnumFiles(mCurrentApp,filesList,20);
        if (ret != 0x9000){
            mServices.SKF_CloseContainer(hcontainer);
            return ret;
        }
        if (filesList.getFilesList() != null){
            ArrayList<String> certNames = filesList.getFilesList();
            for (String certName:certNames){
                if (certName.equals(fileName)){
                    ret = mServices.SKF_DeleteFile(mCurrentApp,certName);
                    if (ret != 0x9000){
                        mServices.SKF_CloseContainer(hcontainer);
                        return ret;
                    }
                }
            }
        }
        String strCert = "";
        // 文件内容：公钥 || 标志(00 签名 / 01 加密) || 证书
        strCert = strCert+ StringUtil.ByteHexToStringHex(Base64.decode(PubKey,Base64.DEFAULT))+(bSign?"00":"01")+StringUtil.ByteHexToStringHex(Base64.decode(Cert,Base64.DEFAULT));
        byte[] certBufStr = StringUtil.hex2byte(strCert);
        // The file size equals the content length. Example: a 64-byte key, one flag byte and a
        // 900-byte certificate make 965 bytes. The earlier delete matters because the name may
        // already exist.
        ret = mServices.SKF_CreateFile(mCurrentApp,fileName,certBufStr.length, 0xFF, 0xFF);
        if (ret != 0x9000){
            mServices.SKF_CloseContainer(hcontainer);
            return ret;
        }
        ret = mServices.SKF_WriteFile(mCurrentApp, fileName, 0, certBufStr, certBufStr.length);
        if (ret != 0x9000){
            mServices.SKF_CloseContainer(hcontainer);
            return ret;
        }
        mServices.SKF_CloseContainer(hcontainer);
        return ret==0x9000?0:ret;
    }

    @Override
    public Integer simInstallCert(boolean bSign, String Cert) {
        Integer ret;
        byte[] certByte = Base64.decode(Cert,Base64.DEFAULT);
        // mCurrentContainer is the container of the last simCreateP10.
        ret = mServices.SKF_ImportCertificate(mCurrentContainer,bSign,certByte,certByte.length);
        return ret==0x9000?0:ret;
    }

    @Override
    public Integer simInstallRSAEncryptKey(String sPubKey, String sKeyName, String encKeyPair, String unWrapKeyPair) {
        Integer ret;
        EnumContainerList containerList = new EnumContainerList();
        ret = mServices.SKF_EnumContainer(mCurrentApp,containerList,20);
        if (ret != 0x9000){
            return ret;
        }
        NLog.e("KPI","枚举容器成功");
        String conName = null;
        ArrayList<String> names = containerList.getContainerList();
        for (String name : names){
            PackedInteger ciType = new PackedInteger();
            PackedInteger keyLen = new PackedInteger();
            StringBuilder strPubKey = new StringBuilder();
            // The target container is the one whose signing public key matches sPubKey; the
            // encryption key pair is then imported into that container.
            ret = simExportPubKey(name,true,ciType,strPubKey,keyLen);
            NLog.e("KPI","容器: "+name);
            NLog.e("KPI","des: "+strPubKey.toString());
            NLog.e("KPI","sor: "+sPubKey);
            if (sPubKey.equals(strPubKey.toString())){
                conName = name;
                break;
            }
        }
        if (conName == null){
            return 0x9997;
        }
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,conName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        // sKeyName is Base64 of the symmetric algorithm name, decoded with the platform charset
        // and mapped by MngUtil.getSymAlgId. The wrapped key length is passed in bits, so a
        // 16-byte blob is sent as 128.
        int sysKeyAlog = MngUtil.getSymAlgId(new String(Base64.decode(sKeyName,Base64.DEFAULT)));
        byte[] encKeyPairByte = Base64.decode(encKeyPair,Base64.DEFAULT);
        byte[] unWrapKeyByte = Base64.decode(unWrapKeyPair,Base64.DEFAULT);
        ret = mServices.SKF_ImportRSAKeyPair(hcontainer,sysKeyAlog,encKeyPairByte,encKeyPairByte.length*8,unWrapKeyByte,unWrapKeyByte.length);
        if (ret != 0x9000){
            return ret;
        }
        // The close status is not reported; once the import has succeeded the method returns 0.
        ret = mServices.SKF_CloseContainer(hcontainer);
        return 0;
    }

    @Override
    public Integer simInstallSM2Key(String sPubKey, String evelopedKeyAlgor, String evelopedKeyBlob) {
        // Uses the same container lookup by signing key as simInstallRSAEncryptKey. The blob text
        // is parsed by MngUtil.getENVELOPEDKEYBLOB and imported; evelopedKeyAlgor is not used.
        Integer ret;
        EnumContainerList containerList = new EnumContainerList();
        ret = mServices.SKF_EnumContainer(mCurrentApp,containerList,20);
        if (ret != 0x9000){
            return ret;
        }
        String conName = null;
        ArrayList<String> names = containerList.getContainerList();
        for (String name : names){
            PackedInteger ciType = new PackedInteger();
            PackedInteger keyLen = new PackedInteger();
            StringBuilder strPubKey = new StringBuilder();
            ret = simExportPubKey(name,true,ciType,strPubKey,keyLen);
            if (sPubKey.equals(strPubKey.toString())){
                conName = name;
                break;
            }
        }
        if (conName == null){
            return 0x9997;
        }
        NLog.e("KPI","找到容器: "+conName);
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,conName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        NLog.e("KPI","打开容器");
        PENVELOPEDKEYBLOB envelopedKeyBlob = MngUtil.getENVELOPEDKEYBLOB(evelopedKeyBlob);
        ret = mServices.SKF_ImportECCKeyPair(hcontainer,envelopedKeyBlob);
        if (ret != 0x9000){
            return ret;
        }
        mServices.SKF_CloseContainer(hcontainer);
        return 0;
    }

    @Override
    public Integer simExportPubKey(String cmName, boolean bSign, PackedInteger ciType, StringBuilder outPubPubKey, PackedInteger size) {
        // Exports one public key of cmName as Base64. ciType reports 2 for type-1 (RSA) containers
        // and 1 for type-2 (ECC) containers; other types leave ciType unchanged.
        Integer ret;
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,cmName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        WrapedInteger outType = new WrapedInteger();
        ret = mServices.SKF_GetContainerType(hcontainer, outType);
        if (ret != 0x9000){
            return ret;
        }
        PUBLICKEYBOLB publicKeyBoblb = null;
        if (hcontainer.getContainerInfo().getContainerType() == 1) {
            publicKeyBoblb = new RSAPUBLICKEYBOLB();
            ciType.setValue(2);
        } else if (hcontainer.getContainerInfo().getContainerType() == 2) {
            publicKeyBoblb = new ECCPUBLICKEYBLOB();
            ciType.setValue(1);
        }
        WrapedInteger publicKeyBoblbSize = new WrapedInteger();
        ret = mServices.SKF_ExportPublicKey(hcontainer,bSign,publicKeyBoblb,publicKeyBoblbSize);
        if (ret != 0x9000){
            return ret;
        }
        String base64str = MngUtil.pubKeyBlobToBase64(publicKeyBoblb);
        // When outPubPubKey is given the text is appended and size is left untouched. Only a null
        // builder makes size receive the Base64 length.
        if (outPubPubKey != null){
            outPubPubKey.append(base64str);
        }
        else {
            size.setValue(base64str.length());
        }
        ret = mServices.SKF_CloseContainer(hcontainer);
        return 0;
    }

    @Override
    public Integer simHashInit(String hashAlg, String signId, Integer signIdLen, String sPubKey, SIMHASH SIMHASH) {
        // Starts a device digest and stores the returned handle number in SIMHASH for the update
        // and final calls. A given public key is parsed as an ECC blob and passed in, and signId
        // is encoded with the platform default charset. A null signId sends length 0.
        Integer ret;
        HANDLE handle = new HANDLE();
        int hashAlgId = MngUtil.getHashId(hashAlg);
        ECCPUBLICKEYBLOB eccpublickeyblob = null;
        if (sPubKey != null){
            PUBLICKEYBOLB publickeyblob = MngUtil.base64ToPubKeyBlob(sPubKey,1);
            eccpublickeyblob = (ECCPUBLICKEYBLOB) publickeyblob;
        }
        byte[] signIdByte = null;
        if (signId != null){
            signIdByte = signId.getBytes();
        }
        Integer signIdLength = signId == null?0:signIdByte.length;
        ret = mServices.SKF_DigestInit(mServices.getDevHandle(),hashAlgId,eccpublickeyblob,signIdByte,signIdLength,handle);
        if (ret != 0x9000){
            return ret;
        }
        SIMHASH.setHashId(handle.getHandle());
        return 0;
    }

    @Override
    public Integer simHashUpdate(SIMHASH SIMHASH, String in, Integer inSize) {
        Integer ret;
        HANDLE handle = new HANDLE();
        // A HANDLE is rebuilt from the number simHashInit stored, so SIMHASH carries the whole
        // digest state between calls.
        handle.setHandle(SIMHASH.getHashId());
        // in is converted with the platform default charset and inSize is not used, so the byte
        // count is what gets sent. Example: "é" under UTF-8 sends 2 bytes.
        ret = mServices.SKF_DigestUpdate(handle,in.getBytes(),in.getBytes().length);
        return ret==0x9000?0:ret;
    }

    @Override
    public Integer simHashFinal(SIMHASH SIMHASH, StringBuilder outHash, PackedInteger size) {
        Integer ret;
        HANDLE handle = new HANDLE();
        handle.setHandle(SIMHASH.getHashId());
        byte[] hash = null;
        // With a null outHash the buffer stays null, and the call only reports the digest length
        // into size. Otherwise size must already hold the buffer length.
        if (outHash != null){
            hash = new byte[size.getValue()];
        }
        WrapedInteger length = new WrapedInteger();
        ret = mServices.SKF_DigestFinal(handle,hash,length);
        NLog.e("KPI","length： "+length.getValue());
        if (ret != 0x9000){
            return ret;
        }
        if (outHash != null){
            outHash.append(StringUtil.ByteHexToStringHex(hash));
        }
        size.setValue(length.getValue());
        return 0;
    }

    @Override
    public void simCloseHash(SIMHASH SIMHASH) {
        // Only clears the stored handle number locally; no device call is made.
        SIMHASH.setHashId(0);
    }

    @Override
    public Integer simSignData(String containName, String strHash, Integer hashLen, StringBuilder str_Signature, PackedInteger size) {
        // strHash is Base64 of data the caller has already hashed. The container type picks RSA
        // (type 1) or ECC (type 2) signing; other types close the container and give 0x9999.
        Integer ret;
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,containName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        WrapedInteger outType = new WrapedInteger();
        ret = mServices.SKF_GetContainerType(hcontainer, outType);
        if (ret != 0x9000){
            return ret;
        }
        byte[] signatureValue = null;
        byte[] hashData = Base64.decode(strHash,Base64.DEFAULT);
        if (hcontainer.getContainerInfo().getContainerType() == 1){
            WrapedInteger sigLen = new WrapedInteger();
            ret = mServices.SKF_RSASignData(hcontainer,hashData,hashData.length,null,sigLen);
            if (ret != 0x9000){
                mServices.SKF_CloseContainer(hcontainer);
                return ret;
            }
            signatureValue = new byte[sigLen.getValue()];
            ret = mServices.SKF_RSASignData(hcontainer,hashData,hashData.length,signatureValue,sigLen);
            if (ret != 0x9000){
                mServices.SKF_CloseContainer(hcontainer);
                return ret;
            }
            if (str_Signature != null){
                str_Signature.append(Base64.encodeToString(signatureValue,Base64.DEFAULT));
            }
            // For RSA, size is the signature length in bytes; for ECC (below) it is the length of
            // the Base64 text.
            size.setValue(sigLen.getValue());
        }
        else if (hcontainer.getContainerInfo().getContainerType() == 2){
            PECCSIGNATUREBLOB pecdsaSignature = new PECCSIGNATUREBLOB();
            ret = mServices.SKF_ECCSignData(hcontainer,hashData,hashData.length,pecdsaSignature);
            if (ret != 0x9000){
                mServices.SKF_CloseContainer(hcontainer);
                return ret;
            }
            String base64Value = MngUtil.eccSignatureBlobToBase64(pecdsaSignature);
            if (str_Signature != null){
                str_Signature.append(base64Value);
            }
            size.setValue(base64Value.length());
        }else{
            mServices.SKF_CloseContainer(hcontainer);
            return 0x9999;
        }
        mServices.SKF_CloseContainer(hcontainer);
        return 0;
    }

    public Integer simVerifySignData(String sSigned, Integer size, String hashAlg, String sSignatureValue, Integer keyType, String sPubKey) {
        // Finds and opens the container matching sPubKey, as the installers do, but verification
        // itself runs on the device handle with the key decoded from sPubKey. keyType 0 selects
        // RSA with hashAlg mapped by MngUtil.getHashId; any other value selects ECC.
        Integer ret;
        EnumContainerList containerList = new EnumContainerList();
        ret = mServices.SKF_EnumContainer(mCurrentApp,containerList,20);
        if (ret != 0x9000){
            return ret;
        }
        String conName = null;
        ArrayList<String> names = containerList.getContainerList();
        for (String name : names){
            PackedInteger ciType = new PackedInteger();
            PackedInteger keyLen = new PackedInteger();
            StringBuilder strPubKey = new StringBuilder();
            ret = simExportPubKey(name,true,ciType,strPubKey,keyLen);
            if (sPubKey.equals(strPubKey.toString())){
                conName = name;
                break;
            }
        }
        if (conName == null){
            return 0x9997;
        }
        NLog.e("KPI","找到容器: "+conName);
        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,conName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        NLog.e("KPI","打开容器");
        int hashId = MngUtil.getHashId(hashAlg);
        byte[] signData = Base64.decode(sSigned,Base64.DEFAULT);
        if (keyType == 0) {
            RSAPUBLICKEYBOLB pubKey = (RSAPUBLICKEYBOLB) MngUtil.base64ToPubKeyBlob(sPubKey,0);
            byte[] signValue = Base64.decode(sSignatureValue,Base64.DEFAULT);
            ret = mServices.SKF_RSAVerify(mServices.getDevHandle(), pubKey, signData, hashId, signValue, signValue.length);
        }else{
            ECCPUBLICKEYBLOB eccPubKey = (ECCPUBLICKEYBLOB) MngUtil.base64ToPubKeyBlob(sPubKey,1);
            PECCSIGNATUREBLOB eccSignValue =  MngUtil.base64ToEccSignatureBlob(sSignatureValue);
            ret = mServices.SKF_ECCVerify(mServices.getDevHandle(), eccPubKey, signData, signData.length, eccSignValue);
        }
        if (ret != 0x9000){
            return ret;
        }
        ret = mServices.SKF_CloseContainer(hcontainer);
        return 0;
    }

    public Integer simChangePin(String devNo, String addr,String appName, Integer pinType, String pinOld, String pinNew, WrapedInteger retry) {
        // Runs its own connect and device-authentication sequence, then opens appName into a local
        // handle that never becomes mCurrentApp. The old PIN is verified and then changed. retry
        // receives the count the change reports, and the application is closed only on success.
        Integer ret;
        SKFInterface.DEVHANDLE handle = mServices.getDevHandle();
        ret = mServices.SKF_ConnectDev(devNo+"#"+addr,handle);
        if (ret != 0x9000){
            return ret;
        }

        if (!mServices.initial()){
            return 0x9998;
        }
        NLog.e("KPI","蓝牙连接成功");
        byte[] random = new byte[8];
        ret  = mServices.SKF_GenRandom(handle,random,8);
        if(ret != 0x9000){
            return ret;
        }
        StringBuilder ep = new StringBuilder();
        String output = StringUtil.ByteHexToStringHex(random);
        ep.append(output);
        while (ep.toString().length() % 32 != 0 ){
            ep.append("00");
        }
        byte[] encrypt;
        try {
            SM4_Context sm4_context = new SM4_Context();
            sm4_context.isPadding = false;
            sm4_context.mode = 1;
            SM4 sm4 = new SM4();
            byte[] keybyte = StringUtil.hex2byte(authKey);
            sm4.sm4_setkey_enc(sm4_context,keybyte);
            encrypt = sm4.sm4_crypt_ecb(sm4_context,StringUtil.hex2byte(ep.toString()));
        }catch (Exception e){
            return 0x9999;
        }
        ret = mServices.SKF_DevAuth(mServices.getDevHandle(0,0,0,0x0002),encrypt,encrypt.length);
        if (ret != 0x9000 ){
            return ret;
        }
        NLog.e("KPI","设备认证成功");
        SKFInterface.HAPPLICATION hAPPLICATION = new SKFInterface.HAPPLICATION();
        ret = mServices.SKF_OpenApplication(handle,appName,hAPPLICATION);
        if (ret == 0x9000){
            NLog.e("KPI", "打开应用成功： "+hAPPLICATION.getHandle());
        }
        else{
            return ret;
        }
        ret = mServices.SKF_VerifyPIN(hAPPLICATION,pinType,pinOld);
        if (ret != 0x9000){
            return ret;
        }
        WrapedInteger retryCount = new WrapedInteger();
        ret = mServices.SKF_ChangePIN(hAPPLICATION,pinType,pinOld,pinNew,retryCount);
        if (ret != 0x9000){
            return ret;
        }
        retry.setValue(retryCount.getValue());
        mServices.SKF_CloseApplication(hAPPLICATION);
        return 0;
    }

    public Integer simUnlockPin(String devNo, String addr,String appName, String pinNew, String admin, WrapedInteger retry) {
        // Follows the same sequence as simChangePin. The admin PIN is verified with type 0 and
        // then used to unblock and set pinNew; retry receives the reported count.
        Integer ret;
        SKFInterface.DEVHANDLE handle = mServices.getDevHandle();
        ret = mServices.SKF_ConnectDev(devNo+"#"+addr,handle);
        if (ret != 0x9000){
            return ret;
        }

        if (!mServices.initial()){
            return 0x9998;
        }
        NLog.e("KPI","蓝牙连接成功");
        byte[] random = new byte[8];
        ret  = mServices.SKF_GenRandom(handle,random,8);
        if(ret != 0x9000){
            return ret;
        }
        StringBuilder ep = new StringBuilder();
        String output = StringUtil.ByteHexToStringHex(random);
        ep.append(output);
        while (ep.toString().length() % 32 != 0 ){
            ep.append("00");
        }
        byte[] encrypt;
        try {
            SM4_Context sm4_context = new SM4_Context();
            sm4_context.isPadding = false;
            sm4_context.mode = 1;
            SM4 sm4 = new SM4();
            byte[] keybyte = StringUtil.hex2byte(authKey);
            sm4.sm4_setkey_enc(sm4_context,keybyte);
            encrypt = sm4.sm4_crypt_ecb(sm4_context,StringUtil.hex2byte(ep.toString()));
        }catch (Exception e){
            return 0x9999;
        }
        ret = mServices.SKF_DevAuth(mServices.getDevHandle(0,0,0,0x0002),encrypt,encrypt.length);
        if (ret != 0x9000 ){
            return ret;
        }
        NLog.e("KPI","设备认证成功");
        SKFInterface.HAPPLICATION hAPPLICATION = new SKFInterface.HAPPLICATION();
        ret = mServices.SKF_OpenApplication(handle,appName,hAPPLICATION);
        if (ret == 0x9000){
            NLog.e("KPI", "打开应用成功： "+hAPPLICATION.getHandle());
        }
        else{
            return ret;
        }
        ret = mServices.SKF_VerifyPIN(hAPPLICATION,0,admin);
        if (ret != 0x9000){
            return ret;
        }
        WrapedInteger retryCount = new WrapedInteger();
        ret = mServices.SKF_UnblockPIN(hAPPLICATION,admin,pinNew,retryCount);
        if (ret != 0x9000){
            return ret;
        }
        retry.setValue(retryCount.getValue());
        mServices.SKF_CloseApplication(hAPPLICATION);
        return 0;
    }

    public Integer simSM2prikeyDecrypt(String containerName, String inData, StringBuilder outData, PackedInteger outData_ex) {
        Integer ret;
        /*
        参数inData 的格式为：BASE64( 数据块长度 || 椭圆曲线点 X || 椭圆曲线点 Y || 杂凑值 || 密文长度 || 密文值)。
        其中“数据块长度”占 4 个字节，椭圆曲线点 X、Y 各占 数据块长度/8 个字节，杂凑值占 32 个字节，密文长度占 4 个字节。
        */
        byte[] inByte = Base64.decode(inData,Base64.DEFAULT);
        if (inByte == null || inByte.length < 4){
            return 0x9999;
        }
        byte[] dataBlckLenByte = new byte[4];
        System.arraycopy(inByte,0,dataBlckLenByte,0,4);
        // The 4-byte big-endian length is in bits, and each coordinate takes dataBlckLen/8 bytes.
        // Example: 256 → X and Y of 32 bytes, hash at offset 68, ciphertext length at 100,
        // ciphertext from 104.
        int dataBlckLen = ByteBuffer.wrap(dataBlckLenByte).getInt();
        // The check uses long arithmetic, so a huge length field cannot overflow int before the
        // comparison; negative lengths are rejected as well.
        if (dataBlckLen < 0 || 4L + (long) (dataBlckLen/8) * 2 + 32 + 4 > inByte.length){
            return 0x9999;
        }
        byte[] X = new byte[dataBlckLen/8];
        System.arraycopy(inByte,4,X,0,dataBlckLen/8);

        byte[] Y = new byte[dataBlckLen/8];
        System.arraycopy(inByte,4+dataBlckLen/8,Y,0,dataBlckLen/8);

        byte[] H = new byte[32];
        System.arraycopy(inByte,4+dataBlckLen/8*2,H,0,32);

        byte[] cipherByteLenByte = new byte[4];
        System.arraycopy(inByte,4+dataBlckLen/8*2+32,cipherByteLenByte,0,4);
        int cipherByteLen = ByteBuffer.wrap(cipherByteLenByte).getInt();
        // This second check covers the ciphertext itself. Example: 256-bit coordinates with a
        // 16-byte ciphertext need at least 120 input bytes.
        if (cipherByteLen < 0 || 4L + (long) (dataBlckLen/8) * 2 + 32 + 4 + cipherByteLen > inByte.length){
            return 0x9999;
        }

        byte[] C = new byte[cipherByteLen];
        System.arraycopy(inByte,4+dataBlckLen/8*2+32+4,C,0,cipherByteLen);

        HCONTAINER hcontainer = new HCONTAINER();
        ret = mServices.SKF_OpenContainer(mCurrentApp,containerName,hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        WrapedInteger plainSize = new WrapedInteger();
        // Decryption runs in two steps: a null output buffer asks for the plaintext size, then a
        // buffer of that size is filled. The container is closed on both the failure and the
        // success path.
        ret = mServices.SKF_InnerECCDecrypt(hcontainer,dataBlckLen,X,Y,H,cipherByteLen,C,null,plainSize);
        if (ret != 0x9000){
            mServices.SKF_CloseContainer(hcontainer);
            return ret;
        }
        byte[] plainData = new byte[plainSize.getValue()];
        ret = mServices.SKF_InnerECCDecrypt(hcontainer,dataBlckLen,X,Y,H,cipherByteLen,C,plainData,plainSize);
        mServices.SKF_CloseContainer(hcontainer);
        if (ret != 0x9000){
            return ret;
        }
        if (outData != null){

            outData.append(Base64.encodeToString(plainData,Base64.DEFAULT));
        }
        // outData_ex receives the plaintext byte count, not the length of the Base64 text.
        outData_ex.setValue(plainSize.getValue());
        return 0;
    }

    public Integer simExtEccEncrypt(String publicKeyBlob, byte[] plainBuffer, StringBuilder outECCCiphertext, PackedInteger size) {
        // Encrypts plainBuffer on the device with an external ECC public key, without opening a
        // container. size receives the length of the Base64 ciphertext text.
        Integer ret;
        ECCPUBLICKEYBLOB pubKey = (ECCPUBLICKEYBLOB) MngUtil.base64ToPubKeyBlob(publicKeyBlob,1);
        ECCCIPHERBLOB chiperBlob = new ECCCIPHERBLOB();
        ret = mServices.SKF_ExtECCEncrypt(mServices.getDevHandle(),pubKey,plainBuffer,plainBuffer.length,chiperBlob);
        if (ret != 0x9000){
            return ret;
        }
        String eccPubKey = MngUtil.eccCipherBlobToBase64(chiperBlob);
        if (outECCCiphertext != null){
            outECCCiphertext.append(eccPubKey);
        }
        size.setValue(eccPubKey.length()) ;
        return 0;
    }
}
