// Stand-in for iText 7's OCSP client interface (shortened name signatures.l). The callers only
// pass null; the signer refuses a client (no OCSP responses are embedded).
package com.itextpdf.signatures;

public interface l {
}
