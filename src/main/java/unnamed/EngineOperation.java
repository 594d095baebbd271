package unnamed;

// What the makeup engine can be asked to process
public enum EngineOperation {
    SPEED_CHECK, FACE_SETUP
}
