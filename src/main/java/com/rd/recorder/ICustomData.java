package com.rd.recorder;

/**
 * Data a screen hands the camera view for its frame filter (see BaseCameraView.setCustomData).
 */
interface ICustomData {
}
