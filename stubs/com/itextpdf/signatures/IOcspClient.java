// Stand-in for iText 7's signatures.IOcspClient. The callers only
// pass null; the signer refuses a client (no OCSP responses are embedded).
package com.itextpdf.signatures;

public interface IOcspClient {
}
