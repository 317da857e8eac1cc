/*
 * Acts as the GL view's renderer and drives a native renderer through a five-step state field,
 * with all state changes made under the viewport lock. onSurfaceCreated sets step 1, and
 * onDrawFrame then advances through base init, viewport init, optional extra init and reset until
 * step 5 renders frames. Size, scale and native messages push the state back so the next draws
 * redo part of that setup. While a step is pending the view is kept in render mode 1; step 5
 * switches it to mode 0, and native code 1 then requests single renders. Native code 2 creates
 * ExSurfaceTexture objects, which are kept here and released when the view surface is destroyed.
 */
package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.xpk.editor.util.Logger;
import com.rd.xpk.editor.util.NativeLoader;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An implementation of a GLSurfaceView Renderer with a native peer for implementing OpenGL
 * rendering.
 * <p/>
 */
public class SurfaceRenderer implements GL2ViewBase.Renderer {
    static {
        NativeLoader.load();
        native_init();
    }

    private static final native void native_init();

    private final native void native_setup(Object object);

    private final native void native_finalize();

    private final native void native_reset();

    private final native void native_initRenderer(int state, int width, int height);

    private final native void native_renderFrame();

    private final native void native_viewDestroyed();

    private native void native_release();

    private long m_lNativeContext; // accessed by native methods

    private RendererHandler handler;

    private GL2ViewBase view;

    private ArrayList<ExSurfaceTexture> textures;

    private boolean transparent;
    /**
     * Steps through the onDrawFrame switch: 0 idle, 1 base init due, 2 viewport init due, 3 extra
     * init due, 4 reset due, 5 rendering.
     */
    private int state = 0;
    /**
     * Asks the step-2 branch to also run the mode-2 native init and then go to step 4 rather than
     * 5.
     */
    private boolean pendingInit;

    protected int width = 0;//resolution
    protected int height = 0;
    private float scale = 0;
    private Rect viewport = new Rect();

    public SurfaceRenderer(GL2ViewBase view) {
        this.view = view;
        textures = new ArrayList<ExSurfaceTexture>();
        initEventHandler();
    }

    private void initEventHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new RendererHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new RendererHandler(this, looper);
            } else {
                handler = null;
            }
        }
        native_setup(new WeakReference<SurfaceRenderer>(this));
    }

    /**
     * Code 2 creates a texture for GL texture name arg1 and returns it to native; every other code
     * is posted to the handler and null is returned, as it is when the renderer has been
     * collected.
     */
    private static Object postEventFromNative(Object ref, int what,
                                              int arg1, int arg2, Object obj) {
        SurfaceRenderer r = (SurfaceRenderer) ((WeakReference) ref).get();
        ExSurfaceTexture st = null;

        if (r == null) {
            return st;
        }

        if (what == 2) {
            st = r.createTexture(arg1);
        } else if (r.handler != null) {
            Message m = r.handler.obtainMessage(what, arg1, arg2, obj);
            r.handler.sendMessage(m);
        }

        return st;
    }

    /**
     * Kept in the list so onSurfaceDestroyed can release every texture handed to native.
     */
    private ExSurfaceTexture createTexture(int textureName) {
        ExSurfaceTexture texture = new ExSurfaceTexture(textureName);
        textures.add(texture);

        return texture;
    }

    private void releaseTextures() {
        for (ExSurfaceTexture texture : textures) {
            texture.release();
        }
        textures.clear();
    }

    private void clearScreen(boolean pngEnc) {
        // An alpha of 0 when pngEnc is true clears to fully transparent black; otherwise the clear
        // is opaque black.
        GLES20.glClearColor(0, 0, 0, pngEnc ? 0 : 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * scale it
     */
    void setScale(float scale) {
        // A scale change from step 3 or later falls back to step 2 so the viewport is recomputed;
        // a step-3 init still due is carried over through pendingInit.
        synchronized (viewport) {
            this.scale = scale;
            if (this.state == 3)
                pendingInit = true;
            if (this.state > 2)
                this.state = 2;
            // Mode 1 keeps onDrawFrame running until step 5 switches the view back to mode 0.
            this.view.setRenderMode(1);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (viewport) {
            // From step 1 a fresh surface takes a draw to reach step 2, then one more to step 4 or
            // 5; step 4 then takes a further draw to reach 5.
            switch (state) {
                case 1:
                    state = 2;
                    native_initRenderer(0, 0, 0);
                    break;
                case 2:
                    // Stays at step 2 until a surface size and a positive scale are known; the
                    // negated test also rejects a NaN scale.
                    if (width == 0 || height == 0 || !(scale > 0)) {
                        break;
                    }

                    if (isTransparent()) {
                        clearScreen(true);
                    }
                    MediaObject.computeViewport(width, height, scale, viewport);
                    GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                    native_initRenderer(1, viewport.width(), viewport.height());
                    // With an init pending, the mode-2 init runs now and step 4 follows, so the
                    // next draw resets the native renderer before rendering.
                    if (pendingInit) {
                        native_initRenderer(2, viewport.width(), viewport.height());
                        pendingInit = false;
                        state = 4;
                    } else {
                        state = 5;
                        if (isTransparent()) {
                            clearScreen(true);
                        }
                    }
                    break;
                case 3:
                    // Reuses the viewport from the last step-2 pass, so only the mode-2 init is
                    // repeated.
                    native_initRenderer(2, viewport.width(), viewport.height());
                    pendingInit = false;
                    state = 4;
                    break;
                case 4:
                    native_reset();
                    state = 5;
                    if (isTransparent()) {
                        clearScreen(true);
                    }
                    break;
                case 5:
                    // Once setup is done, rendering drops to mode 0 and later frames come from
                    // requestRender, which message code 1 triggers.
                    this.view.setRenderMode(0);
                    native_renderFrame();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // A new size forces the viewport to be recomputed without repeating the state-1
        // initialisation; an init still due at state 3 is kept in pendingInit.
        synchronized (viewport) {
            if (this.state == 3)
                pendingInit = true;
            if (this.state > 2) {
                this.state = 2;
            }
        }
        view.setRenderMode(1);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Any earlier progress is discarded, because a new surface needs the base init again.
        this.state = 1;
        view.setRenderMode(1);
    }

    /**
     * Looping keeps the view rendering continuously (mode 1); otherwise frames come on request.
     */
    void setLooping(boolean looping) {
        view.setRenderMode(looping ? 1 : 0);
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isTransparent() {
        return transparent;
    }

    @Override
    protected void finalize() {
        // Calls native_finalize only while a native context is still attached.
        if (m_lNativeContext != 0) {
            native_finalize();
        }
    }

    protected void requestRender() {
        view.requestRender();
    }

    @SuppressLint("HandlerLeak")
    private class RendererHandler
            extends Handler {
        private SurfaceRenderer owner;

        public RendererHandler(SurfaceRenderer renderer, Looper looper) {
            super(looper);
            this.owner = renderer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the native context is gone are only logged.
            if (owner.m_lNativeContext == 0)
                Logger.warn("SurfaceRenderer", "mediaplayer went away with unhandled events");
            else {
                switch (msg.what) {
                    // Code 4 caps the state at step 4, so the next draw resets the native renderer
                    // and then resumes rendering.
                    case 4: {
                        synchronized (viewport) {
                            if (state > 4) {
                                state = 4;
                            }
                            view.setRenderMode(1);
                        }
                        break;
                    }
                    // Code 3 rewinds a running renderer to step 3; if setup has not reached step 4
                    // yet, it only marks the init as pending for the step-2 branch.
                    case 3: {
                        synchronized (viewport) {
                            if (state > 3) {
                                state = 3;
                                view.setRenderMode(1);
                            } else {
                                pendingInit = true;
                            }
                        }
                        break;
                    }
                    case 1: {
                        synchronized (viewport) {
                            // Render requests are honoured only at step 5; at earlier steps mode 1
                            // is already drawing.
                            if (state == 5) {
                                owner.requestRender();
                            }
                        }
                        break;
                    }
                    default:
                        Logger.debug("SurfaceRenderer", "Unknown message type " + msg.what);
                        break;
                }
            }
        }
    }

    /**
     * release
     */
    public void release() {
        native_release();
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // Textures are released before the native side is told the view is gone.
        releaseTextures();
        native_viewDestroyed();
    }
}
