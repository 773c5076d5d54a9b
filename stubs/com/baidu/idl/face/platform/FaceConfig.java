// Stand-in for the Baidu face SDK's FaceConfig (com.baidu.idl.face.platform), which is not served:
// the liveness and quality settings the app sets.
package com.baidu.idl.face.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the liveness and face-quality settings as plain fields. setLivenessTypeList stores a copy
 * of the given list. Only the liveness list, the random flag, the crop size and the sound flag
 * have getters.
 */
public class FaceConfig {
    private List<LivenessTypeEnum> livenessTypeList = new ArrayList<>();
    private boolean livenessRandom;
    private float blurnessValue = 0.5f;
    private int brightnessValue = 40;
    private int cropFaceValue = 400;
    private int headPitchValue = 10, headRollValue = 10, headYawValue = 10;
    private int minFaceSize = 200;
    private float notFaceValue = 0.6f;
    private float occlusionValue = 0.5f;
    private boolean checkFaceQuality = true;
    private int faceDecodeNumberOfThreads = 2;
    private boolean sound = true;

    public void setLivenessTypeList(List<LivenessTypeEnum> list) { livenessTypeList = new ArrayList<>(list); }
    public List<LivenessTypeEnum> getLivenessTypeList() { return livenessTypeList; }
    public void setLivenessRandom(boolean random) { livenessRandom = random; }
    public boolean isLivenessRandom() { return livenessRandom; }
    public void setBlurnessValue(float v) { blurnessValue = v; }
    public void setBrightnessValue(int v) { brightnessValue = v; }
    public void setCropFaceValue(int v) { cropFaceValue = v; }
    public int getCropFaceValue() { return cropFaceValue; }
    public void setHeadPitchValue(int v) { headPitchValue = v; }
    public void setHeadRollValue(int v) { headRollValue = v; }
    public void setHeadYawValue(int v) { headYawValue = v; }
    public void setMinFaceSize(int v) { minFaceSize = v; }
    public void setNotFaceValue(float v) { notFaceValue = v; }
    public void setOcclusionValue(float v) { occlusionValue = v; }
    public void setCheckFaceQuality(boolean v) { checkFaceQuality = v; }
    public void setFaceDecodeNumberOfThreads(int v) { faceDecodeNumberOfThreads = v; }
    public void setSound(boolean v) { sound = v; }
    public boolean isSound() { return sound; }
}
