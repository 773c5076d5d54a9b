package com.valrevia.sim.des;

/**
 * The decoder's link-security layer (DecodeComm.mDesBLLComm). DecodeComm only creates it; no
 * member of it is called anywhere.
 */
public interface IDesDALComm {
}
