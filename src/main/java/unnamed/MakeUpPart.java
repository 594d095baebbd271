package unnamed;

// 美妆部位
public enum MakeUpPart {
    EYESHADOW, EYELINER, EYELASH, EYEBROW, LIP, BLUSH, FOUNDATION
}
