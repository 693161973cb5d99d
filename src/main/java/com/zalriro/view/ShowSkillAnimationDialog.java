/*
 * A full-screen dialog that slides the skill name in from the attacker's side and dismisses itself
 * when the slide ends. The constructor works out the start offset and a duration scaled by a speed
 * rate. onStart runs the animation.
 */
package com.zalriro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalriro.voyage.dev91.R;

/**
 * 技能动画：技能名从攻击方一侧滑入，结束后自动关闭
 */
public class ShowSkillAnimationDialog extends Dialog {

	/**
	 * Base slide time in milliseconds at speed rate 1.
	 */
	private static final long DURATION = 1500;
	private TextView skillText;
	private float fromX;
	private long duration;

	public ShowSkillAnimationDialog(Activity activity, String attackerSide, String skill, String speedRate) {
		super(activity, R.style.Full_Dialog);

		// Only the exact string "left" counts as the left side.
		boolean left = "left".equals(attackerSide);
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// 左方从左边滑入，其余从右边
		fromX = left ? -screenWidth : screenWidth;

		// 速度倍率，无法解析或不大于0时按1
		float rate;
		try {
			rate = Float.parseFloat(speedRate);
		} catch (Exception e) {
			rate = 1;
		}
		// The negated test also catches NaN, which fails every comparison.
		if (!(rate > 0)) {
			rate = 1;
		}
		// Duration is 1500 divided by the rate: "2" gives 750 ms, "0.5" gives 3000 ms, and null or
		// "abc" gives 1500 ms.
		duration = (long) (DURATION / rate);

		skillText = new TextView(activity);
		skillText.setText(skill);
		skillText.setTextSize(48);
		skillText.setTextColor(Color.YELLOW);
		skillText.setTypeface(Typeface.DEFAULT_BOLD);
		// The text ends at the edge it came in from.
		skillText.setGravity((left ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
		skillText.setPadding(40, 0, 40, 0);

		setContentView(skillText);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Moves the text from a full screen width off-screen back to its laid-out position at
		// offset 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(skillText, "translationX", fromX, 0);
		animator.setDuration(duration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Closes the dialog as soon as the slide finishes, so it needs no user action.
				dismiss();
			}
		});
		animator.start();
	}
}
