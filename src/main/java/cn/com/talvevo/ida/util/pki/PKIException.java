/*
 * Builds the exception message from the code and the description. With both present the message is
 * "code desc", as in "PK30E0100 no session". With one present it is just that one. With neither it
 * is null.
 */
package cn.com.talvevo.ida.util.pki;

/**
 * The toolkit's checked exception: an error code with its description, and the cause where there is one.
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errCode;
    private final String errDesc;

    public PKIException(String errDesc) {
        this(null, errDesc, null);
    }

    public PKIException(String errCode, String errDesc) {
        this(errCode, errDesc, null);
    }

    /**
     * The description is taken from the cause's message, so it is null when the cause is null or
     * has no message.
     */
    public PKIException(String errCode, Throwable cause) {
        this(errCode, cause == null ? null : cause.getMessage(), cause);
    }

    public PKIException(String errCode, String errDesc, Throwable cause) {
        super(errCode == null ? errDesc : errDesc == null ? errCode : errCode + " " + errDesc, cause);
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }
}
