// Stand-in for iText 7's signatures.ITSAClient. The
// callers only pass null; the CMS builder refuses a client (no timestamps are requested).
package com.itextpdf.signatures;

public interface ITSAClient {
}
