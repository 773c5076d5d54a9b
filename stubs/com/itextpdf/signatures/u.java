// Stand-in for iText 7's signature policy info (shortened name signatures.u). The callers only
// pass null; the signer refuses a policy.
package com.itextpdf.signatures;

public class u {
}
