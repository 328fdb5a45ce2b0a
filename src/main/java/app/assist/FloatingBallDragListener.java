/*
 * Handles touches on the floating ball window. A down records the pointer and window origin, moves
 * shift the window by the drag offset, and release either treats a short still touch as a tap or
 * clamps and saves the dragged position. Gesture state lives in holder objects passed in by the
 * caller.
 */
package app.assist;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.freegm.assist.AssistService;

import holder.BooleanHolder;
import holder.FloatHolder;
import holder.IntHolder;
import holder.LongHolder;
import session.AssistSession;

/**
 * 悬浮球的触摸监听：处理点击与拖动移动，松手后夹紧位置并保存。
 */
public final class FloatingBallDragListener implements View.OnTouchListener {

    /**
     * Each ACTION_DOWN overwrites all of these holders before MOVE and UP read them.
     */
    public final FloatHolder downX;
    public final FloatHolder downY;
    public final IntHolder floatStartX;
    public final IntHolder floatStartY;
    public final LongHolder downTs;
    public final BooleanHolder moved;
    public final WindowManager.LayoutParams layoutParams;
    public final FloatingBall ball;

    public FloatingBallDragListener(
            FloatHolder downX,
            FloatHolder downY,
            IntHolder floatStartX,
            WindowManager.LayoutParams layoutParams,
            IntHolder floatStartY,
            LongHolder downTs,
            BooleanHolder moved,
            FloatingBall ball
    ) {
        this.downX = downX;
        this.downY = downY;
        this.floatStartX = floatStartX;
        this.layoutParams = layoutParams;
        this.floatStartY = floatStartY;
        this.downTs = downTs;
        this.moved = moved;
        this.ball = ball;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX.value = event.getRawX();
                downY.value = event.getRawY();
                floatStartX.value = layoutParams.x;
                floatStartY.value = layoutParams.y;
                downTs.value = System.currentTimeMillis();
                moved.value = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX.value;
                float dy = event.getRawY() - downY.value;
                // Past 8dp on either axis the gesture counts as a drag and can no longer end as a
                // tap, even if the finger returns.
                if (Math.abs(dx) > ball.dpToPx(8) || Math.abs(dy) > ball.dpToPx(8)) {
                    moved.value = true;
                }
                // Position is the start origin plus the total offset, not accumulated per event,
                // so int truncation never drifts; e.g. start x 100 and dx 12.7 gives x 112.
                layoutParams.x = floatStartX.value + (int) dx;
                layoutParams.y = floatStartY.value + (int) dy;
                safeUpdateView(view, layoutParams);
                ball.updateBallPosition(layoutParams);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap needs no drag, a real ACTION_UP rather than CANCEL, and under 500 ms since
                // the down.
                if (!moved.value
                        && event.getActionMasked() == MotionEvent.ACTION_UP
                        && System.currentTimeMillis() - downTs.value < 500) {
                    // 单击：按保存的游戏 ID 交给辅助服务处理
                    BallController controller = ball.getCallbacks();
                    Context context = AssistSession.appContext;
                    // Throws IllegalStateException if AssistSession has no app context yet.
                    if (context == null) {
                        throw new IllegalStateException("AssistSession.init() \u5c1a\u672a\u8c03\u7528");
                    }
                    SharedPreferences prefs = context.getSharedPreferences("freegm_assist", Context.MODE_PRIVATE);
                    String gameId = prefs.getString("game_id", "");
                    // A null from getString is replaced by the same default used for a missing
                    // key.
                    if (gameId == null) {
                        gameId = "";
                    }
                    AssistService service = controller.service;
                    OverlayController.showCurrentGame(service, gameId);
                    service.ball.hideBall();
                }
                if (moved.value) {
                    // 夹紧到屏幕范围内
                    layoutParams.x = Math.min(layoutParams.x,
                            Math.max(0, ball.getContext().getResources().getDisplayMetrics().widthPixels
                                    - ball.getBallSize()));
                    // y goes through the ball's own clamp before the window, saved position and
                    // ball state are updated.
                    layoutParams.y = ball.clampToScreenHeight(layoutParams.y);
                    safeUpdateView(view, layoutParams);
                    ball.savePosition(layoutParams);
                    ball.updateBallPosition(layoutParams);
                } else {
                    // A tap or a short still hold saves the unchanged position.
                    ball.savePosition(layoutParams);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * MOVE and release both update the window through here, so a failed update never breaks the
     * gesture.
     */
    private void safeUpdateView(View view, WindowManager.LayoutParams p) {
        try {
            ball.getWindowManager().updateViewLayout(view, p);
        } catch (Throwable ignored) {
            // 更新失败时忽略
        }
    }
}
