// Stand-in for the Baidu face SDK's FaceStatusEnum (com.baidu.idl.face.platform), which is not served.
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
    OK, Detect_NoFace, Error_DetectTimeout, Error_LivenessTimeout, Error_Timeout, Error_License
}
