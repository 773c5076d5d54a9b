/*
 * Base for card handlers that register themselves with a PNXClientContext and forward key-entry
 * lookups to an ICommonExtHandler. The constructor runs the subclass's init() and then adds the
 * handler to the context's handler list. A later reset() on that context therefore calls
 * finalizes(), which drops the ext handler and runs destory(). getSession picks the crypto library
 * by handlerType: hardware sessions are opened directly, while software sessions initialize the
 * library first.
 */
package cn.com.talvevo.mctk.common.handler;

import android.content.Context;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

public abstract class AbstractCardHandler implements IBaseHandler {
    protected Enum<HandlerTypeEnum> handlerType = null;
    protected Context mContext;
    protected String bind;
    protected ICommonExtHandler extHandler;
    /**
     * init() runs before any subclass field initializers, so an override sees those fields at
     * their default values.
     */
    public AbstractCardHandler(PNXClientContext pnxClientContext) {
        init();
        pnxClientContext.add(this);
    }

    public abstract void init();

    public abstract void destory();

    public Session getSession() throws PKIException {
        JCrypto jCrypto;
        // Any value other than HADR, including null, takes the software branch, which initializes
        // JSOFT_LIB on every call before opening a session.
        if (handlerType == HandlerTypeEnum.HADR) {
            return JCrypto.getInstance().openSession("JHARD_ANDROID");
        } else {
            jCrypto = JCrypto.getInstance();
            jCrypto.initialize("JSOFT_LIB", null);
            return jCrypto.openSession("JSOFT_LIB");
        }
    }
    public void setHandlerType(Enum<HandlerTypeEnum> handlerType) {
            this.handlerType = handlerType;
    }

    public Enum<HandlerTypeEnum> getHandlerType() {
        return handlerType;
    }

    public void setContext(Context context) {
            mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
    public void setBind(String bind) {
            this.bind = bind;
    }

    public String getBind() {
        return bind;
    }

    @Override
    public void finalizes() {
        // handlerType must be set before this runs, since name() is called on it.
        MLog.i("finalizes", String.format("handlerType:%s,finalizes",handlerType.name()));
        extHandler = null;
        destory();
    }

    /**
     * The key methods from here on forward to extHandler, which this class never assigns and
     * finalizes clears, so each throws NullPointerException unless a subclass has set it.
     */
    public List<KeyEntry> getKeyEntryList() throws PKIException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException{
        return extHandler.getKeyEntryList();
    }

    public KeyEntry getKeyEntry(String alias,String password) throws PKIException, PNXClientException {
        return extHandler.getKeyEntry(alias,password);
    }

    public void setPrivateKeyPassWord(String password) throws PNXClientException {
        extHandler.setPrivateKeyPassWord(password);
    }

    public KeyEntry getPublicKeyEntry(String alias) throws PKIException, PNXClientException {
        return extHandler.getPublicKeyEntry(alias);
    }

    public KeyEntry getPublicEncKeyEntry(String alias) throws PKIException, PNXClientException {
        return extHandler.getPublicEncKeyEntry(alias);
    }

    public KeyEntry queryKeyEntry(String alias,String password) throws PKIException, PNXCertException, PNXClientException {
        return extHandler.queryKeyEntry(alias,password);
    }

}
