// Stand-in for iText 7's CRL client interface (shortened name signatures.h). The callers only pass
// null collections of it; the signer refuses non-empty ones (no CRLs are embedded).
package com.itextpdf.signatures;

public interface h {
}
