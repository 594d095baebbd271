package com.calmedex.ResourceOnlineLibrary.compose;

/**
 * Settings of the collage being composed. The link views are built at their base size times {@link #scale}.
 */
public class TPhotoComposeInfo {

    public static float scale = 1.0F;
}
