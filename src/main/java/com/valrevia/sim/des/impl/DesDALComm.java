package com.valrevia.sim.des.impl;

import com.valrevia.sim.des.IDesDALComm;

/**
 * Default IDesDALComm that DecodeComm creates. It has no members, since no caller uses any.
 */
public class DesDALComm implements IDesDALComm {
}
