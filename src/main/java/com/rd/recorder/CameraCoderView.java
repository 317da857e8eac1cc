/*
 * Displays the camera preview on a SurfaceView created on the first layout pass, feeds NV21
 * preview frames to the frame processor and saves single frames as pictures. Every frame arrives
 * in one reused callback buffer. Each callback passes the buffer to the processor when the filter
 * is on, copies it for a pending picture, then hands the buffer back to the camera. Surface
 * callbacks drive the camera's lifetime: creation schedules a delayed start and destruction
 * cancels that start and releases the camera. Pictures are converted, mirrored, rotated, scaled
 * and saved on a worker thread, and the result is sent as a broadcast.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.recorder.config.RecorderConfig;
import com.rd.recorder.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings("deprecation")
class CameraCoderView extends BaseCameraView implements SurfaceHolder.Callback, Camera.PreviewCallback{

	private final String TAG = "CameraCoderView";
	
	private int previewWidth = 0;
	
	private int previewHeight = 0;
	
	private int viewWidth;
	
	private int viewHeight;
	
	/**
	 * 预览帧数据
	 */
	private byte[] callbackBuffer;
	
	private SurfaceView surfaceView;
	
	private SurfaceHolder surfaceHolder;
	
	private int frameIntervalMs = 0;
	
	private final int MSG_START_TASK = 0x60;
	
	private final int MSG_CLEAR_TASK = 0x61;
	
	private BitmapRecycleTask bitmapTask;
	
	private void forwardFrame(final byte[] data){
		frameProcessor.processFrame(data);
	}

	@Override
	public void setCustomData(ICustomData filter) {
		customData = filter;
	}

	@Override
	public void onPrepared() {
		
	}

	@Override
	public void onStop() {
		
	}
	

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// Frames can still arrive after switchCamera or a release has cleared the camera field;
		// such frames are dropped without returning the buffer.
		if (this.camera == null)
			return;
		
		if (filterEnabled && frameProcessor.isEnabled()) {
			forwardFrame(data);
		}
		
		// The picture thread's constructor copies the frame at once, so the buffer can be handed
		// back to the camera right after this call.
		if(isTakingPicture()){
			startPreviewSave(data);
		}

		// With setPreviewCallbackWithBuffer the camera delivers frames only while a queued buffer
		// is free, so skipping this stops all further callbacks.
		this.camera.addCallbackBuffer(callbackBuffer);
		
	}
	
	/**
	 * 打开预览
	 */
	@Override
	protected void startCameraPreview() throws IOException{
		surfaceHolder = surfaceView.getHolder();
		if(camera != null){
			camera.setPreviewDisplay(surfaceHolder);
			// A buffer must be queued before the buffered callback is set, or the first frames are
			// never delivered.
			camera.addCallbackBuffer(callbackBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			displayOrientation = computeDisplayOrientation();
			camera.setDisplayOrientation(displayOrientation);
			camera.startPreview();
			// switchingCamera stays true until openCamera's finally block, so the status callback
			// fires only on a first open and not on a camera switch.
			if(!switchingCamera){
				RecorderManager.notifyStatus(1, "\u6253\u5f00\u9884\u89c8\u6210\u529f");
			}
		}
	}
	
	/**
	 * orientation也发生改变需要重新设置摄像头预览角度
	 */
	@Override
	protected void updateOrientation(){
		if(camera != null){
			// The display orientation is changed with the preview stopped, and the buffered
			// callback is then set again before restarting.
			camera.stopPreview();
			displayOrientation = computeDisplayOrientation();
			camera.setDisplayOrientation(displayOrientation);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
			RecorderManager.onPreviewRestarted();
			final RecorderConfig config = getConfig();
			int orientation = computeDisplayOrientation();
			// At 90 or 270 degrees the stored size is swapped, e.g. a 1280x720 preview at 90
			// degrees is saved as height 720 then width 1280, matching the parameter order.
			if(orientation % 180 != 0){
				PreviewSizeStore.save(getContext(), cameraId, orientation, config.getPreviewHeight(),config.getPreviewWidth());
			}else{
				PreviewSizeStore.save(getContext(), cameraId, orientation, config.getPreviewWidth(),config.getPreviewHeight());
			}
		}
	}
	
	@Override
	protected boolean startRecordingVideo() {
		// Any failure while refreshing parameters or re-arming the callback is reported as false
		// instead of being thrown.
		try {
			refreshParameters();
			camera.addCallbackBuffer(callbackBuffer);
			camera.setPreviewCallbackWithBuffer(this);
		} catch (Exception e) {
			Log.d(TAG, "doStartVideoRecord error!");
			return false;
		}
		return true;
	}
	
	@Override
	protected void initPreview() {
		super.initPreview();
		// NV21: 每像素 12 位
		callbackBuffer = new byte[(int)(getConfig().getPreviewWidth() * getConfig().getPreviewHeight() * 12.0 / 8.0)];
		if(getConfig() != null)
			autoFocus();
	}

	@Override
	public boolean switchCamera() {
		// The callback is removed before release so that no frame is delivered for a camera that
		// is being closed.
		switchingCamera = true;
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		int cameraCount = getCameraCount();

		// Camera ids are cycled, e.g. with two cameras id 1 becomes (1 + 1) % 2 = 0.
		cameraId = (cameraId + 1) % cameraCount;

		return openCamera();
	}
	
	private boolean openCamera(){
		
		try {
			// The id-taking Camera.open overload exists only above API level 8; older systems open
			// the default camera.
			if (Build.VERSION.SDK_INT > 8)
				camera = Camera.open(cameraId);
			else
				camera = Camera.open();
			
			if (camera == null) {
				switchingCamera = false;
				return false;
			}

			// Parameters are set up and the processor is configured before the preview starts, so
			// the first frames already use the new camera's settings.
			initParameters();
			
			frameProcessor.setProcessMode(getProcessMode());

			frameProcessor.setConfig(getConfig());

			startCameraPreview();
			
			refreshParameters();

			if (zoomController!= null) {
				zoomController.setMainCamera(camera);
				zoomController.initializeZoom();
			}
			
			invalidate();

			if (filterEnabled) 
				startFilter();

			autoFocus();

		} catch (Exception e) {
			switchingCamera = false;
			return false;
		}finally {
			// Runs on every path, including the early return and the exception, so a failed switch
			// never leaves the flag set.
			switchingCamera = false;
		}
		
		return true;
	}

	@Override	
	protected int[] getOutputSize() {
		final RecorderConfig config = getConfig();
		final int orientation = computeDisplayOrientation();
		// At 90 or 270 degrees width and height swap, e.g. a 1280x720 video at 270 degrees gives
		// {720, 1280}.
		if (orientation % 180 != 0){
			return new  int[]{ config.getVideoHeight(), config.getVideoWidth()};
		}
		else{
			return new  int[]{ config.getVideoWidth(), config.getVideoHeight()};
		}
	}
	
	// this task recycle bitmap when bitmap old...
	private class BitmapRecycleTask implements Runnable{

		private Bitmap current;
		
		private Bitmap cached = null;
		
		public void recycle(){
			if (cached != null) {
				if (!cached.isRecycled()){
					Log.e("recycle().....","recycle...");
					cached.recycle();
				}
				cached = null;
			}
		}
		
		@Override
		public void run() {
			if (cached != null && current != cached && !cached.isRecycled()){
				cached.recycle();
				Log.e("recycle().....","run recycle...");
			}
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handler.removeCallbacks(bitmapTask);
			switch (msg.what) {
			case MSG_START_TASK:
				handler.post(bitmapTask);
				break;
			case MSG_CLEAR_TASK:
				bitmapTask.recycle();
				break;
			default:
				break;
			}
		}
	};
	
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			handler.obtainMessage(MSG_CLEAR_TASK).sendToTarget();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (viewWidth == 0 && viewHeight == 0) {
				viewWidth = getWidth();	
				viewHeight = getHeight();	
			}
			bitmapTask = new BitmapRecycleTask();
			frameIntervalMs = 1000 / getConfig().getFrameRate();
			handler.obtainMessage(MSG_START_TASK).sendToTarget();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
			previewWidth = width;
			previewHeight = height;
		}
	};
	
	private int rotationDegrees = 0;

	public CameraCoderView(final Context context) {
		super(context);
		previewEnabled = true;
		// The SurfaceView is added in a posted runnable, and this view registers as its holder
		// callback so the surface events below control the camera.
		post(new Runnable() {
			
			@Override
			public void run() {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				surfaceView = new SurfaceView(getContext());
				addView(surfaceView,params);
				surfaceView.getHolder().addCallback(CameraCoderView.this);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			try {
				autoFocus();
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The start runs 100 ms later and is cancelled in surfaceDestroyed if the surface goes
		// away first.
		this.postDelayed(startPreviewTask, 100);		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Reports the message as handled only when its what equals 1, after the base class has
		// processed it.
		return msg.what == 1;
	}
		
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		holder.setFixedSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		previewEnabled = false;
		// Cancelling the delayed start keeps prepareCamera from opening a camera after the surface
		// is gone.
		removeCallbacks(startPreviewTask);
		releaseCamera();
		
		if(!frameProcessor.isEnabled()){
			releaseProcessor();
		}
	}
	
	private Runnable startPreviewTask = new Runnable() {
		
		@Override
		public void run() {
			previewEnabled = true;
			prepareCamera();
			applySettings(getSettings());
		}
	};

	@Override
	public List<String> getSupportedColorEffects() {
		try {
			// Returns null when parameters are missing or any exception occurs, including when no
			// camera is open.
			Camera.Parameters parameters = camera.getParameters();
			if (parameters != null) 
			    return parameters.getSupportedColorEffects();
			else 
				return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public void release() {
		super.release();
		frameBuffer = null;
		surfaceHolder = null;
		surfaceView = null;
		
	} 
	
	private PreviewSaveThread saveThread = null;
	
	private void startPreviewSave(byte[] buffer){
		// A new thread is made, copying the frame, only when none exists; it is started only while
		// the picture request is not busy and the thread has not run yet.
		if (saveThread == null)
			saveThread = new PreviewSaveThread(buffer);
		if (!pictureRequest.isBusy() && saveThread != null 
				&& saveThread.getState() == Thread.State.NEW) {
			saveThread.start();
		}
	}

	protected ByteBuffer frameBuffer;

	@Override
	protected void savePendingPicture() {
		if(!isTakingPicture()) 
			return;
		if(!isSaving() && saveThread != null){
			saveThread.start();
		}
	}

	/**
	 * 抓取预览帧并保存为图片
	 * @see #startPreviewSave(byte[])
	 */
	private class PreviewSaveThread extends Thread{

		public PreviewSaveThread(byte[] data) {
			synchronized (CameraCoderView.this) {
				// The shared buffer grows only when a frame is larger than its capacity; rewind
				// makes each copy start at index 0.
				if (frameBuffer == null){
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				if (frameBuffer.capacity() < data.length){
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				frameBuffer.rewind();
				frameBuffer.put(data);
			}
		}
		public void run() {

			pictureRequest.setBusy(true);

			// Without a camera or its parameters nothing is saved, but the request is still
			// cleared below so that the next picture can be taken.
			Camera.Size previewSize = null;

			// An exception here leaves previewSize null, so nothing is saved but the cleanup below
			// still runs.
			try {
				if(camera != null)
					previewSize= camera.getParameters().getPreviewSize();
			} catch (Exception e) {
			}
			
			synchronized (CameraCoderView.this) {
				if(previewSize != null && frameBuffer != null) {
					try {
						saveBitmap(previewSize);
					} catch (Exception e) {
						// A failed save is reported once with code -1, and notifyResult is cleared
						// so it is not reported again.
						synchronized (CameraCoderView.this) {
							if(pictureRequest.notifyResult){
								getContext().sendBroadcast(PictureBroadcast.createResultIntent(-1, null));
								pictureRequest.notifyResult = false;
							}
						}
					}
				}
			}
		
		
			// Busy is cleared, the thread reference is dropped and the view is unlocked whether or
			// not a picture was saved, so another request can follow.
			pictureRequest.setBusy(false);
			saveThread = null;
			synchronized (CameraCoderView.this) {
				setLocked(false);//解锁
			}
			System.gc();
		}
		private void saveBitmap(final Camera.Size previewSize)throws IOException, Exception {
			// The whole backing array is read; a buffer larger than the frame has unused bytes
			// past width * height * 1.5.
			YuvImage image = new YuvImage(frameBuffer.array(), ImageFormat.NV21, previewSize.width, previewSize.height, null);
			if(image != null){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG quality is at least 80, e.g. a request quality of 50 gives 80 and 95 stays
				// 95.
				image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), Math.max(80, pictureRequest.quality), stream);
				Bitmap bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
				stream.close();
				
				int w = bitmap.getWidth(), h = bitmap.getHeight();
				Matrix matrix = new Matrix();
	
				// The front camera's frame is mirrored horizontally before rotation. A display
				// orientation of 90 rotates by 90; otherwise the rotation is (360 - orientation) %
				// 360, e.g. 270 gives 90, 180 gives 180, 0 gives none.
				if (isFrontCamera())
					matrix.postScale(-1, 1); 
				if (displayOrientation == 90)
					matrix.postRotate(90);
				else {
					int degrees = (360 - displayOrientation) % 360;
					if (degrees != 0)
						matrix.postRotate(degrees);
				}
				
				Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
						
				double whRatio = rotateBitmap.getWidth() / (rotateBitmap.getHeight() + 0.0d);
				// The result keeps the frame's aspect ratio and covers the requested box, e.g. a
				// 720x1280 frame (ratio 0.5625) for a 1080x1080 request is scaled to 1080x1920.
				double ratio = pictureRequest.width / (pictureRequest.height + 0.0d);
				Bitmap scaled = rotateBitmap;
				// Scaling only happens when both requested sides are positive; otherwise the
				// rotated frame is saved at its own size.
				if(pictureRequest.height > 0 && pictureRequest.width > 0)
				if(whRatio == ratio)
					scaled = BitmapUtils.scale(rotateBitmap, pictureRequest.width, pictureRequest.height);
				else if(whRatio > ratio)
					scaled = BitmapUtils.scale(rotateBitmap, (int)(whRatio * pictureRequest.height), pictureRequest.height);
				else
					scaled = BitmapUtils.scale(rotateBitmap, pictureRequest.width, (int)(pictureRequest.width / whRatio));
				
				final String path = createPicturePath();
				BitmapUtils.save(scaled, pictureRequest.quality, path);
						
				if (!rotateBitmap.isRecycled())
					rotateBitmap.recycle();
				
				if (!scaled.isRecycled())
					scaled.recycle();

				if (!bitmap.isRecycled())
					bitmap.recycle();

				// The request is reset to zero size and quality 80 under the lock, and success is
				// broadcast with the saved path only once.
				synchronized (CameraCoderView.this) {
					pictureRequest.width = 0;
					pictureRequest.height = 0;
					pictureRequest.quality = 80;
					if(pictureRequest.notifyResult){
						getContext().sendBroadcast(PictureBroadcast.createResultIntent(1,path));
						pictureRequest.notifyResult = false;
					}
				}
			}
		}
	}

	@Override
	public void setPreviewVisible(boolean visible) {
		
	}

}
