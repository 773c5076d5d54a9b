// Stand-in for the Baidu face SDK's LivenessTypeEnum (com.baidu.idl.face.platform), which is not served.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye, Mouth, HeadUp, HeadDown, HeadLeft, HeadRight, HeadLeftOrRight
}
