/*
 * Wraps a SurfaceTexture bound to a given GL texture name, plus a Surface built on it, for a
 * native peer that drives it through postEventFromNative. Code 1 from native blocks until the
 * producer's onFrameAvailable callback has set frameAvailable under lock. It then latches the
 * frame with updateTexImage and pushes the texture's transform matrix to native. Code 2 hands back
 * the Surface, and other codes are posted to a Handler whose code 3 calls release. The shared lock
 * and frameAvailable flag are the only hand-off between the frame callback and the waiting thread.
 */
package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rd.xpk.editor.util.Logger;

import java.lang.ref.WeakReference;

public final class ExSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Nonzero while a native peer is attached; when it is 0, handleMessage only logs and finalize
     * skips release.
     */
    private long m_lNativeContext;

    /**
     * Guards frameAvailable between the frame-available callback and awaitFrame, and serves as the
     * monitor that both wait on and notify.
     */
    private Object lock = new Object();
    private SurfaceTexture texture;
    private Surface surface;
    private float[] transformMatrix;
    private boolean frameAvailable;
    private EventHandler eventHandler;

    static final native void native_init();

    private final native void native_setup(Object object);

    private final native void native_finalize();

    private native void native_release();

    private native void native_setTransformMatrix(float[] matrix);

    public ExSurfaceTexture(int texName) {
        initEventHandler();

        // Filled with 1.0f until the first latched frame overwrites it through getTransformMatrix.
        transformMatrix = new float[16];
        for (int i = 0; i < transformMatrix.length; i++)
            transformMatrix[i] = 1.0f;
        texture = new SurfaceTexture(texName);
        texture.setOnFrameAvailableListener(this);
        this.surface = new Surface(texture);
    }

    /**
     * Messages go to the constructing thread's looper, or to the main looper when that thread has
     * none; native_setup gets only a weak reference, so the native side does not keep this object
     * alive.
     */
    private void initEventHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                eventHandler = new EventHandler(this, looper);
            } else {
                eventHandler = null;
            }
        }
        native_setup(new WeakReference<ExSurfaceTexture>(this));
    }

    /**
     * Returns Boolean true for code 1 only when a frame was latched within arg1 ms, otherwise
     * null; returns null at once if this object has already been collected.
     */
    private static Object postEventFromNative(Object ref, int what, int arg1, int arg2, Object obj) {
        ExSurfaceTexture st = (ExSurfaceTexture) ((WeakReference) ref).get();
        Object result = null;
        if (st != null) {
            if (what == 1) {
                if (st.awaitFrame(arg1))
                    result = true;
            } else if (what == 2) {
                return st.getSurface();
            } else if (st.eventHandler != null) {
                Message m = st.eventHandler.obtainMessage(what, arg1, arg2, obj);
                st.eventHandler.sendMessage(m);
            }
        }
        return result;
    }

    @SuppressLint("HandlerLeak")
	private class EventHandler
            extends Handler {
        private ExSurfaceTexture owner;

        public EventHandler(ExSurfaceTexture owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
		public void handleMessage(Message msg) {
            if (owner.m_lNativeContext == 0)
                Logger.warn("ExSurfaceTexture", "mediaplayer went away with unhandled events");
            else {
                switch (msg.what) {
                    case 3: {
                        owner.release();
                        break;
                    }
                    default:
                        Logger.debug("ExSurfaceTexture", "Unknown message type " + msg.what);
                        break;
                }
            }
        }
    }

    /**
     * Consumes one pending frame: it clears the flag under the lock, then latches the image and
     * sends the new transform matrix to native.
     */
    private boolean awaitFrame(int timeOutInMs) {
        synchronized (lock) {
            while (!frameAvailable) {
                try {
                    // With a timeout of 0 or less no wait happens, so the call returns false
                    // unless a frame is already pending.
                    if (timeOutInMs > 0)
                        lock.wait(timeOutInMs);
                } catch (InterruptedException e) {
                    Logger.error("HWCodec", "updateTexImage called," + e.toString());
                    return false;
                }
                // Only one wait is made per call; waking without a frame ends the call with false
                // instead of waiting again.
                if (!frameAvailable)
                    return false;
            }

            frameAvailable = false;
        }
        // Runs outside the lock so the frame callback is not blocked; updateTexImage needs the GL
        // context that owns the texture to be current on the calling thread.
        texture.updateTexImage();
        texture.getTransformMatrix(transformMatrix);
        native_setTransformMatrix(transformMatrix);

        return true;
    }

    private Surface getSurface() {
        return surface;
    }

    /**
     * Setting the fields to null makes repeat calls skip the Surface and texture steps, while
     * native_release still runs each time; the listener is detached first so no callback arrives
     * on a released texture.
     */
    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (texture != null) {
            texture.setOnFrameAvailableListener(null);
            texture.release();
            texture = null;
        }
        native_release();
    }

    @Override
	protected void finalize() {
        if (m_lNativeContext != 0) {
            release();
        }
    }

    @Override
	public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (lock) {
            // Only one frame can be pending; if a second arrives before awaitFrame consumes the
            // first, updateTexImage later latches the newest image.
            if (frameAvailable) {
                Logger.warn("ExSurfaceTexture", " frame could be dropped");
            }
            frameAvailable = true;
            lock.notifyAll();
        }
    }

}
