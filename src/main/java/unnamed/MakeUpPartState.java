package unnamed;

// Which makeup parts are switched on; all are by default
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

    // the eye switch covers eyeshadow, eyeliner, lashes and brows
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
