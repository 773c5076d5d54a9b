// Stand-in for iText 7's signatures.SignaturePolicyInfo. The callers only
// pass null; the signer refuses a policy.
package com.itextpdf.signatures;

public class SignaturePolicyInfo {
}
