/*
 * A GLSurfaceView that draws video frames through a FrameRender only on request, and turns touch
 * gestures into channel switches, layout visibility messages and pan, tilt and zoom commands for
 * its hosting UIMainActivity. onTouchEvent first records finger up and down state in
 * MyGestureDetector, then sends two-finger events to the ScaleGestureDetector and all other events
 * to the gesture detector, whose listener calls back into the activity. The drag handlers and
 * ACTION_UP share m_scroll: a drag sets it, and lifting the last finger clears it and sends a
 * pan/tilt stop; onScaleBegin also reads it. The surface callbacks keep lifecycle flags that they
 * write while locked on the panel.
 */
package icatch.video.h264;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

public class GLPanel extends GLSurfaceView {

    /**
     * Pixel threshold for a drag to count as a move on one axis; doMove_X11 also uses it as the
     * size of its first-call offset.
     */
    private final int SCROLL_LENGTH = 50; // Move Length
    /**
     * Set by the drag handlers on the first accepted move; ACTION_UP clears it and sends the
     * pan/tilt stop.
     */
    private boolean m_scroll = false; //  on Scroll in an fling
    /**
     * Lets onScale send at most one zoom command per pinch; onScaleBegin clears it only while no
     * drag is active.
     */
    private boolean m_scale = false; //  on Scale
    /**
     * Time in milliseconds of the last pan/tilt send; zero lets the first call of a drag send at
     * once.
     */
    private long m_time = 0;         // Last Scroll time stamp
    private boolean m_first = true;
    private final static String LOGTAG = "__GLPanel__";
    private FrameRender m_render = null;
    private UIMainActivity m_main = null;
    /**
     * Horizontal distance in pixels a fling must cover to switch channel or turn; vertical
     * distance is not checked.
     */
    private final static int FLING_MIN_DISTANCE = 100;  //fling action
    private MyGestureDetector m_gestureDetector;
    // 触摸支持的手势动作：双击，长按，滚动（move），按下（down），抛掷（飞）（fling），抬起（up）
    private GestureDetector.SimpleOnGestureListener m_gestureListener;
    //    缩放 Zoom
    private ScaleGestureDetector m_scaleGestureDetector;
    private ScaleGestureDetector.OnScaleGestureListener m_scaleListener;

    protected int _orientation;

    /**
     * These three flags are written inside synchronized (this) in the surface callbacks; created
     * and destroyed are flipped together.
     */
    public boolean SURFACE_DESTROYED = false;
    public boolean SURFACE_CREATED = false;
    public boolean SURFACE_CHANGED = false;
    /**
     * Counts surfaceChanged calls that were passed on to GLSurfaceView.
     */
    protected int _surface_changed_count=0;


    public boolean _requestEmpty = false;
    /**
     * requestRenderClean sets this to 2 before each channel or layout switch started from a
     * gesture.
     */
    public int _requestClearCount = 0;

    public GLPanel(Context context) {
        super(context);
        // The context must be a UIMainActivity, or this cast throws ClassCastException.
        m_main = (UIMainActivity) context;
        m_render = new FrameRender(context);
        // Checks for a GL error after every GL call and logs each call.
        this.setDebugFlags(android.opengl.GLSurfaceView.DEBUG_CHECK_GL_ERROR | android.opengl.GLSurfaceView.DEBUG_LOG_GL_CALLS);
        this.setRenderer(m_render);
        // GLSurfaceView allows setRenderMode only after setRenderer; with WHEN_DIRTY a frame is
        // drawn only after requestRender, which requestFrameRender calls.
        this.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Both detectors must exist before the first touch, since onTouchEvent uses them without a
        // null check.
        handleTouchGesture();
        handleScaleGesture();
    }

    @Override

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Masking drops the pointer index bits, so a second finger going down or up matches its
        // case whichever finger it is.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                m_gestureDetector.setActionPointerUp(false);
                break;
            case MotionEvent.ACTION_UP:
                m_gestureDetector.setActionUp(true);
                m_gestureDetector.setActionPointerUp(false);
                //  PTZ 滑动后手指离开屏幕时停止转动
                if (m_scroll) {
                    m_scroll = false;
                    // The stop is sent only when a drag actually began moving the camera.
                    m_main.event().sendMessage(Msg.DVROBOT_PTZ_STOP, Msg.DVROBOT_PTZ_PANTILT);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                m_gestureDetector.setActionPointerUp(true);
                break;
            case MotionEvent.ACTION_DOWN:
                m_gestureDetector.setActionUp(false);
                break;
        }
        // Exactly two pointers go to the scale detector; one pointer, or three or more, take the
        // single-finger path.
        if (event.getPointerCount() == 2) {
            m_scaleGestureDetector.onTouchEvent(event);
        } else {
            // Once one finger of a pinch has lifted and another is still down, the remaining
            // finger's events skip the gesture detector and the scale centre is reset.
            if (m_gestureDetector.getActionPointerUp() && !m_gestureDetector.getActionUp()) {
                m_scaleGestureDetector.resetCenterXY();
                return super.onTouchEvent(event);
            }
            m_gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(LOGTAG, "__surfaceCreated__");
        super.surfaceCreated(holder);
        // Records the orientation the surface was created in.
        _orientation = m_main.getResources().getConfiguration().orientation;

        synchronized (this) {
            SURFACE_DESTROYED = false;
            SURFACE_CREATED = true;
            SURFACE_CHANGED = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(LOGTAG, "__surfaceChanged__");
        // Changes are ignored until the activity has connected; when
        // _returnFromLoginWithNothingAndRotate is set, one change only clears that flag and is not
        // passed to GLSurfaceView, so the renderer does not see it.
        if(m_main._firstConnected){
            if (m_main._returnFromLoginWithNothingAndRotate && m_main._firstConnected) {
                //    All default action
                m_main._returnFromLoginWithNothingAndRotate = false;
            } else {
                //     Rotate
                _surface_changed_count++;
                super.surfaceChanged(holder, format, w, h);
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(LOGTAG, "__surfaceDestroyed__");
        super.surfaceDestroyed(holder);
        // The static renderer cleanup runs after GLSurfaceView has handled the surface release.
        FrameRender.Destroy();
        synchronized (this) {
            SURFACE_DESTROYED = true;
            SURFACE_CREATED = false;
        }

    }

    public void requestFrameRender() {
        // In WHEN_DIRTY mode this is what triggers each draw.
        super.requestRender();
    }

    public void requestRenderClean() {
        // Sets the clear counter; it does not request a render itself.
        _requestClearCount = 2;
    }


    public void setFirst(boolean first) {
        m_first = first;
    }

    public void resetFrameCount() {
        // This and the next accessors read or write FrameRender fields directly from the caller's
        // thread.
        m_render.m_renderCount = 0;
    }

    public int renderFrameCount() {
        return m_render.m_renderCount;
    }

    public void resetOrbitRequest() {
        m_render.m_orbitRenderRequest = false;
    }

    public boolean orbitRenderRequest() {
        return m_render.m_orbitRenderRequest;
    }

    public int renderIndex() {
        return m_render.m_renderIndex;
    }

    /**
     * Builds the single-finger listener and wraps it in MyGestureDetector; taps, double taps,
     * flings and drags each lead to a message or switch call on the activity.
     */
    private void handleTouchGesture() {
        m_gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // 产生单击事件
                int orient = getContext().getResources().getConfiguration().orientation;
                // Only landscape-type orientations react; in portrait a confirmed tap is consumed
                // and does nothing.
                if (orient != Configuration.ORIENTATION_PORTRAIT) {
                    // Every panel starts GONE, so any panel the branch below leaves alone is
                    // hidden by the message; the portrait PTZ panel is hidden on each tap.
                    int mainVisible = View.GONE;
                    int ptzPortraitVisible = View.GONE;
                    int ptzLandscapeVisible = View.GONE;
                    int channelVisible = View.GONE;
                    int ptzModeVisible = View.GONE;
                    // Without a robot, a PTZ unit or PTZ mode, a tap toggles the main toolbar. The channel
                    // panel follows it except in channelMode 1, where it stays hidden.
                    if (m_main.client().robot() == null || m_main.client().robot().getPTZ() == 0 || !m_main.client().ptzMode()) {
                        // > Main Toolbar
                        mainVisible = (m_main.getMainToorbar().isShown()) ? View.GONE : View.VISIBLE;
                        // > FullscreenPlayback Panel
                        channelVisible = (m_main.client().channelMode() == 1) ? View.GONE : mainVisible;
                    } else {
                        // > ptz Toolbar
                        ptzLandscapeVisible = (m_main.getPTZToolbarLandscape().isShown()) ? View.GONE : View.VISIBLE;
                        // > ptz
                        ptzModeVisible = View.VISIBLE;
                    }
                    // Message Send
                    Message msg = Message.obtain();
                    // The handler reads each visibility from the bundle under keys taken from
                    // string resources.
                    msg.what = Msg.AC_MAIN_SET_LAYOUT_VISIBLE;
                    // Data
                    Bundle bundle = new Bundle();
                    bundle.putInt(m_main.getString(R.string.KEY_MAIN), mainVisible);
                    bundle.putInt(m_main.getString(R.string.KEY_PTZ_PORTRAINT), ptzPortraitVisible);
                    bundle.putInt(m_main.getString(R.string.KEY_PTZ_LANDSCAPE), ptzLandscapeVisible);
                    bundle.putInt(m_main.getString(R.string.KEY_CHANNEL_PANEL), channelVisible);
                    bundle.putInt(m_main.getString(R.string.KEY_PTZ_MODE), ptzModeVisible);
                    // To Handle
                    msg.setData(bundle);
                    m_main.handler().sendMessage(msg);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only the quarter view (channelMode 1) reacts to a double tap.
                if (m_main.client().channelMode() == 1) {
                    int index = FrameRender.WhichOneBeTouchedWithPoint(e.getX(), e.getY());
                    Log.i("__GLPanel__", "Touch CH's index " + Integer.toString(index));
                    // A negative index means no quadrant was hit.
                    if (index >= 0) {
                        // Each turn shows four channels, so with turn 2 and quadrant 1 the channel
                        // is 1 + (2 - 1) * 4 = 5; it is used only if below the channel count.
                        int channel = index + (m_main.client().channelTurn() - 1) * 4;
                        if (channel < m_main.getChannelCount()) {

                            requestRenderClean();
                            m_main.switch2SingleChannel(channel);
                        }
                    }
                }

                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored in PTZ mode and while port is -1.
                if (m_main.client().ptzMode()) return true;
                if (m_main.client().port() == -1) return true;
                // A right-to-left swipe of more than 100 px moves forward; a left-to-right swipe
                // moves back.
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
                    switch (m_main.client().channelMode()) {
                        case 0: {
                            int max = m_main.getChannelCount();
                            int channel = m_main.client().ch();
                            // Wraps at the end: with 4 channels, channel 3 becomes 0; with one
                            // channel the result equals the current one and no switch happens.
                            channel = channel == (max - 1) ? 0 : (channel + 1);
                            Log.i("__GLPanel__", "Switch to single channel " + Integer.toString(channel));
                            if (channel != (m_main.client().ch())) {
                                requestRenderClean();
                                m_main.switch2SingleChannel(channel);
                            }
                        }
                        break;
                        case 1: {
                            int turn = m_main.client().channelTurn();
                            // Turns run from 1 to getChannelTurnCount and wrap to 1 after the
                            // last.
                            turn = (turn == m_main.getChannelTurnCount()) ? 1 : (turn + 1);
                            Log.i("__GLPanel__", "Switch to multi channel " + Integer.toString(turn));
                            if (turn != m_main.client().channelTurn()) {
                                requestRenderClean();
                                m_main.switch2Quarter(turn);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
                    switch (m_main.client().channelMode()) {
                        case 0:
                            int max = m_main.getChannelCount();
                            int channel = m_main.client().ch();
                            // Wraps backwards: channel 0 becomes max - 1.
                            channel = (channel == 0) ? max - 1 : channel - 1;
                            Log.i("__GLPanel__", "Switch to single channel " + Integer.toString(channel));
                            if (channel != (m_main.client().ch())) {
                                requestRenderClean();
                                m_main.switch2SingleChannel(channel);
                            }
                            break;
                        case 1: {
                            int turn = m_main.client().channelTurn();
                            // Turn 1 wraps to the last turn.
                            turn = (turn == 1) ? m_main.getChannelTurnCount() : (turn - 1);
                            Log.i("__GLPanel__", "Switch to multi channel " + Integer.toString(turn));
                            if (turn != m_main.client().channelTurn()) {

                                requestRenderClean();
                                m_main.switch2Quarter(turn);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                return true;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Drags act only in PTZ mode; X11 and X11Z share one handler, and an unknown
                // series is only logged.
                if (m_main.client().ptzMode()) {
                    int series = m_main.client().robot().getDVRSeries();
                    if ((series == DVRSeries.X11) || (series == DVRSeries.X11Z))
                        return doMove_X11(e1, e2);
                    else if (series == DVRSeries.Moai)
                        return doMove_Moai(e1, e2);
                    else
                        Log.e(LOGTAG, "Pan tilt unkonw series");
                }
                return true;
            }
        };
        m_gestureDetector = new MyGestureDetector(m_gestureListener);
        setLongClickable(true);
    }

    // Snaps a move vector to a pure horizontal or vertical direction when its gradient is close to an axis
    private void roughXY(float gradient, PointF org, PointF move) {
        final float tan_22_5, tan_67_5;
        tan_22_5 = 0.41421357f;
        tan_67_5 = 2.4142137f;
        // If either component is zero no branch matches and the vector passes through unchanged.
        move.x = org.x;
        move.y = org.y;

        if (org.x > 0 && org.y > 0) {
            move.x = (gradient >= tan_67_5) ? 0 : org.x;
            move.y = (gradient <= tan_22_5) ? 0 : org.y;
        } else if (org.x < 0 && org.y > 0) {
            move.x = (gradient <= -tan_67_5) ? 0 : org.x;
            move.y = (gradient >= -tan_22_5) ? 0 : org.y;
        } else if (org.x < 0 && org.y < 0) {
            move.x = (gradient >= tan_67_5) ? 0 : org.x;
            move.y = (gradient <= tan_22_5) ? 0 : org.y;
        } else if (org.x > 0 && org.y < 0) {
            move.x = (gradient <= -tan_67_5) ? 0 : org.x;
            move.y = (gradient >= -tan_22_5) ? 0 : org.y;
        }
    }

    /**
     * Leaving the screen area sends a pan/tilt stop on each such call but does not clear m_scroll,
     * so lifting the finger later sends another stop.
     */
    private boolean doMove_X11(MotionEvent e1, MotionEvent e2) {
        if (e2.getX() < 0 || e2.getX() >= m_main.getScreenWidth() ||
                e2.getY() < 0 || e2.getY() >= m_main.getScreenHeight()) {
            Log.i(LOGTAG, "out of area, onScroll.DVROBOT_PTZSTOP");
            m_main.event().sendMessage(Msg.DVROBOT_PTZ_STOP);
        } else {
            float xOffset = 0;
            float yOffset = 0;
            // The offset is added only on the first call of a drag, as 50 in the drag's direction on
            // an axis that already moved more than 50 px. It is local, so later calls send the
            // plain difference.
            if (!m_scroll) {
                m_time = 0;
                if (Math.abs(e1.getX() - e2.getX()) > SCROLL_LENGTH)
                    xOffset = Math.signum(e2.getX() - e1.getX()) * SCROLL_LENGTH;
                if (Math.abs(e1.getY() - e2.getY()) > SCROLL_LENGTH)
                    yOffset = Math.signum(e1.getY() - e2.getY()) * SCROLL_LENGTH;

                m_scroll = true;
            }
            // Just 10 frame per second
            long ntime = System.currentTimeMillis();
            // At most one pan/tilt command per 100 ms; the zero stored in m_time on the first call
            // lets that call send.
            if (Math.abs((float) (ntime - m_time)) > 100) {
                m_time = ntime;
                float x = e2.getX() - e1.getX();
                // Screen y grows downward, so it is negated to make an upward drag positive.
                float y = -e2.getY() + e1.getY();
                // The offset joins the sent vector but not the gradient: a first call with dx 80
                // and screen dy -10 gives xOffset 50, vector (130, 10), gradient 10 / 80 = 0.125,
                // and sends (130, 0).
                PointF self = new PointF(x + xOffset, y + yOffset);
                PointF rough = new PointF();
                roughXY(y / x, self, rough);
                // Components are truncated to int before sending.
                m_main.event().sendMessage(Msg.DVROBOT_PTZ_PANTILT, (int) (rough.x), (int) (rough.y));
            }
        }
        return true;
    }

    /**
     * Unlike the X11 handler it adds no offset and starts a drag only once one axis has moved at
     * least 50 px; a move of (30, 40) is ignored and leaves m_scroll false, while (60, 10) starts
     * it.
     */
    private boolean doMove_Moai(MotionEvent e1, MotionEvent e2) {
        if (e2.getX() < 0 || e2.getX() >= m_main.getScreenWidth() ||
                e2.getY() < 0 || e2.getY() >= m_main.getScreenHeight()) {
            Log.i(LOGTAG, "out of area, onScroll.DVROBOT_PTZSTOP");
            m_main.event().sendMessage(Msg.DVROBOT_PTZ_STOP);
        } else {
            if (!m_scroll) {
                if (Math.abs(e1.getX() - e2.getX()) < SCROLL_LENGTH &&
                        Math.abs(e1.getY() - e2.getY()) < SCROLL_LENGTH)
                    return true;
                m_time = 0;
                m_scroll = true;
            }
            // Just 10 frame per second
            long ntime = System.currentTimeMillis();
            if (Math.abs((float) (ntime - m_time)) > 100) {
                m_time = ntime;
                float x = e2.getX() - e1.getX();
                float y = -e2.getY() + e1.getY();
                PointF self = new PointF(x, y);
                PointF rough = new PointF();
                roughXY(y / x, self, rough);
                m_main.event().sendMessage(Msg.DVROBOT_PTZ_PANTILT, (int) (rough.x), (int) (rough.y));
            }
        }
        return true;
    }

    /**
     * onScale returns false outside PTZ mode; in PTZ mode the first span change of a pinch picks
     * zoom in or zoom out, and onScaleEnd stops it or, outside PTZ mode in the single view,
     * switches to the quarter view.
     */
    private void handleScaleGesture() {
        m_scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            /**
             * 缩放手势正在执行的回调方法
             *
             * @param detector 缩放手势
             * @return 具体看 {@link ScaleGestureDetector.OnScaleGestureListener#onScale(ScaleGestureDetector)}
             */
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // 当前两个手指之间的距离
                // 之前两个手指之间的距离
                if (!m_main.client().ptzMode()) return false;
                // Growing span means fingers spreading, which zooms in; a shrinking span zooms
                // out; an equal span sends nothing.
                if (m_scaleGestureDetector.getCurrentSpan() > m_scaleGestureDetector.getPreviousSpan()) {
                    if (!m_scale) {
                        m_scale = true;
                        m_main.event().sendMessage(Msg.DVROBOT_PTZ_ZOOMIN);
                    }
                } else if (m_scaleGestureDetector.getCurrentSpan() < m_scaleGestureDetector.getPreviousSpan()) {
                    if (!m_scale) {
                        m_scale = true;
                        m_main.event().sendMessage(Msg.DVROBOT_PTZ_ZOOMOUT);
                    }
                }
                return true;
            }

            /**
             * 开始缩放手势的回调方法
             *
             * @param detector 缩放手势
             * @return 是否处理此次手势事件
             */
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!m_main.client().ptzMode()) return true;
                // If a previous pinch set m_scale, a pinch begun while a drag is active stays
                // blocked and sends no zoom.
                if (!m_scroll)
                    m_scale = false;
                return true;
            }

            /**
             * 结束缩放时的回调方法
             *
             * @param detector
             */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // In PTZ mode, or outside the single view, the end of a pinch sends a stop.
                if (m_main.client().ptzMode() || m_main.client().channelMode() != 0) {
                    m_main.event().sendMessage(Msg.DVROBOT_PTZ_STOP);
                } else {
                    int turn = m_main.client().ch() + 1;
                    // Picks the turn holding the current channel: channel 5 gives ceil(6 / 4) = 2,
                    // channel 3 gives ceil(4 / 4) = 1.
                    turn = (int) Math.ceil(turn / (float) 4);

                    requestRenderClean();
                    m_main.switch2Quarter(turn);
                }
            }
        };
        // The detector gets the panel's context; onScale reads the spans through this field.
        m_scaleGestureDetector = new ScaleGestureDetector(getContext(), m_scaleListener);
    }

}
