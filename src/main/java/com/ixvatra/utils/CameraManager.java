package com.ixvatra.utils;

import android.hardware.Camera;
import android.view.OrientationEventListener;

import java.util.List;

/**
 * Holds the one open camera and its id, and sets its flash, zoom and picture rotation.
 */
public class CameraManager {

	// Steps of the zoom bar in SnapActivity (0..12).
	private static final int ZOOM_STEPS = 12;

	private static Camera mCamera = null;
	private static int mId = 0;

	/**
	 * Releases any camera still held, then opens camera id. Returns null if it can't be opened;
	 * the id then stays the last one opened.
	 */
	public static Camera open(int id) {
		close();
		try {
			mCamera = Camera.open(id);
			mId = id;
		} catch (Exception e) {
			e.printStackTrace();
			mCamera = null;
		}
		return mCamera;
	}

	public static void close() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	public static Camera getCamera() {
		return mCamera;
	}

	public static int getId() {
		return mId;
	}

	public static int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * Sets the picture rotation from the device orientation in degrees, rounded to 90, and the
	 * camera's facing and mounting. An unknown orientation gives rotation 0.
	 */
	public static void setOrientation(int orientation) {
		int rotation = 0;
		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mId, info);
			orientation = (orientation + 45) / 90 * 90;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (info.orientation - orientation + 360) % 360;
			} else {
				rotation = (info.orientation + orientation) % 360;
			}
		}
		Camera.Parameters params = mCamera.getParameters();
		params.setRotation(rotation);
		mCamera.setParameters(params);
	}

	public static boolean isFlashSupported() {
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
	}

	public static boolean isFlashEnable() {
		return Camera.Parameters.FLASH_MODE_ON.equals(mCamera.getParameters().getFlashMode());
	}

	public static void setFlashEnable(boolean enable) {
		Camera.Parameters params = mCamera.getParameters();
		params.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_ON
				: Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(params);
	}

	public static boolean isZoomSupported() {
		return mCamera.getParameters().isZoomSupported();
	}

	/**
	 * Maps the zoom bar's 0..12 onto the camera's 0..getMaxZoom(), so 6 of 12 on a camera with
	 * max zoom 30 sets zoom 15.
	 */
	public static void setZoomValue(int value) {
		Camera.Parameters params = mCamera.getParameters();
		params.setZoom(value * params.getMaxZoom() / ZOOM_STEPS);
		mCamera.setParameters(params);
	}
}
