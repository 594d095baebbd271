package unnamed;

// 一个部位的妆容：部位和颜色
public class MakeUpTheme {
    public MakeUpPart part;
    public int color;

    public MakeUpTheme(MakeUpPart part, int color) {
        this.part = part;
        this.color = color;
    }
}
