// Stand-in for the yishu ID-card readers' IdentityCard (yishu.bluetooth.YSBluetoothCardReader), which is
// not served: the fields of a second-generation ID card the readers report.
package yishu.bluetooth.YSBluetoothCardReader;

public class IdentityCard {
    public String name;
    public String sex;
    public String ethnicity;
    public String birth;
    public String address;
    public String cardNo;
    public String authority;
    public String period;
}
