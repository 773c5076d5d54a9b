package cn.com.talvevo.mctk.lincense.util;

import android.content.Context;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * The licence file mctk.lic (DER: SEQUENCE { UTF8String hardId, UTF8String signature }) and the
 * licence issuer's verification key. That key is the issuer's certificate, shipped as the asset
 * "mctk_lic.cer"; without it no licence can be checked.
 */
public class AsniUtil {
	public static final String ISSUER_CERT_ASSET = "mctk_lic.cer";
	private static Context assetContext;

	/** the licence file, with the issuer's key as the only key to check it with */
	public static Lic parseAsni(Context context) throws PNXLicException {
		assetContext = context;
		Lic lic = new Lic();
		try {
			byte[] der = Files.readAllBytes(LicUtil.licFile(context).toPath());
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
			lic.setHardId(DERUTF8String.getInstance(seq.getObjectAt(0)).getString());
			lic.setSignature(DERUTF8String.getInstance(seq.getObjectAt(1)).getString());
			lic.setResult("true");
		} catch (Exception e) {
			MLog.e(LicUtil.TAG, "parseAsni", e);
			throw new PNXLicException("C0400002", "licence file unreadable");
		}
		List<JKey> keys = new ArrayList<JKey>();
		keys.add(getCert());
		lic.setPubkeyList(keys);
		return lic;
	}

	/** the licence issuer's public key, from the asset mctk_lic.cer */
	public static JKey getCert() throws PNXLicException {
		if (assetContext == null) {
			throw new PNXLicException("C0400008");
		}
		try (InputStream in = assetContext.getAssets().open(ISSUER_CERT_ASSET)) {
			return new X509Cert(in).getPublicKey();
		} catch (Exception e) {
			MLog.e(LicUtil.TAG, "licence issuer certificate missing", e);
			throw new PNXLicException("C0400008");
		}
	}

	/** keeps the context whose assets hold the issuer's certificate */
	public static void setContext(Context context) {
		assetContext = context;
	}

	public static void createAsniFile(Lic lic, Context context) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERUTF8String(lic.getHardId()));
		v.add(new DERUTF8String(lic.getSignature()));
		try (OutputStream os = new FileOutputStream(LicUtil.licFile(context))) {
			os.write(new DERSequence(v).getEncoded());
		} catch (Exception e) {
			MLog.e(LicUtil.TAG, "createAsniFile", e);
		}
	}
}
