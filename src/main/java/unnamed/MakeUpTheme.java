package unnamed;

// The makeup for one part: the part and its colour
public class MakeUpTheme {
    public MakeUpPart part;
    public int color;

    public MakeUpTheme(MakeUpPart part, int color) {
        this.part = part;
        this.color = color;
    }
}
