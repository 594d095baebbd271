package unnamed;

// 美妆部位开关，默认全部打开
public class MakeUpPartState {
    public boolean eyeEnabled = true;
    public boolean lipEnabled = true;
    public boolean blushEnabled = true;
    public boolean foundationEnabled = true;

    public void copyFrom(MakeUpPartState other) {
        eyeEnabled = other.eyeEnabled;
        lipEnabled = other.lipEnabled;
        blushEnabled = other.blushEnabled;
        foundationEnabled = other.foundationEnabled;
    }

    // 眼部开关管眼影、眼线、睫毛和眉毛
    public boolean isEnabled(MakeUpPart part) {
        switch (part) {
            case LIP:
                return lipEnabled;
            case BLUSH:
                return blushEnabled;
            case FOUNDATION:
                return foundationEnabled;
            default:
                return eyeEnabled;
        }
    }
}
