package unnamed;

// 美妆引擎的处理操作
public enum EngineOperation {
    SPEED_CHECK, FACE_SETUP
}
