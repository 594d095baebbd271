package com.brinedor.filter;

/**
 * The selfie camera's capture tabs, in their order on screen.
 */
public enum CameraTabGroup {
    Beauty,
    Filter,
    Makeup
}
