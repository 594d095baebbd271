package unnamed;

// The parts of a face that makeup goes on
public enum MakeUpPart {
    EYESHADOW, EYELINER, EYELASH, EYEBROW, LIP, BLUSH, FOUNDATION
}
