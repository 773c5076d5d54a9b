package cn.com.valrevia.SKFService.Sender;

import com.valrevia.sim.sdk.ValreviaSim;

/**
 * DataSender that forwards every call to a ValreviaSim passed in by the caller.
 */
public class BleDataSender implements DataSender {

  private ValreviaSim sim;

  public BleDataSender(ValreviaSim sim){
    this.sim=sim;
  }
  @Override
  public byte[] sendData(byte[] data) {  
    // The bytes from writeSync are passed back to the caller unchanged.
    return sim.writeSync(data);  
  }

  @Override
  public byte[] setAid(String aid) {
    return null;
  }

  @Override
  public void connectDev(String addr, String nf) {
    sim.connect(addr, nf);
  }

  @Override
  public void disConnectDev() {
    sim.closeBle();
  }

}
