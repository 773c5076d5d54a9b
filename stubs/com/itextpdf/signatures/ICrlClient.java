// Stand-in for iText 7's signatures.ICrlClient. The callers only pass
// null collections of it; the signer refuses non-empty ones (no CRLs are embedded).
package com.itextpdf.signatures;

public interface ICrlClient {
}
